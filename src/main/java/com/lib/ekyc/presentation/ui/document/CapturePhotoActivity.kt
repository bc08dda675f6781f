/*
 * Shared screen for the document photos. Subclasses supply the heading, the cache folder and file
 * name, the shape colour, and how the result Intent carries the file. The capture button writes a
 * photo through capturePlaceholder and previews it. The done button returns result(photo) with
 * RESULT_OK and finishes the screen.
 */
package com.lib.ekyc.presentation.ui.document

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lib.ekyc.R
import com.lib.ekyc.presentation.utils.capturePlaceholder
import java.io.File

/** A document photo: "Ambil Foto" captures (a stand-in photo), "Gunakan Foto" returns RESULT_OK with result(file). */
abstract class CapturePhotoActivity : AppCompatActivity() {
    abstract val heading: String
    abstract val folder: String
    abstract val fileName: String
    abstract val colour: Int
    abstract fun result(file: File): Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ekyc_capture)
        findViewById<TextView>(R.id.title).text = heading
        val done = findViewById<Button>(R.id.done)
        // Local to onCreate and shared by both click listeners. Capturing again overwrites the
        // same folder and fileName and replaces the reference.
        var photo: File? = null
        findViewById<Button>(R.id.capture).setOnClickListener {
            photo = capturePlaceholder(this, folder, fileName, colour)
            // decodeFile reads back the file that was just written, so the preview shows exactly
            // what will be returned.
            findViewById<ImageView>(R.id.preview).setImageBitmap(BitmapFactory.decodeFile(photo!!.path))
            // The done button becomes visible once a photo exists.
            done.visibility = View.VISIBLE
        }
        done.setOnClickListener {
            setResult(Activity.RESULT_OK, result(photo!!))
            finish()
        }
    }
}
