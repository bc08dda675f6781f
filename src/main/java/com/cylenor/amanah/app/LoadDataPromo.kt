/*
 * Loads promotion data when an instance is constructed, posting the username, accesstoken and
 * password stored in preferences, and saves the reply's "data" field as a string under the key
 * "promo". The request is routed through a queue created lazily by getRequestQueue, and both
 * listeners stop that queue after the single reply. Without a connection the constructor returns
 * without sending anything or touching the cached value.
 */
package com.cylenor.amanah.app

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.CheckConnectivity
import org.json.JSONException
import org.json.JSONObject

class LoadDataPromo(val context: Context) {
    private var mRequestQueue: RequestQueue? = null
    val TAG = ""


    /**
     * This block runs after mRequestQueue and TAG are initialised, because Kotlin runs property
     * initialisers and init blocks in declaration order. Moving those fields below it would let
     * mRequestQueue's initialiser run afterwards and reset it to null, so the listeners would no
     * longer stop the queue.
     */
    init {
        val url = Constants.METHOD_GET_DATA_PROMO
        val connectivity = CheckConnectivity(context)
        if (connectivity.isConnected()) {
            val jsonObject = JSONObject()
            jsonObject.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsonObject.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonObject.put("password", SharedPreferencesUtility(context).getValueString("password"))
            var request = JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                mRequestQueue?.stop()
                try {
                    var data = response.getString("data")
                    SharedPreferencesUtility(context).save("promo", "" + data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }, Response.ErrorListener {
                    error -> mRequestQueue?.stop()
                    Log.e("DataPromo", "Malformed JSON: \"" + error.message + "\"")
            })
            request.retryPolicy = DefaultRetryPolicy(60 * 500, 1, 1f)
            this.addToRequestQueue(request)
        }
    }
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue
    }
}
