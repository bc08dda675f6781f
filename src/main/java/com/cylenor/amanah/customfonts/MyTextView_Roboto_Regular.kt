/*
 * Forces the plain "sans-serif" family at normal style in init. Init runs after AppCompatTextView
 * has read attrs and defStyleAttr, so XML font settings are replaced.
 */
package com.cylenor.amanah.customfonts

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view in Roboto (sans-serif, normal). */
class MyTextView_Roboto_Regular @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
