/*
 * Builds a feature menu from a flat list in which entries flagged section are headers and the rest
 * are tappable feature tiles. getItemViewType picks the kind of row, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder renders the HTML name and copies the model's routing
 * fields into the tile's holder. A tap on a tile reads those copied fields and, by groups and
 * modey, opens a web view, the Omni payment code page, the prepaid or postpaid order form, or the
 * bank transfer form. The click listener is set once per holder in init, so it always acts on the
 * values from the holder's latest bind.
 */
package com.cylenor.amanah.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.cylenor.amanah.R
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.customfonts.MyTextView
import com.cylenor.amanah.model.MyFiturModel
import com.cylenor.amanah.ppob.FormOrderProdukPpobPasca
import com.cylenor.amanah.ppob.FormOrderProdukPpobPrepaid
import com.cylenor.amanah.ppob.FormTransferBank
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.webviews.KodeBayarOmni
import com.cylenor.amanah.webviews.WebviewFix
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lib.ekyc.presentation.utils.invisible
import com.lib.ekyc.presentation.utils.visible

import java.util.ArrayList

class MyFiturAdapter(context: Context, items: ArrayList<MyFiturModel>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * VIEW_SECTION (1) is returned for models with section set and inflates item_section.
     * VIEW_ITEM (0) inflates the feature tile layout.
     */
    private var VIEW_ITEM = 0
    var image: FloatingActionButton? = null
    private var VIEW_SECTION = 1
    /**
     * Held as a read-only List; the adapter never changes it, so whoever edits the backing list
     * must notify the adapter.
     */
    private val items: List<MyFiturModel> = items
    var context: Context = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        if (viewType == VIEW_SECTION) {
            val view = inflater.inflate(R.layout.item_section, parent, false)
            holder = SectionViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_fitur, parent, false)
            holder = MyViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = items[position]

        if (holder is MyViewHolder) {
            // model.fitur is inserted unescaped into a full XHTML document, so any markup it
            // contains is rendered in the tile.
            holder.fitur.setText(HtmlCompat.fromHtml("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                    "<head>\n" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n" +
                    "</head><body>" + model.fitur + "\n" +
                    "</body>\n" +
                    "</html>", HtmlCompat.FROM_HTML_MODE_LEGACY))
            // Copied onto the holder because the click listener, created once in init, reads these
            // fields rather than the model.
            holder.logo = model.category
            holder.titlebar = model.titlebar
            holder.label_input = model.label_input
            holder.hint_input = model.hint_input
            holder.action = model.action
            holder.type = model.type
            holder.brand = model.brand
            holder.category = model.category
            holder.groups = model.groups
            holder.link_url = model.link_url
            holder.modey = model.modey
            // Both the icon and the badge are loaded by file name under LINK_IMAGE_FITUR through
            // the caching loader.
            Tools.displayImageOriginalCache(context, holder.image, Constants.LINK_IMAGE_FITUR + model.logo)
            // "normal.png" means no badge. Both branches run on every bind, so a reused tile never
            // keeps the previous row's badge state.
            if (!model.label.equals("normal.png")) {
                holder.label.visible()
                Tools.displayImageOriginalCache(context, holder.label, Constants.LINK_IMAGE_FITUR + model.label)
            } else
                holder.label.invisible()
        } else {
            // onCreateViewHolder creates only these two holder types, so any holder that is not a
            // MyViewHolder is a SectionViewHolder.
            val sectionViewHolder = holder as SectionViewHolder
            sectionViewHolder.title_section.text = HtmlCompat.fromHtml("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                    "<head>\n" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n" +
                    "</head><body>" + model.section_name + "\n" +
                    "</body>\n" +
                    "</html>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The value returned here comes back as viewType in onCreateViewHolder; true gives a
        // header, false gives a tile.
        return if (items[position].section) VIEW_SECTION else VIEW_ITEM
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var logo: String = ""
        var titlebar: String = ""
        var label_input: String = ""
        var hint_input: String = ""
        var action: String = ""
        var type: String = ""
        var brand: String = ""
        var category: String = ""
        var groups: String = ""
        var link_url: String = ""
        var modey: String = ""
        var fitur: MyTextView = view.findViewById(R.id.fitur)
        var image: FloatingActionButton = view.findViewById(R.id.image)
        var label: ImageView = view.findViewById(R.id.label)

        init {

            view.setOnClickListener {
                // Groups are matched case-sensitively. Any value other than "prabayar",
                // "pascabayar" or "bank" makes the tap do nothing.
                when {
                    groups.equals("prabayar", ignoreCase = false) -> {
                        // Within prabayar, "webview" opens WebviewFix and "omni" opens
                        // KodeBayarOmni, and both get only titlebar and link_url. Any other modey,
                        // including an empty one, opens the prepaid order form with the full set
                        // of fields.
                        if(modey.equals("webview", ignoreCase = false)) {
                            val intent = Intent(context, WebviewFix::class.java)
                            // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in
                            // the task, the activities above it are closed instead of new screens
                            // being stacked on top.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("titlebar", titlebar)
                            intent.putExtra("link_url", link_url)
                            context.startActivity(intent)
                        }else if(modey.equals("omni", ignoreCase = false)) {
                            val intent = Intent(context, KodeBayarOmni::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("titlebar", titlebar)
                            intent.putExtra("link_url", link_url)
                            context.startActivity(intent)
                        }else {
                            val intent = Intent(context, FormOrderProdukPpobPrepaid::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("titlebar", titlebar)
                            intent.putExtra("label_input", label_input)
                            intent.putExtra("hint_input", hint_input)
                            intent.putExtra("action", action)
                            intent.putExtra("type", type)
                            intent.putExtra("brand", brand)
                            intent.putExtra("category", category)
                            context.startActivity(intent)
                        }
                    }
                    groups.equals("pascabayar", ignoreCase = false) -> {
                            val intent = Intent(context, FormOrderProdukPpobPasca::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("titlebar", titlebar)
                            intent.putExtra("label_input", label_input)
                            intent.putExtra("hint_input", hint_input)
                            intent.putExtra("action", action)
                            intent.putExtra("type", type)
                            intent.putExtra("brand", brand)
                            intent.putExtra("category", category)
                            // Opened from this menu, the postpaid form always receives an empty
                            // kodebayar.
                            intent.putExtra("kodebayar", "")
                            context.startActivity(intent)
                    }
                    // == on Strings compares content case-sensitively, just like the equals calls
                    // above; only titlebar and category are passed.
                    groups == "bank" -> context.startActivity(Intent(context, FormTransferBank::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar", titlebar).putExtra("category", category))
                }
            }
        }
    }

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title_section: TextView = view.findViewById(R.id.title_section)
    }

}
