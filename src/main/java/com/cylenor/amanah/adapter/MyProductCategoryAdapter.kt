/*
 * Lists product categories with their markup in a RecyclerView and lets the user edit a category's
 * markup in a popup dialog. onBindViewHolder writes the category name and the markup with an "Rp"
 * prefix. A tap on a row builds a dialog prefilled from those displayed texts, but only when the
 * adapter's context is MyProductCategoryActivity. Saving passes the category, the typed value and
 * the row's markup view to postDataMarkupProduk, then closes the dialog.
 */
package com.cylenor.amanah.adapter

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylenor.amanah.MyProductCategoryActivity
import com.cylenor.amanah.R
import com.cylenor.amanah.app.postDataMarkupProduk
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Medium
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.model.MyProductCategoryModel

class MyProductCategoryAdapter(
    context: Context,
    items: ArrayList<MyProductCategoryModel>
) : RecyclerView.Adapter<MyProductCategoryAdapter.MyViewHolder>() {

    private val items: List<MyProductCategoryModel> = items
    var context: Context = context

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var category: MyTextView_Roboto_Regular?
        var markup: MyTextView_Roboto_Medium?

        init {
            // The casts throw if the layout's views are of another type, so after init both fields
            // are non-null despite their nullable types, which the later !! calls rely on.
            category = view.findViewById<View>(R.id.category) as MyTextView_Roboto_Regular
            markup = view.findViewById<View>(R.id.markup) as MyTextView_Roboto_Medium
            view.setOnClickListener {
                if (context is MyProductCategoryActivity) {
                    val myDialog = Dialog(context)
                    myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE) // hide Title Bar Dialog
                    myDialog.setContentView(R.layout.dialog_form_edit_markup) // make custom layout dialog
                    // show the category name
                    myDialog.findViewById<TextView>(R.id.category).setText("Produk " + category!!.text)
                    // allow closing the dialog
                    myDialog.setCancelable(true)
                    // set layout width & height
                    val windowParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
                    // copyFrom keeps the dialog window's current attributes, so the later
                    // setAttributes call changes only width and height.
                    val window: Window = myDialog.getWindow()!!
                    windowParams.copyFrom(window.getAttributes())
                    windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // prefill the current markup without the currency prefix
                    val laba = myDialog.findViewById<EditText>(R.id.laba)
                    // Strips every "Rp" from the displayed markup, so a row bound with laba 2500
                    // shows "Rp2500" and the field opens with "2500".
                    laba.setText(markup!!.text.toString().replace("Rp", ""))
                    // Close Popup
                    val btclose: ImageButton = myDialog.findViewById(R.id.bt_close)
                    btclose.setOnClickListener { myDialog.dismiss() }
                    // Save markup
                    myDialog.findViewById<Button>(R.id.bt_save).setOnClickListener {
                        // The category and value are read from the row and the field at the moment
                        // Save is pressed, so the text typed in the dialog is what gets sent.
                        postDataMarkupProduk(
                            context,
                            category!!.text.toString(),
                            laba.text.toString(),
                            markup!!
                        )
                        myDialog.dismiss()
                    }
                    // Show Dialog
                    myDialog.show()
                    // apply the width & height
                    myDialog.window!!.setAttributes(windowParams)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_product_category, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model: MyProductCategoryModel = items[position]
        holder.category!!.text = model.category
        // The "Rp" prefix added here is the one the edit dialog strips off before prefilling its
        // field.
        holder.markup!!.text = "Rp" + model.laba
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
