package com.cylenor.amanah.ppob

import com.cylenor.amanah.model.ListHargaProdukDigiFlashPrepaid

import java.util.Comparator

class FormOrderProdukPpobPrepaidUrutanComparator  : Comparator<ListHargaProdukDigiFlashPrepaid> {
    override fun compare(
        p0: ListHargaProdukDigiFlashPrepaid,
        p1: ListHargaProdukDigiFlashPrepaid
    ): Int {
        // Compares in reverse, so the largest urutan_produk value comes first.
        return p1.urutan_produk.toInt().compareTo(p0.urutan_produk.toInt())
    }
}
