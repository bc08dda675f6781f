/*
 * Mutable holder of ten values; iconImage is an Int and the others are Strings.
 */
package com.cylenor.amanah.model

class MyListDownlineModel(
    var iconImage: Int,
    var iduser: String,
    var phone: String,
    var nama: String,
    var deposit: String,
    var status: String,
    var tgl_joint: String,
    var keterangan: String,
    var referral_id: String,
    var text_info: String

)
