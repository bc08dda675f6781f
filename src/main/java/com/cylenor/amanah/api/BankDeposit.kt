package com.cylenor.amanah.api

/** Body of RestApiService.ProsesTrxTransferBank, as CheckOutTransfer fills it. */
data class ParamProsesTrxTransferBank(
    val accountid: String?,
    val accesstoken: String?,
    val username: String?,
    val password: String?,
    val client_id: String?,
    val kodebank: String?,
    val jumlah: Int?,
    val nomortujuan: String?,
    val nama_pelanggan: String?,
    val nama_bank: String?,
    val berita: String?,
    val ref1: String?,
    val ref2: String?
)

/** Answer of ProsesTrxTransferBank: amount is the transfer, fee what was charged on top of it. */
data class ResultProsesTrxTransferBank(
    val error: Boolean?,
    val error_description: String?,
    val amount: Int?,
    val fee: Int?,
    val flip_id: String?,
    val timestamp: String?,
    val ref_id: String?,
    val account_number: String?,
    val account_name: String?,
    val bank_code: String?,
    val status: String?
)

/** Body of RestApiService.ProsesTrxDeposit, as CheckOutDeposit fills it. */
data class ParamProsesTrxDeposit(
    val accountid: String?,
    val accesstoken: String?,
    val username: String?,
    val password: String?,
    val client_id: String?,
    val modepembayaran: String?,
    val jumlah: Int?,
    val fee: Double?,
    val kode_produk: String?,
    val mode: String?
)

/** Answer of ProsesTrxDeposit: amount is what the member must pay, to account_number of account_name. */
data class ResultProsesTrxDeposit(
    val error: Boolean?,
    val error_description: String?,
    val amount: Int?,
    val timestamp: String?,
    val ref_id: String?,
    val status: String?,
    val account_name: String?,
    val account_number: String?
)
