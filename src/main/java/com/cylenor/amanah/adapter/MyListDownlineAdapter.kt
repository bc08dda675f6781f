/*
 * Shows downline members in a RecyclerView, one inflated row per MyListDownlineModel.
 * onBindViewHolder copies each model into the row's views and into holder fields that have no
 * view. The click listener is built once per holder and reads those fields when tapped, so a
 * recycled row acts on the item most recently bound to it. What a tap does depends on the
 * adapter's context. Inside ListDataDownline it opens a detail screen, and inside TransferDeposit
 * it passes the phone number back as the transfer target.
 */
package com.cylenor.amanah.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.cylenor.amanah.DetailDataDownline
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.TransferDeposit
import com.cylenor.amanah.model.MyListDownlineModel
import com.cylenor.amanah.ppob.ListDataDownline

import es.dmoral.toasty.Toasty

class MyListDownlineAdapter(context: Context, items: ArrayList<MyListDownlineModel>) :
    RecyclerView.Adapter<MyListDownlineAdapter.MyViewHolder>() {

    private val items: List<MyListDownlineModel> = items
    var context: Context = context

    /**
     * Holds the row's views plus four values kept only for the click handler; they start as empty
     * strings and are overwritten on every bind.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var iduser: String? = ""
        var referral_id: String? = ""
        var keterangan: String? = ""
        var phone: String? = ""
        var text_info: TextView
        var nama: TextView
        var deposit: TextView
        var status: TextView
        var tgl_joint: TextView
        var iconImage: ImageView

        init {
            nama = view.findViewById(R.id.nama)
            deposit = view.findViewById(R.id.deposit)
            status = view.findViewById(R.id.status)
            tgl_joint = view.findViewById(R.id.tgl_joint)
            iconImage = view.findViewById(R.id.iconImage)
            text_info = view.findViewById(R.id.text_info)
            // The two context checks are separate ifs, so a tap does nothing when the context is
            // neither activity. Nullable holder values go through toString(), which turns null
            // into the text "null" in the saved preference and the extras.
            view.setOnClickListener {
                if (context is ListDataDownline) {
                    SharedPreferencesUtility(context).save(
                        "user_id_y",
                        iduser.toString()
                    )
                    // Extras read from TextViews carry the displayed text, so status and text_info
                    // arrive with their HTML already rendered to plain characters. CLEAR_TOP
                    // closes any activities above an existing DetailDataDownline in the task.
                    context.startActivity(
                        Intent(context, DetailDataDownline::class.java)
                            // restart / clear activity
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("titlebar", "Detail Data Downline")
                            .putExtra("useridy", iduser.toString())
                            .putExtra("text_info", text_info.text.toString())
                            .putExtra("phone", phone.toString())
                            .putExtra("nama", nama.text.toString())
                            .putExtra("referral_id", referral_id.toString())
                            .putExtra("deposit", deposit.text.toString())
                            .putExtra("status", status.text.toString())
                            .putExtra("tgl_join", tgl_joint.text.toString())
                            .putExtra("keterangan", keterangan.toString())
                    )
                }

                if (context is TransferDeposit) {
                    Toasty.success(
                        context,
                        "Tujuan transfer: " + nama.text,
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                    (context as TransferDeposit).setPhone(phone.toString())
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_list_data_downline, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model: MyListDownlineModel = items[position]
        holder.iconImage.setImageResource(model.iconImage)
        holder.iduser = model.iduser
        holder.phone = model.phone
        holder.nama.text = model.nama
        holder.deposit.text = model.deposit
        // Status and text_info are parsed as HTML markup, while name, deposit and join date are
        // shown as plain text.
        holder.status.text = Html.fromHtml(model.status) // html text
        holder.tgl_joint.text = model.tgl_joint
        holder.text_info.text = Html.fromHtml(model.text_info)
        holder.keterangan = model.keterangan
        holder.referral_id = model.referral_id
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
