/*
 * Shows a checkout screen for a deposit transfer and submits it to the server. onCreate reads the
 * bank, amount, fee and product details from the launching intent, works out the fee and total,
 * fills the layout and wires the confirm button to prosesTransaksiTransferKeServer. That method
 * sends the request through RestApiService. Its callback then either opens DetailTransaksiDeposit
 * and closes this screen, or shows a warning. One ProgressDialog is shown on confirm and hidden in
 * every callback branch.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.api.ParamProsesTrxDeposit
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.util.Tools
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat

class  CheckOutDeposit : AppCompatActivity() {

    /**
     * Created in initpDialog, which onCreate calls before any click can reach showpDialog or
     * hidepDialog; being lateinit, any earlier use throws.
     */
    private lateinit var pDialog: ProgressDialog
    var backButton: ImageButton? = null




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet_bayar_deposit)


        initpDialog()

        //Cek Kiriman Data
        val namabank = intent.getStringExtra("namabank").toString()
        // The price extra is required and must parse as a number, or this throws.
        val fee: String = intent.getStringExtra("price")!!
        var dfee = fee.toDouble()

        // Defaults to 0 when absent, which also makes a percentage fee come out as 0.
        val jumlahtrf = intent.getIntExtra("jumlah", 0)
        val kode_produk = intent.getStringExtra("kode_produk").toString()
        val mode = intent.getStringExtra("mode").toString()

        findViewById<TextView>(R.id.namabank).text = namabank
        findViewById<TextView>(R.id.rekening).text = intent.getStringExtra("rekening").toString()
        findViewById<TextView>(R.id.atas_nama).text = intent.getStringExtra("atas_nama").toString()

        var formatter: DecimalFormat?
        formatter = DecimalFormat("#,###")
        var formatBiaya = formatter.format(dfee)
        val totaltransfer = formatter.format(jumlahtrf).toString()

        findViewById<TextView>(R.id.jumlahtrf).text = "Rp " + totaltransfer

        // A fee below 100 is a percentage of the transfer amount
        if(dfee < 100.toDouble())
        {
            // Example: price 2 with jumlah 100000 gives 100000*2/100 = 2000 and a total of 102000,
            // while a price of 2500 stays a flat fee for a total of 102500.
            dfee = jumlahtrf*dfee / 100
            formatBiaya = formatter.format(dfee)
            findViewById<TextView>(R.id.price).text = "Rp " + formatBiaya
        }
        else
        {
            findViewById<TextView>(R.id.price).text = "Rp " + formatBiaya
        }


        // The sum is a Double, and the pattern rounds it to a whole number for display, while the
        // unrounded dfee is what gets sent.
        val totalbayar = formatter.format(jumlahtrf+dfee).toString()
        findViewById<TextView>(R.id.totalbayar).text = "Rp " + totalbayar

        findViewById<TextView>(R.id.price_bottom).text = "Rp " + totalbayar


        findViewById<TextView>(R.id.fullname).text = SharedPreferencesUtility(baseContext).getValueString("fullname")



        val formatsaldo = formatter.format(SharedPreferencesUtility(baseContext).getValueInt("saldo"))
        findViewById<MyTextView_Roboto_Regular>(R.id.saldo).text = "Rp " + formatsaldo

        findViewById<TextView>(R.id.atas_nama).text = intent.getStringExtra("atas_nama").toString()


        //logo
        val image = findViewById<ImageView>(R.id.logoOperator)
        Tools.displayImageOriginalCache(baseContext, image, intent.getStringExtra("link_img").toString())

        //Check Out
        findViewById<View>(R.id.confirm).setOnClickListener { v ->
            showpDialog()
            // dfee is passed after the percentage adjustment, so the server gets the computed fee
            // rather than the raw price extra; namabank goes in as the payment mode.
            prosesTransaksiTransferKeServer(namabank, jumlahtrf, dfee, kode_produk, mode)
        }

        //Close
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }


    }


    protected fun initpDialog() {
            pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
            pDialog.setMessage(getString(R.string.msg_loading))
            pDialog.setCancelable(false)
        }

        protected fun showpDialog() {
            if (!pDialog.isShowing) pDialog.show()
        }

        protected fun hidepDialog() {
            if (pDialog.isShowing) pDialog.dismiss()
        }




    fun prosesTransaksiTransferKeServer(modepembayaran: String, jumlah: Int, fee: Double, kode_produk: String, mode: String) {
        // Credentials are force-unwrapped, so they must already be stored in
        // SharedPreferencesUtility; a new RestApiService is built for each submission.
        val username = SharedPreferencesUtility(baseContext).getValueString("username")!!
        val password = SharedPreferencesUtility(baseContext).getValueString("password")!!
        val apiService = RestApiService(baseContext, username, password)

        apiService.ProsesTrxDeposit(
                ParamProsesTrxDeposit(
                        SharedPreferencesUtility(baseContext).getValueString("accountid"),
                        SharedPreferencesUtility(baseContext).getValueString("accesstoken"),
                        SharedPreferencesUtility(baseContext).getValueString("username"),
                        SharedPreferencesUtility(baseContext).getValueString("password"),
                        "1",
                        modepembayaran,
                        jumlah,
                        fee,
                        kode_produk,
                        mode
                )
            ) { data ->
                val berhasil = data != null && data.error  == false
                // Success needs a non-null response whose error flag is exactly false; a null flag
                // falls to the else branch.
                if (berhasil) {
                    hidepDialog()
                    Toasty.success(baseContext, "Transaksi sedang di proses...", Toast.LENGTH_SHORT, true).show()

                    // With CLEAR_TOP, activities above an existing DetailTransaksiDeposit in the
                    // task are closed, and the finish() that follows keeps this checkout off the
                    // back stack.
                    startActivity(
                        Intent(
                            baseContext, DetailTransaksiDeposit::class.java
                        )
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("titlebar", "Detail Topup Deposit")
                            .putExtra("amounts", "Rp " + data?.amount)
                            .putExtra("timestamp", data?.timestamp)
                            .putExtra("ref_id", data?.ref_id)
                            .putExtra("status", data?.status)
                            .putExtra("recipient_name", data?.account_name)
                            .putExtra("account_number", data?.account_number)
                            .putExtra("modepembayaran", modepembayaran)
                            .putExtra("message", "Transfer deposit sebesar Rp" + data?.amount + " ke (" + modepembayaran + ") rekening " + data?.account_number + " atas nama " + data?.account_name)
                    )

                    finish()

                } else {
                    hidepDialog()
                    // An error response shows its error_description, which must be non-null; a
                    // null response is treated as a timeout and tells the user to check history
                    // before retrying.
                    if(data != null && data.error== true)
                    {
                        Toasty.warning(baseContext, data.error_description!!, Toast.LENGTH_SHORT, true).show()
                    }
                    else
                    {
                        Toasty.warning(baseContext, "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali.", Toast.LENGTH_SHORT, true).show()
                    }

                }
            }
        }



}
