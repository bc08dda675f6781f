package com.lib.ekyc.presentation.ui.document

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import java.io.File

/** The selfie holding the KTP; its result extra "image.png" is the folder holding image.png. */
class FotoSelfieKtpActivity : CapturePhotoActivity() {
    override val heading = "Foto Selfie dengan KTP"
    override val folder = "selfie_ktp"
    override val fileName = "image.png"
    override val colour = Color.rgb(129, 199, 132)
    override fun result(file: File): Intent = Intent().putExtra("image.png", file.parent)

    companion object {
        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, FotoSelfieKtpActivity::class.java), 10004)
        }
    }
}
