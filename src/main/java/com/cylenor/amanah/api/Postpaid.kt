package com.cylenor.amanah.api

/** The body of RestApiService.ProsesTrxPasca: pay the postpaid bill of customer_no for product_code. */
data class ParamProsesTrxPasca(
    val accountid: String?,
    val accesstoken: String?,
    val username: String?,
    val password: String?,
    val max_price: String?,
    val product_code: String?,
    val customer_no: String?,
    val brand: String?
)

/** The answer of RestApiService.ProsesTrxPasca, as CheckOutPasca reads it. */
data class ResultProsesTrxPasca(
    val error: Boolean?,
    val error_code: Int?,
    val error_description: String?,
    val date_trx: String?,
    val response: List<Item>?
) {
    data class Item(val data: Data?)

    data class Data(
        val ref_id: String?,
        val customer_no: String?,
        val buyer_sku_code: String?,
        val message: String?,
        val status: String?,
        val rc: String?,
        val sn: String?,
        val tele: String?,
        val wa: String?,
        val price: Int?
    )
}
