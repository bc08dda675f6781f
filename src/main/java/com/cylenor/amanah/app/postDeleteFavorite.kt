/*
 * Asks the server to delete one favorite, identified by id, using a POST started from the
 * constructor. The body holds the stored username, access token and password plus the id. The
 * request is queued on a private Volley queue that getRequestQueue creates lazily. The response
 * callback shows the server's keterangan as an error toast when error reads "true", and as a
 * success toast otherwise. Transport failures are only logged, and offline calls do nothing.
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

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class postDeleteFavorite(context: Context, id : String){
    private var mRequestQueue: RequestQueue? = null
    val context = context

    val TAG = ""

    init {
        val METHOD : String = Constants.METHOD_POST_DELETE_DATA_FAVORITE


        // If there is no connection, the constructor ends without a request or any message.
        if (CheckConnectivity(context).isConnected()){
            val postParam= JSONObject()
            postParam.put("username" ,SharedPreferencesUtility(context).getValueString("username"))
            postParam.put("accesstoken" ,SharedPreferencesUtility(context).getValueString("accesstoken"))
            postParam.put("password" ,SharedPreferencesUtility(context).getValueString("password"))
            postParam.put("id", id)

            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, METHOD,postParam,
                { response ->
                    mRequestQueue?.stop()
                    try {
                        // The error toast appears only when error reads exactly as "true"; any
                        // other value, such as "false" or "1", shows the success toast.
                        if(response.getString("error")=="true"){
                            // The empty-string prefix turns the value into a plain String for
                            // Toasty. A missing error or keterangan key throws JSONException, so
                            // no toast is shown.
                            Toasty.error(context, ""+response.getString("keterangan"),
                                Toasty.LENGTH_SHORT, true).show();
                        }else{

                            Toasty.success(context, ""+response.getString("keterangan"),
                                Toasty.LENGTH_SHORT, true).show();
                        }

                    } catch (e: JSONException) {

                        e.printStackTrace()
                    }


                },
                { error ->
                    mRequestQueue?.stop()


                    // The user gets no toast here, so a failed delete is visible only in the log.
                    Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
                }

            )
            // Each attempt gets 30000 ms, because the 1.0 multiplier keeps the timeout flat; the
            // retry count is Volley's default.
            jsonObjectRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f
                )
            )
            addToRequestQueue(jsonObjectRequest)

        }



    }
    /**
     * Tags the request with TAG and adds it to this instance's queue, creating the queue on first
     * use.
     */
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
