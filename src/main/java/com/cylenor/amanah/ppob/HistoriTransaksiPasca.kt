package com.cylenor.amanah.ppob

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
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
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The user's postpaid payments between two dates (both today at first, as the server wants them:
 * yyyy-MM-dd). A tap on a payment opens DetailTransaksiPasca.
 */
class HistoriTransaksiPasca : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    val TAG = ""
    private var mRequestQueue: RequestQueue? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var txt_date_from: TextView
    private lateinit var txt_date_to: TextView
    private var date_from: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
    private var date_to: String = date_from
    private var act_date_from = false
    private val history = ArrayList<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_histori_transaksi_pasca)
        findViewById<TextView>(R.id.txt).text = intent.getStringExtra("titlebar").toString()
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        txt_date_from = findViewById(R.id.txt_date_from)
        txt_date_to = findViewById(R.id.txt_date_to)
        txt_date_from.text = Tools.getFormattedDateSimple(System.currentTimeMillis())
        txt_date_to.text = txt_date_from.text
        findViewById<View>(R.id.layout_date_from).setOnClickListener { showDatePickerDialog(true) }
        findViewById<View>(R.id.layout_date_to).setOnClickListener { showDatePickerDialog(false) }
        dataHistoryTrx()
    }

    private fun showDatePickerDialog(from: Boolean) {
        act_date_from = from
        val now = Calendar.getInstance()
        DatePickerDialog(this, this, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH]).show()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        cal.set(year, monthOfYear, dayOfMonth)
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        if (act_date_from) {
            date_from = date
            txt_date_from.text = Tools.getFormattedDateSimple(cal.timeInMillis)
        } else {
            date_to = date
            txt_date_to.text = Tools.getFormattedDateSimple(cal.timeInMillis)
        }
        dataHistoryTrx()
    }

    fun dataHistoryTrx() {
        if (!CheckConnectivity(baseContext).isConnected) {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            return
        }
        val u = SharedPreferencesUtility(baseContext)
        val params = JSONObject()
        params.put("username", u.getValueString("username"))
        params.put("accesstoken", u.getValueString("accesstoken"))
        params.put("date_from", date_from)
        params.put("date_to", date_to)
        val jsonObjReq = JsonObjectRequest(
            Request.Method.POST, Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA, params,
            Response.Listener { response ->
                try {
                    val rows = response.getJSONArray("history_trx")
                    history.clear()
                    for (i in 0 until rows.length()) history.add(rows.getJSONObject(i))
                    recyclerView.adapter = HistoryAdapter()
                    findViewById<View>(R.id.box_empty).visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
                } catch (e: JSONException) {
                    Toasty.error(baseContext, response.optString("message", "Tidak bisa memuat data!"), Toast.LENGTH_SHORT, true).show()
                }
            },
            Response.ErrorListener {
                Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
            }
        )
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
            30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        jsonObjReq.tag = TAG
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
        mRequestQueue!!.add(jsonObjReq)
    }

    inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.Row>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Row(LayoutInflater.from(parent.context).inflate(R.layout.item_histori_transaksi_pasca, parent, false))

        override fun getItemCount() = history.size

        override fun onBindViewHolder(holder: Row, position: Int) = holder.bind(history[position])

        inner class Row(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(trx: JSONObject) {
                val price = "Rp " + DecimalFormat("#,###").format(trx.getInt("price"))
                itemView.findViewById<TextView>(R.id.product_name).text = trx.getString("product_name")
                itemView.findViewById<TextView>(R.id.customer_no).text =
                    trx.getString("customer_no") + " - " + trx.getString("customer_name")
                itemView.findViewById<TextView>(R.id.date_trx).text = trx.getString("date_trx")
                itemView.findViewById<TextView>(R.id.price).text = price
                itemView.findViewById<TextView>(R.id.status).text = trx.getString("status")
                Tools.displayImageOriginal(
                    itemView.context, itemView.findViewById(R.id.logo),
                    Constants.LINK_LOGO_OPERATOR + trx.getString("brand").lowercase(Locale.getDefault())
                        .replace(" ", "_").replace(":", "").replace("/", "") + ".png"
                )
                itemView.setOnClickListener {
                    startActivity(
                        Intent(baseContext, DetailTransaksiPasca::class.java)
                            .putExtra("titlebar", "Detail Transaksi")
                            .putExtra("ref_id", trx.getString("ref_id"))
                            .putExtra("customer_no", trx.getString("customer_no"))
                            .putExtra("buyer_sku_code", trx.getString("buyer_sku_code"))
                            .putExtra("product_name", trx.getString("product_name"))
                            .putExtra("brand", trx.getString("brand"))
                            .putExtra("status", trx.getString("status"))
                            .putExtra("sn", trx.getString("sn"))
                            .putExtra("price", price)
                            .putExtra("date_trx", trx.getString("date_trx"))
                    )
                }
            }
        }
    }
}
