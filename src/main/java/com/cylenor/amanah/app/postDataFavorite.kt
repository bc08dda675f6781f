package com.cylenor.amanah.app

import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

/** Saves a number with its label as a favourite of the category and brand; the answer is shown as a toast. */
class postDataFavorite(context: Context, category: String, nomor: String, keterangan: String, brand: String) {
    init {
        postWithSession(context, Constants.METHOD_POST_SIMPAN_DATA_FAVORITE, JSONObject().put("category", category)
            .put("nomor", nomor).put("keterangan", keterangan).put("brand", brand), null)
    }
}
