package com.cylenor.amanah.ppob

import com.cylenor.amanah.model.ImagePromo

import java.util.Comparator

class FormOrderProdukPpobPrepaidOtherPromoComparator : Comparator<ImagePromo>{
    /**
     * Same order as FormOrderProdukPpobPrepaidDataPromoComparator, highest price first.
     */
    override fun compare(a: ImagePromo, b: ImagePromo): Int {
        return b.price.toInt().compareTo(a.price.toInt()); //descending
    }
}
