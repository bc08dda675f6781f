package com.cylenor.amanah.webviews

import com.cylenor.amanah.SharedPreferencesUtility

/** The page of an "omni" payment-code feature: link_url with the member's access token, as My Account's pages. */
class KodeBayarOmni : WebviewFix() {
    override fun pageUrl(): String =
        super.pageUrl() + "?accesstoken=" + SharedPreferencesUtility(this).getValueString("accesstoken")
}
