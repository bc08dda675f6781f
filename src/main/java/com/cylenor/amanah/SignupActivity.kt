/*
 * Runs the sign-up screen. It pre-fills the referral field from a dynamic link, or from one saved
 * on an earlier launch, and checks the required fields and the network. It then sends the
 * registration through RestApiService and, on success, stores session values and opens SetPinLock.
 * On each click the form text is copied into the String properties, which signup() reads to build
 * UserSignUpInfo. onCreate creates pDialog first; the submit path then shows it and the response
 * callback hides it.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.api.UserSignUpInfo
import com.cylenor.amanah.util.CheckConnectivity
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import es.dmoral.toasty.Toasty

class SignupActivity : AppCompatActivity() {

    /**
     * Used only as the log tag when fetching the dynamic link fails.
     */
    private var TAG: String = "SignupActivity"
    /**
     * Created by initpDialog, which onCreate calls before anything else; showpDialog and
     * hidepDialog dereference it with !!, so neither may run before that.
     */
    private var pDialog: ProgressDialog? = null

    var signUpBtn: Button? = null
    var signupUsername: EditText? = null
    var signupFullname: EditText? = null
    var signupEmail: EditText? = null
    var signupAddress: EditText? = null
    var signupCity: EditText? = null
    var signupPassword: EditText? = null
    var signupReferralId: EditText? = null

    /**
     * Snapshot of the form taken on each click; signup() builds its request from these, not from
     * the EditTexts, so they must be assigned before it runs.
     */
    var username: String? = null
    var fullname: String? = null
    var email: String? = null
    var address: String? = null
    var city: String? = null
    var password: String? = null
    var referral_id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        initpDialog()

        // The success callback runs on the main thread after onCreate returns, so signupReferralId,
        // which is assigned further down, is already set when it fires.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                var deepLink: Uri? = null
                // Null when the launching intent carries no dynamic link.
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link

                    // referral id is the part of the link after "ref="
                    val deepLinkText = deepLink.toString()
                    // The referral id is the text after "ref=". A link ending in "?ref=AB12"
                    // splits into two parts, and the second part is "AB12". If "ref=" appears
                    // twice, only the text between the two is kept; a link without it leaves the
                    // field empty.
                    val linkParts = deepLinkText.split("ref=")

                    signupReferralId!!.setText(linkParts.getOrElse(1) { "" })

                    // Saved so a later launch without a link can still pre-fill the referral id
                    // through the else branch.
                    SharedPreferencesUtility(baseContext).save("get_deep_link", deepLink.toString())
                } else {

                    // Reads the same key saved above.
                    if (SharedPreferencesUtility(baseContext).getValueString("get_deep_link") !=null) {
                        // fall back to the previously stored deep link
                        val storedDeepLink = SharedPreferencesUtility(baseContext).getValueString("get_deep_link")
                        val linkParts = storedDeepLink!!.split("ref=")

                        signupReferralId!!.setText(linkParts.getOrElse(1) { "" })
                    } else {
                        // With neither a current nor a stored link, the referral field is cleared.
                        signupReferralId!!.setText("")
                    }
                }
            }
            .addOnFailureListener(this) { e -> Log.w(TAG, "getDynamicLink:onFailure", e) }

        signupUsername = findViewById<View>(R.id.signupUsername) as EditText
        signupFullname = findViewById<View>(R.id.signupFullname) as EditText
        signupEmail = findViewById<View>(R.id.signupEmail) as EditText
        signupAddress = findViewById<View>(R.id.address) as EditText
        signupCity = findViewById<View>(R.id.city) as EditText
        signupPassword = findViewById<View>(R.id.signupPassword) as EditText
        // This must be assigned before the link success listener calls setText on it.
        signupReferralId = findViewById<View>(R.id.referral_id) as EditText

        // fetch button from view
        signUpBtn = findViewById<View>(R.id.signupJoinBtn) as Button

        // handle the click event of the button
        signUpBtn!!.setOnClickListener {

            username = signupUsername!!.text.toString()
            referral_id = signupReferralId!!.text.toString()
            fullname = signupFullname!!.text.toString()
            email = signupEmail!!.text.toString()
            address = signupAddress!!.text.toString()
            city = signupCity!!.text.toString()
            password = signupPassword!!.text.toString()

            // Only these three fields are required; email, address, city and referral id may be
            // sent as empty strings.
            if (!username.isNullOrEmpty() && !fullname.isNullOrEmpty() && !password.isNullOrEmpty()) {

                // When offline, no request is sent and the user only sees a warning.
                if (!CheckConnectivity(baseContext).isConnected) {
                    hidepDialog()
                    Toasty.warning(
                        baseContext,
                        "Periksa koneksi internet Anda!",
                        Toast.LENGTH_SHORT, true
                    ).show()
                } else {
                    // signup() only starts the asynchronous request and returns at once; the
                    // dialog shown next is hidden in its callback.
                    signup()
                    showpDialog()
                }

            } else {
                Toasty.warning(
                    baseContext,
                    "Nomor handphone, nama lengkap, dan password wajib di isi!",
                    Toast.LENGTH_SHORT, true
                ).show()
            }


        }
    }

    /**
     * Made non-cancelable so the user cannot dismiss it while a request is pending.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {

        // The isShowing check stops a second show() call while the dialog is already visible.
        if (!pDialog!!.isShowing()) pDialog!!.show()
    }

    protected fun hidepDialog() {

        if (pDialog!!.isShowing()) pDialog!!.dismiss()
    }

    fun signup() {
        // The device's Android id is sent with the registration.
        val android_id: String = Settings.Secure.getString( contentResolver,
            Settings.Secure.ANDROID_ID)
        val apiService = RestApiService(baseContext, "xxxxxxxxxx", "012345678910")
        // Combines the values captured on click with a fixed "1" and the device id.
        val userInfo = UserSignUpInfo(username, fullname, email, address, city, password, "1", android_id, referral_id)
        apiService.SignUpUser(userInfo) { response ->
            if (response?.error == false) {
                hidepDialog()
                // These saves assume a success response has a token, an account id and at least
                // one account entry with non-null username, fullname and referral_id; if any is
                // missing, !! throws.
                SharedPreferencesUtility(baseContext).save("accesstoken", response.accessToken!!)
                SharedPreferencesUtility(baseContext).save("accountid", response.accountId!!)
                SharedPreferencesUtility(baseContext).save("username", response.account!!.get(0).username!!)
                SharedPreferencesUtility(baseContext).save("fullname", response.account!!.get(0).fullname!!)
                SharedPreferencesUtility(baseContext).save("referral_id", response.account!!.get(0).referral_id!!)


                Toasty.success(baseContext, "Selamat Pendaftaran Anda Berhasil!", Toast.LENGTH_SHORT, true).show()

                // CLEAR_TOP, together with finish() below, takes the sign-up screen off the back
                // stack; the pinapp extra is read by SetPinLock.
                startActivity(Intent(baseContext, SetPinLock::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("pinapp", true))
                finish()

            } else {
                hidepDialog()
                // A server-reported error shows its description; a null response or a null error
                // flag shows the timeout message instead.
                if (response?.error == true) {
                    Toasty.warning(baseContext, response.error_description!!, Toast.LENGTH_SHORT, true).show()
                } else{
                    Toasty.warning(baseContext, "Time Out! Kami sulit untuk terhubung ke server dan silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                }
            }
        }
    }

}
