package com.lib.ekyc.presentation.utils.face.common

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** Stand-in for the face-detection overlay drawn over the camera preview: draws nothing. */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs)
