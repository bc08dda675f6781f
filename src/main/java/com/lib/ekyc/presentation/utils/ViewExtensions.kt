/*
 * Small view helpers. visible and invisible set a view's visibility; invisible, unlike GONE, keeps
 * the view's layout space. toast shows a short message.
 */
package com.lib.ekyc.presentation.utils

import android.content.Context
import android.view.View
import android.widget.Toast

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun toast(message: String, context: Context) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
