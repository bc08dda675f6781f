/*
 * Mutable holder of seven values; only iconImage is an Int, the rest are Strings.
 */
package com.cylenor.amanah.model

class MyDataFavoriteModel(
    var iconImage: Int,
    var id: String,
    var account_id: String,
    var nomor: String,
    var category: String,
    var brand: String,
    var keterangan: String
)
