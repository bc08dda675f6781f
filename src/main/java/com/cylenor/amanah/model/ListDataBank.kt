/*
 * Describes a bank entry whose fee and queue are Int, unlike the string fee in
 * DataPembayaranBankModel.
 */
package com.cylenor.amanah.model

class ListDataBank (
    var bank_code: String,
    var name: String,
    var fee: Int,
    var queue: Int,
    var status: String
)
