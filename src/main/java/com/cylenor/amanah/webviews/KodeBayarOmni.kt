package com.cylenor.amanah.webviews

/** The page of an "omni" payment-code feature: link_url under titlebar, as WebviewFix shows it. */
class KodeBayarOmni : WebviewFix()
