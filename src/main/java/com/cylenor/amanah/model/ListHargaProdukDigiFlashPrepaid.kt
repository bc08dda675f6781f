/*
 * Holds one product row of twenty mutable, non-null fields: four Boolean flags, with every other
 * value a string.
 */
package com.cylenor.amanah.model

/**
 * price, stock and urutan_produk are strings, so sorting or arithmetic on them as numbers needs
 * parsing first.
 */
class ListHargaProdukDigiFlashPrepaid (
    var urutan_produk: String,
    var product_name: String,
    var category: String,
    var brand: String,
    var type: String,
    var subtype: String,
    var seller_name: String,
    var price: String,
    var buyer_sku_code: String,
    var buyer_product_status: Boolean,
    var seller_product_status: Boolean,
    var unlimited_stock: Boolean,
    var stock: String,
    var multi: Boolean,
    var start_cut_off: String,
    var end_cut_off: String,
    var desc: String,
    var laba: String,
    var cadangan: String,
    var keterangan: String
)
