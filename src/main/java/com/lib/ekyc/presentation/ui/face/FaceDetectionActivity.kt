/*
 * Selfie screen built on a view binding. The capture button writes image.png into the face cache
 * folder, previews it, fills faceFrame to 100 and shows the detected message, and only then
 * enables the return button. The result holds the folder, through File.parent, not the file path.
 */
package com.lib.ekyc.presentation.ui.face

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lib.ekyc.databinding.ActivityFaceDetectionOkBinding
import com.lib.ekyc.presentation.utils.capturePlaceholder
import java.io.File

/**
 * Takes the selfie: "Ambil Foto" captures (a stand-in photo, see capturePlaceholder), "Gunakan Foto" returns
 * RESULT_OK with extra "image.png" = the folder holding image.png.
 */
class FaceDetectionActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFaceDetectionOkBinding
    /**
     * Set by each capture; null until the first one.
     */
    private var photo: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFaceDetectionOkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The button stays disabled until a capture has set photo, so the photo!! in its listener
        // always has a value.
        binding.button.isEnabled = false
        binding.captureBtn.setOnClickListener {
            photo = capturePlaceholder(this, "face", "image.png", Color.rgb(255, 204, 128))
            binding.preview.setImageBitmap(BitmapFactory.decodeFile(photo!!.path))
            binding.faceFrame.progress = 100
            binding.message.text = "Wajah terdeteksi"
            binding.button.isEnabled = true
        }
        binding.button.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("image.png", photo!!.parent))
            finish()
        }
    }

    companion object {
        fun start(activity: Activity) {
            // The caller's onActivityResult receives this result under request code 10000.
            activity.startActivityForResult(Intent(activity, FaceDetectionActivity::class.java), 10000)
        }
    }
}
