/*
 * Sets up the title bar, enables JavaScript in the WebView and loads whatever pageUrl() returns.
 * Subclasses override pageUrl() to read a different extra or to append query parameters.
 */
package com.cylenor.amanah.webviews

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.R
import com.cylenor.amanah.util.titleBar

/** A feature served as a web page: link_url shown in the app under titlebar. */
open class WebviewFix : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        titleBar(intent.getStringExtra("titlebar"))
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // With a plain WebViewClient, links tapped on the page load inside this WebView rather
        // than being handed to another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(pageUrl())
    }

    /**
     * If the extra is missing, the URL is empty.
     */
    open fun pageUrl(): String = intent.getStringExtra("link_url") ?: ""
}
