package com.lib.ekyc.presentation.ui.nfc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lib.ekyc.R
import java.util.Random

/**
 * Reads the e-KTP chip. NFC is a device: this stand-in's "Baca e-KTP" hands back what a tag read gives (the tag
 * id and its technology) as extra "results" (a HashMap) with RESULT_OK.
 */
class GetDataForNFCEncryptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ekyc_capture)
        findViewById<TextView>(R.id.title).text = "Tempelkan e-KTP ke bagian belakang ponsel"
        findViewById<View>(R.id.preview).visibility = View.GONE
        val capture = findViewById<Button>(R.id.capture)
        capture.text = "Baca e-KTP"
        capture.setOnClickListener {
            val id = ByteArray(7).also { Random().nextBytes(it) }.joinToString("") { "%02X".format(it) }
            val results = hashMapOf("uid" to id, "tech" to "android.nfc.tech.IsoDep")
            setResult(Activity.RESULT_OK, Intent().putExtra("results", results))
            finish()
        }
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, GetDataForNFCEncryptionActivity::class.java), 10003)
        }
    }
}
