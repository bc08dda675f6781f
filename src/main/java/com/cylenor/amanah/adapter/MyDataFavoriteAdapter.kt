/*
 * Shows a list of saved favorite entries (description, number, brand with an operator logo) and
 * lets the user delete one or pick one. Each row is filled in onBindViewHolder, which also sets up
 * a delete button. That button asks for confirmation, sends the delete through postDeleteFavorite,
 * removes the entry from the shared items list and notifies the RecyclerView. Tapping a row casts
 * context to ListDataFavorite, sets result code 99 with the number under "NOMOR" and finishes that
 * activity, so the adapter must be created with that activity as its context.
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

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.cylenor.amanah.R
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.postDeleteFavorite
import com.cylenor.amanah.model.MyDataFavoriteModel
import com.cylenor.amanah.ppob.ListDataFavorite
import com.cylenor.amanah.util.Tools

import java.util.ArrayList
import java.util.Locale

class MyDataFavoriteAdapter(context: Context, items: ArrayList<MyDataFavoriteModel>) : RecyclerView.Adapter<MyDataFavoriteAdapter.MyViewHolder>() {
    /**
     * The list behind the rows; deletions remove from this same list object, so the caller's list
     * shrinks too.
     */
    var items: ArrayList<MyDataFavoriteModel> = items
    /**
     * Used for the dialog and image loading, and cast to ListDataFavorite when a row is tapped.
     */
    var context: Context = context
    var id = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_my_data_favorite, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = items[position]
        // Set again on every bind because holders are reused; the lambda captures this row's model
        // and position.
        holder.itemView.findViewById<ImageView>(R.id.delete).setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Konfirmasi!!")
            builder.setMessage("Yakin Anda ingin menghapus data ini?")
            // The local row is removed right after the call, without waiting on any result from
            // postDeleteFavorite.
            builder.setPositiveButton("Ya") { _, _ ->
                postDeleteFavorite(context , model.id)
                items.removeAt(position);
                notifyItemRemoved(position);
                // Rows after the removed one shift up by one, so the range from position to the
                // end is rebound; removing position 2 of 5 leaves 4 items and rebinds 4 - 2 = 2
                // rows.
                notifyItemRangeChanged(position, items.size - position);
                notifyDataSetChanged()

            }
            builder.setNegativeButton("Tidak", null)
            builder.show()
        }
        holder.keterangan.setText(Html.fromHtml(model.keterangan))
        holder.nomor.setText(Html.fromHtml(model.nomor))
        holder.brand.setText(Html.fromHtml(model.brand))
        id = model.id
        // The logo URL is built from the brand: lowercased with the default locale, spaces turned
        // into underscores, colons and slashes dropped, then ".png" added, so "XL Axis" becomes
        // "xl_axis.png" after LINK_LOGO_OPERATOR.
        Tools.displayImageOriginal(context, holder.iconImage, Constants.LINK_LOGO_OPERATOR + model.brand.lowercase(Locale.getDefault()).replace(" ", "_").replace(":", "").replace("/", "") + ".png")
    }
    override fun getItemCount(): Int {
        return items.size

    }
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var keterangan: TextView = view.findViewById(R.id.keterangan)
        var nomor: TextView = view.findViewById(R.id.nomor)
        var brand: TextView = view.findViewById(R.id.brand)
        var iconImage: ImageView = view.findViewById(R.id.iconImage)

        init {
            brand.text.toString()
            // The returned number is read from the TextView, so it is the HTML-rendered text
            // rather than model.nomor as stored.
            view.setOnClickListener {
                val intent = Intent()
                intent.putExtra("NOMOR", nomor.text.toString())
                (context as ListDataFavorite).setResult(99, intent)
                (context as ListDataFavorite).finish()
            }
        }

    }
}
