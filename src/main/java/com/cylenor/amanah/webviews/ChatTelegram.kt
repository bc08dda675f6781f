package com.cylenor.amanah.webviews

/** Opens the chat page of extra "link_chat" in a WebView, under the title of extra "titlebar". */
class ChatTelegram : WebviewFix() {
    override fun pageUrl(): String = intent.getStringExtra("link_chat") ?: ""
}
