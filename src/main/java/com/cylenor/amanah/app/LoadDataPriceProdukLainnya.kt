/*
 * Constructing this fetches the "lainnya" product prices with an empty body and caches them under
 * "price_json_produk_lainnya".
 */
package com.cylenor.amanah.app

import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

class LoadDataPriceProdukLainnya(val context: Context) {
    init {
        loadCatalogue(context, Constants.METHOD_GET_DATA_HARGA_PRODUK_LAINNYA, JSONObject(), "price_json_produk_lainnya")
    }
}
