/*
 * Shows a checkout screen for a postpaid bill. onCreate reads the bill details from the launching
 * Intent, works out the amount to pay, and fills the layout together with the user's name and
 * balance taken from SharedPreferencesUtility. Tapping confirm checks the stored balance against
 * total_bayar again, shows a progress dialog and calls prosesTransaksiKeServer, which sends the
 * transaction through RestApiService. On success it opens DetailTransaksiPasca with the response
 * fields and finishes. Otherwise it hides the dialog and shows a warning. initpDialog must run
 * before showpDialog or hidepDialog, because both dereference pDialog with !!.
 */
package com.cylenor.amanah.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.api.ParamProsesTrxPasca
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.util.Tools

import es.dmoral.toasty.Toasty

import java.text.DecimalFormat
import java.util.Locale

class CheckOutPasca : AppCompatActivity() {
    var backButton: ImageButton? = null
    private var pDialog: ProgressDialog? = null
    /**
     * Set in onCreate and read later by the confirm listener, so the balance check uses the same
     * amount the screen shows.
     */
    var total_bayar: Int? = 0
    /**
     * Keeps the brand as received, with no normalising, and this is what goes to the server and to
     * the next screen.
     */
    var brand: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.sheet_bayar_order)
        initpDialog()
        // Calling toString on a missing string extra gives the text "null", not a null value, so
        // every string read this way is non-null.
        val kodeproduk = intent.getStringExtra("kodeproduk").toString()
        val namaproduk = intent.getStringExtra("namaproduk").toString()
        val namaPelanggan = intent.getStringExtra("name").toString()
        val price = intent.getIntExtra("price", 0)
        val admin = intent.getIntExtra("admin", 0)
        val selling_price = intent.getIntExtra("selling_price", 0)
        val fee = intent.getIntExtra("fee", 0)
        val laba = intent.getIntExtra("laba", 0)
        brand = intent.getStringExtra("brand").toString()
        val desc = intent.getStringExtra("desc").toString()
        val markupy = intent.getIntExtra("markupy", 0)
        val nomortujuan = intent.getStringExtra("nomortujuan").toString()
        (findViewById<View>(R.id.namaproduk) as TextView).text = namaproduk
        // Only an extra that is present and empty hides the description. A missing one arrives
        // here as "null" and is displayed.
        if (desc == "") {
            (findViewById<View>(R.id.desc) as MyTextView_Roboto_Regular).visibility = View.GONE
        } else {
            (findViewById<View>(R.id.desc) as MyTextView_Roboto_Regular).text = desc
        }
        // Groups digits by thousands using the default locale's separator, so 46000 becomes
        // "46,000" or "46.000".
        val formatter = DecimalFormat("#,###")
        // rp is shown as the fee and also picks which total applies.
        val rp = laba - markupy
        // With laba 3000, markupy 1000 and fee 2500, rp is 2000, which lies inside (0, fee). A
        // selling_price of 50000 then pays 46000. When rp is 0 or less, or at least fee, the else
        // branch subtracts only laba.
        if (rp > 0 && rp < fee) {
            total_bayar = selling_price - laba - markupy
            val nominal_rupiah = formatter.format(total_bayar)
            (findViewById<View>(R.id.price) as TextView).text = "Rp $nominal_rupiah"
            (findViewById<View>(R.id.price_bottom) as TextView).text = "Rp $nominal_rupiah"
        } else {
            total_bayar = selling_price - laba
            val nominal_rupiah = formatter.format(total_bayar)
            (findViewById<View>(R.id.price) as TextView).text = "Rp $nominal_rupiah"
            (findViewById<View>(R.id.price_bottom) as TextView).text = "Rp $nominal_rupiah"
        }
        (findViewById<View>(R.id.nopelanggan) as TextView).text = nomortujuan
        val fullnameTV = findViewById<View>(R.id.fullname) as TextView
        fullnameTV.text = SharedPreferencesUtility(baseContext).getValueString("fullname")
        // This balance is for display only. The confirm listener reads it again at tap time.
        val sisasaldo = SharedPreferencesUtility(baseContext).getValueInt("saldo")
        val nominal_rupiah = formatter.format(sisasaldo)
        val saldoTV = findViewById<View>(R.id.saldo) as MyTextView_Roboto_Regular
        saldoTV.text = "Rp $nominal_rupiah"
        (findViewById<View>(R.id.box_nama_pelanggan) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.box_admin) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.box_total_tagihan) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.box_fee_tagihan) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.nama_pelanggan) as TextView).text = namaPelanggan
        (findViewById<View>(R.id.admin) as TextView).text = "Rp " + formatter.format(admin)
        (findViewById<View>(R.id.total_tagihan) as TextView).text = "Rp " + formatter.format(selling_price)
        (findViewById<View>(R.id.fee_tagihan) as TextView).text = "Rp " + formatter.format(rp)

        //inject brand image
        val logoOperator = findViewById<View>(R.id.logoOperator) as ImageView
        val brandOperator = brand!!.lowercase(Locale.getDefault())
        // Declares a local that shadows the brand field, which stays unchanged. For example "PLN
        // Pasca/Bayar" becomes "pln_pascabayar" and is used to name the logo file.
        val brand = brandOperator.replace(" ", "_").replace(":", "").replace("/", "")
        val logoUrl = Constants.LINK_LOGO_OPERATOR + brand + ".png"
        Tools.displayImageOriginal(baseContext, logoOperator, logoUrl)
        val confirmBox = findViewById<View>(R.id.confirm)
        confirmBox.setOnClickListener {
            val saldo = SharedPreferencesUtility(baseContext).getValueInt("saldo")
            // total_bayar is always assigned in onCreate before this listener can run, so !! does
            // not throw here.
            if (saldo >= total_bayar!!) {
                showpDialog()
                // The dialog stays up until the server callback hides it, whichever way the
                // request ends.
                prosesTransaksiKeServer(kodeproduk, nomortujuan, namaproduk, markupy)
            } else {
                Toasty.warning(baseContext, "Maaf! Sisa saldo Anda tidak cukup untuk membeli produk ini.", Toast.LENGTH_SHORT, true).show()
            }
        }
        backButton = findViewById<View>(R.id.backButton) as ImageButton
        backButton!!.setOnClickListener(View.OnClickListener { finish() })
    }

    protected fun initpDialog() {
        // Not cancelable, so the user cannot dismiss the dialog while a transaction request is
        // still pending.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(this.getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    fun prosesTransaksiKeServer(kodeproduk: String, nomortujuan: String, namaproduk: String, markupy: Int) {
        // Throws if the username or password is missing from preferences. The same values are read
        // again below as un and pass.
        val username = SharedPreferencesUtility(baseContext).getValueString("username")!!
        val password = SharedPreferencesUtility(baseContext).getValueString("password")!!
        val restApiService = RestApiService(baseContext, username, password)
        val un = SharedPreferencesUtility(baseContext).getValueString("username")
        val pass = SharedPreferencesUtility(baseContext).getValueString("password")
        val accountid = SharedPreferencesUtility(baseContext).getValueString("accountid")
        val accessToken = SharedPreferencesUtility(baseContext).getValueString("accesstoken")
        // The field brand is sent here, not the normalised logo name.
        val param = ParamProsesTrxPasca(accountid, accessToken, un, pass, "1", kodeproduk, nomortujuan, brand)
        // The callback receives null when no usable response came back. The else branch treats
        // that as a timeout.
        restApiService.ProsesTrxPasca(param) { result ->
            if (result != null && result.error == false) {
                hidepDialog()
                val formatter = DecimalFormat("#,###")
                Toasty.success(baseContext, "Transaksi sedang di proses...", Toast.LENGTH_SHORT, true).show()
                // Only the first response entry is used. The shown price adds markupy to the
                // server price, so 45000 plus 1000 displays as "46,000".
                val price = formatter.format(result.response!![0].data!!.price!! + markupy)
                val intent = Intent(baseContext, DetailTransaksiPasca::class.java)
                // CLEAR_TOP removes activities above an existing DetailTransaksiPasca instance in
                // the task instead of stacking more.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("titlebar", "Detail Transaksi")
                intent.putExtra("ref_id", result.response!![0].data!!.ref_id)
                intent.putExtra("customer_no", result.response!![0].data!!.customer_no)
                intent.putExtra("buyer_sku_code", result.response!![0].data!!.buyer_sku_code)
                intent.putExtra("product_name", namaproduk)
                intent.putExtra("message", result.response!![0].data!!.message)
                intent.putExtra("brand", brand)
                intent.putExtra("status", result.response!![0].data!!.status)
                intent.putExtra("rc", result.response!![0].data!!.rc)
                intent.putExtra("sn", result.response!![0].data!!.sn)
                intent.putExtra("price", "Rp $price")
                intent.putExtra("tele", result.response!![0].data!!.tele)
                intent.putExtra("wa", result.response!![0].data!!.wa)
                intent.putExtra("date_trx", result.date_trx)
                startActivity(intent)
                // Finishing means Back from the detail screen does not return to this checkout, so
                // the same bill cannot be confirmed a second time from here.
                finish()
            } else {
                hidepDialog()
                if (result != null && result.error == true) {
                    // An explicit error flag shows the server's description. The !! throws if that
                    // description is null.
                    Toasty.warning(baseContext, result.error_description!!, Toast.LENGTH_SHORT, true).show()
                } else {
                    // Reached when result is null or error is not true. The message tells the user
                    // to check history, since the transaction may still have gone through.
                    Toasty.warning(baseContext, "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali.", Toast.LENGTH_SHORT, true).show()
                }
            }
        }
    }
}
