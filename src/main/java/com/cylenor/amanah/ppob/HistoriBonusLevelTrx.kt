/*
 * A HistoriByDate subclass that sends the default accountId params to the bonus-level history
 * endpoint. It turns each object of the "data" array into a MyBonusLevelTransaksiModel with the
 * credit icon, shown through MyBonusLevelTransaksiAdapter.
 */
package com.cylenor.amanah.ppob

import com.cylenor.amanah.R
import com.cylenor.amanah.adapter.MyBonusLevelTransaksiAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.MyBonusLevelTransaksiModel
import org.json.JSONArray

/** The bonuses earned per level by date, with MyBonusLevelTransaksiAdapter. */
class HistoriBonusLevelTrx : HistoriByDate() {
    override fun url() = Constants.METHOD_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI

    override fun rows(data: JSONArray): MyBonusLevelTransaksiAdapter {
        val list = ArrayList<MyBonusLevelTransaksiModel>()
        for (i in 0 until data.length()) {
            // A missing field makes getString throw. HistoriByDate catches that as a
            // JSONException, keeps the old list and shows the server's message.
            val o = data.getJSONObject(i)
            list.add(
                MyBonusLevelTransaksiModel(
                    R.drawable.credit, o.getString("account_id"), o.getString("trx_id"), o.getString("level"),
                    o.getString("bonus"), o.getString("category"), o.getString("dates"), o.getString("bonus_awal"),
                    o.getString("bonus_akhir"), o.getString("status")
                )
            )
        }
        return MyBonusLevelTransaksiAdapter(this, list)
    }
}
