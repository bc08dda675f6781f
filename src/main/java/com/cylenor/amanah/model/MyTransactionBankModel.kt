package com.cylenor.amanah.model

/** A bank transfer as the history shows it; bank_number is the account number again. */
class MyTransactionBankModel(
    var iconImage: Int,
    var debitLogo: Int,
    var bank_name: String,
    var amount: String,
    var account_number: String,
    var status: String,
    var ref_id: String,
    var bank_number: String,
    var account_name: String,
    var bank_code: String,
    var keterangan: String,
    var price: String,
    var timestamp: String,
    var flip_id: String
)
