/*
 * Constructing this posts name, label and value with the session keys through postWithSession.
 * There is no dialog, so the only feedback is the toast.
 */
package com.cylenor.amanah.app

import android.content.Context
import com.cylenor.amanah.api.Constants
import org.json.JSONObject

/** Saves one app setting (master admin). */
class postDataConfig(context: Context, name: String, label: String, value: String) {
    init {
        postWithSession(context, Constants.METHOD_POST_EDIT_CONFIG, JSONObject().put("name", name).put("label", label).put("value", value), null)
    }
}
