/*
 * Groups bank payment fields, all strings except the Int iconImage; amounts such as
 * minimal_deposit and fee are strings, so arithmetic on them needs parsing first.
 */
package com.cylenor.amanah.model

class DataPembayaranBankModel (
    var iconImage: Int,
    var id: String,
    var bank_name: String,
    var bank_number: String,
    var bank_holder: String,
    var minimal_deposit: String,
    var fee: String,
    var status: String,
    var kode_produk: String,
    var mode: String,
    var label: String,
    var link_img: String
)
