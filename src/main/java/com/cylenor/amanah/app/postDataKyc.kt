/*
 * Constructing this posts all thirteen fields in one body, merged with the session keys by
 * postWithSession. The dialog passed in is dismissed when the answer or failure arrives, and the
 * backend's keterangan is toasted.
 */
package com.cylenor.amanah.app

import android.app.ProgressDialog
import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

/** Sends the upgrade data: one eKYC photo (Base64, the others "null") or the KYC form's text. */
class postDataKyc(
    context: Context, pDialog: ProgressDialog, selfie: String, ktp: String, selfiektp: String, namatoko: String,
    namaktp: String, ibukandung: String, provinsi: String, kabupaten: String, kecamatan: String, kelurahan: String,
    alamatktp: String, tgllahir: String, jeniskelamin: String
) {
    init {
        val params = JSONObject().put("selfie", selfie).put("ktp", ktp).put("selfiektp", selfiektp)
            .put("namatoko", namatoko).put("namaktp", namaktp).put("ibukandung", ibukandung)
            .put("provinsi", provinsi).put("kabupaten", kabupaten).put("kecamatan", kecamatan).put("kelurahan", kelurahan)
            .put("alamatktp", alamatktp).put("tgllahir", tgllahir).put("jeniskelamin", jeniskelamin)
        // No onSuccess is given, so nothing is saved locally; the toast is the only outcome.
        postWithSession(context, Constants.METHOD_POST_KYC, params, pDialog)
    }
}
