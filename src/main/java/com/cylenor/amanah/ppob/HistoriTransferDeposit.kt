package com.cylenor.amanah.ppob

import com.cylenor.amanah.DetailTransferDeposit
import com.cylenor.amanah.api.Constants
import org.json.JSONArray

/** The deposit transfers with other members by date; a row opens DetailTransferDeposit. */
class HistoriTransferDeposit : HistoriByDate() {
    override fun url() = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_TRANSFER_DEPOSIT

    override fun rows(data: JSONArray) = DetailRowAdapter(this, data, DetailTransferDeposit::class.java, "Detail Transfer Deposit")
}
