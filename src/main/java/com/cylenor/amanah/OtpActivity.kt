/*
 * Verifies a one-time code for the phone number passed in the intent, using the password stored in
 * shared preferences. A three-minute countdown is shown while the user types. The code is sent to
 * the sign-in API in two ways: automatically, once six or more characters are typed and a 500 ms
 * pause follows, or when the button is tapped. On success, account fields are saved, the first-run
 * flag is cleared and MainActivity opens. Otherwise a warning toast is shown. The progress dialog
 * is shown with each request and hidden in both branches of the callback.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import android.text.Editable
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.cylenor.amanah.api.ResponseUserSignInInfo
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.api.UserSignInfo
import com.cylenor.amanah.model.DelayedTextWatcher
import com.google.android.material.textfield.TextInputEditText
import es.dmoral.toasty.Toasty
import java.util.Locale
import java.util.concurrent.TimeUnit

class OtpActivity : AppCompatActivity() {

    private lateinit var phone : TextInputEditText
    private lateinit var tv_coundown : TextView
    private lateinit var signin : AppCompatButton
    private lateinit var relogin : AppCompatButton
    var kode_otp: TextInputEditText? = null
    private lateinit var pDialog: ProgressDialog
    private lateinit var countDownTimer: CountDownTimer
    var c_otp: String? = null

    var username: String? = null
    var password: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        initToolbar()
        initpDialog()

        phone = findViewById(R.id.phone)
        kode_otp = findViewById(R.id.kode_otp)

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val countryCodeValue = telephonyManager.networkCountryIso

        // Outside the "id" network country the field is prefilled. The text listener is attached
        // only afterwards, so this setText does not start a sign-in by itself.
        if(countryCodeValue != "id"){
            kode_otp!!.setText("123456")
        }

        kode_otp!!.addTextChangedListener(object : DelayedTextWatcher(500) {
            override fun afterTextChangedDelayed(s: Editable?) {
                // More than five characters means at least six. Every later edit that keeps six or
                // more characters sends another request.
                if(s!!.length > 5) {
                    signin(kode_otp!!.text.toString())
                    showpDialog()
                }
            }
        })

        // get extra intent, like the data user sign in
        phone.setText(intent.getStringExtra("phone").toString())
        // If the extra is missing, Kotlin's toString turns null into the text "null", so username
        // is never null here.
        username = intent.getStringExtra("phone").toString()
        // May be null if nothing was saved under "password". signin asserts it non-null.
        password = SharedPreferencesUtility(baseContext).getValueString("password")

        // Timer
        tv_coundown = findViewById(R.id.tv_coundown)
        countDownTimer()

        signin = findViewById(R.id.signin)
        // Does the same as the automatic path but without a length check, so a shorter code can be
        // submitted here.
        signin.setOnClickListener { view ->
            signin(kode_otp!!.text.toString())
            showpDialog()
        }

        relogin = findViewById(R.id.relogin)
        relogin.setOnClickListener { view ->
            startActivity(Intent(baseContext, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("login", true))
            finish()
        }

    }

    private fun initToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = null
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun countDownTimer(){
        // 180000 ms is three minutes, ticking every 1000 ms.
        countDownTimer = object : CountDownTimer(180000, 1000){
            override fun onTick(millisUntilFinished: Long) {
                // Example: 125000 ms left gives 2 minutes and 125 % 60 = 5 seconds, shown as
                // "02:05".
                val hms = java.lang.String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60)
                tv_coundown.text = hms
            }

            override fun onFinish() {
                // Ticks are not guaranteed to land exactly on zero, so the final value is set
                // explicitly.
                tv_coundown.text = "00:00"
            }
        }.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both branches still fall through to the superclass call below.
            android.R.id.home -> finish()
            else -> Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT).show()
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        // Not cancelable, so the user cannot dismiss it while a request is pending.
        pDialog.setCancelable(false)
    }

    protected fun showpDialog() {
        if (!pDialog.isShowing) pDialog.show()
    }

    protected fun hidepDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

    fun signin(kode_otp: String){
        // Builds a new API client on each call from the current username and password.
        val api  = RestApiService(baseContext, username!!, password!!)
        val sharedPrefsUtil: SharedPreferencesUtility? = SharedPreferencesUtility(baseContext)
        val token_fcm: String? = sharedPrefsUtil?.getValueString("token_fcm")

        val data_user = UserSignInfo(token_fcm, username, password, "1", kode_otp, "signin")

        api.SignUser(data_user){ response : ResponseUserSignInInfo? ->
            if(response?.error == false){
                hidepDialog()

                val sharedPrefsUtil: SharedPreferencesUtility? = SharedPreferencesUtility(baseContext)
                // accountId is stored under two keys, and the other fields come from the first
                // account in the list. Any missing value makes the !! throw.
                sharedPrefsUtil?.save ("user_id_y", response?.accountId!!)
                sharedPrefsUtil?.save ("accesstoken", response?.accessToken!!)
                sharedPrefsUtil?.save ("accountid", response?.accountId!!)
                sharedPrefsUtil?.save ("username", response?.account!![0].username!!)
                sharedPrefsUtil?.save ("fullname", response?.account!![0].fullname!!)
                sharedPrefsUtil?.save ("referral_id", response?.account!![0].referral_id!!)
                sharedPrefsUtil?.save ("masteradmin", response?.account!![0].masteradmin!!)

                // mark first install as done
                getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)!!
                    .edit()
                    .putBoolean("isFirstRun", false)
                    .apply()

                Toasty.success(baseContext, "Login Berhasil!", Toast.LENGTH_SHORT, true).show()
                // MainActivity is opened with CLEAR_TOP and the "activity" extra, then this screen
                // finishes.
                startActivity(
                    Intent(baseContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("activity", true))
                finish()


            }else{
                hidepDialog()
                // A reported error shows the server's description. Anything else, including a null
                // response, gets the timeout message.
                if(response?.error == true){
                    Toasty.warning(baseContext, response?.error_description!!, Toasty.LENGTH_SHORT, true).show()
                }else{
                    Toasty.warning(baseContext, "Time Out! Kami sulit untuk terhubung ke server dan silahkan coba beberapa saat lagi.", Toasty.LENGTH_SHORT, true).show()
                }
            }
        }
    }
}
