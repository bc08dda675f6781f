package com.cylenor.amanah

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shown while the upgrade data is being verified (pref upgrade "2"). */
class UpgradeProsesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_proses)
        findViewById<TextView>(R.id.txt).text = "Upgrade Akun"
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
    }
}
