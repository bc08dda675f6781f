/*
 * Constructing this fetches the postpaid product prices, posting {"cmd":"pasca"}, and caches them
 * under "price_json_pasca".
 */
package com.cylenor.amanah.app

import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

class LoadDataPriceProdukPasca(val context: Context) {
    init {
        loadCatalogue(context, Constants.METHOD_GET_DATA_HARGA_PRODUK_PASCA_DIGIFLAZZ, JSONObject().put("cmd", "pasca"), "price_json_pasca")
    }
}
