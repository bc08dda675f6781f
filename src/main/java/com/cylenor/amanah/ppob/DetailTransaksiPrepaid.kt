/*
 * Shows one prepaid transaction's details. onCreate fills the views from the launching intent's
 * extras. dataProduk then posts the reference, customer number and SKU, with the stored account id
 * and access token, to the status endpoint, and repaints status, serial, date and message from the
 * JSON reply. That reply also sets the receipt fields that the print button and the success dialog
 * pass to StrukActivity. Pull-to-refresh, the print button while no date is held, and an in-app
 * broadcast whose message starts with "p" all rerun dataProduk. The receiver registered in
 * onCreate is unregistered in onDestroy, which also stops the Volley queue.
 */
package com.cylenor.amanah.ppob

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.StrukActivity
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Medium
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject

class DetailTransaksiPrepaid : AppCompatActivity()
{
    /**
     * addToRequestQueue puts this tag on every request this activity sends.
     */
    val TAG: String = ""
    private var ref_id: MyTextView_Roboto_Regular? = null
    private var customer_no: MyTextView_Roboto_Regular? = null
    /**
     * Kept as a plain string, not a view, so the broadcast receiver can resend the same SKU when
     * it refreshes.
     */
    private var buyer_sku_code: String? = null
    private var token: MyTextView_Roboto_Regular? = null
    private var product_name: MyTextView_Roboto_Regular? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var sn: MyTextView_Roboto_Regular? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var price: MyTextView_Roboto_Medium? = null
    private var pDialog: ProgressDialog? = null
    private var logo: ImageView? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Plain-text status from the latest reply. Its lowercase form decides which of the print,
     * keterangan and komplen boxes are shown.
     */
    var status_no_html: String? = null
    var komplen: LinearLayout? = null
    var print: LinearLayout? = null
    var swiperefresh: SwipeRefreshLayout? = null
    var txt: TextView? = null
    /**
     * produk, serialnumber, harga, text_cetak_struk, brand, referensi, idpelanggan and tanggal are
     * copied from each reply and forwarded as StrukActivity extras. Each stays null until a reply
     * has got as far as its assignment.
     */
    var produk:String? = null
    var wa:String? = null
    var serialnumber:String? = null
    var harga:String? = null
    var text_cetak_struk:String? = null
    var brand:String? = null
    var referensi:String? = null
    var idpelanggan:String? = null
    var tanggal:String? = null
    var tele:String? = null
    var backButton:ImageView? = null
    // Set by a success broadcast: the success dialog opens once the refresh it starts has answered.
    var sukses_dialog = false

    private val mHandleMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The first character of the "message" extra is its type and the rest is the body. For
            // example, "pSukses" gives type "p" and body "Sukses".
            val typeMessage: String = intent.extras!!.getString("message")!!.get(0).toString() + ""
            val body: String = intent.extras!!.getString("message")!!.substring(1)

            // typeMessage holds one character, so this only passes for "p". Any other type is
            // ignored.
            if(typeMessage.contains("p")){
                try
                {
                    // Lowercasing first means "Sukses", "SUKSES" or "sukses" anywhere in the body
                    // all match.
                    if (body.lowercase().contains("sukses")){
                        // The dialog waits for the refresh below, so its button sends the receipt
                        // fields of that response, not the previous one.
                        sukses_dialog = true
                    }
                    // The reference and customer number are read back from the views, which
                    // onCreate filled from the intent extras.
                    dataProduk(ref_id!!.text.toString(),customer_no!!.text.toString(),buyer_sku_code!!)
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }
        }

    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)

        ref_id = findViewById<View>(R.id.ref_id) as MyTextView_Roboto_Regular
        // toString() on a missing extra yields the text "null", so the view shows that instead of
        // the call failing.
        ref_id!!.text = intent.getStringExtra("ref_id").toString()

        customer_no = findViewById<View>(R.id.customer_no) as MyTextView_Roboto_Regular
        customer_no!!.text = intent.getStringExtra("customer_no").toString()

        product_name = findViewById<View>(R.id.product_name) as MyTextView_Roboto_Regular
        // Product name and status come from the intent as HTML and are rendered with
        // Html.fromHtml. The first reply overwrites both.
        product_name!!.text = Html.fromHtml(intent.getStringExtra("product_name").toString())

        buyer_sku_code = intent.getStringExtra("buyer_sku_code").toString()

        status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
        status!!.text = Html.fromHtml(intent.getStringExtra("status").toString())

        date_trx = findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
        date_trx!!.text = intent.getStringExtra("date_trx").toString()

        price = findViewById<View>(R.id.price_y) as MyTextView_Roboto_Medium
        price!!.text = intent.getStringExtra("price").toString()

        logo = findViewById<View>(R.id.logo) as ImageView

        // The logo file name is the brand lowercased, with spaces turned into underscores and ":"
        // and "/" removed. For example, "Pulsa A:B/C" becomes "pulsa_abc.png" under
        // LINK_LOGO_OPERATOR.
        Tools.displayImageOriginal(
            baseContext, logo, Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand").toString().lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        )

        txt = this.findViewById<View>(R.id.txt) as TextView
        txt!!.text = intent.getStringExtra("titlebar").toString()

        backButton = this.findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener {
            finish()

        }


        print = this.findViewById<View>(R.id.print) as LinearLayout
        print!!.setOnClickListener {

            // tanggal is set only after a reply has passed every earlier getString. Until then a
            // tap refetches the data instead of opening the receipt, so a second tap is needed.
            if(tanggal.isNullOrEmpty()){
                dataProduk(intent.getStringExtra("ref_id").toString(),intent.getStringExtra("customer_no").toString(),intent.getStringExtra("buyer_sku_code").toString())
            }else{
                this.startActivity(
                    Intent(
                        baseContext,
                        StrukActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("tanggal",tanggal)
                        .putExtra("referensi",referensi)
                        .putExtra("produk",produk)
                        .putExtra("brand",brand)
                        .putExtra("idpelanggan",idpelanggan)
                        .putExtra("text_cetak_struk",text_cetak_struk)
                        .putExtra("sn",serialnumber)
                        .putExtra("harga",harga)
                        .putExtra("cmd","prepaid")
                )

            }

        }


        komplen = this.findViewById<View>(R.id.komplen) as LinearLayout
        komplen!!.setOnClickListener {
            // Builds a WhatsApp link to the number stored under "cskomplainnwa". The prefilled
            // text carries the date, product and customer id from the last reply.
            val url = "https://api.whatsapp.com/send?phone="+ SharedPreferencesUtility(baseContext).getValueString("cskomplainnwa")+"&text=Assalamualaikum, Ada transaksi tanggal *"+tanggal+"* topup *"+ produk +"* ke *"+idpelanggan+"* status masih pending. Mohon cek dan segera di proses \uD83D\uDE4F"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        swiperefresh = this.findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        swiperefresh!!.setOnRefreshListener { dataProduk(intent.getStringExtra("ref_id").toString(),intent.getStringExtra("customer_no").toString(),intent.getStringExtra("buyer_sku_code").toString()) }
        // Runs the first load as soon as the views are wired. The swipe listener above repeats the
        // same request with the same intent extras.
        dataProduk(intent.getStringExtra("ref_id").toString(),intent.getStringExtra("customer_no").toString(),intent.getStringExtra("buyer_sku_code").toString())

        findViewById<ImageView>(R.id.copy_ref).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext, "Ref_ID Berhasil di copy!", Toast.LENGTH_SHORT, true
            ).show()

        }


        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver. Only
        // broadcasts with this action string reach it.
        registerReceiver(this.mHandleMessageReceiver, IntentFilter("com.cylenor.amanah.DISPLAY_MESSAGE"), RECEIVER_NOT_EXPORTED)

    }

    /**
     * showpDialog and hidepDialog dereference pDialog with !!, so this must run before either of
     * them.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The isShowing check makes repeated calls harmless: an open dialog is not shown twice.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    @Throws(JSONException::class)
    fun dataProduk(ref_id: String,customer_no:String,buyer_sku_code:String) {
        val url = Constants.METHOD_GET_CEK_TRX_PREPAID_DIGIFLAZZ
        val cd = CheckConnectivity(baseContext)
        if (cd.isConnected) {
            val jsonObject = JSONObject()
            // The account id and access token come from shared preferences on every call, so a
            // changed login is picked up at the next refresh.
            jsonObject.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            jsonObject.put("ref_id", ref_id)
            jsonObject.put("customer_no", customer_no)
            jsonObject.put("buyer_sku_code", buyer_sku_code)
            jsonObject.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsonObjReq: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObject,
                Response.Listener { response ->
                    try
                    {
                        // Each getString throws JSONException when its key is absent. That skips
                        // the rest of this block for the catch below, and keeps whatever fields
                        // were already assigned.
                        status_no_html = response.getString("status_no_html")

                        val status_html:String = response.getString("status")
                        val serial:String = response.getString("sn")
                        val date_trx:String = response.getString("date_trx")
                        val message:String = response.getString("message")
                        val product_name:String = response.getString("product_name")
                        tele = response.getString("tele")
                        wa = response.getString("wa")

                        // With "Sukses", the lowercase "sukses" shows print and keterangan, and
                        // the second when hides komplen through its else branch. With "Pending",
                        // keterangan is hidden and komplen shown. Any other status only hides
                        // komplen.
                        when (status_no_html.toString().lowercase()) {
                            "sukses" -> {
                                findViewById<LinearLayout>(R.id.print).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.keterangan).visibility = View.VISIBLE
                            }
                        }
                        when (status_no_html.toString().lowercase()) {
                            "pending" -> {
                                findViewById<LinearLayout>(R.id.keterangan).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.komplen).visibility = View.VISIBLE
                            }
                            else -> {
                                findViewById<LinearLayout>(R.id.komplen).visibility = View.GONE
                            }
                        }

                        // These fields are assigned only after the views above have been updated,
                        // so a missing key here leaves the visibility changes but not the receipt
                        // data.
                        tanggal =  date_trx
                        referensi = response.getString("referensi")
                        produk=product_name
                        brand = response.getString("brand")
                        idpelanggan = response.getString("idpelanggan")

                        serialnumber = serial
                        harga = response.getString("price_plus_markup")
                        text_cetak_struk = response.getString("text_cetak_struk")

                        // The view is looked up again by id before writing. Using this. keeps the
                        // local product_name string apart from the field.
                        this.product_name = findViewById<View>(R.id.product_name) as MyTextView_Roboto_Regular
                        this.product_name!!.text = Html.fromHtml(product_name.toString())

                        status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
                        status!!.text = Html.fromHtml(status_html.toString())

                        // The comparison is exact and case-sensitive, so "pln" or "Pln" takes the
                        // plain-serial branch.
                        if(brand == "PLN"){

                            // A PLN serial is split on "/" into fields: 0 is the token, 1 is the
                            // name and 4 is the kWh. For example, "T/N/x/y/K" shows token T, name
                            // N and kWh K. Index 4 is read, so a serial with fewer than five
                            // fields is shown whole.
                            if (response.getString("sn").toString().split("/").size > 4){

                                sn = findViewById<View>(R.id.sn) as MyTextView_Roboto_Regular
                                val nama = response.getString("sn").toString().split("/")[1]
                                val kwh = response.getString("sn").toString().split("/")[4]
                                sn!!.text = "Nama : "+nama+"\nKwh    : "+kwh

                                this.token = findViewById<View>(R.id.token_text) as MyTextView_Roboto_Regular
                                this.token!!.text = response.getString("sn").toString().split("/")[0]

                                findViewById<LinearLayout>(R.id.boxtoken).visibility = View.VISIBLE
                                // Setting the listener on every refresh replaces the old one, so
                                // the copied token always comes from the latest reply.
                                findViewById<ImageView>(R.id.copy_token).setOnClickListener {
                                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("sn", response.getString("sn").toString().split("/")[0])
                                    clipboard.setPrimaryClip(clip)
                                    Toasty.success(baseContext, "Token Berhasil di copy!", Toast.LENGTH_SHORT, true
                                    ).show()

                                }

                            }else{

                                sn = findViewById<View>(R.id.sn) as MyTextView_Roboto_Regular
                                sn!!.text = response.getString("sn").toString()

                                // This copies the whole serial, not a "/" field, because the
                                // serial had fewer than five fields.
                                findViewById<ImageView>(R.id.copy_sn).setOnClickListener {
                                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("sn", response.getString("sn").toString())
                                    clipboard.setPrimaryClip(clip)
                                    Toasty.success(baseContext, "Token Berhasil di copy!", Toast.LENGTH_SHORT, true
                                    ).show()

                                }


                            }

                        }else{

                            sn = findViewById<View>(R.id.sn) as MyTextView_Roboto_Regular
                            sn!!.text = response.getString("sn").toString()

                            findViewById<ImageView>(R.id.copy_sn).setOnClickListener {
                                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("sn", response.getString("sn").toString())
                                clipboard.setPrimaryClip(clip)
                                Toasty.success(baseContext, "Token Berhasil di copy!", Toast.LENGTH_SHORT, true
                                ).show()

                            }


                        }

                        this.date_trx = findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
                        this.date_trx!!.text = date_trx

                        this.message = findViewById<View>(R.id.message) as MyTextView_Roboto_Regular
                        this.message!!.text = message

                        // This stops the pull-to-refresh spinner on success. The error listener,
                        // the catch below and the offline branch do the same.
                        if (swiperefresh != null) {
                            swiperefresh!!.isRefreshing = false
                        }
                        // The flag is cleared before the dialog opens, so a later swipe refresh
                        // does not show the dialog again.
                        if (sukses_dialog) {
                            sukses_dialog = false
                            showCustomDialog()
                        }


                    }catch (e: JSONException)
                    {
                        // Any missing key lands here. sukses_dialog is not cleared on this path,
                        // so the next reply that parses fully still opens the success dialog.
                        e.printStackTrace()
                        if (swiperefresh != null) {
                            swiperefresh!!.isRefreshing = false
                        }
                        Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG
                        ).show()
                    }
                }, Response.ErrorListener {
                    // Reached on network errors and on timeouts after the retry. As in the JSON
                    // failure path, a pending success dialog waits for a later successful reply.
                    if (swiperefresh != null) {
                        swiperefresh!!.isRefreshing = false
                    }
                    Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG
                    ).show()

                })
            // With Volley's DefaultRetryPolicy this is a 30-second timeout, one retry and a
            // backoff multiplier of 1, so the retry keeps the same timeout.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(
                30000,
                1,
                1f
            )
            addToRequestQueue(jsonObjReq)

        } else {
            if (swiperefresh != null) {
                swiperefresh!!.isRefreshing = false
            }

            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true
            ).show()
        }
    }


    /**
     * Every request goes through here, so each one is tagged and sent on the single queue this
     * activity owns.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * The queue is created lazily on first use and then reused. It is built on the application
     * context, so it does not hold a reference to this activity.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }


    /**
     * Opens a title-less success dialog whose button leads to the receipt. The user can close it
     * with back without opening the receipt.
     */
    private fun showCustomDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success)
        dialog.setCancelable(true)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val dialogButton = dialog.findViewById<View>(R.id.bt_close) as AppCompatButton
        // The extras match those of the print button. They are the fields from the reply that
        // triggered this dialog, because the dialog opens only at the end of that reply's handler.
        dialogButton.setOnClickListener {
            this.startActivity(
                Intent(
                    baseContext,
                    StrukActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("tanggal",tanggal)
                    .putExtra("referensi",referensi)
                    .putExtra("produk",produk)
                    .putExtra("brand",brand)
                    .putExtra("idpelanggan",idpelanggan)
                    .putExtra("sn",serialnumber)
                    .putExtra("harga",harga)
                    .putExtra("text_cetak_struk",text_cetak_struk)
                    .putExtra("cmd","prepaid")
            )
            // The dialog is dismissed after startActivity, so it does not stay open behind the
            // receipt screen.
            dialog.dismiss()


        }

        // The wrap-content size and the transparent background are applied only after show(), so
        // only the layout's own shape is drawn.
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes = lp
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // This undoes the registerReceiver call in onCreate. Stopping the queue halts its
        // dispatchers, so no queued response handler touches this destroyed activity's views.
        unregisterReceiver(mHandleMessageReceiver)
        mRequestQueue?.stop()
        super.onDestroy()
    }




    // Opens the t.me link directly in the single app that handles it but not generic web links
    fun openTelegram(activity: Activity, userName: String, text: String) {
        // Every app that handles the other web address is collected into appsFilter. Apps that
        // handle both addresses therefore count as generic link handlers below.
        val shareIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.com/$userName?text=$text"))
        val appsFilter = HashSet<String>()
        for (activityType in activity.packageManager.queryIntentActivities(shareIntent, 0)) if (activityType.activityInfo.packageName != null) appsFilter.add(activityType.activityInfo.packageName)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$userName?text=$text"))
        val infos = activity.packageManager.queryIntentActivities(intent, 0)
        var appCount = 0
        // Each handler of the t.me link that is not in appsFilter adds one to appCount and sets
        // the intent's package. When there are several, the last one set wins.
        if (infos.isNotEmpty()) for (info in infos) if (info.activityInfo.packageName != null) if (!appsFilter.contains(info.activityInfo.packageName)) {
            appCount++
            intent.`package` = info.activityInfo.packageName
        }
        // For example, with handlers A and B for the first address and A, B and C for t.me, only C
        // counts, so the intent goes straight to C. If C and D both count, the package is cleared
        // and the system picks as usual.
        if (appCount != 1) intent.`package` = null
        // Without this check, startActivity could be called with no handler. As written, the
        // method simply does nothing when nothing can open the link.
        if(intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }

    }



}
