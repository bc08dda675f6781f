/*
 * Registers a new member under the signed-in member's referral code through a form of phone
 * number, full name and password. Each tap on the save button reads the three fields and stops
 * with a warning toast if any is empty or the device is offline. Otherwise it shows a blocking
 * progress dialog and calls RestApiService.SignUpUser, authenticated with the stored username and
 * password. The callback dismisses the dialog and either closes the screen on success or shows the
 * server's error text.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.api.UserSignUpInfo
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.titleBar
import es.dmoral.toasty.Toasty

/** Registers a new member as the signed-in member's downline: a sign-up under the member's own referral code. */
class AddDownlineActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_downline)
        titleBar("Tambah downline")
        // The dialog is built once and reused by every tap. It is not cancellable, so it stays up
        // until the sign-up callback dismisses it.
        val pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        pDialog.setCancelable(false)
        findViewById<Button>(R.id.simpan).setOnClickListener {
            val phone = findViewById<EditText>(R.id.phone).text.toString()
            val fullname = findViewById<EditText>(R.id.fullname).text.toString()
            val password = findViewById<EditText>(R.id.password).text.toString()
            // Preferences are read again on each tap, so they reflect the session as it is at the
            // moment of saving.
            val prefs = SharedPreferencesUtility(baseContext)
            // Only a zero-length field is rejected; a field holding just spaces passes this check.
            if (phone.isEmpty() || fullname.isEmpty() || password.isEmpty()) {
                Toasty.warning(baseContext, "Nomor handphone, nama lengkap, dan password wajib di isi!", Toast.LENGTH_SHORT, true).show()
            } else if (!CheckConnectivity(baseContext).isConnected) {
                Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            } else {
                pDialog.show()
                // toString() turns a missing preference into the text "null" rather than failing.
                // The referral_id is passed on as it is, null included.
                RestApiService(baseContext, prefs.getValueString("username").toString(), prefs.getValueString("password").toString())
                    .SignUpUser(UserSignUpInfo(phone, fullname, "", "", "", password, "1", "", prefs.getValueString("referral_id"))) { result ->
                        pDialog.dismiss()
                        // True only when a result arrived and its error flag is false. A null
                        // result goes to the failure branch.
                        if (result?.error == false) {
                            Toasty.success(baseContext, "Downline berhasil ditambahkan!", Toast.LENGTH_SHORT, true).show()
                            // Closing the screen returns the user to whatever opened it.
                            finish()
                        } else {
                            // The timeout text covers both a null result and a result without an
                            // error_description.
                            Toasty.warning(baseContext, result?.error_description ?: "Time Out! Kami sulit untuk terhubung ke server dan silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                        }
                    }
            }
        }
    }
}
