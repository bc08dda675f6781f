package com.cylenor.amanah.webviews

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.R

/** Opens the chat page of extra "link_chat" in a WebView, under the title of extra "titlebar". */
class ChatTelegram : AppCompatActivity() {
    var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_telegram)
        findViewById<TextView>(R.id.txt).text = intent.getStringExtra("titlebar").toString()
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        webView = findViewById(R.id.webview)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true
        webView!!.webViewClient = WebViewClient()
        webView!!.loadUrl(intent.getStringExtra("link_chat").toString())
    }
}
