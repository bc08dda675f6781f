package com.cylenor.amanah

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.util.CheckConnectivity

class ErrorActivity : AppCompatActivity() {
    private var error: TextView? = null
    var button: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        // This lets the layout extend past the screen bounds, under the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        error = findViewById(R.id.error_text)
        error!!.text = "Please check Internet Connection"
        button = findViewById(R.id.button1)
        button!!.setOnClickListener { retry() }
    }

    private fun retry() {
        // On failure a new copy replaces this one, so failed retries do not stack copies.
        // Success goes back to the start (SplashScreen), which routes as on every start, and closes this copy.
        if (CheckConnectivity(baseContext).isConnected) {
            val intent = Intent(baseContext, SplashScreen::class.java)
            startActivity(intent)
            finish()
        } else {
            val intent = Intent(baseContext, ErrorActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
