package com.cylenor.amanah.model

/**
 * A prepaid transaction as the lists show it: title, amount and number are what the row shows (product name,
 * price and customer number); the rest is the stored record.
 */
class MyTransactionPrepaidModel(
    var iconImage: Int,
    var debitLogo: Int,
    var title: String,
    var amount: String,
    var number: String,
    var status: String,
    var ref_id: String,
    var customer_no: String,
    var buyer_sku_code: String,
    var message: String,
    var rc: String,
    var sn: String,
    var price: String,
    var tele: String,
    var wa: String,
    var date_trx: String,
    var brand: String,
    var h2h_name: String,
    var laba_upline: String,
    var saldo_awal: String,
    var saldo_akhir: String
)
