/*
 * Runs a six-digit PIN screen that either unlocks the app or, when started with the "edit_pin"
 * request, lets the user go on to edit the PIN. Entering a full PIN and confirming a reset both go
 * through securExecute. It posts a JSON command to the PIN security endpoint through a lazily
 * built Volley queue and then routes the reply. The caller shows the progress dialog before each
 * request, and every response path hides it. On a correct PIN, the saved "status_lock_app" flag is
 * set to "no" before the screen moves on to SetPinLock or MainActivity.
 */
package com.cylenor.amanah

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.View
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

class pinLockApp : AppCompatActivity() {
    private lateinit var context: Context
    private var mRequestQueue: RequestQueue? = null
    private lateinit var mPinLockView: PinLockView
    private lateinit var mIndicatorDots: IndicatorDots
    lateinit var dialogLoader:DialogLoader
    private lateinit var lupapin: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context=this@pinLockApp
        dialogLoader= DialogLoader(context)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pin_lock)
        // The string template turns a missing "act" extra into the text "null", so any launch
        // without "edit_pin" shows the locked-app message built from the stored company name.
        if("${intent.getStringExtra("act")}".equals("edit_pin")){
            (findViewById<View>(R.id.desc) as TextView).text="Untuk dapat melakukan edit pin app, mohon untuk masukan pin app Anda sebelumnya."
        }else{
            (findViewById<View>(R.id.desc) as TextView).text="App "+SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan")+" Anda terkunci, silahkan masukan pin transaksi aplikasi dengan benar."
        }
        lupapin=findViewById(R.id.lupapin)
        // Tapping the forgot-PIN label only opens a confirmation dialog; no request is sent until
        // the user agrees.
        lupapin.setOnClickListener{
            resetPin()
        }
        val mPinLockListener: PinLockListener = object : PinLockListener {
            // Called once the sixth digit is entered, because pinLength is set to 6 below; the
            // whole PIN is sent with the "cek_pin" command.
            override fun onComplete(pin: String) {
                Log.d(TAG, "Pin complete")
                try {
                    dialogLoader.showProgressDialog()
                    securExecute(pin,"cek_pin")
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
        mPinLockView.attachIndicatorDots(mIndicatorDots)
        mPinLockView.setPinLockListener(mPinLockListener)
        // Sets how many digits make a full PIN, and so when onComplete fires.
        mPinLockView.pinLength = 6
        mPinLockView.setTextColor(ContextCompat.getColor(context, R.color.white))
        mIndicatorDots.indicatorType = IndicatorDots.IndicatorType.FILL_WITH_ANIMATION
    }

    /**
     * Asks before requesting a new PIN; "Tidak" only dismisses the dialog, while "Ya" shows the
     * progress dialog and sends "reset_pin" with an empty pin.
     */
    fun resetPin(){
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Anda yakin ingin melakukan reset pin app? Jika ya maka system akan mengirim pesan whatsapp berisi pin app baru ke nomor handphone yang sudah terdaftar di system kami.")
            .setCancelable(false)
            .setPositiveButton("Ya") { dialog, id ->
                try {
                    dialogLoader.showProgressDialog()
                    securExecute("","reset_pin")
                } catch (e: Exception) {
                            e.printStackTrace()
                    }
            }
            .setNegativeButton("Tidak"
            ) { dialog, id ->
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
    }

    companion object {
        const val TAG = "PinLockView"
    }

    /**
     * Sends one command to the PIN endpoint and handles its reply through Volley's main-thread
     * callbacks. act sets both the request's "cmd" and how the reply is read, as "cek_pin" or
     * "reset_pin"; any other value gets no handling after the error check.
     */
    private fun securExecute(pin: String, act: String){
        val url: String = Constants.METHOD_SET_PIN_SECURITYT
        // When there is no connection, no request is made and only a warning is shown.
        if (CheckConnectivity(baseContext).isConnected) {
            val requestData = JSONObject()
            requestData.put("cmd", act)
            requestData.put("pin", pin)
            // The stored access token is sent with each command alongside the pin.
            requestData.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val postRequest = JsonObjectRequest(Request.Method.POST, url, requestData, { response ->
                try {
                    // The server reports failure as the string "true" in "error"; a missing
                    // "error" or "pintrx" key throws JSONException and lands in the catch below.
                    if (response.getString("error").equals("true")) {
                        dialogLoader.hideProgressDialog()
                        Toasty.error(applicationContext, "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                    }else{
                        dialogLoader.hideProgressDialog()
                        if(act.equals("cek_pin")){
                            // The PIN counts as correct only when the reply's "pintrx" equals the
                            // typed PIN exactly, e.g. typed "123456" against "123456".
                            if(response.getString("pintrx").equals(pin)){
                                SharedPreferencesUtility(baseContext).save("status_lock_app","no")
                                // Reads the same launch extra as onCreate: edit_pin callers go on
                                // to SetPinLock with set_pin=true, and all others return to
                                // MainActivity with issplash.
                                if("${intent.getStringExtra("act")}".equals("edit_pin")) {
                                    startActivity(
                                        Intent(
                                            context,
                                            SetPinLock::class.java
                                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .putExtra("set_pin",true).putExtra("act","edit_pin")
                                    )
                                }else{
                                    startActivity(
                                        Intent(
                                            context,
                                            MainActivity::class.java
                                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .putExtra("issplash", true)
                                    )
                                }
                            }else{
                                // Clears the dots so the user can type six new digits.
                                mPinLockView.resetPinLockView()
                                Toasty.warning(baseContext, "Pin salah!! silahkan masukan pin Anda dengan benar.", Toast.LENGTH_SHORT, true).show()
                            }
                        }else if(act.equals("reset_pin")){
                            // For a reset, "pintrx" holds "true" when the new PIN was sent.
                            if(response.getString("pintrx").equals("true")){
                                mPinLockView.resetPinLockView()
                                Toasty.success(baseContext, "Pin app berhasil di kirim!! silahkan cek pesan whatsapp Anda.", Toast.LENGTH_SHORT, true).show()
                            }
                        }
                    }
                } catch (e: JSONException) {
                    dialogLoader.hideProgressDialog()
                    // A reply that cannot be parsed also clears the entered digits, so the user
                    // can try again.
                    mPinLockView.resetPinLockView()
                    Toast.makeText(baseContext, "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }
            }) {
                // Network and HTTP failures end here once Volley's retries are used up.
                dialogLoader.hideProgressDialog()
                mPinLockView.resetPinLockView()
                Toast.makeText(baseContext, "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
            }
            // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            postRequest.retryPolicy =
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(postRequest)
        }else{
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Created on first use from the application context and reused for each later request from
     * this activity.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Every request is tagged with TAG, so this activity's requests can be found as a group in
        // the queue.
        req.tag = TAG
        requestQueue?.add(req)
    }
}
