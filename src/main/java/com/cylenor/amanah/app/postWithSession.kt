/*
 * postWithSession is the shared path for posts that need the session. It merges params into
 * sessionBody, sends the result, dismisses the optional dialog, and toasts the answer's
 * keterangan. Only when error reads "false" does it call onSuccess, so callers save answer data
 * there.
 */
package com.cylenor.amanah.app

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.util.CheckConnectivity
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts params with the session keys (username, accesstoken, password) to url, as postTukarBonus does: the dialog
 * is dismissed, the answer's keterangan is toasted (success when error is false), and onSuccess gets the answer.
 */
fun postWithSession(context: Context, url: String, params: JSONObject, pDialog: ProgressDialog?, onSuccess: (JSONObject) -> Unit = {}) {
    // The dialog is dismissed even when offline, so a caller's dialog never stays up.
    if (!CheckConnectivity(context).isConnected()) {
        if (pDialog != null && pDialog.isShowing) pDialog.dismiss()
        Toasty.warning(context, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        return
    }
    val body = sessionBody(context)
    // A key in params with the same name as a session key overwrites it.
    for (key in params.keys()) body.put(key, params.get(key))
    val queue = Volley.newRequestQueue(context)
    val request = JsonObjectRequest(Request.Method.POST, url, body, { response ->
        queue.stop()
        if (pDialog != null && pDialog.isShowing) pDialog.dismiss()
        try {
            // getString turns a JSON boolean false into "false", so a string or a boolean answer
            // both pass this check. A missing error or keterangan throws into the catch, with no
            // toast and no onSuccess.
            if (response.getString("error") == "false") {
                Toasty.success(context, response.getString("keterangan"), Toasty.LENGTH_LONG, true).show()
                onSuccess(response)
            } else {
                Toasty.warning(context, response.getString("keterangan"), Toasty.LENGTH_LONG, true).show()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }, {
        queue.stop()
        if (pDialog != null && pDialog.isShowing) pDialog.dismiss()
        Toasty.warning(context, "Gagal mengirim data! Silahkan coba beberapa saat lagi.", Toasty.LENGTH_LONG).show()
    })
    // A 30,000 ms time-out with zero retries means the data is posted only once.
    request.retryPolicy = DefaultRetryPolicy(30000, 0, 1.0f)
    queue.add(request)
}
