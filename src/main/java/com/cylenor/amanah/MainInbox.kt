/*
 * Shows the member's inbox messages in a list that can be pulled to refresh. dataInbox is the only
 * loader: it runs once from onCreate and again on each pull. It posts the stored username and
 * accesstoken and rebuilds the shared inbox list from "data_inbox". After a successful parse it
 * sets a fresh adapter and replaces the shimmer placeholder with the list, or with the empty box
 * when there are no rows. Every path ends the refresh spinner, so a pull never leaves it spinning.
 */
package com.cylenor.amanah

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.Inbox
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.titleBar
import com.facebook.shimmer.ShimmerFrameLayout
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject

/** The member's inbox: the messages from the backend, newest first; opening it marks them read. */
class MainInbox : AppCompatActivity() {
    /**
     * This list is shared by the loader and the adapter. The adapter reads it directly instead of
     * keeping its own copy.
     */
    private val inbox = ArrayList<Inbox>()
    private lateinit var recyclerView: RecyclerView
    /**
     * lateinit: both views are assigned in onCreate before dataInbox first runs, since dataInbox
     * uses them on every path.
     */
    private lateinit var swiperefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_inbox)
        titleBar(intent.getStringExtra("titlebar"))
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        swiperefresh = findViewById(R.id.swiperefresh)
        // A pull reloads the whole list instead of only fetching newer messages.
        swiperefresh.setOnRefreshListener { dataInbox() }
        // The shimmer keeps running until a response parses; a failed load leaves it shown.
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmer()
        dataInbox()
    }

    private fun dataInbox() {
        if (!CheckConnectivity(baseContext).isConnected) {
            // The spinner is turned off here too, otherwise an offline pull would leave it
            // spinning.
            swiperefresh.isRefreshing = false
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            return
        }
        val prefs = SharedPreferencesUtility(baseContext)
        val params = JSONObject().put("cmd", "list_inbox").put("username", prefs.getValueString("username"))
            .put("accesstoken", prefs.getValueString("accesstoken"))
        val request = JsonObjectRequest(Request.Method.POST, Constants.METHOD_GET_DATA_INBOX, params, { response ->
            swiperefresh.isRefreshing = false
            try {
                val data = response.getJSONArray("data_inbox")
                // Clearing first makes a refresh replace the rows rather than append duplicates.
                inbox.clear()
                for (i in 0 until data.length()) {
                    // Each row needs all six fields. One missing field throws, which skips the
                    // adapter update and shows the error toast.
                    val row = data.getJSONObject(i)
                    inbox.add(Inbox(row.getInt("id"), row.getString("judul"), row.getString("pesan"),
                        row.getString("tanggal"), row.getString("status"), row.getString("type")))
                }
                // A new adapter is set on every load, so the RecyclerView rebinds all rows from
                // the rebuilt list.
                recyclerView.adapter = InboxAdapter()
                findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
                findViewById<View>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                // The empty box shows only when the parse succeeded with zero rows.
                findViewById<View>(R.id.box_empty).visibility = if (inbox.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: JSONException) {
                Toasty.error(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
            }
        }, {
            swiperefresh.isRefreshing = false
            Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
        })
        Volley.newRequestQueue(applicationContext).add(request)
    }

    /**
     * An inner class, so it can read the activity's inbox list and getItemCount always matches its
     * current size.
     */
    inner class InboxAdapter : RecyclerView.Adapter<InboxAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val judul: TextView = view.findViewById(R.id.judul)
            val tanggal: TextView = view.findViewById(R.id.tanggal)
            val pesan: TextView = view.findViewById(R.id.pesan)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_inbox, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.judul.text = inbox[position].judul
            holder.tanggal.text = inbox[position].tanggal
            // The message body is HTML and is rendered as styled text; title and date are plain
            // text.
            holder.pesan.text = Html.fromHtml(inbox[position].pesan)
        }

        override fun getItemCount() = inbox.size
    }
}
