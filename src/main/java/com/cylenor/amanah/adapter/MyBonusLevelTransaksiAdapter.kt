/*
 * Fills each row of the fixed item_my_bonus_level_transaksi layout from one
 * MyBonusLevelTransaksiModel. Its five text fields are rendered as HTML, and its icon is set from
 * a resource id.
 */
package com.cylenor.amanah.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylenor.amanah.R
import com.cylenor.amanah.model.MyBonusLevelTransaksiModel

/**
 * Shows bonus-level transaction records. items refers to the caller's list rather than a copy,
 * so outside changes appear after a notify call.
 */
class MyBonusLevelTransaksiAdapter(context: Context,
        items: ArrayList<MyBonusLevelTransaksiModel>) : RecyclerView.Adapter<MyBonusLevelTransaksiAdapter.MyViewHolder>() {

    private val items: List<MyBonusLevelTransaksiModel> = items
    var context: Context = context

    /**
     * Holds the six view lookups, done once at creation, so each bind only sets their contents.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var category: TextView = view.findViewById(R.id.category)
        var bonus: TextView = view.findViewById(R.id.bonus)
        var level: TextView = view.findViewById(R.id.level)
        var status: TextView = view.findViewById(R.id.status)
        var iconImage: ImageView = view.findViewById(R.id.iconImage)
        var dates: TextView = view.findViewById(R.id.dates)

    }

    /**
     * viewType is ignored, since every row uses the same layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyBonusLevelTransaksiAdapter.MyViewHolder {

        val objView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_my_bonus_level_transaksi,
                        parent,
                        false)
        return MyViewHolder(objView)
    }

    override fun onBindViewHolder(holder: MyBonusLevelTransaksiAdapter.MyViewHolder, position: Int) {

        // Get the current item
        val current = items[position]

        // Html.fromHtml parses each string's markup, so tags such as <b> appear as styling rather
        // than literal text, and entities are decoded.
        holder.category.text = Html.fromHtml(current.category)
        holder.bonus.text = Html.fromHtml(current.bonus)
        holder.level.text = Html.fromHtml(current.level)
        holder.status.text = Html.fromHtml(current.status)

        holder.dates.text = Html.fromHtml(current.dates)
        // iconImage is taken as a drawable resource id, not a URL or bitmap.
        holder.iconImage.setImageResource(current.iconImage)

    }

    override fun getItemCount(): Int {
        return items.size
    }
}
