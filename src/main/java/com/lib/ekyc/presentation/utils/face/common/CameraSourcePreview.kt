package com.lib.ekyc.presentation.utils.face.common

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Stand-in for the camera preview (the camera is a device): a plain dark frame. */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        setBackgroundColor(0xFF212121.toInt())
    }
}
