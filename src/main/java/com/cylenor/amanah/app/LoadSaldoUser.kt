/*
 * Refreshes the logged-in user's balance and account profile. The init block posts the FCM token
 * and stored credentials; on a reply whose error field is not "true", it copies most fields into
 * preferences and then updates the balance, bonus, name, marquee and company views. A reply with
 * error "true" blanks the login keys and shows a re-login toast, while a status of "0" wipes all
 * preferences after the views are filled. The optional SwipeRefreshLayout spinner is stopped on
 * the error-flag, JSON-failure, request-error and no-connection paths as well as on success.
 */
package com.cylenor.amanah.app

import android.content.Context
import android.text.Html
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.MainActivity
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.customviews.RobotoTextView
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.ProjectURls
import com.lib.ekyc.presentation.utils.invisible
import com.lib.ekyc.presentation.utils.visible
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat
import java.text.NumberFormat
import org.json.JSONException
import org.json.JSONObject

/**
 * pointsTextView, bonusTextView and nameTextView are dereferenced with !! on the success path, so
 * they must be non-null. centangbiru and namaperusahaan are used only when both are non-null, and
 * in that case context must be a MainActivity for the inbox-count cast.
 */
class LoadSaldoUser(val context: Context, var pointsTextView: TextView?, var bonusTextView: TextView?, var nameTextView: TextView?, var marque_scrolling_text: TextView?, var swiperefresh: SwipeRefreshLayout?, var centangbiru: ImageView?, var namaperusahaan: RobotoTextView?) {
    private var mRequestQueue: RequestQueue? = null
    val TAG = ""

    init {
        val url = Constants.METHOD_GET_DATA_SALDO_USER
        val connectivity = CheckConnectivity(context)
        if (connectivity.isConnected()) {
            val jsonObject = JSONObject()
            // The messaging token travels with the credentials, so every balance refresh also
            // sends the device's current token.
            jsonObject.put("token_fcm", SharedPreferencesUtility(context).getValueString("token_fcm"))
            jsonObject.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsonObject.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonObject.put("password", SharedPreferencesUtility(context).getValueString("password"))
            val request = JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                mRequestQueue?.stop()
                try {
                    // Any value other than the string "true" counts as success, and a boolean true
                    // is coerced to "true" by getString. A missing error key throws JSONException
                    // and lands in the catch, which only stops the spinner.
                    if (response.getString("error") != "true"){
                        var bisasetinglabadownline = response.getString("bisasetinglabadownline")
                        // getInt accepts numbers or numeric strings and throws JSONException when
                        // the key is absent or not numeric.
                        var saldo = response.getInt("saldo")
                        var bonus = response.getInt("bonus")
                        // Each getString in this branch throws if its key is missing, and the
                        // catch does not undo earlier saves. For example, a reply lacking cswa
                        // keeps every key saved before it, saves none after it, and leaves all
                        // views unchanged.
                        val versiapp = response.getString("versiapp")
                        val simpanversiapp = SharedPreferencesUtility(context)
                        simpanversiapp.save("versiapp", "" + versiapp)
                        val infoupdateapp = response.getString("infoupdateapp")
                        val simpaninfoupdateapp = SharedPreferencesUtility(context)
                        simpaninfoupdateapp.save("infoupdateapp", "" + infoupdateapp)
                        val linkupdateapp = response.getString("linkupdateapp")
                        val simpanlinkupdateapp = SharedPreferencesUtility(context)
                        simpanlinkupdateapp.save("linkupdateapp", "" + linkupdateapp)
                        // Groups digits in threes with the default locale's separator and no
                        // decimals; a saldo of 1234567 shows as "Rp 1,234,567" under an English
                        // locale.
                        val formatter: NumberFormat = DecimalFormat("#,###")
                        var simpanbisasetinglabadownline = SharedPreferencesUtility(context)
                        simpanbisasetinglabadownline.save("bisasetinglabadownline", "" + bisasetinglabadownline)
                        // saldo is read again and stored as an Int, unlike the string values saved
                        // around it.
                        SharedPreferencesUtility(context).save("saldo", response.getInt("saldo"))

                        val status = response.getString("status")
                        val simpanstatus = SharedPreferencesUtility(context)
                        simpanstatus.save("status_member", "" + status)

                        SharedPreferencesUtility(context).save("bonus", response.getInt("bonus"))
                        val fullname = response.getString("fullname")
                        val simpannamalengkap = SharedPreferencesUtility(context)
                        simpannamalengkap.save("fullname", "" + fullname)
                        val address = response.getString("address")
                        val simpansimpanalamat = SharedPreferencesUtility(context)
                        simpansimpanalamat.save("address", "" + address)
                        val email = response.getString("email")
                        val simpanemail = SharedPreferencesUtility(context)
                        simpanemail.save("email", "" + email)
                        val status_lock = response.getString("status_lock")
                        val simpanstatuslock = SharedPreferencesUtility(context)
                        simpanstatuslock.save("status_lock", "" + status_lock)
                        val total_downline = response.getString("total_downline")

                            val simpantotal_downline = SharedPreferencesUtility(context)
                            simpantotal_downline.save("total_downline", "" + total_downline)

                        val masteradmin = response.getString("masteradmin")

                            val simpanmasteradmin = SharedPreferencesUtility(context)
                            simpanmasteradmin.save("masteradmin", "" + masteradmin)

                        val upgrade = response.getString("upgrade")

                            val simpanupgrade = SharedPreferencesUtility(context)
                            simpanupgrade.save("upgrade", "" + upgrade)

                        val cswa = response.getString("cswa")
                        val simpancswa = SharedPreferencesUtility(context)
                        simpancswa.save("cswa", "" + cswa)
                        val cstele = response.getString("cstele")
                        val simpancstele = SharedPreferencesUtility(context)
                        simpancstele.save("cstele", "" + cstele)
                        val cskomplainnwa = response.getString("cskomplainnwa")
                        val simpancskomplainnwa = SharedPreferencesUtility(context)
                        simpancskomplainnwa.save("cskomplainnwa", "" + cskomplainnwa)

                        val link_api_wa_gateway = response.getString("link_api_wa_gateway")
                        val simpanlink_api_wa_gateway = SharedPreferencesUtility(context)
                        simpanlink_api_wa_gateway.save("link_api_wa_gateway", "" + link_api_wa_gateway)
                        val session_api_wa = response.getString("session_api_wa")
                        val simpansession_api_wa = SharedPreferencesUtility(context)
                        simpansession_api_wa.save("session_api_wa", "" + session_api_wa)

                        val nama_perusahaan = response.getString("nama_perusahaan")
                        val simpannama_perusahaan = SharedPreferencesUtility(context)
                        simpannama_perusahaan.save("nama_perusahaan", "" + nama_perusahaan)
                        val domain = response.getString("domain")
                        val simpandomain = SharedPreferencesUtility(context)
                        simpandomain.save("domain", "" + domain)
                        val nama_konter = response.getString("nama_konter")
                        val simpannama_konter = SharedPreferencesUtility(context)
                        simpannama_konter.save("nama_konter", "" + nama_konter)


                        val awalankodereferral = response.getString("awalankodereferral")
                        val simpanawalankodereferral = SharedPreferencesUtility(context)
                        simpanawalankodereferral.save("awalankodereferral", "" + awalankodereferral)
                        val infoupgrade = response.getString("infoupgrade")
                        val simpaninfoupgrade = SharedPreferencesUtility(context)
                        simpaninfoupgrade.save("infoupgrade", "" + infoupgrade)


                        // When both header views are given, the inbox badge is set first. Then
                        // upgrade "1" shows nama_konter with the check icon visible, and any other
                        // value shows nama_perusahaan with the icon made invisible.
                        if (centangbiru != null && namaperusahaan != null) {
                            (context as MainActivity).setNotifCount(response.getString("jumlah_inbox").toInt())
                            // This local shadows the upgrade value read above and compares the
                            // same string.
                            var upgrade = response.getString("upgrade")
                            if (upgrade == "1"){
                                centangbiru?.visible()
                                namaperusahaan?.setText(response.getString("nama_konter"))
                            }else{
                                namaperusahaan?.setText(response.getString("nama_perusahaan"))
                                centangbiru?.invisible()
                            }

                        }
                        // Formatted from the saldo Int read earlier, not from the preference just
                        // saved.
                        pointsTextView!!.setText("Rp " + formatter.format(saldo))
                        if (marque_scrolling_text != null) {
                            // Html.fromHtml renders the server's marquee markup as styled text
                            // instead of showing raw tags.
                            marque_scrolling_text?.setText(Html.fromHtml(response.getString("infotextberjalan")))
                        }

                        bonusTextView!!.setText("Rp " + formatter.format(bonus))
                        nameTextView!!.setText(response.getString("fullname"))

                        if (swiperefresh != null) {
                            swiperefresh?.isRefreshing = false
                        }
                       // jika status 0 maka session di logout
                        var status_request = response.getString("status")
                        // This check runs after the views are filled, so they keep the figures
                        // just shown. clearSharedPreference then removes every key saved above
                        // along with the credentials, and isFirstRun is set back to true in the
                        // separate PREFERENCE file.
                        if (status_request == "0"){

                            Toasty.warning(context, "Session habis! Status Anda nonaktif.", Toast.LENGTH_SHORT, true).show()

                            SharedPreferencesUtility(context).clearSharedPreference()
                            val prefs = ProjectURls.getSharedPreferences("PREFERENCE", 0) //0 - for private mode
                            prefs.edit().putBoolean("isFirstRun", true).apply()
                        }

                    }else{
                        // Only these six login-related keys are blanked, whereas the status "0"
                        // branch clears everything. Other cached values such as saldo, bonus and
                        // status_member stay stored.
                        SharedPreferencesUtility(context).save("accesstoken", "")
                        SharedPreferencesUtility(context).save("accountid", "")
                        SharedPreferencesUtility(context).save("username", "")
                        SharedPreferencesUtility(context).save("password", "")
                        SharedPreferencesUtility(context).save("fullname", "")
                        SharedPreferencesUtility(context).save("referral_id", "")
                        Toasty.warning(context, "Session habis! Mohon untuk login ulang.", Toast.LENGTH_SHORT, true).show()
                        swiperefresh?.isRefreshing = false

                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Stops the spinner so a malformed or incomplete reply does not leave the
                    // pull-to-refresh indicator running.
                    swiperefresh?.isRefreshing = false
                }

            }, Response.ErrorListener { error ->
                mRequestQueue?.stop()
                // Any Volley failure, including a timeout after the single retry, ends the refresh
                // here. The message is logged, and the views keep their previous values.
                swiperefresh?.isRefreshing = false
                Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
            })
            // 30,000 ms timeout and one retry with the same timeout, so the spinner can run for
            // about a minute before this error path stops it.
            request.retryPolicy = DefaultRetryPolicy(60 * 500, 1, 1f)
            this.addToRequestQueue(request)
        } else {
            // With no connection, no request is made, and the spinner is stopped so the pull
            // gesture ends at once.
            swiperefresh?.isRefreshing = false
        }
    }

    /**
     * Tags the request with TAG before queuing, so it can be matched by RequestQueue.cancelAll
     * with the same tag.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Creates the queue on first use and returns that same instance on every later call, even
     * after a listener has stopped it. Constructing a new LoadSaldoUser is what produces a fresh
     * queue.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue
    }
}
