/*
 * Click handler that holds one postpaid order's values, fixed when the listener is built, and
 * forwards them together with the clicked view to FormOrderProdukPpobPasca.handleClick. It keeps
 * no state of its own beyond these constructor values.
 */
package com.cylenor.amanah.ppob

import android.view.View

class FormOrderProdukPpobPascaClickListener(
    private val pasca: FormOrderProdukPpobPasca,
    private val kode_produk: String,
    private val nomor_tujuan: String,
    private val nama_produk: String,
    private val kode_operator: String,
    private val nama_operator: String,
    private val harga: Int,
    private val jumlah: Int,
    private val markup: Int,
    private val biaya: Int,
    private val total: Int,
    private val berita: String
) : View.OnClickListener {
    /**
     * Every click passes the same stored values, so changing an order means creating a new
     * listener.
     */
    override fun onClick(v: View) {
        pasca.handleClick(
            kode_produk,
            nomor_tujuan,
            nama_produk,
            kode_operator,
            nama_operator,
            harga,
            jumlah,
            markup,
            biaya,
            total,
            berita,
            v
        )
    }
}
