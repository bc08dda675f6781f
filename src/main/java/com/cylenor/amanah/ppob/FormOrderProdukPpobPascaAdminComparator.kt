package com.cylenor.amanah.ppob

import com.cylenor.amanah.model.ListHargaProdukDigiFlashPasca

import java.util.Comparator

class FormOrderProdukPpobPascaAdminComparator : Comparator<ListHargaProdukDigiFlashPasca>{
    /**
     * Sorts higher admin values first, since the arguments are compared in reverse order.
     */
    override fun compare(p0: ListHargaProdukDigiFlashPasca, p1: ListHargaProdukDigiFlashPasca): Int {
        return p1.admin.toInt().compareTo(p0.admin.toInt())
    }
}
