package com.cylenor.amanah.ppob

import com.cylenor.amanah.DetailTransaksiDeposit
import com.cylenor.amanah.api.Constants
import org.json.JSONArray

/** The deposit top-up requests by date; a row opens DetailTransaksiDeposit. */
class HistoriDeposit : HistoriByDate() {
    override fun url() = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_DEPOSIT

    override fun rows(data: JSONArray) = DetailRowAdapter(this, data, DetailTransaksiDeposit::class.java, "Detail Topup Deposit")
}
