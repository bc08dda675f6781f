/*
 * Lists balance mutation records in a RecyclerView, one inflated row per MyMutasiSaldoModel,
 * picked by position from the list given to the constructor. Each of the five text fields is
 * parsed as HTML before display, so markup in any model string is rendered rather than shown as
 * literal tags.
 */
package com.cylenor.amanah.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylenor.amanah.R
import com.cylenor.amanah.model.MyMutasiSaldoModel

class MyMutasiSaldoAdapter(context: Context, items: ArrayList<MyMutasiSaldoModel>) :
    RecyclerView.Adapter<MyMutasiSaldoAdapter.MyViewHolder>() {

    private val items: List<MyMutasiSaldoModel> = items
    var context: Context = context

    /**
     * Looks up the five TextViews once per inflated row, so binding only has to set text.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var amount: TextView
        var ref_id: TextView
        var dates: TextView
        var keterangan: TextView
        var mutasi: TextView

        init {
            amount = view.findViewById(R.id.amount)
            ref_id = view.findViewById(R.id.ref_id)
            dates = view.findViewById(R.id.dates)
            keterangan = view.findViewById(R.id.keterangan)
            mutasi = view.findViewById(R.id.mutasi)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_mutasi_saldo, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model: MyMutasiSaldoModel = items[position]
        holder.amount.text = Html.fromHtml(model.amount)
        holder.ref_id.text = Html.fromHtml(model.ref_id)
        holder.dates.text = Html.fromHtml(model.dates)
        holder.keterangan.text = Html.fromHtml(model.keterangan)

        holder.mutasi.text = Html.fromHtml(model.mutasi)
    }

    /**
     * The count comes from the list held since construction; the adapter has no method to replace
     * or change it.
     */
    override fun getItemCount(): Int {
        return items.size
    }

}
