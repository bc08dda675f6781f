/*
 * Checkout screen for a prepaid product purchase. It reads the product details and target number
 * from the launching intent, shows the total price and customer data, and reads the balance and
 * login data from shared preferences. Tapping confirm checks the balance, shows a blocking
 * progress dialog and sends one of two server requests, chosen by category. Each callback either
 * opens a detail screen built from the response and closes this one, or hides the dialog and
 * reports the error. The fields brand and confirm_multi_trx are set here and read when each
 * request is built, and initpDialog must run before the dialog is shown or hidden.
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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.api.ParamProsesTrxPrepaid
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.util.Tools
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat

/**
 * Single activity that both renders the order summary and submits the transaction; all server
 * results come back through callbacks defined inside it.
 */
class CheckOutPrepaid : AppCompatActivity() {

    /**
     * Created once in onCreate by initpDialog; showpDialog and hidepDialog dereference it with !!,
     * so neither may be called before that.
     */
    private var pDialog: ProgressDialog? = null
    var backButton: ImageButton? = null

    /**
     * Sent with every regular prepaid request; starts as "no" and is switched to "yes" only by the
     * positive button of the 9999 confirmation dialog.
     */
    var confirm_multi_trx = "no"
    /**
     * Set in onCreate and read later by both request methods and the detail-screen extras.
     */
    var brand: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet_bayar_order)
        initpDialog()


        // Calling toString() on a missing extra gives the text "null", not a Kotlin null, so later
        // string checks and brand!! never throw for an absent extra.
        val kodeproduk = intent.getStringExtra("kodeproduk").toString()

        val namaproduk = intent.getStringExtra("namaproduk").toString()
        // Integer extras default to 0 when absent, so a missing markupy or laba simply adds
        // nothing to the shown total.
        val price = intent.getIntExtra("price", 0)
        val markupy = intent.getIntExtra("markupy", 0)

        val laba = intent.getIntExtra("laba", 0)
        val stok = intent.getStringExtra("stok").toString()
        val category = intent.getStringExtra("category").toString()
        val groups = intent.getStringExtra("category").toString()
        brand = intent.getStringExtra("brand").toString()
        val desc = intent.getStringExtra("desc").toString()
        val nomortujuan = intent.getStringExtra("nomortujuan").toString()

        val namaProdukTV = findViewById<TextView>(R.id.namaproduk)
        namaProdukTV.text = namaproduk

        // Pattern with grouping only, no decimals; the separator follows the default locale, e.g.
        // 10000 + 500 + 250 = 10750 shows as "10,750" or "10.750".
        val dec = DecimalFormat("#,###")
        val priceV = dec.format(price+markupy+laba)

        val priceTV = findViewById<TextView>(R.id.price)
        priceTV.text = "Rp $priceV"

        val priceBottomTV = findViewById<TextView>(R.id.price_bottom)
        priceBottomTV.text = "Rp $priceV"


        val nopelangganTV = findViewById<TextView>(R.id.nopelanggan)
        nopelangganTV.text = nomortujuan

        val fullnameTV = findViewById<TextView>(R.id.fullname)
        fullnameTV.text = SharedPreferencesUtility(baseContext).getValueString("fullname")

        // Balance is read as an integer preference and formatted with the same grouping as the
        // price.
        val saldoV = dec.format(SharedPreferencesUtility(baseContext).getValueInt("saldo"))
        val saldoTV = findViewById<MyTextView_Roboto_Regular>(R.id.saldo)
        saldoTV.text = "Rp $saldoV"

        // Brand is compared case-insensitively, so "PLN" and "pln" both reveal the customer-name
        // and power boxes filled from preferences.
        if(brand!!.lowercase() == "pln" ){
            val boxNamaPel = findViewById<LinearLayout>(R.id.box_nama_pelanggan)
            boxNamaPel.visibility = View.VISIBLE

            val boxDaya = findViewById<LinearLayout>(R.id.box_daya)
            boxDaya.visibility = View.VISIBLE


            val namaPel = findViewById<TextView>(R.id.nama_pelanggan)
            val nama_pelanggan = SharedPreferencesUtility(baseContext).getValueString("nama_pelanggan")
            namaPel.text = nama_pelanggan

            val dayaTV = findViewById<TextView>(R.id.daya)
            val daya_pelanggan = SharedPreferencesUtility(baseContext).getValueString("daya")
            dayaTV.text = daya_pelanggan
        }

        // Only the customer-name box is revealed here; the power box stays as the layout defines
        // it.
        if(category.lowercase() == "lainnya" ){
            val boxNamaPel = findViewById<LinearLayout>(R.id.box_nama_pelanggan)
            boxNamaPel.visibility = View.VISIBLE

            val namaPel = findViewById<TextView>(R.id.nama_pelanggan)
            val nama_pelanggan = SharedPreferencesUtility(baseContext).getValueString("nama_pelanggan")
            namaPel.text = nama_pelanggan

        }


        val logoOperatorView = findViewById<ImageView>(R.id.logoOperator)
        // Brand is lowercased, spaces become underscores, colons and slashes are dropped, then
        // ".png" is added, e.g. "Brand A/B: X" becomes "brand_ab_x.png".
        Tools.displayImageOriginal(baseContext, logoOperatorView, Constants.LINK_LOGO_OPERATOR + "" + brand!!.lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png")

        val confirm = findViewById<View>(R.id.confirm)
        confirm.setOnClickListener {

            // Balance is re-read at tap time, so a change since onCreate is respected; equality
            // passes, e.g. saldo 10000 with price 10000 proceeds.
            if(SharedPreferencesUtility(baseContext).getValueInt("saldo") >= price){
                showpDialog()
                // Routing, like the customer-name box above, follows the category extra, compared
                // against "lainnya" in lower case.
                if(groups.lowercase() == "lainnya"){
                    val reff_id = SharedPreferencesUtility(baseContext).getValueString("reff_id")
                    prosesTransaksiProdukLainnyaKeServer(kodeproduk, nomortujuan, namaproduk, markupy, laba, reff_id!!)
                }else{
                    // Regular path sends an empty reference id and passes the "multi" extra, which
                    // becomes "null" text when absent.
                    prosesTransaksiKeServer(kodeproduk, nomortujuan, namaproduk, markupy, laba, "",intent.getStringExtra("multi").toString())
                }

            }else{
                Toasty.warning(baseContext, "Maaf! Sisa saldo Anda tidak cukup untuk membeli produk ini.",Toast.LENGTH_SHORT,true).show()
            }
        }

        backButton = findViewById<ImageButton>(R.id.backButton)
        backButton!!.setOnClickListener { finish() }


    }


    /**
     * Dialog cannot be dismissed by the user, so it stays up until a callback calls hidepDialog.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    /**
     * isShowing guard makes repeated taps on confirm show the dialog only once.
     */
    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }


    /**
     * Builds the prepaid request from stored credentials and the current confirm_multi_trx value;
     * the callback decides between opening the detail screen and reporting an error.
     */
    fun prosesTransaksiKeServer(kodeproduk: String, nomortujuan: String, namaproduk: String, markupy: Int, laba: Int, reff_id: String, multi:String){

        val mUsername = SharedPreferencesUtility(baseContext).getValueString("username")!!
        val mPassword= SharedPreferencesUtility(baseContext).getValueString("password")!!

        val apiService = RestApiService(baseContext, mUsername, mPassword)

        val username = SharedPreferencesUtility(baseContext).getValueString("username")
        val password = SharedPreferencesUtility(baseContext).getValueString("password")
        val accountid = SharedPreferencesUtility(baseContext).getValueString("accountid")
        val accesstoken = SharedPreferencesUtility(baseContext).getValueString("accesstoken")
        val customer_no = nomortujuan
        val product_code = kodeproduk
        val ref_id = reff_id
        val max_price = "1"


        // A null response fails the error == false test, has no error_code and no error == true,
        // so it reaches the final time-out message.
        apiService.ProsesTrxPrepaid(
                ParamProsesTrxPrepaid(
                        accountid,
                        accesstoken,
                        username,
                        password,
                        max_price,
                        product_code,
                        customer_no,
                        brand,
                        ref_id,
                        confirm_multi_trx)
        ) { response ->
            if (response?.error == false) {
                hidepDialog()
                Toasty.success(baseContext, "Transaksi sedang di proses...",Toast.LENGTH_SHORT, true).show()
                val dec = DecimalFormat("#,###")
                // Displayed price is the server's price plus the local markupy and laba, not the
                // price shown before confirming.
                val priceV = dec.format(response?.response!![0].data!!.price!!+markupy+laba)

                // This local intent shadows the activity's intent only inside the success branch;
                // the else branch below still reads the launching intent.
                val intent = Intent(baseContext, DetailTransaksiPrepaid::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                ).putExtra("titlebar", "Detail Transaksi")
                    .putExtra("ref_id",response?.response!![0].data!!.ref_id)
                    .putExtra("customer_no",response?.response!![0].data!!.customer_no)
                    .putExtra("buyer_sku_code",response?.response!![0].data!!.buyer_sku_code)
                    .putExtra("product_name",namaproduk)
                    .putExtra("message",response?.response!![0].data!!.message)
                    .putExtra("brand",brand)
                    .putExtra("status",response?.response!![0].data!!.status)
                    .putExtra("rc",response?.response!![0].data!!.rc)
                    .putExtra("sn",response?.response!![0].data!!.sn)
                    .putExtra("price","Rp $priceV")
                    .putExtra("tele",response?.response!![0].data!!.tele)
                    .putExtra("wa",response?.response!![0].data!!.wa)
                    .putExtra("date_trx",response?.date_trx)
                startActivity(intent)

                // Closing after starting the detail screen keeps the back button from returning to
                // a finished checkout.
                finish()
            } else {
                hidepDialog()

                // error_code 9999 asks the user to confirm a repeated transaction
                if (response?.error_code == 9999 && intent.getStringExtra("multi").toString() == "true") {
                    // Shown only when the launching intent marked the product as multi-capable
                    // ("true").
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Confirmation Multi TRX!")
                    builder.setMessage(response?.error_description!!+"\n\nApakah Anda yakin ingin melakukan transaksi kembali?")
                    // Accepting only sets the flag; no request is sent until confirm is tapped
                    // again, and that request then carries "yes".
                    builder.setPositiveButton("YA LANJUTKAN"){dialog, which ->
                        confirm_multi_trx = "yes"
                    }
                    builder.setNegativeButton("TIDAK"){dialog,which ->
                        confirm_multi_trx = "no"
                        finish()
                    }
                    builder.show()
                } else if (response?.error_code == 9999 && intent.getStringExtra("multi").toString() == "false") {
                    Toasty.warning(baseContext, "Mohon maaf produk ini sementara tidak bisa multi transaksi.",Toast.LENGTH_SHORT, true).show()
                } else if (response?.error == true){
                    Toasty.error(baseContext, response?.error_description!!,Toast.LENGTH_SHORT, true).show()
                }else{
                    // Reached when the response is missing or error is neither true nor false.
                    Toasty.error(baseContext, "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali.",Toast.LENGTH_SHORT, true).show()
                }
            }
        }
    }

    /**
     * Same flow as prosesTransaksiKeServer for the "lainnya" category, but it uses the reference
     * id taken from preferences and opens DetailTransaksiProdukLain.
     */
    fun prosesTransaksiProdukLainnyaKeServer(kodeproduk: String, nomortujuan: String, namaproduk: String, markupy: Int, laba: Int, reff_id: String){

        val mUsername = SharedPreferencesUtility(baseContext).getValueString("username")!!
        val mPassword= SharedPreferencesUtility(baseContext).getValueString("password")!!

        val apiService = RestApiService(baseContext, mUsername, mPassword)

        val username = SharedPreferencesUtility(baseContext).getValueString("username")
        val password = SharedPreferencesUtility(baseContext).getValueString("password")
        val accountid = SharedPreferencesUtility(baseContext).getValueString("accountid")
        val accesstoken = SharedPreferencesUtility(baseContext).getValueString("accesstoken")
        val customer_no = nomortujuan
        val product_code = kodeproduk
        val ref_id = reff_id
        val max_price = "1"


        // This call passes no confirm_multi_trx argument, and its callback has no 9999 handling.
        apiService.ProsesTrxProdukLainnya(
            ParamProsesTrxPrepaid(
                accountid,
                accesstoken,
                username,
                password,
                max_price,
                product_code,
                customer_no,
                brand,
                ref_id)
        ) { response ->
            if (response?.error == false) {
                hidepDialog()
                Toasty.success(baseContext, "Transaksi sedang di proses...",Toast.LENGTH_SHORT, true).show()
                val dec = DecimalFormat("#,###")
                // Price shown on the detail screen is computed the same way as in the prepaid
                // path.
                val priceV = dec.format(response?.response!![0].data!!.price!!+markupy+laba)

                val intent = Intent(baseContext, DetailTransaksiProdukLain::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                ).putExtra("titlebar", "Detail Transaksi")
                    .putExtra("ref_id",response?.response!![0].data!!.ref_id)
                    .putExtra("customer_no",response?.response!![0].data!!.customer_no)
                    .putExtra("buyer_sku_code",response?.response!![0].data!!.buyer_sku_code)
                    .putExtra("product_name",namaproduk)
                    .putExtra("message",response?.response!![0].data!!.message)
                    .putExtra("brand",brand)
                    .putExtra("status",response?.response!![0].data!!.status)
                    .putExtra("rc",response?.response!![0].data!!.rc)
                    .putExtra("sn",response?.response!![0].data!!.sn)
                    .putExtra("price","Rp $priceV")
                    .putExtra("tele",response?.response!![0].data!!.tele)
                    .putExtra("wa",response?.response!![0].data!!.wa)
                    .putExtra("date_trx",response?.date_trx)
                startActivity(intent)

                finish()
            } else {
                hidepDialog()

                // Server-reported errors show their own description; any other failure, including
                // a null response, gets the time-out message.
                if (response?.error == true) {

                    Toasty.warning(baseContext, response?.error_description!!,Toast.LENGTH_SHORT, true).show()

                } else {
                    Toasty.warning(baseContext, "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali.",Toast.LENGTH_SHORT, true).show()
                }
            }
        }
    }

}
