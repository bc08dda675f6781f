/*
 * Binds a list of ImagePromo items into rows inflated from the caller's layout_id, showing name,
 * description, a thousands-grouped total and a brand logo loaded from a URL. Each bind computes
 * the total from price, markup and laba. Taps on the row and on the edit button cast ctx to
 * FormOrderProdukPpobPrepaid, so the adapter must be built with that screen as its context. The
 * edit button shows only when the "masteradmin" preference equals "yes".
 */
package com.cylenor.amanah.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.ImagePromo
import com.cylenor.amanah.ppob.FormOrderProdukPpobPrepaid
import com.cylenor.amanah.util.Tools

import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * markup is one fixed amount added to every item's displayed total. layout_id must name a layout
 * that holds every view OriginalViewHolder looks up.
 */
class AdapterProdukPromo(context: Context, markup: Int, itemspromo: List<ImagePromo>, layout_id: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val ctx: Context = context
    private val markup = markup
    private var onLoadMoreListener: OnLoadMoreListener? = null
    private val layout_id = layout_id
    /**
     * Starts empty, then init replaces it with the caller's list itself, not a copy.
     */
    private var itemspromo: List<ImagePromo> = ArrayList()
    private var mOnItemClickListener: OnItemClickListener? = null

    init {
        this.itemspromo = itemspromo
    }

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(layout_id, parent, false)

        return OriginalViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val promo = itemspromo[position]
        if (holder is OriginalViewHolder) {
            holder.name.text = promo.name
            holder.desc.text = promo.desc
            // The pattern groups thousands with the default locale's separator, so 10750 is shown
            // as "Rp 10,750" where that separator is a comma.
            val formatter: NumberFormat = DecimalFormat("#,###")
            // Shown total is price + markup + laba. For example, price "10000", markup 500 and
            // laba "250" give 10750. The line throws if price or laba is null or not a whole
            // number.
            val grand = Integer.parseInt(promo.price) + markup + Integer.parseInt(promo.laba!!)
            val grandText = formatter.format(grand)
            holder.price.text = "Rp $grandText"
            // The logo file name is the brand lowercased, with spaces turned into underscores and
            // colons and slashes dropped, so a brand "Ab Cd/E" loads "ab_cde.png" after
            // LINK_LOGO_OPERATOR. A null brand throws here.
            val brandLower = promo.brand!!.toLowerCase()
            Tools.displayImageOriginal(ctx, holder.image, Constants.LINK_LOGO_OPERATOR + brandLower.replace(" ", "_").replace(":", "").replace("/", "") + ".png")

            // The preference is read on every bind. Visibility is set in both branches because a
            // recycled holder may still show the button from an earlier row.
            if (SharedPreferencesUtility(ctx).getValueString("masteradmin") == "yes") {
                holder.setproduk.visibility = View.VISIBLE
                // Every field passed must be non-null, or the tap throws.
                holder.setproduk.setOnClickListener {
                    (ctx as FormOrderProdukPpobPrepaid).showBottomSheetDialogEditProduk(promo.buyer_sku_code!!, promo.name!!, promo.laba!!, promo.subtype!!, promo.cadangan!!)
                }
            } else {
                holder.setproduk.visibility = View.GONE
            }

            // The confirm dialog receives the raw price and laba without markup, so the markup
            // appears only in the displayed total.
            holder.lyt_parent.setOnClickListener { (ctx as FormOrderProdukPpobPrepaid).showConfirmDialog(promo.buyer_sku_code!!, promo.name!!, Integer.parseInt(promo.price), Integer.parseInt(promo.laba!!), promo.stock!!, promo.brand!!, promo.desc!!, promo.multi.toString(), "", "") }
        }
    }

    override fun getItemCount(): Int {
        return itemspromo.size
    }

    fun getItem(position: Int): ImagePromo {
        return itemspromo[position]
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, obj: ImagePromo, position: Int)    }

    interface OnLoadMoreListener {
        fun onLoadMore(current_page: Int)
    }

    /**
     * Views are looked up once per holder. The non-null types make creation throw if layout_id
     * lacks any of these ids.
     */
    inner class OriginalViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var name: TextView = v.findViewById(R.id.name)
        var price: TextView = v.findViewById(R.id.price)
        var image: ImageView = v.findViewById(R.id.image)
        var desc: TextView = v.findViewById(R.id.desc)
        var setproduk: ImageButton = v.findViewById(R.id.setproduk)
        var lyt_parent: View

        init {
            lyt_parent =  v.findViewById(R.id.lyt_parent)
        }
    }
}
