/*
 * Orders postpaid price entries by admin fee from highest to lowest, using each entry's admin
 * value converted with toInt.
 */
package com.cylenor.amanah.ppob

import com.cylenor.amanah.model.ListHargaProdukDigiFlashPasca

import java.util.Comparator

class FormOrderProdukPpobPascaAdminComparator : Comparator<ListHargaProdukDigiFlashPasca>{
    override fun compare(a: ListHargaProdukDigiFlashPasca, b: ListHargaProdukDigiFlashPasca): Int {
        // Comparing b against a reverses the order, so an entry with admin 3000 sorts before one
        // with 2500.
        return b.admin.toInt().compareTo(a.admin.toInt())
    }
}
