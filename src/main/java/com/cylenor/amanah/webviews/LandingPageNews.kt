package com.cylenor.amanah.webviews

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.R

/** Shows the page at link_news under the title titlebar. */
class LandingPageNews : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing_page_news)
        findViewById<TextView>(R.id.txt).text = intent.getStringExtra("titlebar").toString()
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("link_news").toString())
    }
}
