/*
 * Base activity for date-filtered history lists. onCreate resets both ends of the range to today
 * and loads; each picked date or pull-to-refresh reloads. Subclasses supply url() and rows() and
 * may change rowsKey or params(); dataHistory always adds date_from, date_to and accesstoken to
 * what params() returns. A JSON failure while reading the answer, including inside rows(), leaves
 * the previous list in place. DetailRowAdapter is a ready adapter for JSON rows that opens a given
 * detail activity on tap.
 */
package com.cylenor.amanah.ppob

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.util.titleBar

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A history by date range: like HistoriTransaksiBank it keeps the range in the preferences
 * date_from and date_to ("yyyy-MM-dd", today at first) and posts them with the session and params()
 * to url(); the answer's rows (under rowsKey) become the list through rows().
 */
abstract class HistoriByDate : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    val TAG = ""
    /**
     * Built on the first request with the application context and reused for later loads.
     */
    private var mRequestQueue: RequestQueue? = null
    var recyclerView: RecyclerView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Records which end of the range the open picker edits. pickDate sets it and onDateSet reads
     * it.
     */
    private var act_date_from = false

    abstract fun url(): String

    abstract fun rows(data: JSONArray): RecyclerView.Adapter<*>

    /**
     * The key of the row array in the answer. Subclasses such as the prepaid and postpaid
     * histories use "history_trx".
     */
    open val rowsKey = "data"

    /**
     * Returns a new object on each call because dataHistory adds its own keys to it. An override
     * replaces accountId entirely, as the postpaid history does with username.
     */
    open fun params(u: SharedPreferencesUtility) = JSONObject().put("accountId", u.getValueString("accountid"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_histori)
        titleBar(intent.getStringExtra("titlebar"))
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh!!.setOnRefreshListener { dataHistory() }

        // Locale.US keeps the digits ASCII with the zero-padded "yyyy-MM-dd" the request sends,
        // whatever the device locale.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
        // Both ends are reset to today each time the screen is created.
        SharedPreferencesUtility(baseContext).save("date_from", today)
        SharedPreferencesUtility(baseContext).save("date_to", today)
        // The labels use Tools' display format, which is separate from the request format saved
        // above.
        findViewById<TextView>(R.id.txt_date_from).text = Tools.getFormattedDateSimple(System.currentTimeMillis())
        findViewById<TextView>(R.id.txt_date_to).text = Tools.getFormattedDateSimple(System.currentTimeMillis())
        findViewById<LinearLayout>(R.id.layout_date_from).setOnClickListener { pickDate(true) }
        findViewById<LinearLayout>(R.id.layout_date_to).setOnClickListener { pickDate(false) }
        dataHistory()
    }

    private fun pickDate(from: Boolean) {
        act_date_from = from
        val now = Calendar.getInstance()
        // The picker always opens at today, not at the currently chosen date.
        DatePickerDialog(this, this, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH]).show()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        // monthOfYear is zero-based like Calendar.MONTH, so it passes straight through; March
        // arrives as 2.
        cal.set(year, monthOfYear, dayOfMonth)
        SharedPreferencesUtility(baseContext).save(
            if (act_date_from) "date_from" else "date_to", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        )
        findViewById<TextView>(if (act_date_from) R.id.txt_date_from else R.id.txt_date_to).text =
            Tools.getFormattedDateSimple(cal.timeInMillis)
        // Reloads at once with the new end of the range.
        dataHistory()
    }

    fun dataHistory() {
        if (!CheckConnectivity(baseContext).isConnected) {
            // swiperefresh is assigned in onCreate before the first call, so the !! holds.
            swiperefresh!!.isRefreshing = false
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            return
        }
        val u = SharedPreferencesUtility(baseContext)
        // The subclass body comes first; the dates and token are then added to it.
        val params = params(u)
        params.put("date_from", u.getValueString("date_from"))
        params.put("date_to", u.getValueString("date_to"))
        params.put("accesstoken", u.getValueString("accesstoken"))
        val jsonObjReq = JsonObjectRequest(
            Request.Method.POST, url(), params,
            Response.Listener { response ->
                swiperefresh!!.isRefreshing = false
                try {
                    // Throws JSONException when rowsKey is absent or not an array, as in an error
                    // answer. The catch below handles it.
                    val data = response.getJSONArray(rowsKey)
                    // Each load builds a new adapter, replacing all previous rows.
                    recyclerView!!.adapter = rows(data)
                    // The empty box is shown exactly when the array has zero rows.
                    findViewById<LinearLayout>(R.id.box_empty).visibility = if (data.length() == 0) View.VISIBLE else View.GONE
                } catch (e: JSONException) {
                    // Falls back to the generic text when the answer has no "message".
                    Toasty.error(applicationContext, response.optString("message", "Tidak bisa memuat data!"), Toast.LENGTH_SHORT, true).show()
                }
            },
            Response.ErrorListener {
                // Network and HTTP failures only stop the spinner and warn; the old list stays.
                swiperefresh!!.isRefreshing = false
                Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
            }
        )
        // 30000 ms timeout per attempt, with Volley's default retry count and backoff.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjReq.tag = TAG
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
        mRequestQueue!!.add(jsonObjReq)
    }

    /**
     * Rows {keterangan, amount, ref_id, status, timestamp} in item_my_mutasi_saldo; a tap opens the
     * detail screen with the extras DetailTransaksiDeposit and DetailTransferDeposit read.
     */
    class DetailRowAdapter(val host: Activity, val data: JSONArray, val detail: Class<*>, val titlebar: String) :
        RecyclerView.Adapter<DetailRowAdapter.MyViewHolder>() {
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

        /**
         * attachToRoot is false because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_mutasi_saldo, parent, false)
        )

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            /**
             * The row is read from the JSONArray on every bind; nothing is cached in the holder.
             */
            val row = data.getJSONObject(position)
            /**
             * keterangan and status may hold HTML, so both are rendered with fromHtml.
             */
            holder.itemView.findViewById<TextView>(R.id.keterangan).text = Html.fromHtml(row.getString("keterangan"))
            holder.itemView.findViewById<TextView>(R.id.amount).text = row.getString("amount")
            holder.itemView.findViewById<TextView>(R.id.ref_id).text = row.getString("ref_id")
            holder.itemView.findViewById<TextView>(R.id.mutasi).text = Html.fromHtml(row.getString("status"))
            holder.itemView.findViewById<TextView>(R.id.dates).text = row.getString("timestamp")
            /**
             * The listener is set again on each bind so that it captures the row now in this
             * holder.
             */
            holder.itemView.setOnClickListener {
                // Every extra uses getString and needs its key except bank_name, read with
                // optString, which gives an empty string when it is absent.
                host.startActivity(
                    Intent(host, detail).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", titlebar)
                        .putExtra("ref_id", row.getString("ref_id"))
                        .putExtra("account_number", row.getString("account_number"))
                        .putExtra("recipient_name", row.getString("recipient_name"))
                        .putExtra("modepembayaran", row.optString("bank_name"))
                        .putExtra("status", row.getString("status"))
                        .putExtra("message", row.getString("message"))
                        .putExtra("timestamp", row.getString("timestamp"))
                        .putExtra("amounts", row.getString("amount"))
                )
            }
        }

        /**
         * The count comes straight from the array, matching the positions onBindViewHolder reads.
         */
        override fun getItemCount() = data.length()
    }
}
