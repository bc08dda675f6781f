package com.cylenor.amanah.model

/** A promo product of the prepaid catalogue, as the promo strip shows it. */
class ImagePromo {
    var name: String? = null
    var desc: String? = null
    var price: String = "0"
    var laba: String? = null
    var brand: String? = null
    var buyer_sku_code: String? = null
    var subtype: String? = null
    var cadangan: String? = ""
    var stock: String? = null
    var multi: String? = null
}
