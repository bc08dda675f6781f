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
