/*
 * Holds one product row of eleven mutable fields: admin, commission and laba are strings, and the
 * two product-status flags are Boolean.
 */
package com.cylenor.amanah.model

class ListHargaProdukDigiFlashPasca (
    var product_name: String,
    var category: String,
    var brand: String,
    var seller_name: String,
    var admin: String,
    var commission: String,
    var buyer_sku_code: String,
    var buyer_product_status: Boolean,
    var seller_product_status: Boolean,
    var desc: String,
    var laba: String
)
