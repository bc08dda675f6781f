package com.cylenor.amanah.intros

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.LoginActivity
import com.cylenor.amanah.R

/**
 * The intro of a first run (SplashScreen opens it while PREFERENCE/isFirstRun holds): what the app does, and a
 * button that leads on to the login.
 */
class IntroNormal : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_normal)
        findViewById<Button>(R.id.btn_start).setOnClickListener {
            startActivity(Intent(baseContext, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("issplash", true))
            finish()
        }
    }
}
