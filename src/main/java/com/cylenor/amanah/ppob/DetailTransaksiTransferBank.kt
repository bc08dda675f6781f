/*
 * Shows a bank transfer from its intent extras at once. It then asks the transfer-status endpoint
 * for the current state on open and on each pull-to-refresh. Each answer overwrites the status,
 * message and serial number. A "success" answer is also kept in struk and reveals the print row,
 * whose tap hands the answer's fields to StrukActivity.
 */
package com.cylenor.amanah.ppob

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.StrukActivity
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.util.titleBar

import es.dmoral.toasty.Toasty

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * A bank transfer sent from CheckOutTransfer: shows the extras, then follows the status on the
 * backend; once it succeeded, "Struk" opens the receipt (StrukActivity, cmd "bank").
 */
class DetailTransaksiTransferBank : AppCompatActivity() {
    val TAG = ""
    /**
     * Created on the first request and reused by every later refresh.
     */
    private var mRequestQueue: RequestQueue? = null
    var swiperefresh: SwipeRefreshLayout? = null

    /** The last answer of a successful transfer, which the receipt is made of. */
    private var struk: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)

        titleBar(intent.getStringExtra("titlebar"))
        // toString() on a missing extra gives the text "null", which is then shown; the same holds
        // for the other extras below.
        findViewById<TextView>(R.id.ref_id).text = intent.getStringExtra("ref_id").toString()
        findViewById<TextView>(R.id.tgl_trx).text = intent.getStringExtra("timestamp").toString()
        findViewById<TextView>(R.id.product_name).text = intent.getStringExtra("namabank").toString()
        findViewById<TextView>(R.id.customer_no).text =
            intent.getStringExtra("account_number").toString() + " a.n. " + intent.getStringExtra("account_name").toString()
        // The status extra may carry HTML markup, so it is rendered rather than shown raw.
        findViewById<TextView>(R.id.status).text = Html.fromHtml(intent.getStringExtra("status").toString())
        findViewById<TextView>(R.id.price_y).text = intent.getStringExtra("amounts").toString()
        // Until the first status answer replaces it with serial_number, this field shows flip_id.
        findViewById<TextView>(R.id.sn).text = intent.getStringExtra("flip_id").toString()
        findViewById<TextView>(R.id.message).text = intent.getStringExtra("message").toString()
        findViewById<LinearLayout>(R.id.keterangan).visibility = View.VISIBLE
        // The logo file name is bank_code lowercased, with spaces turned into underscores and ":"
        // and "/" removed. For example, "Abc Def/G" becomes LINK_LOGO_BANK + "abc_defg.png".
        Tools.displayImageOriginal(
            baseContext, findViewById(R.id.logo), Constants.LINK_LOGO_BANK + intent.getStringExtra("bank_code").toString()
                .lowercase(Locale.getDefault()).replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        )

        findViewById<ImageView>(R.id.copy_ref).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the ref_id extra, not the ref_id view text.
            clipboard.setPrimaryClip(ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString()))
            Toasty.success(baseContext, "Ref_ID Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
        }
        findViewById<LinearLayout>(R.id.print).setOnClickListener {
            // struk is set in the same step that makes this row visible, in the success branch of
            // dataTransfer.
            val r = struk!!
            // Some keys are renamed on the way: nominal becomes nominal_trf and admin becomes
            // admin_bank. Every listed key must be in the stored answer, since getString throws on
            // a missing one.
            startActivity(
                Intent(baseContext, StrukActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("cmd", "bank")
                    .putExtra("tanggal", r.getString("tanggal"))
                    .putExtra("referensi", r.getString("referensi"))
                    .putExtra("harga", r.getString("harga"))
                    .putExtra("bank_code", r.getString("bank_code"))
                    .putExtra("nama_bank", r.getString("nama_bank"))
                    .putExtra("rekening", r.getString("rekening"))
                    .putExtra("atas_nama", r.getString("atas_nama"))
                    .putExtra("nominal_trf", r.getString("nominal"))
                    .putExtra("admin_bank", r.getString("admin"))
                    .putExtra("serial_number", r.getString("serial_number"))
                    .putExtra("h2h_name", r.getString("h2h_name"))
                    .putExtra("text_cetak_struk", r.getString("text_cetak_struk"))
            )
        }

        swiperefresh = findViewById(R.id.swiperefresh)
        // Pull-to-refresh reruns the status query. The listener clears the spinner on every
        // outcome.
        swiperefresh!!.setOnRefreshListener { dataTransfer() }
        // The first status query runs as soon as the extras are shown.
        dataTransfer()
    }

    /**
     * Posts accountId and accesstoken from the preferences, together with the ref_id and flip_id
     * extras, and applies the answer to the screen.
     */
    fun dataTransfer() {
        if (!CheckConnectivity(baseContext).isConnected) {
            // Without a connection, stops the spinner and sends nothing.
            swiperefresh?.isRefreshing = false
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            return
        }
        val params = JSONObject()
        params.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
        params.put("ref_id", intent.getStringExtra("ref_id").toString())
        params.put("flip_id", intent.getStringExtra("flip_id").toString())
        params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        val jsonObjReq = JsonObjectRequest(
            Request.Method.POST, Constants.METHOD_GET_CEK_TRX_TRANSFER_BANK, params,
            Response.Listener { response ->
                swiperefresh?.isRefreshing = false
                try {
                    findViewById<TextView>(R.id.status).text = Html.fromHtml(response.getString("status"))
                    findViewById<TextView>(R.id.message).text = Html.fromHtml(response.getString("message"))
                    findViewById<TextView>(R.id.sn).text = response.getString("serial_number")
                    // Only the plain status_no_html value decides success. A later answer with
                    // another value leaves struk and the print row as a previous success left
                    // them.
                    if (response.getString("status_no_html") == "success") {
                        struk = response
                        findViewById<LinearLayout>(R.id.print).visibility = View.VISIBLE
                    }
                } catch (e: JSONException) {
                    // The fields are set one by one, so those before a missing key keep the new
                    // values. The toast shows the server's message, or the fallback text when
                    // there is none.
                    Toasty.warning(baseContext, response.optString("message", "Tidak bisa memuat data!"), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                // Network and HTTP failures stop the spinner and leave the screen unchanged.
                swiperefresh?.isRefreshing = false
                Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
            }
        )
        // 30000 ms timeout per attempt, with Volley's default retry count and backoff.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjReq.tag = TAG
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
        mRequestQueue!!.add(jsonObjReq)
    }
}
