/*
 * Shows a bank transfer checkout screen built from intent extras and stored user data, then
 * submits the transfer. onCreate reads the amounts, fee markup and destination from the launching
 * intent, fills the summary views and binds the confirm button. A click checks the stored balance
 * and, if it is enough, shows the blocking progress dialog and calls
 * prosesTransaksiTransferKeServer. That method builds the request from stored credentials and the
 * passed values, and its callback hides the dialog and then either opens the transfer detail
 * screen and closes this one, or shows a warning. initpDialog must run before showpDialog or
 * hidepDialog, because both dereference the dialog with !!.
 */
package com.cylenor.amanah.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.api.ParamProsesTrxTransferBank
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular_bold
import com.cylenor.amanah.util.Tools

import es.dmoral.toasty.Toasty

import java.text.DecimalFormat
import java.text.NumberFormat

class CheckOutTransfer : AppCompatActivity() {
    var backButton: ImageButton? = null
    /**
     * Set in initpDialog at the start of onCreate, so it exists before any click can reach
     * showpDialog.
     */
    private var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet_bayar_transfer)
        initpDialog()


        // getStringExtra gives null for a missing key, and toString then turns it into the text
        // "null", so these locals are never null.
        val kodebank = intent.getStringExtra("kodebank").toString()
        val namabank = intent.getStringExtra("namabank").toString()
        // Missing integer extras default to 0, so an absent price or markup simply adds nothing to
        // the totals.
        val price: Int = intent.getIntExtra("price", 0)
        val jumlah: Int = intent.getIntExtra("jumlah", 0)
        val deskripsi = intent.getStringExtra("status").toString()
        val berita = intent.getStringExtra("berita").toString()
        findViewById<TextView>(R.id.berita).text = berita
        val markupy: Int = intent.getIntExtra("markupy", 0)
        val nomortujuan = intent.getStringExtra("nomortujuan").toString()

        val namabankku = findViewById<TextView>(R.id.namabank)
        namabankku.text =
            SharedPreferencesUtility(baseContext).getValueString("nama_bank")

        // DecimalFormat groups thousands with the default locale's separator, so 103000 prints as
        // 103,000 where that separator is a comma.
        val format: NumberFormat = DecimalFormat("#,###")

        // The shown fee is the base price plus the markup, for example 2500 + 500 = 3000.
        val pricemarkup: Int = price + markupy

        val pricemarkupString: String = format.format(pricemarkup).toString()
        findViewById<TextView>(R.id.price).text = "Rp " + pricemarkupString

        val priceString: String = format.format(jumlah).toString()
        findViewById<TextView>(R.id.jumlahtrf).text = "Rp " + priceString


        // The total charged is fee plus transfer amount; with pricemarkup 3000 and jumlah 100000
        // it is 103000, which is shown in both the summary and the bottom bar.
        val total_bayar: Int = pricemarkup + jumlah
        val total_bayarString: String = format.format(total_bayar).toString()
        findViewById<TextView>(R.id.totalbayar).text = "Rp " + total_bayarString
        findViewById<TextView>(R.id.price_bottom).text = "Rp " + total_bayarString


        findViewById<TextView>(R.id.rekening).text = nomortujuan

        val namaku = findViewById<TextView>(R.id.fullname)
        namaku.text = SharedPreferencesUtility(baseContext).getValueString("fullname")

        val saldoString: String = format.format(
            SharedPreferencesUtility(baseContext).getValueInt("saldo")
        )
        findViewById<MyTextView_Roboto_Regular_bold>(R.id.saldo).text = "Rp " + saldoString

        val atasnama = findViewById<TextView>(R.id.atas_nama)
        atasnama.text =
            SharedPreferencesUtility(baseContext).getValueString("nama_pelanggan")


        val image_operator = findViewById<ImageView>(R.id.logoOperator)
        val kode_bank_lowerCase = kodebank.toLowerCase()
        // Builds the logo file key from the bank code by lowercasing it, turning spaces into
        // underscores and dropping colons and slashes, so "Abc Def/1" becomes "abc_def1".
        val codeBankResult = kode_bank_lowerCase.replace(" ", "_").replace(":", "").replace("/", "")
        val logoUrl: String =  Constants.LINK_LOGO_BANK + codeBankResult + ".png"
        Tools.displayImageOriginal(baseContext, image_operator, logoUrl)

        val lanjutBayar: View = findViewById<View>(R.id.confirm)
        lanjutBayar.setOnClickListener {
            // The balance is read again on every click, so a value changed in preferences after
            // the screen opened is still used.
            val saldoku: Int =
                SharedPreferencesUtility(baseContext).getValueInt("saldo")

            // The check is inclusive, so a balance exactly equal to total_bayar is allowed to
            // proceed.
            if (saldoku >= total_bayar) {
                // The dialog cannot be cancelled, so it blocks input until the server callback
                // hides it.
                showpDialog()
                // Only the base transfer amount goes to the server; total_bayar is used just for
                // this local balance check.
                prosesTransaksiTransferKeServer(
                    kodebank,
                    nomortujuan,
                    namabank,
                    jumlah,
                    markupy,
                    berita
                )

            } else {
                val codeMsg =
                    "Maaf! Sisa saldo Anda tidak cukup untuk melakukan transfer."
                Toasty.warning(baseContext, codeMsg, Toast.LENGTH_SHORT, true).show()
            }
        }

        backButton = findViewById<ImageButton>(R.id.backButton)
        // Closing the activity returns to the previous screen without sending anything.
        backButton!!.setOnClickListener { finish() }
    }

    protected fun initpDialog() {
        // Makes the dialog non-cancelable so the user cannot leave it while the request is in
        // flight.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The isShowing guards make repeated show or hide calls harmless.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    fun prosesTransaksiTransferKeServer(
        kodebank: String,
        nomortujuan: String,
        namabank: String,
        jumlahtrf: Int,
        markupy: Int,
        berita: String
    ) {
        var usernameku = SharedPreferencesUtility(baseContext).getValueString("username")
        var passwordku = SharedPreferencesUtility(baseContext).getValueString("password")

        // The service is built with the stored credentials, and the same credentials also travel
        // inside the request body below.
        val apiService = RestApiService(baseContext, usernameku!!, passwordku!!)
        usernameku = SharedPreferencesUtility(baseContext).getValueString("username")
        passwordku = SharedPreferencesUtility(baseContext).getValueString("password")
        val accountid =
            SharedPreferencesUtility(baseContext).getValueString("accountid")
        val accesstoken =
            SharedPreferencesUtility(baseContext).getValueString("accesstoken")
        val nama_pelanggan = SharedPreferencesUtility(baseContext)
            .getValueString("nama_pelanggan")
        val nama_bank =
            SharedPreferencesUtility(baseContext).getValueString("nama_bank")
        // The reference values come from preferences rather than from the caller's arguments.
        val ref1 = SharedPreferencesUtility(baseContext).getValueString("ref1")
        val ref2 = SharedPreferencesUtility(baseContext).getValueString("ref2")
        val jumlah = jumlahtrf


        apiService.ProsesTrxTransferBank(
            requestBody = ParamProsesTrxTransferBank(
                accountid,
                accesstoken,
                usernameku, passwordku,
                "1",
                kodebank,
                jumlah,
                nomortujuan,
                nama_pelanggan,
                nama_bank,
                berita,
                ref1,
                ref2
            )
        ) { serverResponse ->
            val messageFromServer: String?

            if (serverResponse?.error == false) {
                // Success means error is exactly false; a null response does not match and falls
                // to the else branch, and the dialog is hidden on every outcome before any toast.
                hidepDialog()
                Toasty.success(baseContext, "Transaksi sedang di proses...", Toast.LENGTH_SHORT, true).show()
                val format: NumberFormat = DecimalFormat("#,###")
                // Assumes a successful response always carries an amount; it is formatted the same
                // way as the totals on this screen.
                val realPrice: Int = serverResponse?.amount!!
                val stringPrice: String = format.format(realPrice).toString()

                // CLEAR_TOP removes any activities above an existing detail screen in the task,
                // and the extras pass the server's result fields along with the formatted amount
                // and a summary message.
                startActivity(Intent(baseContext , DetailTransaksiTransferBank::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Detail Transfer Bank")
                    .putExtra("flip_id", serverResponse?.flip_id)
                    .putExtra("timestamp", serverResponse?.timestamp)
                    .putExtra("ref_id", serverResponse?.ref_id)
                    .putExtra("account_number", serverResponse?.account_number)
                    .putExtra("account_name", serverResponse?.account_name)
                    .putExtra("bank_code", serverResponse?.bank_code)
                    .putExtra("amounts", "Rp " + stringPrice)
                    .putExtra("status", serverResponse?.status)
                    .putExtra(
                        "namabank", SharedPreferencesUtility(baseContext).getValueString("nama_bank"))
                    .putExtra("message", "Transfer Rp" + stringPrice + " ke (" +
                            SharedPreferencesUtility(baseContext).getValueString("nama_bank") +
                            ") di potong biaya transfer sebesar Rp" + serverResponse?.fee.toString())
                )
                // Finishing stops the back button from returning to a checkout that has already
                // been submitted.
                finish()

            } else {
                hidepDialog()
                // A true error shows the server's error_description; a null response or missing
                // flag shows a timeout notice telling the user to check history, because the
                // transfer may still have gone through.
                if (serverResponse?.error == true) {
                    messageFromServer = serverResponse?.error_description
                    Toasty.warning(baseContext, messageFromServer!!, Toast.LENGTH_SHORT, true).show()
                } else {
                    messageFromServer = "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali."
                    Toasty.warning(baseContext, messageFromServer, Toast.LENGTH_SHORT, true).show()
                }

            }

        }

    }
}
