/*
 * Asks the server to redeem the user's bonus, sending only the stored username, access token and
 * password in a POST started from the constructor. The caller passes a ProgressDialog that is
 * presumably already showing. Each outcome first dismisses that dialog if it is visible: a server
 * response, a Volley error, or no connection. It then reports the result with a toast. The request
 * goes through a private Volley queue that getRequestQueue creates on first use, and both
 * callbacks stop that queue.
 */
package com.cylenor.amanah.app

import android.app.ProgressDialog
import android.content.Context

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

class postTukarBonus(context: Context, pDialog : ProgressDialog){
    private var mRequestQueue: RequestQueue? = null
    val context = context
    /**
     * Dismissed in all three paths, so the caller does not have to close it.
     */
    private var pDialog = pDialog
    /**
     * Set as the tag on the request queued by addToRequestQueue.
     */
    val TAG = "TUKAR_BONUS"

    init {
        val METHOD : String = Constants.METHOD_POST_TUKAR_BONUS

        if (CheckConnectivity(context).isConnected()){
            val postParam= JSONObject()
            postParam.put("username" ,SharedPreferencesUtility(context).getValueString("username"))
            postParam.put("accesstoken" ,SharedPreferencesUtility(context).getValueString("accesstoken"))
            postParam.put("password" ,SharedPreferencesUtility(context).getValueString("password"))


            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, METHOD,postParam,
                { response ->
                    mRequestQueue?.stop()
                    try {


                        // Dismissal comes before any JSON is read, so the dialog closes even if
                        // the keys below are missing and JSONException is thrown.
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                            // The check is inverted compared with the error == "true" checks: only
                            // error reading "false" gives the success toast, and any other value
                            // gives the warning toast.
                            if(response.getString("error") == "false"){
                                Toasty.success(context,response.getString("keterangan"),Toasty.LENGTH_LONG,true).show()
                            }else{

                                // Shows the server's keterangan text in the warning toast.
                                Toasty.warning(context,response.getString("keterangan"),Toasty.LENGTH_LONG,true).show()
                            }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                    }


                },
                { error ->
                    mRequestQueue?.stop()
                    // The isShowing check avoids dismissing a dialog the user or caller has
                    // already closed.
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    // This fixed message is used for timeouts after retries, network failures and
                    // HTTP error statuses; nothing is logged.
                    Toasty.warning(context,"Tukar Bonus GAGAL!! Silahkan coba beberapa saat lagi.",Toasty.LENGTH_LONG).show()


                }

            )
            // Uses a 30 s timeout per attempt, a 1.0 multiplier and Volley's default retry count.
            jsonObjectRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f
                )
            )
            addToRequestQueue(jsonObjectRequest)

        } else {
            // With no connection the dialog is still closed, and a short toast replaces the
            // request.
            if (pDialog.isShowing())
                pDialog.dismiss();
            Toasty.warning(context, "Periksa koneksi internet Anda!", Toasty.LENGTH_SHORT, true).show()
        }



    }
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)

    }

    /**
     * Builds the Volley queue once per instance and returns it on later calls; the callbacks stop
     * it after the one response.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue
    }
}
