/*
 * Constructing this starts a one-off fetch of the bank list, posted with an empty body and cached
 * under "data_bank_json".
 */
package com.cylenor.amanah.app

import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

class LoadDataBank(val context: Context) {
    init {
        loadCatalogue(context, Constants.METHOD_GET_DATA_BANK, JSONObject(), "data_bank_json")
    }
}
