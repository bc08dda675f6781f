package com.cylenor.amanah.webviews

/** Shows the page at link_news under the title titlebar. */
class LandingPageNews : WebviewFix() {
    override fun pageUrl(): String = intent.getStringExtra("link_news") ?: ""
}
