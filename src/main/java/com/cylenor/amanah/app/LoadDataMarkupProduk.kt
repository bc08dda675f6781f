/*
 * Constructing this fetches the member's markup, posting the session keys, and caches it under
 * "markup_json".
 */
package com.cylenor.amanah.app

import android.content.Context
import com.cylenor.amanah.api.Constants

class LoadDataMarkupProduk(val context: Context) {
    init {
        loadCatalogue(context, Constants.METHOD_GET_DATA_MARKUP_USER, sessionBody(context), "markup_json")
    }
}
