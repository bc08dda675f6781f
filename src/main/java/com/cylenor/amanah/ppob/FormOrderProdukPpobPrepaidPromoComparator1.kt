package com.cylenor.amanah.ppob

import com.cylenor.amanah.model.ImagePromo

import java.util.Comparator

class FormOrderProdukPpobPrepaidPromoComparator1 : Comparator<ImagePromo>{
    /**
     * Highest price first; throws if either price is null.
     */
    override fun compare(p0: ImagePromo, p1: ImagePromo): Int {
        return p1.price!!.toInt().compareTo(p0.price!!.toInt());
    }
}
