package com.cylenor.amanah.util

import android.app.ProgressDialog
import android.content.Context

/** A blocking "please wait" dialog. */
class DialogLoader(context: Context) {
    private val dialog = ProgressDialog(context).apply {
        setMessage("Mohon tunggu...")
        setCancelable(false)
    }

    fun showProgressDialog() {
        dialog.show()
    }

    fun hideProgressDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
