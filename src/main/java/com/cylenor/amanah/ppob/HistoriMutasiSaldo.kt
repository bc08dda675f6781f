/*
 * A HistoriByDate subclass that sends the default accountId params to the balance-movement
 * endpoint. It maps each "data" object into a MyMutasiSaldoModel for MyMutasiSaldoAdapter.
 */
package com.cylenor.amanah.ppob

import com.cylenor.amanah.adapter.MyMutasiSaldoAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.MyMutasiSaldoModel
import org.json.JSONArray

/** The balance movements by date, with MyMutasiSaldoAdapter. */
class HistoriMutasiSaldo : HistoriByDate() {
    override fun url() = Constants.METHOD_GET_DATA_HISTORY_MUTASI_SALDO

    override fun rows(data: JSONArray): MyMutasiSaldoAdapter {
        val list = ArrayList<MyMutasiSaldoModel>()
        for (i in 0 until data.length()) {
            // getString throws on a missing field. The base activity's JSONException catch then
            // keeps the previous list.
            val o = data.getJSONObject(i)
            list.add(
                MyMutasiSaldoModel(
                    o.getString("id"), o.getString("account_id"), o.getString("amount"), o.getString("mutasi"),
                    o.getString("keterangan"), o.getString("ref_id"), o.getString("type"), o.getString("dates")
                )
            )
        }
        return MyMutasiSaldoAdapter(this, list)
    }
}
