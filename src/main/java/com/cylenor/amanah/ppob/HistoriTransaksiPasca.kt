/*
 * A HistoriByDate subclass for postpaid payments that identifies the user by username instead of
 * accountId. It reads rows under "history_trx" and binds them straight from JSON. Each row formats
 * its price, loads the brand logo by a derived file name and opens DetailTransaksiPasca with the
 * row's fields.
 */
package com.cylenor.amanah.ppob

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.Tools
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat
import java.util.Locale

/**
 * The user's postpaid payments between two dates (both today at first, as the server wants them:
 * yyyy-MM-dd). A tap on a payment opens DetailTransaksiPasca.
 */
class HistoriTransaksiPasca : HistoriByDate() {
    override fun url() = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA

    /**
     * The answer puts the rows under "history_trx" rather than the default "data".
     */
    override val rowsKey = "history_trx"

    /**
     * Replaces the default accountId. The base then adds date_from, date_to and accesstoken.
     */
    override fun params(u: SharedPreferencesUtility) = JSONObject().put("username", u.getValueString("username"))

    override fun rows(data: JSONArray) = HistoryAdapter(data)

    /**
     * Declared inner so the click handler can use the activity's startActivity and baseContext.
     */
    inner class HistoryAdapter(val rows: JSONArray) : RecyclerView.Adapter<HistoryAdapter.Row>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Row(LayoutInflater.from(parent.context).inflate(R.layout.item_histori_transaksi_pasca, parent, false))

        override fun getItemCount() = rows.length()

        override fun onBindViewHolder(holder: Row, position: Int) = holder.bind(rows.getJSONObject(position))

        inner class Row(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(trx: JSONObject) {
                // DecimalFormat takes its grouping separator from the default locale. For example,
                // 1500000 gives "Rp 1,500,000" in an English locale.
                val price = "Rp " + DecimalFormat("#,###").format(trx.getInt("price"))
                itemView.findViewById<TextView>(R.id.product_name).text = trx.getString("product_name")
                itemView.findViewById<TextView>(R.id.customer_no).text =
                    trx.getString("customer_no") + " - " + trx.getString("customer_name")
                itemView.findViewById<TextView>(R.id.date_trx).text = trx.getString("date_trx")
                itemView.findViewById<TextView>(R.id.price).text = price
                itemView.findViewById<TextView>(R.id.status).text = trx.getString("status")
                // The brand is lowercased, spaces become underscores and ":" and "/" are dropped.
                // For example, "Abc Def/G" gives LINK_LOGO_OPERATOR + "abc_defg.png".
                Tools.displayImageOriginal(
                    itemView.context, itemView.findViewById(R.id.logo),
                    Constants.LINK_LOGO_OPERATOR + trx.getString("brand").lowercase(Locale.getDefault())
                        .replace(" ", "_").replace(":", "").replace("/", "") + ".png"
                )
                itemView.setOnClickListener {
                    // Passes the formatted price, not the raw number. Every other extra must exist
                    // in the row, since getString throws on a missing key.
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
