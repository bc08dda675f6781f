/*
 * Shows the referral_id stored in preferences, and the share button sends an invitation naming the
 * stored company and that code through the system share chooser.
 */
package com.cylenor.amanah

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.util.titleBar

/** Shows the user's referral code and shares it as an invitation. */
class ReferActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer)
        titleBar("Referral")
        // The code is read once at creation. A missing value shows and is shared as the text
        // "null".
        val kode = SharedPreferencesUtility(baseContext).getValueString("referral_id").toString()
        findViewById<TextView>(R.id.kode_referral).text = kode
        findViewById<Button>(R.id.share).setOnClickListener {
            val text = "Ayo gabung di " + SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan") +
                ". Daftar dengan kode referral " + kode
            // createChooser makes the system show its app picker each time, rather than reusing a
            // remembered default app.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Bagikan kode referral"))
        }
    }
}
