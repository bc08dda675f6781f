/*
 * loadCatalogue fetches reference data and caches the answer's "data" as text in the prefs under a
 * key. sessionBody builds the username, accesstoken and password object used by
 * LoadDataMarkupProduk and postWithSession.
 */
package com.cylenor.amanah.app

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.util.CheckConnectivity
import org.json.JSONException
import org.json.JSONObject

/** Posts body to url and saves the answer's "data" as text under key, as LoadDataPriceProdukPrepaid does. */
fun loadCatalogue(context: Context, url: String, body: JSONObject, key: String) {
    // When offline, this returns and leaves any cached value in place.
    if (!CheckConnectivity(context).isConnected()) return
    val queue = Volley.newRequestQueue(context)
    val request = JsonObjectRequest(Request.Method.POST, url, body, Response.Listener { response ->
        queue.stop()
        try {
            // A missing "data" throws and saves nothing, keeping the previous value.
            SharedPreferencesUtility(context).save(key, "" + response.getString("data"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }, Response.ErrorListener { error -> queue.stop(); Log.e(key, "Malformed JSON: \"" + error.message + "\"") })
    // 60 × 500 gives a 30,000 ms time-out, with one retry.
    request.retryPolicy = DefaultRetryPolicy(60 * 500, 1, 1f)
    queue.add(request)
}

/** The session keys that LoadDataPromo posts. */
fun sessionBody(context: Context): JSONObject = JSONObject()
    .put("username", SharedPreferencesUtility(context).getValueString("username"))
    .put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
    .put("password", SharedPreferencesUtility(context).getValueString("password"))
