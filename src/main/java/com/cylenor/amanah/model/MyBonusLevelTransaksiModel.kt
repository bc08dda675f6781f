/*
 * Mutable holder for one record; every field is a String except iconImage, an Int.
 */
package com.cylenor.amanah.model

class MyBonusLevelTransaksiModel(
    var iconImage: Int,
    var account_id: String,
    var trx_id: String,
    var level: String,
    var bonus: String,
    var category: String,
    var dates: String,
    var bonus_awal: String,
    var bonus_akhir: String,
    var status: String

)
