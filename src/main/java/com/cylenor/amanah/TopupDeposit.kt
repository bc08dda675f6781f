/*
 * Starts a deposit top-up: the user types an amount and picks one of the payment methods loaded
 * from the backend. dataPembayaran runs once from onCreate. It posts the stored username and
 * accesstoken and fills listPembayaran, then attaches a new adapter over it. Each row shows the
 * method's label, its fee and its minimum. A tap calls pilih, which checks the typed amount
 * against that method's minimum. If the amount is enough, pilih opens CheckOutDeposit with the
 * method's details and the amount as extras.
 */
package com.cylenor.amanah

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.DataPembayaranBankModel
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.util.titleBar

import es.dmoral.toasty.Toasty

import java.text.DecimalFormat

import org.json.JSONException
import org.json.JSONObject

/**
 * Deposit top-up request: the amount and the payment methods of the backend; a tapped method opens
 * CheckOutDeposit with that method and the amount.
 */
class TopupDeposit : AppCompatActivity() {
    /**
     * Used only as the tag attached to the request.
     */
    val TAG = ""
    /**
     * Created on the first load and reused by later calls on this screen.
     */
    private var mRequestQueue: RequestQueue? = null
    private var jumlah: EditText? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Shared by the loader and the adapter. The adapter reads it directly, so the list must be
     * filled before the adapter is attached.
     */
    private val listPembayaran = ArrayList<DataPembayaranBankModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topup_deposit)
        titleBar(intent.getStringExtra("titlebar"))
        jumlah = findViewById(R.id.jumlah)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        // Methods load once per screen creation; there is no pull-to-refresh here.
        dataPembayaran()
    }

    fun dataPembayaran() {
        // When offline, only a warning is shown and the list stays empty.
        if (CheckConnectivity(baseContext).isConnected) {
            val params = JSONObject()
            params.put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
            params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST, Constants.METHOD_GET_DATA_PEMBAYARAN_BANK, params,
                Response.Listener { response ->
                    try {
                        // A response without "data", for example an error reply, throws here and
                        // goes to the catch, which shows the response's "message".
                        val data = response.getJSONArray("data")
                        // Clearing first means a repeat call replaces the methods instead of
                        // duplicating them.
                        listPembayaran.clear()
                        for (i in 0 until data.length()) {
                            val o = data.getJSONObject(i)
                            // Every row gets the same credit drawable. The logo shown comes from
                            // link_img in onBindViewHolder.
                            listPembayaran.add(
                                DataPembayaranBankModel(
                                    R.drawable.credit, o.getString("id"), o.getString("bank_name"),
                                    o.getString("bank_number"), o.getString("bank_holder"),
                                    o.getString("minimal_deposit"), o.getString("fee"), o.getString("status"),
                                    o.getString("kode_produk"), o.getString("mode"), o.getString("label"),
                                    o.getString("link_img")
                                )
                            )
                        }
                        // The adapter is attached only after a complete parse, so a parse error
                        // leaves the list blank.
                        recyclerView!!.adapter = PembayaranAdapter()
                    } catch (e: JSONException) {
                        // optString falls back to the generic text when the response has no
                        // "message".
                        Toasty.warning(baseContext, response.optString("message", "Tidak bisa memuat data!"), Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener {
                    Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                }
            )
            // The timeout is 30000 ms per attempt; the retry count and backoff use Volley's
            // defaults.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            jsonObjReq.tag = TAG
            if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
            mRequestQueue!!.add(jsonObjReq)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /** Opens CheckOutDeposit with the extras it reads, once the amount reaches the method's minimum. */
    fun pilih(bank: DataPembayaranBankModel) {
        // Empty or non-numeric input, or a number too large for Int, becomes 0 and is rejected
        // below.
        val nominal = jumlah!!.text.toString().toIntOrNull() ?: 0
        // An unparsable minimum counts as 0, so then only a positive amount is required.
        val minimal = bank.minimal_deposit.toIntOrNull() ?: 0
        // Example: with minimal_deposit "50000", typing 20000 fails and shows "Minimal deposit Rp
        // 50,000". With a minimum of 0, typing 0 shows "Rp 0".
        if (nominal <= 0 || nominal < minimal) {
            Toasty.warning(baseContext, "Minimal deposit Rp " + DecimalFormat("#,###").format(minimal), Toast.LENGTH_SHORT, true).show()
            return
        }
        // The fee is passed as "price" in its raw string form. CLEAR_TOP reuses an existing
        // CheckOutDeposit in the task and finishes the activities above it.
        startActivity(
            Intent(baseContext, CheckOutDeposit::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("namabank", bank.bank_name)
                .putExtra("price", bank.fee)
                .putExtra("jumlah", nominal)
                .putExtra("kode_produk", bank.kode_produk)
                .putExtra("mode", bank.mode)
                .putExtra("rekening", bank.bank_number)
                .putExtra("atas_nama", bank.bank_holder)
                .putExtra("link_img", bank.link_img)
        )
    }

    /**
     * An inner class, so each row's click can call the activity's pilih with that row's method.
     */
    inner class PembayaranAdapter : RecyclerView.Adapter<PembayaranAdapter.MyViewHolder>() {
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pembayaran_bank, parent, false)
        )

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val bank = listPembayaran[position]
            /**
             * An unparsable fee counts as 0.0 and is therefore shown as a percentage.
             */
            val fee = bank.fee.toDoubleOrNull() ?: 0.0
            holder.itemView.findViewById<TextView>(R.id.namabank).text = bank.label
            // A fee under 100 is a percentage of the amount, as CheckOutDeposit counts it.
            holder.itemView.findViewById<TextView>(R.id.keterangan).text =
                "Biaya " + (if (fee < 100) bank.fee + "%" else "Rp " + DecimalFormat("#,###").format(fee)) +
                    ", minimal Rp " + DecimalFormat("#,###").format(bank.minimal_deposit.toIntOrNull() ?: 0)
            Tools.displayImageOriginalCache(baseContext, holder.itemView.findViewById(R.id.logoOperator), bank.link_img)
            /**
             * The listener is set on every bind, so a recycled row always calls pilih with its
             * current method.
             */
            holder.itemView.setOnClickListener { pilih(bank) }
        }

        override fun getItemCount() = listPembayaran.size
    }
}
