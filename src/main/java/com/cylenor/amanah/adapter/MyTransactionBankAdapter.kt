/*
 * Shows the bank-transfer history as item_my_transaction rows. Each row shows bank, account,
 * formatted amount, HTML status and time, and a tap opens DetailTransaksiTransferBank with that
 * row's fields as extras.
 */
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
import com.cylenor.amanah.model.MyTransactionBankModel
import com.cylenor.amanah.ppob.DetailTransaksiTransferBank
import java.text.DecimalFormat

/** The bank-transfer history; a tap opens the transfer, as the checkout does after paying. */
class MyTransactionBankAdapter(val context: Context, private val list: ArrayList<MyTransactionBankModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The holder caches no views, so every bind looks its views up again with findViewById.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_transaction, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = list[position]
        val row = holder.itemView
        // The amount string is parsed as a Double, and text that is not a number shows as 0. The
        // pattern has no fraction digits, so "1500.75" rounds to 1,501, using the default locale's
        // separator.
        val amount = DecimalFormat("#,###").format(model.amount.toDoubleOrNull() ?: 0.0)
        row.findViewById<ImageView>(R.id.iconImage).setImageResource(model.iconImage)
        row.findViewById<TextView>(R.id.title).text = model.bank_name
        row.findViewById<TextView>(R.id.number).text = model.account_number + " a.n. " + model.account_name
        row.findViewById<TextView>(R.id.amount).text = "Rp $amount"
        // The status holds HTML markup, which is rendered rather than shown as raw tags.
        row.findViewById<TextView>(R.id.status).text = Html.fromHtml(model.status)
        row.findViewById<TextView>(R.id.date_trx).text = model.timestamp
        row.setOnClickListener {
            // "amounts" gets the same "Rp …" text shown in the row. "status" gets the raw HTML
            // string.
            context.startActivity(Intent(context, DetailTransaksiTransferBank::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "Detail Transfer Bank")
                .putExtra("flip_id", model.flip_id)
                .putExtra("timestamp", model.timestamp)
                .putExtra("ref_id", model.ref_id)
                .putExtra("account_number", model.account_number)
                .putExtra("account_name", model.account_name)
                .putExtra("bank_code", model.bank_code)
                .putExtra("amounts", "Rp $amount")
                .putExtra("status", model.status)
                .putExtra("namabank", model.bank_name)
                .putExtra("message", model.keterangan))
        }
    }

    override fun getItemCount(): Int = list.size
}
