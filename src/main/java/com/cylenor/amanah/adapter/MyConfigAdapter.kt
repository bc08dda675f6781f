/*
 * Lists config entries as label and value rows and lets the user edit one in a dialog on tap. When
 * context is a MyConfigActivity, a tap opens dialog_form_edit_config prefilled with the entry's
 * value. Save passes the holder's name, label and typed text to postDataConfig, then stores the
 * text in both the item and the row. One entry, chosen by name, is masked: its row shows asterisks
 * and its dialog field takes password input.
 */
package com.cylenor.amanah.adapter

import android.app.Dialog
import android.content.Context
import android.text.InputType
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

import com.cylenor.amanah.MyConfigActivity
import com.cylenor.amanah.R
import com.cylenor.amanah.app.postDataConfig
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Medium
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.model.MyConfigModel

class MyConfigAdapter(context: Context,
        items: ArrayList<MyConfigModel>) : RecyclerView.Adapter<MyConfigAdapter.MyViewHolder>() {

    /**
     * items is the caller's list itself. Saving writes the new value into its model object, so the
     * caller sees the change too.
     */
    private val items: List<MyConfigModel> = items
    var context: Context = context

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var label: MyTextView_Roboto_Medium? = view.findViewById(R.id.label)
        var valueconfig: MyTextView_Roboto_Regular? = view.findViewById(R.id.valueconfig)
        /**
         * Config key of the item last bound to this holder, set in onBindViewHolder. The click
         * handler reads it to choose the masked case and to name the saved entry, and Save throws
         * if no bind has happened.
         */
        var name: String? = null

        init{
            // Set once per holder, so the handler reads name, label and bindingAdapterPosition as
            // they are at tap time, not at creation. Taps do nothing unless context is a
            // MyConfigActivity.
            view.setOnClickListener {
                if (context is MyConfigActivity) {
                    val dialog = Dialog(context)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.dialog_form_edit_config)
                    dialog.findViewById<TextView>(R.id.label).text = label!!.text.toString()
                    dialog.setCancelable(true)
                    // The copied attributes, widened to full width with content height, are
                    // applied to the window after show().
                    val lp = WindowManager.LayoutParams()
                    lp.copyFrom(dialog.window!!.attributes)
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT

                    var valueInput: EditText
                    // The dialog field starts with the row's current text. For the masked entry,
                    // whose row shows asterisks, it starts with the stored value and is switched
                    // to a password text field.
                    if (name == "api_key_digiflazz"){
                        valueInput = dialog.findViewById(R.id.valueconfig)
                        // The real value is read from items because the row holds only asterisks.
                        // bindingAdapterPosition is NO_POSITION (-1) if the holder has lost its
                        // data, and this index would then throw.
                        valueInput.setText(items[bindingAdapterPosition].valueconfig)
                        valueInput.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }else {
                        valueInput = dialog.findViewById(R.id.valueconfig)
                        valueInput.setText(valueconfig!!.text.toString())
                    }
                    val imageModalClose = dialog.findViewById<ImageButton>(R.id.bt_close)
                    // Closing dismisses the dialog without posting or changing anything.
                    imageModalClose.setOnClickListener{

                            dialog.dismiss()

                    }
                    val configedit = dialog.findViewById<Button>(R.id.bt_save)
                    configedit.setOnClickListener {
                        val configvalue = valueInput.text.toString()
                        val configlabel = label!!.text.toString()
                        val configname = name!!
                        // The item and the row are changed right after this call returns.
                        postDataConfig(context, configname, configlabel, configvalue)
                        // The row's view and its items entry get the new value, so a later
                        // rebind shows it too.
                        items[bindingAdapterPosition].valueconfig = configvalue
                        valueconfig!!.text = configvalue
                        dialog.dismiss()
                    }
                    dialog.show()
                    dialog.window!!.attributes = lp
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyConfigAdapter.MyViewHolder {

        val objView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_my_config,
                        parent,
                        false)
        return MyViewHolder(objView)
    }

    override fun onBindViewHolder(holder: MyConfigAdapter.MyViewHolder, position: Int) {

        // Get the current item
        val current = items[position]

        holder.name = current.name
        holder.label!!.text = current.label

        // Only this name is masked on bind. Its value stays unmasked in items for the edit dialog.
        if (current.name == "api_key_digiflazz"){
            holder.valueconfig!!.text = "************************************"
        }else {
            holder.valueconfig!!.text = current.valueconfig
        }


    }

    override fun getItemCount(): Int {
        return items.size
    }
}
