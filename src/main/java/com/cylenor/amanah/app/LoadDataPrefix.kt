/*
 * Constructing this fetches the prefix data with an empty body and caches it under "prefix".
 */
package com.cylenor.amanah.app

import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

class LoadDataPrefix(val context: Context) {
    init {
        loadCatalogue(context, Constants.METHOD_GET_DATA_PREFIX, JSONObject(), "prefix")
    }
}
