package com.cylenor.amanah.app

import android.app.ProgressDialog
import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

/** Asks the backend to update the "prepaid" or "pasca" products from Digiflazz (master admin). */
class postUpdateProdukDigiFlazz(context: Context, pDialog: ProgressDialog, type: String) {
    init {
        postWithSession(context, Constants.METHOD_POST_SYNC_UPDATE_PRODUK_DIGIFLAZZ, JSONObject().put("cmd", "update").put("type", type), pDialog)
    }
}
