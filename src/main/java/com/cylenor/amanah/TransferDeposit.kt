/*
 * Lets the member send part of their deposit to another member's number. Text in the phone field
 * leads, through a DelayedTextWatcher built with 1000, to cekNama, which records the number the
 * backend confirmed in recipient and the owner's name in recipientName. transfer() goes ahead only
 * while recipient matches the field exactly. It then asks for confirmation, and send posts through
 * RestApiService; on success it opens DetailTransferDeposit and closes this screen. dataDownline
 * fills the list below the form, whose adapter is given this activity.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.adapter.MyListDownlineAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.api.ParamProsesTrxTransferDeposit
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.model.DelayedTextWatcher
import com.cylenor.amanah.model.MyListDownlineModel
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.titleBar
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * Transfers deposit to another member: the recipient's number comes from a scanned QR code (scanner_result),
 * from the downline list below the form, or typed; the backend names its owner before the amount is sent.
 */
class TransferDeposit : AppCompatActivity() {
    private lateinit var phone: EditText
    private lateinit var jumlah: EditText
    private lateinit var namaPenerima: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var pDialog: ProgressDialog
    /** The number whose owner the backend has named, and that name. */
    private var recipient: String? = null
    /**
     * Empty until the first successful lookup. A failed lookup clears recipient but not this name;
     * transfer checks recipient first, so an old name never reaches the confirmation dialog.
     */
    private var recipientName: String = ""
    /**
     * The same list object is handed to the adapter; each load clears it and refills it.
     */
    private val downlines = ArrayList<MyListDownlineModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_deposit)
        titleBar(intent.getStringExtra("titlebar"))
        // It cannot be cancelled, so it stays up until send's callback dismisses it.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle).apply { setMessage(getString(R.string.msg_loading)); setCancelable(false) }
        phone = findViewById(R.id.phone)
        jumlah = findViewById(R.id.jumlah)
        namaPenerima = findViewById(R.id.nama_penerima)
        phone.addTextChangedListener(object : DelayedTextWatcher(1000) {
            override fun afterTextChangedDelayed(s: Editable?) {
                // Text shorter than 10 characters triggers no lookup and leaves recipient as it
                // was. The later equality check in transfer still blocks a mismatch.
                if (s.toString().length >= 10) cekNama(s.toString())
            }
        })
        // This is set after the watcher is attached, so a scanned number goes through the same
        // lookup as typed text. With no extra, the field is empty.
        phone.setText(intent.getStringExtra("scanner_result") ?: "")
        findViewById<Button>(R.id.transfer).setOnClickListener { transfer() }
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        dataDownline()
    }

    /** The recipient picked from the downline list. */
    fun setPhone(phone: String) {
        this.phone.setText(phone)
    }

    private fun cekNama(nomor: String) {
        // When offline, this returns silently and leaves both the label and recipient unchanged.
        if (!CheckConnectivity(baseContext).isConnected) return
        val prefs = SharedPreferencesUtility(baseContext)
        val params = JSONObject().put("cmd", "cek_nama").put("phone", nomor)
            .put("username", prefs.getValueString("username")).put("accesstoken", prefs.getValueString("accesstoken"))
        // Both branches first check that the field still holds nomor, so a late answer for an
        // older number cannot overwrite the state for the current one.
        add(JsonObjectRequest(Request.Method.POST, Constants.METHOD_GET_CEK_NAMA_AKUN, params, { response ->
            if (response.optString("error") == "false" && phone.text.toString() == nomor) {
                recipient = nomor
                recipientName = response.optString("nama")
                namaPenerima.text = "Penerima: $recipientName"
            } else if (phone.text.toString() == nomor) {
                // A refused number clears recipient, which blocks transfer until a later lookup
                // succeeds.
                recipient = null
                namaPenerima.text = response.optString("message")
            }
        }, { namaPenerima.text = "Tidak bisa memproses data! Silahkan coba beberapa saat lagi." }))
    }

    private fun transfer() {
        val nomor = phone.text.toString()
        // Text that is not a number, or that overflows Int (for example "99999999999"), becomes 0
        // and fails the check below.
        val amount = jumlah.text.toString().toIntOrNull() ?: 0
        if (nomor.isEmpty() || amount <= 0) {
            Toasty.warning(baseContext, "Nomor tujuan dan jumlah transfer wajib di isi!", Toast.LENGTH_SHORT, true).show()
        } else if (recipient != nomor) {
            // Reached when the number was edited after its lookup, or when its lookup has not yet
            // answered.
            Toasty.warning(baseContext, "Tunggu nama penerima tampil, atau periksa nomor tujuan.", Toast.LENGTH_SHORT, true).show()
        } else if (!CheckConnectivity(baseContext).isConnected) {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        } else {
            // The grouping separator follows the device's default locale, so 150000 shows as "Rp
            // 150,000" or "Rp 150.000".
            val rupiah = "Rp " + DecimalFormat("#,###").format(amount)
            // nomor, amount and rupiah are captured when the button is tapped, so edits made while
            // the dialog is open do not change what is sent.
            AlertDialog.Builder(this).setTitle("Confirmation!")
                .setMessage("Transfer deposit $rupiah ke $recipientName ($nomor)?")
                .setPositiveButton("Ya Transfer") { _, _ -> send(nomor, amount, rupiah) }
                .setNegativeButton("Tidak", null).show()
        }
    }

    private fun send(nomor: String, amount: Int, rupiah: String) {
        val prefs = SharedPreferencesUtility(baseContext)
        val username = prefs.getValueString("username").toString()
        val password = prefs.getValueString("password").toString()
        pDialog.show()
        // The body follows the field order of ParamProsesTrxTransferDeposit, with "1" as
        // type_account. The username and password also go into the basic-auth header built by
        // RestApiService.
        RestApiService(baseContext, username, password).ProsesTrxTransferDeposit(ParamProsesTrxTransferDeposit(
            prefs.getValueString("accountid"), prefs.getValueString("accesstoken"), username, password, "1", nomor, amount)) { result ->
            if (pDialog.isShowing) pDialog.dismiss()
            // There are three outcomes: error false means success; error true means the backend
            // refused, and its description is shown; a null result, which RestApiService gives on
            // any failed call, or a missing error field gets the time-out message.
            if (result?.error == false) {
                Toasty.success(baseContext, "Transfer deposit berhasil!", Toast.LENGTH_SHORT, true).show()
                // "amounts" carries the locally formatted rupiah text, not the answer's amount
                // field.
                startActivity(Intent(baseContext, DetailTransferDeposit::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Detail Transfer Deposit")
                    .putExtra("ref_id", result.ref_id)
                    .putExtra("account_number", result.account_number)
                    .putExtra("recipient_name", result.recipient_name)
                    .putExtra("status", result.status)
                    .putExtra("message", result.message)
                    .putExtra("timestamp", result.timestamp)
                    .putExtra("amounts", rupiah))
                // Closing this screen keeps Back from returning to the filled form.
                finish()
            } else if (result?.error == true) {
                Toasty.warning(baseContext, result.error_description.toString(), Toast.LENGTH_SHORT, true).show()
            } else {
                Toasty.warning(baseContext, "Time Out! Kami sulit untuk terhubung ke server dan silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
            }
        }
    }

    /** The member's downlines, to pick a recipient from. */
    private fun dataDownline() {
        // When offline, no list is loaded and no message is shown.
        if (!CheckConnectivity(baseContext).isConnected) return
        val prefs = SharedPreferencesUtility(baseContext)
        val params = JSONObject().put("cmd", "list_downline").put("phone", "")
            .put("user_id", prefs.getValueString("accountid")).put("accesstoken", prefs.getValueString("accesstoken"))
        add(JsonObjectRequest(Request.Method.POST, Constants.METHOD_GET_DATA_DOWNLINE, params, { response ->
            try {
                // A missing "data_downline" throws into the catch below. The list then keeps its
                // old rows and no new adapter is set.
                val data = response.getJSONArray("data_downline")
                downlines.clear()
                for (i in 0 until data.length()) {
                    val row = data.getJSONObject(i)
                    downlines.add(MyListDownlineModel(
                        if (row.getString("status_count") == "1") R.drawable.ic_user else R.drawable.user_nonaktif,
                        row.getString("iduser"), row.getString("phone"), row.getString("nama"), row.getString("deposit"),
                        row.getString("status"), row.getString("tgl_joint"), row.getString("keterangan"),
                        row.getString("referral_id"), row.getString("text_info")))
                }
                recyclerView.adapter = MyListDownlineAdapter(this, downlines)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, {}))
    }

    /**
     * Each call builds a new Volley queue on the application context.
     */
    private fun add(request: JsonObjectRequest) = Volley.newRequestQueue(applicationContext).add(request)
}
