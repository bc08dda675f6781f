/*
 * Forces "sans-serif" with Typeface.BOLD in init. Init runs after the superclass constructor has
 * applied attrs, so a layout's textStyle or fontFamily has no effect here.
 */
package com.cylenor.amanah.customfonts

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view in Roboto (sans-serif, bold). */
class MyTextView_Roboto_Regular_bold @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
}
