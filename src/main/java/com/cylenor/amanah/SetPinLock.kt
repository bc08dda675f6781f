/*
 * Takes a six-digit PIN twice on a PinLockView keypad and, when both entries match, posts it to a
 * server endpoint together with the stored access token. The listener built in onCreate drives the
 * flow through the confirm and pintrx fields, then hands a confirmed PIN to securExecute.
 * securExecute checks connectivity, builds the JSON body and queues a Volley request through a
 * lazily created RequestQueue. A successful reply that echoes the same PIN sets status_lock, and
 * once the user acknowledges, preferences are cleared and SplashScreen is started.
 */
package com.cylenor.amanah

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.DialogLoader

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class SetPinLock : AppCompatActivity() {

    /**
     * Bound in onCreate after the listener object is built; onComplete only dereferences them once
     * digits are typed, which is after binding.
     */
    private var mPinLockView: PinLockView? = null
    private var mIndicatorDots: IndicatorDots? = null
    /**
     * Phase flag: null means the next completed PIN is the first entry, "yes" means it is the
     * confirmation, compared against the first entry held in pintrx.
     */
    var confirm: String? = null
    var pintrx: String? = null
    private var context: Context? = null
    var dialogLoader: DialogLoader? = null
    /**
     * Created on first use by getRequestQueue and reused for any later submission from this
     * activity.
     */
    private var mRequestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this@SetPinLock
        // context was assigned on the line above, so the !! here cannot fail.
        dialogLoader = DialogLoader(context!!)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.set_pin_lock)

        // A missing "act" extra becomes the string "null" through the template, so it falls into the
        // first-time branch.
        if ("${intent.getStringExtra("act")}" == "edit_pin") {
            findViewById<TextView>(R.id.desc).text =
                    "Silahkan ketik 6 digit pin app baru Anda, pin hanya bisa berupa angka silahkan tentukan sekarang."
        } else {
            findViewById<TextView>(R.id.desc).text =
                    "Untuk meningkatkan keamanan akun Anda, mohon untuk membuat 6 digit pin aplikasi sekarang juga."
        }

        // onComplete fires when the typed length reaches the value given to setPinLength below,
        // i.e. after the sixth digit.
        val mPinLockListener = object : PinLockListener {
            override fun onComplete(pin: String) {
                Log.d(TAG, "Pin complete")
                try {
                    if (confirm == null) {
                        //first time user type new PIN
                        pintrx = pin
                        confirm = "yes"
                        // Switches the dots from the FILL_WITH_ANIMATION type set in onCreate to
                        // FIXED for the confirmation round.
                        mIndicatorDots!!.setIndicatorType(IndicatorDots.IndicatorType.FIXED)
                        // Clearing the typed digits lets the same keypad take the second entry.
                        mPinLockView!!.resetPinLockView()
                        findViewById<TextView>(R.id.desc).text =
                                "Konfirmasi pin!! Silahkan ketik ulang pin yang sudah Anda ketik tadi"
                        findViewById<TextView>(R.id.desc).setTextColor(Color.parseColor("#FDF403"))
                    } else {
                        if (pintrx == pin) {
                            // The loader stays up until securExecute hides it: offline at once,
                            // else in a Volley callback. Every branch of both the response and
                            // error listeners calls hideProgressDialog.
                            dialogLoader!!.showProgressDialog()
                            securExecute(pin)
                        } else {
                            // Resetting both fields returns to the first-entry phase, so after a
                            // mismatch the user must choose a first PIN again rather than retry
                            // only the confirmation.
                            pintrx = null
                            confirm = null
                            val builder = AlertDialog.Builder(context!!)
                            builder.setMessage(
                                "Gagal membuat pin app Anda. Konfirmasi pin tidak sama dengan yang pertama."
                            )
                                .setCancelable(false)
                                .setPositiveButton("Ok") { dialog, id -> dialog.cancel() }
                            val alert = builder.create()
                            alert.show()
                            mPinLockView!!.resetPinLockView()
                            findViewById<TextView>(R.id.desc).text =
                                    "Untuk meningkatkan keamanan akun Anda, mohon untuk membuat 6 digit pin aplikasi sekarang juga."
                        }
                    }
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                }
            }

            override fun onEmpty() {
                Log.d(TAG, "Pin empty")
            }

            override fun onPinChange(pinLength: Int, intermediatePin: String) {
                Log.d(TAG, "Pin changed, new length $pinLength")
            }
        }

        mPinLockView = findViewById(R.id.pin_lock_view)
        mIndicatorDots = findViewById(R.id.indicator_dots)
        mPinLockView!!.attachIndicatorDots(mIndicatorDots)
        mPinLockView!!.setPinLockListener(mPinLockListener)
        // For example, typing 1, 2, 3, 4, 5, 6 calls onComplete with "123456"; a shorter entry
        // only triggers onPinChange.
        mPinLockView!!.setPinLength(6)
        mPinLockView!!.textColor = ContextCompat.getColor(context!!, R.color.white)
        mIndicatorDots!!.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION)
    }

    private fun securExecute(pin: String) {
        val url = Constants.METHOD_SET_PIN_SECURITYT
        // Without a connection no request is built, and the else branch below hides the loader
        // shown before this call.
        if (CheckConnectivity(baseContext).isConnected) {
            val jsonObject = JSONObject()
            jsonObject.put("cmd", "create_pin")
            jsonObject.put("pin", pin)
            // A body for PIN 123456 reads {"cmd":"create_pin","pin":"123456","accesstoken":<saved
            // token>}.
            jsonObject.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsonObjReq = JsonObjectRequest(Request.Method.POST, url, jsonObject, {
                try {
                    // A reply without an "error" key makes getString throw, which lands in the
                    // JSONException catch below; any value other than the string "true" is treated
                    // as success.
                    val error = it.getString("error")
                    if (error == "true") {
                        dialogLoader!!.hideProgressDialog()
                        Toasty.error(
                            applicationContext,
                            "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.",
                            Toast.LENGTH_SHORT, true
                        ).show()
                    } else {
                        dialogLoader!!.hideProgressDialog()
                        val returnedPin = it.getString("pintrx")
                        // Only an exact echo of the sent PIN stores status_lock. On a mismatch
                        // confirm and pintrx keep their values, so the next six digits are
                        // compared with the same first entry.
                        if (returnedPin == pin) {
                            val sharedPreferencesSaver = SharedPreferencesUtility(baseContext)
                            sharedPreferencesSaver.save("status_lock", "yes")
                            val builder = AlertDialog.Builder(context!!)
                            builder.setMessage(
                                "Selamat pin baru aplikasi Anda sekarang adalah " + pin + ". Mohon untuk di catat agar Anda tidak kehilangan pin app."
                            )
                                .setCancelable(false)
                                .setPositiveButton("Ok") { dialog, id ->
                                    Toasty.success(baseContext, "Silahkan untuk login..", Toast.LENGTH_SHORT, true)
                                        .show()

                                    // Runs only after the user taps Ok, so the success dialog
                                    // stays until acknowledged before preferences are wiped and
                                    // isFirstRun is set to true in the separate "PREFERENCE" file.
                                    val preferences = SharedPreferencesUtility(baseContext)
                                    preferences.clearSharedPreference()

                                    getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                        .putBoolean("isFirstRun", true).apply()

                                    // CLEAR_TOP removes activities above SplashScreen only when an
                                    // instance of it is already in the task; this activity does
                                    // not call finish itself.
                                    startActivity(
                                        Intent(context, SplashScreen::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .putExtra("issplash", true)
                                    )
                                    dialog.cancel()
                                }
                            val alert = builder.create()
                            alert.show()
                        } else {
                            Toasty.warning(baseContext, "Pin tidak sama, silahkan untuk mengulangi.", Toast.LENGTH_LONG, true)
                                .show()
                        }
                    }
                } catch (e: JSONException) {
                    dialogLoader!!.hideProgressDialog()
                    Toast.makeText(
                        baseContext,
                        "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.",
                        Toast.LENGTH_LONG
                    ).show()
                    e.printStackTrace()
                }
            }, {
                dialogLoader!!.hideProgressDialog()
                Toast.makeText(
                    baseContext,
                    "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.",
                    Toast.LENGTH_LONG
                ).show()
            })
            // Each attempt waits 30000 ms; with Volley's default of one retry and backoff
            // multiplier 1, the retry waits 60000 ms.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(jsonObjReq)
        } else {
            dialogLoader!!.hideProgressDialog()
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // The shared tag lets pending requests from this activity be matched as a group through
        // cancelAll(TAG).
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Built on the application context, not the activity, and kept in mRequestQueue so later calls
     * reuse the same queue.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    companion object {
        /**
         * Serves both as the log tag and as the Volley request tag.
         */
        const val TAG = "PinLockView"
    }
}
