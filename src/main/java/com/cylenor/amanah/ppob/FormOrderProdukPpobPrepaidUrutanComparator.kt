/*
 * Orders prepaid price entries by urutan_produk from highest to lowest, converting each value with
 * toInt before comparing.
 */
package com.cylenor.amanah.ppob

import com.cylenor.amanah.model.ListHargaProdukDigiFlashPrepaid

import java.util.Comparator

class FormOrderProdukPpobPrepaidUrutanComparator  : Comparator<ListHargaProdukDigiFlashPrepaid> {
    override fun compare(
        a: ListHargaProdukDigiFlashPrepaid,
        b: ListHargaProdukDigiFlashPrepaid
    ): Int {
        // Comparing b against a reverses the order, so urutan 5 comes before 2.
        return b.urutan_produk.toInt().compareTo(a.urutan_produk.toInt())
    }
}
