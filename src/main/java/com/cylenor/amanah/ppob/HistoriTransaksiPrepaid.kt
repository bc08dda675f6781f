package com.cylenor.amanah.ppob

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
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
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The user's prepaid transactions between two dates (both today at first, saved as "date_from" and "date_to",
 * yyyy-MM-dd, as the dashboard does). A tapped row opens DetailTransaksiPrepaid.
 */
class HistoriTransaksiPrepaid : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    val TAG = ""
    private var mRequestQueue: RequestQueue? = null
    private var recyclerView: RecyclerView? = null
    private val history = ArrayList<JSONObject>()
    var act_date_from: Boolean? = false
    var txt_date_from: TextView? = null
    var txt_date_to: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_histori_transaksi_prepaid)
        findViewById<TextView>(R.id.txt).text = intent.getStringExtra("titlebar").toString()
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(this)

        txt_date_from = findViewById(R.id.txt_date_from)
        txt_date_to = findViewById(R.id.txt_date_to)
        val today = Calendar.getInstance().time
        txt_date_from!!.text = SimpleDateFormat("MMM dd yyyy").format(today)
        txt_date_to!!.text = SimpleDateFormat("MMM dd yyyy").format(today)
        SharedPreferencesUtility(baseContext).save("date_from", SimpleDateFormat("yyyy-MM-dd").format(today))
        SharedPreferencesUtility(baseContext).save("date_to", SimpleDateFormat("yyyy-MM-dd").format(today))
        findViewById<LinearLayout>(R.id.layout_date_from).setOnClickListener { showDatePickerDialog(true) }
        findViewById<LinearLayout>(R.id.layout_date_to).setOnClickListener { showDatePickerDialog(false) }
        dataHistoryTrx()
    }

    fun dataHistoryTrx() {
        if (CheckConnectivity(baseContext).isConnected()) {
            val u = SharedPreferencesUtility(baseContext)
            val params = JSONObject()
            params.put("cmd", "prepaid")
            params.put("phone", "")
            params.put("date_from", u.getValueString("date_from"))
            params.put("date_to", u.getValueString("date_to"))
            params.put("accesstoken", u.getValueString("accesstoken"))
            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST, Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID, params,
                Response.Listener { response ->
                    try {
                        val rows = response.getJSONArray("history_trx")
                        history.clear()
                        for (i in 0 until rows.length()) history.add(rows.getJSONObject(i))
                        recyclerView!!.adapter = HistoryAdapter(this, history)
                        findViewById<View>(R.id.box_empty).visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
                    } catch (e: JSONException) {
                        Toasty.error(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                    }
                },
                Response.ErrorListener {
                    Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                })
            jsonObjReq.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(jsonObjReq)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    private fun showDatePickerDialog(from: Boolean) {
        act_date_from = from
        val now = Calendar.getInstance()
        DatePickerDialog(this, this, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH]).show()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        cal.set(year, monthOfYear, dayOfMonth)
        val date = SimpleDateFormat("yyyy-MM-dd").format(cal.time)
        if (act_date_from == true) {
            SharedPreferencesUtility(baseContext).save("date_from", date)
            txt_date_from!!.text = Tools.getFormattedDateSimple(cal.timeInMillis)
        } else {
            SharedPreferencesUtility(baseContext).save("date_to", date)
            txt_date_to!!.text = Tools.getFormattedDateSimple(cal.timeInMillis)
        }
        dataHistoryTrx()
    }

    class HistoryAdapter(val context: Context, val rows: List<JSONObject>) : RecyclerView.Adapter<HistoryAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder =
            MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_histori_transaksi_prepaid, parent, false))

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val row = rows[position]
            holder.itemView.findViewById<TextView>(R.id.product_name).text = Html.fromHtml(row.getString("product_name"))
            holder.itemView.findViewById<TextView>(R.id.customer_no).text = row.getString("customer_no")
            holder.itemView.findViewById<TextView>(R.id.price).text = row.getString("price_plus_markup")
            holder.itemView.findViewById<TextView>(R.id.status).text = row.getString("status")
            holder.itemView.findViewById<TextView>(R.id.date_trx).text = row.getString("date_trx")
            holder.itemView.setOnClickListener {
                context.startActivity(
                    Intent(context, DetailTransaksiPrepaid::class.java)
                        .putExtra("titlebar", "Detail Transaksi")
                        .putExtra("ref_id", row.getString("ref_id"))
                        .putExtra("customer_no", row.getString("customer_no"))
                        .putExtra("buyer_sku_code", row.getString("buyer_sku_code"))
                        .putExtra("product_name", row.getString("product_name"))
                        .putExtra("message", row.getString("message"))
                        .putExtra("brand", row.getString("brand"))
                        .putExtra("status", row.getString("status"))
                        .putExtra("rc", row.getString("rc"))
                        .putExtra("sn", row.getString("sn"))
                        .putExtra("price", row.getString("price_plus_markup"))
                        .putExtra("tele", row.getString("tele"))
                        .putExtra("wa", row.getString("wa"))
                        .putExtra("date_trx", row.getString("date_trx"))
                )
            }
        }

        class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
