/*
 * Runnable that dismisses a SimpleTooltip held in a shared reference.
 */
package com.cylenor.amanah.ppob

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import kotlin.jvm.internal.Ref

class FormOrderProdukPpobPrepaidDismissTooltip(private val tooltip: Ref.ObjectRef<SimpleTooltip>) : Runnable {
    override fun run() {
        // Reads element only when run, so the tooltip can be assigned after this Runnable is
        // created.
        tooltip.element.dismiss()
    }
}
