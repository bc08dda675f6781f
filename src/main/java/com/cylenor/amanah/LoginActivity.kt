/*
 * Signs a user in with a phone number and password by requesting an OTP, then hands off to the OTP
 * screen. The sign-in button checks both fields and connectivity, then calls signin(). That sends
 * a get_otp request carrying the FCM token read from SharedPreferencesUtility. The token is
 * fetched and saved under "token_fcm" in onCreate, onRestart and onResume, so a request only
 * carries a token if one of those fetches has already completed. A non-cancelable progress dialog
 * covers the request and is hidden in both result branches.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.api.UserSignInfo
import com.cylenor.amanah.customfonts.MyTextView
import com.cylenor.amanah.util.CheckConnectivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import es.dmoral.toasty.Toasty

class LoginActivity : AppCompatActivity() {

    lateinit var actionForgot : MyTextView
    lateinit var signinBtn: Button
    lateinit var signUpBtn: Button
    lateinit var signinUsername : EditText
    lateinit var signinPassword : EditText

    private lateinit var pDialog: ProgressDialog
    /**
     * Set from the text fields on every sign-in tap and read by signin(), whose !! relies on the
     * tap having set them first.
     */
    var username : String?=null
    var password : String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initpDialog()
        actionForgot = findViewById(R.id.actionForgot)
        signinUsername = findViewById(R.id.signinUsername)
        signinPassword = findViewById(R.id.signinPassword)

        // networkCountryIso is the lowercase ISO code of the registered network's country.
        val teleMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Outside Indonesia the form is prefilled with demo credentials
        if(teleMgr.networkCountryIso != "id"){
            signinUsername.setText("0987654321")
            signinPassword.setText("123456")
        }
        signinBtn = findViewById(R.id.signinBtn)
        signUpBtn = findViewById(R.id.signupBtn)

        actionForgot.setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ResetPasswordActivity in the task and
            // drops the activities above it.
            startActivity(Intent(baseContext, ResetPasswordActivity::class.java )
                .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
                .putExtra ( "reset_password_activity", true )
            )
        }

        signinBtn.setOnClickListener{

            username = signinUsername.text.toString()
            password = signinPassword.text.toString()

            // Checked in order, so when both fields are empty only the phone-number warning
            // appears.
            if(username.isNullOrEmpty()){
                Toasty.warning(baseContext, "Nomor handphone tidak boleh kosong!", Toast.LENGTH_SHORT, true).show()
            }else if(password.isNullOrEmpty()){
                Toasty.warning(baseContext, "Password tidak boleh kosong!", Toast.LENGTH_SHORT, true).show()
            }else{

                // When offline, hidepDialog does nothing unless a dialog is already up, because it
                // checks isShowing.
                if(CheckConnectivity(baseContext).isConnected){
                    signin()
                    showpDialog()
                }else{
                    hidepDialog()
                    Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
                }

            }
        }

        // A failed fetch returns early and leaves any previously saved token in place.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token
                // Any non-empty token overwrites the one stored under "token_fcm".
                if(token!!.isNotEmpty() || !token.isBlank() ){
                    //Save token
                    val preferences = SharedPreferencesUtility(baseContext)
                    preferences.save("token_fcm", token)
                }

            })



        signUpBtn.setOnClickListener {
            startActivity(Intent(baseContext, SignupActivity::class.java )
                .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
                .putExtra ( "signup", true )
            )
        }
    }
    override fun onRestart() {
        super.onRestart()
        // onRestart is followed by onResume, so returning to this screen runs two fetches that
        // each save the same token.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }
                val token = task.result?.token
                if(token!!.isNotEmpty() || !token.isBlank() ){
                    //Save token
                    val preferences = SharedPreferencesUtility(baseContext)
                    preferences.save("token_fcm", token)
                }
            })
    }

    override fun onResume(){
        super.onResume()
        // onResume also runs right after onCreate, so the first launch fetches the token twice as
        // well.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }
                val token = task.result?.token
                if(token!!.isNotEmpty() || !token.isBlank() ){
                    //Save token
                    val preferences = SharedPreferencesUtility(baseContext)
                    preferences.save("token_fcm", token)
                }
            })
    }

    protected fun initpDialog() {
        pDialog = ProgressDialog(this,
            R.style.ProgressDialogStyle
        )
        pDialog.setMessage(getString(R.string.msg_loading) )
        // With cancel disabled, the back button can't close the dialog; only hidepDialog removes
        // it.
        pDialog.setCancelable(false);
    }

    protected fun showpDialog() {

        // The guard makes repeated calls harmless while the dialog is already visible.
        if (!pDialog.isShowing) {
            pDialog.show()
        }
    }

    protected fun hidepDialog() {

            if (pDialog.isShowing)
                pDialog.dismiss()
        }



    fun signin(){
        // tokenFcm is whatever the last completed fetch saved, which may still be missing on a
        // first launch.
        RestApiService(baseContext,username!!, password!!).SignUser(
            UserSignInfo(
                tokenFcm = SharedPreferencesUtility(baseContext).getValueString("token_fcm"),
                username = username,
                password = password,
                type_account = "1",
                code_otp = "",
                action = "get_otp"
            )
        ){
            // Only error == false counts as success; a null result, or one whose error is null,
            // falls through to the timeout message.
            result ->
            if (result?.error==false) {
                hidepDialog()
                Toasty.success(baseContext, "Send OTP...", Toast.LENGTH_SHORT, true).show()
                val preferenceUtility = SharedPreferencesUtility(baseContext)
                // The password is stored in preferences and also passed as an extra to
                // OtpActivity.
                preferenceUtility.save("password", password!!)

                startActivity(Intent(baseContext, OtpActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra ( "otp_activity", true )
                    .putExtra ( "phone", result!!.account!![0].username!!)
                    .putExtra ( "password", password!!)
                    .putExtra ( "act", "otp")
                )

                // finish() removes the login screen, so Back from the OTP screen does not return
                // here.
                finish()
            }else{
                hidepDialog()
                if(result?.error==true){
                    // error_description is shown as the server's reason for rejecting the sign-in.
                    Toasty.warning(baseContext, result!!.error_description!!,
                        Toast.LENGTH_SHORT, true).show()
                }else{
                    Toasty.warning(baseContext, "Time Out! Kami sulit untuk terhubung ke server dan silahkan coba beberapa saat lagi.",
                        Toast.LENGTH_SHORT, true).show()
                }


            }
        }
    }
}
