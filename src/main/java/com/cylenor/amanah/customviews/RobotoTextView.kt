/*
 * Gives every instance the "sans-serif" family at normal style. The default defStyleAttr keeps the
 * theme's textViewStyle when a layout inflates the view with two arguments.
 */
package com.cylenor.amanah.customviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view in Roboto. */
class RobotoTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
