package com.cylenor.amanah.app

import android.app.ProgressDialog
import android.content.Context
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

/** Saves the profile text, and the photo when image (Base64 JPEG) is not empty; the stored values go to the prefs. */
class postDataEditProfile(context: Context, pDialog: ProgressDialog, fullname: String, email: String, address: String, image: String) {
    init {
        val params = JSONObject().put("fullname", fullname).put("email", email).put("address", address).put("image", image)
        postWithSession(context, Constants.METHOD_POST_EDIT_PROFILE, params, pDialog) { response ->
            for (key in listOf("fullname", "email", "address")) SharedPreferencesUtility(context).save(key, response.getString(key))
        }
    }
}
