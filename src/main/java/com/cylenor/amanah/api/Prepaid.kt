package com.cylenor.amanah.api

/** Body of a prepaid or "lainnya" purchase (CheckOutPrepaid). confirm_multi_trx "yes" repeats a same-day purchase. */
data class ParamProsesTrxPrepaid(
    val accountid: String?,
    val accesstoken: String?,
    val username: String?,
    val password: String?,
    val max_price: String?,
    val product_code: String?,
    val customer_no: String?,
    val brand: String?,
    val ref_id: String?,
    val confirm_multi_trx: String? = "no"
)

/** Answer to a purchase (and to ProsesTrxPasca): error_code 9999 when the same purchase was already made today. */
data class TrxPrepaidResult(
    val error: Boolean?,
    val error_code: Int?,
    val error_description: String?,
    val date_trx: String?,
    val response: List<TrxPrepaidResponse>?
)

data class TrxPrepaidResponse(val data: TrxPrepaidData?)

data class TrxPrepaidData(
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
