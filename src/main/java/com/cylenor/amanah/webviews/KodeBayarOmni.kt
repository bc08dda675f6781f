package com.cylenor.amanah.webviews

import com.cylenor.amanah.SharedPreferencesUtility

/**
 * The page of an "omni" payment-code feature: link_url for the signed-in member, who is named by the access
 * token as the app's other web pages are (CMS, pages).
 */
class KodeBayarOmni : WebviewFix() {
    override fun pageUrl(): String {
        val link = super.pageUrl()
        return link + (if (link.contains("?")) "&" else "?") + "accesstoken=" +
            SharedPreferencesUtility(baseContext).getValueString("accesstoken")
    }
}
