/*
 * Every public method maps one backend path, built by url, onto post. post turns the request
 * object into JSON with Gson and sends it with a basic-auth header made from this instance's
 * username and password. It then parses the JSON answer back into the given result class. Any
 * Volley error, time-out included, reaches the callback as null, so callers treat null as a failed
 * call. Each call builds its own request queue.
 */
package com.cylenor.amanah.api

import android.content.Context
import android.util.Base64
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Posts the app's sign-in and transactions to the backend as JSON, with the given credentials as basic
 * authentication, and calls back on the main thread with the parsed answer, or with null when the call failed.
 */
class RestApiService(val context: Context, val username: String, val password: String) {

    /**
     * Postpaid payments are parsed into the same TrxPrepaidResult as prepaid purchases.
     */
    fun ProsesTrxPasca(requestBody: ParamProsesTrxPasca, onResult: (TrxPrepaidResult?) -> Unit) = post(url("/ppob/proses_trx_pasca"), requestBody, TrxPrepaidResult::class.java, onResult)

    fun SignUser(info: UserSignInfo, onResult: (ResponseUserSignInInfo?) -> Unit) =
        post(url("/method/signin"), info, ResponseUserSignInInfo::class.java, onResult)

    fun SignUpUser(info: UserSignUpInfo, onResult: (ResponseUserSignInInfo?) -> Unit) =
        post(url("/method/signup"), info, ResponseUserSignInInfo::class.java, onResult)

    fun ProsesTrxTransferDeposit(info: ParamProsesTrxTransferDeposit, onResult: (ResponseProsesTrxTransferDeposit?) -> Unit) =
        post(url("/ppob/transfer_deposit"), info, ResponseProsesTrxTransferDeposit::class.java, onResult)

    fun ProsesTrxPrepaid(requestBody: ParamProsesTrxPrepaid, onResult: (TrxPrepaidResult?) -> Unit) = post(url("/ppob/proses_trx_prepaid"), requestBody, TrxPrepaidResult::class.java, onResult)

    /**
     * This takes the same body class as ProsesTrxPrepaid but posts to a different path.
     */
    fun ProsesTrxProdukLainnya(requestBody: ParamProsesTrxPrepaid, onResult: (TrxPrepaidResult?) -> Unit) = post(url("/ppob/proses_trx_produk_lainnya"), requestBody, TrxPrepaidResult::class.java, onResult)

    fun ProsesTrxTransferBank(requestBody: ParamProsesTrxTransferBank, onResult: (ResultProsesTrxTransferBank?) -> Unit) =
        post(url("/ppob/proses_trx_transfer_bank"), requestBody, ResultProsesTrxTransferBank::class.java, onResult)

    fun ProsesTrxDeposit(requestBody: ParamProsesTrxDeposit, onResult: (ResultProsesTrxDeposit?) -> Unit) =
        post(url("/ppob/proses_trx_deposit"), requestBody, ResultProsesTrxDeposit::class.java, onResult)

    private fun <T> post(url: String, body: Any, type: Class<T>, onResult: (T?) -> Unit) {
        // Gson leaves null fields out by default, so null properties are absent from the posted
        // JSON.
        val request = object : JsonObjectRequest(Request.Method.POST, url, JSONObject(gson.toJson(body)),
            Response.Listener { response -> onResult(gson.fromJson(response.toString(), type)) },
            Response.ErrorListener { onResult(null) }) {
            // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise break the
            // header value.
            override fun getHeaders(): MutableMap<String, String> = mutableMapOf(
                "Authorization" to "Basic " + Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
            )
        }
        // 60 × 500 gives a 30,000 ms time-out with zero retries, so a transaction is posted only
        // once.
        request.retryPolicy = DefaultRetryPolicy(60 * 500, 0, 1f)
        Volley.newRequestQueue(context).add(request)
    }

    /**
     * As an example, url("/ppob/transfer_deposit") is API_DOMAIN + "api/" + API_VERSION +
     * "/ppob/transfer_deposit" + API_FILE_EXTENSION.
     */
    companion object {
        private val gson = Gson()

        /** The backend's URLs for these calls, in the scheme of Constants. */
        private fun url(path: String) =
            Constants.API_DOMAIN + "api/" + Constants.API_VERSION + path + Constants.API_FILE_EXTENSION
    }
}
