/*
 * Runs a two-step password reset. The user first enters a phone number and asks for an OTP; once
 * the server returns a reset key, the hidden OTP and new-password inputs are shown. The user then
 * submits the phone number, the OTP and the repeated new password. Both steps POST JSON through
 * Volley to the same endpoint, told apart by a "cmd" field. They share one lazily built request
 * queue, one non-cancelable progress dialog and the "key_reset_password" value kept in
 * SharedPreferencesUtility. The second step goes on to SplashScreen only when the server echoes
 * the stored key, and then blanks it.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.CheckConnectivity
import com.google.android.material.textfield.TextInputEditText

import es.dmoral.toasty.Toasty

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class ResetPasswordActivity : AppCompatActivity() {
    /**
     * Null until getRequestQueue first builds it; onDestroy cancels its tagged requests and stops
     * it.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Must be built by initpDialog in onCreate before showpDialog or hidepDialog run, or the
     * lateinit access throws.
     */
    private lateinit var pDialog: ProgressDialog
    private lateinit var phone: TextInputEditText
    lateinit var kode_otp: TextInputEditText
    lateinit var newpass: TextInputEditText
    lateinit var repass: TextInputEditText
    lateinit var password: String
    lateinit var username: String
    private lateinit var kirimotp : Button
    private lateinit var updatepassword: AppCompatButton
    private lateinit var tv_coundown : TextView
    /**
     * Keeps a reference to the timer started in countDownTimer().
     */
    private lateinit var countDownTimer: CountDownTimer


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        initToolbar()
        initpDialog()
        phone = findViewById(R.id.phone)
        kode_otp = findViewById(R.id.kode_otp)
        newpass = findViewById(R.id.newpass)
        repass = findViewById(R.id.repass)

        phone.setText("")
        // getStringExtra returns null when the extra is absent, and a string template of null
        // gives the text "null", so these fields are never null.
        username = "${intent.getStringExtra("phone")}"
        password = "${intent.getStringExtra("password")}"
        tv_coundown = findViewById(R.id.tv_coundown)
        // The countdown starts as soon as the screen opens, not when an OTP is sent. Its label
        // only becomes visible after requestOtp succeeds.
        countDownTimer()

        kirimotp = findViewById(R.id.kirimotp)
        kirimotp.setOnClickListener {
            val mobile = phone.text.toString()
            // The dialog is shown before the request. Every branch in requestOtp hides it again:
            // server error flag, success, JSON failure, network error, and the offline path.
            showpDialog()
            requestOtp(mobile)
        }

        updatepassword = findViewById(R.id.updatepassword)
        updatepassword
            .setOnClickListener {
                val newPass = newpass.text.toString()
                val repeatedPass = repass.text.toString()

                // This is plain string equality, so two empty fields also count as matching and go
                // on to the request.
                if (newPass == repeatedPass) {
                    val mobile = phone.text.toString()
                    val otp = kode_otp.text.toString()
                    // Read from repass, which equals newPass inside this branch.
                    val nPass = repass.text.toString()
                    showpDialog()
                    requestUpdate(mobile,otp, nPass)
                } else {
                    Toasty.warning(baseContext,"OPS!! Ulang password tidak sama.",Toast.LENGTH_SHORT,true).show()
                }

            }

    }

    private fun initToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The `!!` relies on setSupportActionBar having just installed an action bar.
        supportActionBar!!.title = null
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun countDownTimer() {

        // Runs for 5 minutes with a 1-second tick. For example, 299000 ms remaining gives
        // toMinutes 4 (4 % 60 = 4) and toSeconds 299 (299 % 60 = 59), so "04:59" is shown.
        object : CountDownTimer(TimeUnit.MINUTES.toMillis(5), TimeUnit.SECONDS.toMillis(1)) {

            override fun onTick(millisUntilFinished: Long) {
                val time = String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
                )
                tv_coundown.text = time
            }

            override fun onFinish() {
                // The last tick can land with about a second still left, so the label is set to
                // zero explicitly here.
                tv_coundown.text = "00:00"
            }
        }.also { countDownTimer = it }.start()
    }

    /**
     * Home closes the screen and any other item toasts its title; super is called in both cases.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        } else {
            Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT).show()
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        // The user cannot dismiss the dialog, so each response path must call hidepDialog itself.
        pDialog.setCancelable(false)
    }
    protected fun showpDialog() {
        // The isShowing checks make repeated show or hide calls harmless.
        if (!pDialog.isShowing) pDialog.show()
    }
    protected fun hidepDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

    fun requestOtp(phone: String) {
        val url = Constants.METHOD_REQUEST_OTP
        // Connectivity is checked before any request is built. When offline, the dialog shown by
        // the caller is hidden and a warning is displayed.
        if (CheckConnectivity(baseContext).isConnected) {
            val request_otp = JSONObject()
            request_otp.put("cmd", "request_otp")
            request_otp.put("phone", phone)

            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST,
                url,
                request_otp,
                { response ->
                    try {
                        // org.json's getString also turns a boolean true into "true", so either
                        // form counts as a failure. A missing "error" key throws JSONException,
                        // which the catch below handles.
                        if (response.getString("error") == "true") {
                            hidepDialog()
                            Toasty.error(applicationContext, "Phone tidak terdaftar! silahkan cek nomor handphone yang Anda masukan.",Toast.LENGTH_SHORT,true).show()
                        } else {
                            hidepDialog()
                            val key_pass = response.getString("key_reset_password")
                            // An empty key leaves the request form in place, with the dialog
                            // hidden and no message shown.
                            if (key_pass.length > 0) {

                                // Reveal the OTP and new password inputs
                                findViewById<LinearLayout>(R.id.box_request).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.box_newpass).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.box_repass).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.title_otp).visibility = View.VISIBLE
                                findViewById<TextInputEditText>(R.id.kode_otp).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_coundown).visibility = View.VISIBLE
                                findViewById<AppCompatButton>(R.id.updatepassword).visibility = View.VISIBLE

                                val prefs = SharedPreferencesUtility(baseContext)
                                // This saved key is sent back as "key_pass" by requestUpdate and
                                // compared against the key in its response.
                                prefs.save("key_reset_password", response.getString("key_reset_password"))
                            }
                        }
                    } catch (e: JSONException) {
                        hidepDialog()
                        Toast.makeText(baseContext, "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                },
                { error ->
                    hidepDialog()
                    val message = "Tidak bisa memproses data! Silahkan coba beberapa saat lagi."
                    Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show()
                })

            // Each attempt may take up to 30 seconds; Volley's default retry count and backoff
            // multiplier apply on top of that.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            addToRequestQueue(jsonObjReq)
        } else {
            hidepDialog()
            val message = "Periksa koneksi internet Anda!"
            Toasty.warning(baseContext,message,Toast.LENGTH_SHORT,true).show()
        }
    }

    fun requestUpdate(phone: String, otp: String, newpass: String) {
        // Uses the same endpoint as requestOtp; only "cmd" marks this as the update step.
        val url = Constants.METHOD_REQUEST_OTP
        if (CheckConnectivity(baseContext).isConnected) {
            val request_update = JSONObject()
            request_update.put("cmd", "update_password")
            request_update.put("phone", phone)
            request_update.put("otp", otp)
            request_update.put("newpass", newpass)
            val preferences = SharedPreferencesUtility(baseContext)
            // Sends whatever key requestOtp last stored, so this step depends on the OTP request
            // having succeeded first.
            request_update.put("key_pass", preferences.getValueString("key_reset_password"))
            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST,
                url,
                request_update,
                { response ->
                    try {
                        if (response.getString("error") == "true") {
                            hidepDialog()
                            Toasty.error(applicationContext, "Kode OTP salah! silahkan cek kode otp yang terkirim ke nomor whatsapp Anda.",Toast.LENGTH_SHORT,true).show()
                        } else {
                            hidepDialog()

                            val keypass = response.getString("key_reset_password")
                            val prefs = SharedPreferencesUtility(baseContext)
                            // A returned key that differs from the stored one hides the dialog and
                            // shows nothing else.
                            if (keypass == prefs.getValueString("key_reset_password")) {
                                Toasty.success(baseContext, "Update password baru berhasil, Silahkan login.",Toast.LENGTH_SHORT,true).show()
                                // CLEAR_TOP together with the "loginactivity" extra sends
                                // SplashScreen toward the login flow.
                                startActivity(Intent(baseContext, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("loginactivity",true))
                                finish()
                                val reset = SharedPreferencesUtility(baseContext)
                                // finish() does not end this callback, so the stored key is still
                                // blanked after the activity starts finishing.
                                reset.save("key_reset_password","")
                            }
                        }
                    } catch (e: JSONException) {
                        hidepDialog()
                        Toast.makeText(baseContext, "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                },
                { error ->
                    hidepDialog()
                    val message = "Tidak bisa memproses data! Silahkan coba beberapa saat lagi."
                    Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show()
                })

            jsonObjReq.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            addToRequestQueue(jsonObjReq)
        } else {
            hidepDialog()
            val message = "Periksa koneksi internet Anda!"
            Toasty.warning(baseContext,message,Toast.LENGTH_SHORT,true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Tagging every request lets onDestroy cancel all of this screen's pending requests in one
        // call.
        req.tag = "PinLockView"
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            // Built from the application context rather than from the activity.
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    override fun onDestroy() {
        // Cancelled Volley requests do not deliver their callbacks, so no handler touches views
        // after destruction.
        mRequestQueue?.cancelAll("PinLockView")
        mRequestQueue?.stop()
        super.onDestroy()
    }

}
