package com.cylenor.amanah

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.util.titleBar

/** Shown while the upgrade data is being verified (pref upgrade "2"). */
class UpgradeProsesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_proses)
        titleBar("Upgrade Akun")
    }
}
