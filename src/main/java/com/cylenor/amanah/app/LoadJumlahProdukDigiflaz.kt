/*
 * Requests product totals from the statistics endpoint with act=statistikproduk plus the stored
 * credentials, and writes the prepaid and postpaid counts into the two TextViews passed in. The
 * request fires from init, and Volley delivers its listeners on the main thread, so the views are
 * updated directly there. Each instance lazily builds its own queue, and the listeners stop it
 * after the one reply.
 */
package com.cylenor.amanah.app

import android.content.Context
import android.util.Log
import android.widget.TextView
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

class LoadJumlahProdukDigiflaz(val context: Context, var totalprodukprepaid: TextView,  var totalprodukpasca: TextView) {
    private var mRequestQueue: RequestQueue? = null
    val TAG = ""

    init {
        val url = Constants.METHOD_GET_DATA_STATISTIK
        val connectivity = CheckConnectivity(context)
        if (connectivity.isConnected()) {
            val jsonObject = JSONObject()

            jsonObject.put("act", "statistikproduk")
            jsonObject.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsonObject.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonObject.put("password", SharedPreferencesUtility(context).getValueString("password"))

            var request = JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                mRequestQueue?.stop()
                // If jumlah_produk_prepaid is missing, getString throws before either view
                // changes. If only jumlah_produk_pasca is missing, the prepaid view is already
                // updated and the postpaid view keeps its old text.
                try {
                    totalprodukprepaid.setText(response.getString("jumlah_produk_prepaid"))
                    totalprodukpasca.setText(response.getString("jumlah_produk_pasca"))

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }, Response.ErrorListener {
                    error -> mRequestQueue?.stop()
                    Log.e("DataBank", "Malformed JSON: \"" + error.message + "\"")
            })
            // 30,000 ms timeout with one retry at the same timeout, matching the other loaders.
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
