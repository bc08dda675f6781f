/*
 * Gives the shared capture screen the KTP settings: a JPEG named ktp.jpg in the document cache
 * folder, returned as the file's full path.
 */
package com.lib.ekyc.presentation.ui.document

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import java.io.File

/** The KTP photo; its result extra "image_url" is the image file's path. */
class ExtractDocumentActivity : CapturePhotoActivity() {
    override val heading = "Foto KTP"
    override val folder = "document"
    override val fileName = "ktp.jpg"
    override val colour = Color.rgb(100, 181, 246)
    override fun result(file: File): Intent = Intent().putExtra("image_url", file.path)

    companion object {
        fun start(activity: Activity) {
            // The caller's onActivityResult receives this result under request code 10001.
            activity.startActivityForResult(Intent(activity, ExtractDocumentActivity::class.java), 10001)
        }
    }
}
