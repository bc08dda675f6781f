/*
 * Wraps one ProgressDialog built with the loading message. Show and hide reuse that dialog, and
 * hiding does nothing when it is not showing.
 */
package com.cylenor.amanah.util

import android.app.ProgressDialog
import android.content.Context
import com.cylenor.amanah.R

/** A blocking "please wait" dialog. */
class DialogLoader(context: Context) {
    private val dialog = ProgressDialog(context).apply {
        setMessage(context.getString(R.string.msg_loading))
        // Because it is not cancelable, back presses and outside touches cannot close it; only
        // hideProgressDialog does.
        setCancelable(false)
    }

    fun showProgressDialog() {
        dialog.show()
    }

    fun hideProgressDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
