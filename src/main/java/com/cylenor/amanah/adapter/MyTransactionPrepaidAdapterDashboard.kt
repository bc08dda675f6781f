package com.cylenor.amanah.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylenor.amanah.R
import com.cylenor.amanah.model.MyTransactionPrepaidModel
import com.cylenor.amanah.ppob.DetailTransaksiPrepaid
import java.text.DecimalFormat

/** The dashboard's recent prepaid transactions; a tap opens the transaction. */
class MyTransactionPrepaidAdapterDashboard(val context: Context, private val list: ArrayList<MyTransactionPrepaidModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The holder caches no views, so each bind looks its views up again.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_transaction, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = list[position]
        val row = holder.itemView
        // A non-numeric amount shows as "Rp 0". Fractions are rounded away, and the separator
        // follows the default locale.
        val price = "Rp " + DecimalFormat("#,###").format(model.amount.toDoubleOrNull() ?: 0.0)
        row.findViewById<ImageView>(R.id.iconImage).setImageResource(model.iconImage)
        // The title is rendered as HTML here, while "product_name" below gets the raw string,
        // markup included.
        row.findViewById<TextView>(R.id.title).text = Html.fromHtml(model.title)
        row.findViewById<TextView>(R.id.number).text = model.number
        row.findViewById<TextView>(R.id.amount).text = price
        row.findViewById<TextView>(R.id.status).text = Html.fromHtml(model.status)
        row.findViewById<TextView>(R.id.date_trx).text = model.date_trx
        row.setOnClickListener {
            // "price" passes the formatted text shown in the row, not the numeric amount.
            context.startActivity(Intent(context, DetailTransaksiPrepaid::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Detail Transaksi")
                .putExtra("ref_id", model.ref_id)
                .putExtra("customer_no", model.customer_no)
                .putExtra("buyer_sku_code", model.buyer_sku_code)
                .putExtra("product_name", model.title)
                .putExtra("message", model.message)
                .putExtra("brand", model.brand)
                .putExtra("status", model.status)
                .putExtra("rc", model.rc)
                .putExtra("sn", model.sn)
                .putExtra("price", price)
                .putExtra("tele", model.tele)
                .putExtra("wa", model.wa)
                .putExtra("date_trx", model.date_trx))
        }
    }

    override fun getItemCount(): Int = list.size
}
