/*
 * A HistoriByDate subclass for prepaid transactions. It posts cmd "prepaid" and an empty phone
 * plus the base's dates and token, then reads rows under "history_trx". HistoryAdapter binds each
 * JSON row directly and opens DetailTransaksiPrepaid with the row's fields on tap.
 */
package com.cylenor.amanah.ppob

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's prepaid transactions between two dates (both today at first, saved as "date_from" and "date_to",
 * yyyy-MM-dd, as the dashboard does). A tapped row opens DetailTransaksiPrepaid.
 */
class HistoriTransaksiPrepaid : HistoriByDate() {
    override fun url() = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID

    /**
     * The answer puts the rows under "history_trx" rather than the default "data".
     */
    override val rowsKey = "history_trx"

    /**
     * The body has no accountId. Besides these two keys it carries only the date_from, date_to and
     * accesstoken that dataHistory adds.
     */
    override fun params(u: SharedPreferencesUtility) = JSONObject().put("cmd", "prepaid").put("phone", "")

    /**
     * Passes the activity itself as the context that the adapter starts detail screens from.
     */
    override fun rows(data: JSONArray) = HistoryAdapter(this, data)

    /**
     * A nested, not inner, class, so it needs the context passed in to start activities.
     */
    class HistoryAdapter(val context: Context, val rows: JSONArray) : RecyclerView.Adapter<HistoryAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder =
            MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_histori_transaksi_prepaid, parent, false))

        override fun getItemCount(): Int = rows.length()

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val row = rows.getJSONObject(position)
            // The row shows product_name rendered as HTML, but the detail screen receives the raw
            // string.
            holder.itemView.findViewById<TextView>(R.id.product_name).text = Html.fromHtml(row.getString("product_name"))
            holder.itemView.findViewById<TextView>(R.id.customer_no).text = row.getString("customer_no")
            // price_plus_markup is both shown here and passed on as the "price" extra.
            holder.itemView.findViewById<TextView>(R.id.price).text = row.getString("price_plus_markup")
            holder.itemView.findViewById<TextView>(R.id.status).text = row.getString("status")
            holder.itemView.findViewById<TextView>(R.id.date_trx).text = row.getString("date_trx")
            // Every extra uses getString, so a row missing any key, such as tele or wa, throws
            // when tapped.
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

        // Holds no view references; onBindViewHolder looks each view up on every bind.
        class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
