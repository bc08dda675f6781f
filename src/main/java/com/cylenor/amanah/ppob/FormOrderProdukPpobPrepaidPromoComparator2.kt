package com.cylenor.amanah.ppob

import com.cylenor.amanah.model.ImagePromo

import java.util.Comparator

class FormOrderProdukPpobPrepaidPromoComparator2 : Comparator<ImagePromo>{
    /**
     * Same order as the first promo comparator, highest price first.
     */
    override fun compare(p0: ImagePromo, p1: ImagePromo): Int {
        return p1.price!!.toInt().compareTo(p0.price!!.toInt()); //descending
    }
}
