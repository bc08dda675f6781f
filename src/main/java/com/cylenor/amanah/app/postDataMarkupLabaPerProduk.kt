/*
 * Sends one product's profit setting to the server as a single POST, fired from the constructor as
 * soon as an instance is built. The init block reads the stored username, access token and
 * password, adds the product code, laba, subtype and cadangan arguments, and queues a
 * JsonObjectRequest through addToRequestQueue. addToRequestQueue gets its queue from
 * getRequestQueue, which creates a private Volley queue on first use. Both callbacks stop that
 * queue and then write the outcome onto the passed simpan button. On success they also construct
 * LoadDataPriceProdukPrepaid with the same context.
 */
package com.cylenor.amanah.app

import android.content.Context
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.CheckConnectivity
import com.google.android.material.button.MaterialButton

import org.json.JSONException
import org.json.JSONObject

class postDataMarkupLabaPerProduk(context: Context, kode_produk : String, laba : String, subtype:String, cadangan:String, simpan:MaterialButton){
    /**
     * Stays null until getRequestQueue first runs; both callbacks stop it after the one response
     * arrives.
     */
    private var mRequestQueue: RequestQueue? = null
    val context = context
    var simpan = simpan
    val TAG = ""

    init {
        val METHOD : String = Constants.METHOD_POST_EDIT_MARKUP_LABA_PERPRODUK

        // Without a connection the constructor returns at once: nothing is sent and the button
        // text is left as it was.
        if (CheckConnectivity(context).isConnected()){
            val postParam= JSONObject()
            // Credentials are read from SharedPreferencesUtility when the object is built, so each
            // new instance sends whatever is stored at that moment.
            postParam.put("username" ,SharedPreferencesUtility(context).getValueString("username"))
            postParam.put("accesstoken" ,SharedPreferencesUtility(context).getValueString("accesstoken"))
            postParam.put("password" ,SharedPreferencesUtility(context).getValueString("password"))
            postParam.put("subtype", subtype)
            postParam.put("cadangan", cadangan)
            postParam.put("kode_produk", kode_produk)
            postParam.put("laba", laba)

            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, METHOD,postParam,
                { response ->
                    mRequestQueue?.stop()
                    try {

                        // Only the Boolean true counts as success; a string "true" or the number 1
                        // compares unequal and takes the failure branch. A missing status key
                        // makes get throw, which leaves the button text unchanged.
                        val stats : Boolean = response.get("status") == true
                        if(stats){
                            simpan.setText("Tersimpan,,")
                          LoadDataPriceProdukPrepaid(context)
                        }else{
                            simpan.setText("Gagal,,")
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()

                    }


                },
                { error ->
                    mRequestQueue?.stop()

                    // Volley calls this for timeouts after the retries, for network failures and
                    // for HTTP error statuses.
                    simpan.setText("Error System!!")

                    Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
                }

            )
            // Sets a 30000 ms timeout with backoff multiplier 1.0, so each retry waits the same 30
            // s; the retry count is Volley's default.
            jsonObjectRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f
                )
            )
            addToRequestQueue(jsonObjectRequest)

        }



    }
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)

    }

    /**
     * Creates the queue once per instance, and the callbacks later stop that same queue.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue
    }
}
