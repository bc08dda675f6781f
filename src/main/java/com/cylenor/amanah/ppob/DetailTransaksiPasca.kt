/*
 * Shows one postpaid transaction, starting from the launching Intent's extras, and keeps it
 * current by posting its identifiers to a status endpoint through Volley. onCreate fills the views
 * from the extras and calls dataProduk, which is also called by swipe-to-refresh, by the print
 * button before any response has loaded, and by a broadcast receiver. Each successful response
 * overwrites the views and the receipt fields that the print button and the success dialog forward
 * to StrukActivity with cmd "postpaid". The receiver registered in onCreate is unregistered in
 * onDestroy, which also stops the request queue that is created on first use.
 */
package com.cylenor.amanah.ppob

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
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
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

class DetailTransaksiPasca : AppCompatActivity() {
    private var pDialog: ProgressDialog? = null
    private var ref_id: MyTextView_Roboto_Regular? = null
    private var customer_no: MyTextView_Roboto_Regular? = null
    private var product_name: MyTextView_Roboto_Regular? = null
    /**
     * Kept as a plain string rather than a view because the broadcast receiver needs it for its
     * refetch; onCreate stores the literal text "null" when the extra is missing, since toString()
     * on a null String? gives that.
     */
    private var buyer_sku_code: String? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var price: MyTextView_Roboto_Medium? = null
    private var sn: MyTextView_Roboto_Regular? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var logo: ImageView? = null
    var backButton: ImageView? = null
    val TAG = ""
    var txt: TextView? = null
    var print: LinearLayout? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Plain-text status from the latest response, compared with "sukses" to show or hide the print
     * and keterangan sections.
     */
    var status_no_html: String? = null
    var swiperefresh: SwipeRefreshLayout? = null


    /**
     * Receipt fields, all null until a response has been read; the print button takes an empty or
     * null tanggal to mean nothing has loaded yet.
     */
    var text_cetak_struk: String? = null
    var tanggal: String? = null
    var referensi: String? = null
    var nama_produk: String? = null
    var customer_no_id: String? = null
    var customer_name: String? = null
    var admin_bank: String? = null
    var serial_number: String? = null
    var keterangan: String? = null
    var harga: String? = null
    // Set by a success broadcast: the success dialog opens once the refetch it starts has answered.
    var sukses_dialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)

        ref_id = findViewById(R.id.ref_id)
        // Each view starts with the value from the launching Intent, and toString() turns a
        // missing extra into the text "null"; dataProduk later replaces the status, product, sn
        // and date views but never ref_id, customer_no or price.
        ref_id!!.setText(intent.getStringExtra("ref_id").toString())
        customer_no = findViewById(R.id.customer_no)
        customer_no!!.setText(intent.getStringExtra("customer_no").toString())
        product_name = findViewById(R.id.product_name)
        product_name!!.setText(Html.fromHtml(intent.getStringExtra("product_name").toString()))
        buyer_sku_code = intent.getStringExtra("buyer_sku_code").toString()
        status = findViewById(R.id.status)
        status!!.setText(Html.fromHtml(intent.getStringExtra("status").toString()))
        sn = findViewById(R.id.sn)
        sn!!.setText(intent.getStringExtra("sn").toString())
        date_trx = findViewById(R.id.tgl_trx)
        date_trx!!.setText(intent.getStringExtra("date_trx").toString())
        price = findViewById(R.id.price_y)
        price!!.setText(intent.getStringExtra("price").toString())
        logo = findViewById(R.id.logo)
        // Logo file name comes from the brand extra: lowercased, spaces become underscores, and
        // colons and slashes are dropped, so "PLN Pascabayar" becomes "pln_pascabayar.png"
        // appended to the logo base link.
        Tools.displayImageOriginal(
            baseContext,
            logo,
            Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand").toString()
                .lowercase().replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        )

        txt = findViewById(R.id.txt)
        txt!!.setText(intent.getStringExtra("titlebar").toString())

        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener {
            finish()
        }
        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout

        // Refresh reads the identifiers from the launching Intent, while the receiver reads them
        // from the ref_id and customer_no views; both hold the same values because those views are
        // only set here.
        swiperefresh!!.setOnRefreshListener {
            dataProduk(
                intent.getStringExtra("ref_id").toString(),
                intent.getStringExtra("customer_no").toString(),
                intent.getStringExtra("buyer_sku_code").toString()
            )
        }
        dataProduk(
            intent.getStringExtra("ref_id").toString(),
            intent.getStringExtra("customer_no").toString(),
            intent.getStringExtra("buyer_sku_code").toString()
        )

        val copy_ref = findViewById<ImageView>(R.id.copy_ref)
        copy_ref.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString())
            clipboard.setPrimaryClip(clip)

            Toasty.success(baseContext, "Ref_ID Berhasil di copy!", Toasty.LENGTH_SHORT, true)
                .show()
        }



        print = findViewById(R.id.print)
        print!!.setOnClickListener {
            // Before the first response has loaded, a tap only starts a fetch; the user has to tap
            // again once it answers to open the receipt.
            if (tanggal.isNullOrEmpty()) {
                dataProduk(
                    intent.getStringExtra("ref_id").toString(),
                    intent.getStringExtra("customer_no").toString(),
                    intent.getStringExtra("buyer_sku_code").toString()
                )
            } else {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing StrukActivity in this task forward
                // and clears whatever sits above it; the extras match those sent by the success
                // dialog's button.
                startActivity(
                    Intent(baseContext, StrukActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("tanggal", tanggal)
                        .putExtra("referensi", referensi)
                        .putExtra("nama_produk", nama_produk)
                        .putExtra("customer_no_id", customer_no_id)
                        .putExtra("customer_name", customer_name)
                        .putExtra("admin_bank", admin_bank)
                        .putExtra("serial_number", serial_number)
                        .putExtra("keterangan", keterangan)
                        .putExtra("harga", harga)
                        .putExtra("text_cetak_struk", text_cetak_struk)
                        .putExtra("brand", intent.getStringExtra("brand").toString())
                        .putExtra("cmd", "postpaid")
                )
            }
        }

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app's own
        // DISPLAY_MESSAGE broadcasts reach the receiver; the matching unregister is in onDestroy.
        registerReceiver(
            mHandleMessageReceiver,
            IntentFilter("com.cylenor.amanah.DISPLAY_MESSAGE"),
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Expects a "message" extra whose first character is a command and the rest a payload; for
     * example "pSukses" gives cmd "p" and result "Sukses", and only cmd "p" is handled.
     */
    private val mHandleMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val newMessage = intent.extras?.getString("message")
            if (newMessage.isNullOrEmpty()) return
            // cmd is a one-character string, so contains("p") matches only when that character is
            // exactly 'p'.
            val cmd = "" + newMessage[0]
            val result = newMessage.substring(1)
            if (cmd.contains("p")) {
                try {
                    // The success dialog appears only when the payload contains "sukses" in any
                    // letter case, once the refetch below has answered, so its receipt has that
                    // response's fields. The status is refetched either way.
                    if (("sukses" in result.lowercase())
                    ) {
                        sukses_dialog = true
                    }

                    // A flagged success still waits for this response; if the fetch fails,
                    // sukses_dialog stays true and the next successful fetch from any caller opens
                    // the dialog.
                    dataProduk(
                        ref_id!!.text.toString(),
                        customer_no!!.text.toString(),
                        buyer_sku_code!!
                    )


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Builds a non-cancelable progress dialog; show and hide both dereference pDialog with !!, so
     * this must run before either of them.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    /**
     * The isShowing checks make repeated show or hide calls do nothing instead of stacking or
     * double-dismissing.
     */
    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Posts the account id, access token and the three transaction identifiers as JSON, then on a
     * good response updates the views and receipt fields; on every path, whether success, parse
     * error, network error or offline, the swipe spinner is stopped.
     */
    fun dataProduk(ref_id: String, customer_no: String, buyer_sku_code: String) {
        val url = Constants.METHOD_GET_CEK_TRX_PASCA_DIGIFLAZZ
        // When offline, no request is made; only the spinner is stopped and a short warning is
        // shown.
        if (CheckConnectivity(baseContext).isConnected) {
            val jsonBody = JSONObject()
            // Credentials are read from shared preferences on every call, so a changed token is
            // picked up by the next refresh.
            jsonBody.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            jsonBody.put("ref_id", ref_id)
            jsonBody.put("customer_no", customer_no)
            jsonBody.put("buyer_sku_code", buyer_sku_code)
            jsonBody.put(
                "accesstoken",
                SharedPreferencesUtility(baseContext).getValueString("accesstoken")
            )
            val jsObjReq: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        // Every key read below is required. getString throws JSONException on a
                        // missing key, which skips every later assignment and view update in this
                        // block for the catch below.
                        try {

                            status_no_html = response.getString("status_no_html")
                            val status_html = response.getString("status")
                            val sn = response.getString("sn")
                            val date_trx = response.getString("date_trx")
                            val message = response.getString("message")

                            val product_name = response.getString("product_name")


                            // Compared after lowercasing, so "Sukses" or "SUKSES" show the print
                            // and keterangan sections, while any other value such as "Pending"
                            // hides them.
                            if (status_no_html.toString().lowercase() == "sukses"){
                                findViewById<LinearLayout>(R.id.print).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.keterangan).visibility = View.VISIBLE
                            } else {
                                findViewById<LinearLayout>(R.id.print).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.keterangan).visibility = View.GONE
                            }



                            // Visibility was already switched above, so a missing key among the
                            // reads below can leave the sections shown while the views keep their
                            // older text.
                            nama_produk = product_name
                            tanggal = date_trx
                            referensi = response.getString("referensi")
                            customer_no_id = response.getString("customer_no_id")
                            customer_name = response.getString("customer_name")
                            admin_bank = response.getString("admin_bank")
                            serial_number = response.getString("serial_number")
                            keterangan = response.getString("keterangan")
                            harga = response.getString("harga")
                            text_cetak_struk = response.getString("text_cetak_struk")


                            // The views are looked up again by the same ids used in onCreate and
                            // the class fields are reassigned, so they point to the same widgets
                            // as before.
                            this@DetailTransaksiPasca.product_name =
                                findViewById<View>(R.id.product_name) as MyTextView_Roboto_Regular
                            this@DetailTransaksiPasca.product_name!!.text =
                                Html.fromHtml(
                                    product_name.toString()
                                )

                            this@DetailTransaksiPasca.status =
                                findViewById(R.id.status)
                            this@DetailTransaksiPasca.status!!.text =
                                Html.fromHtml(
                                    status_html.toString()
                                )

                            this@DetailTransaksiPasca.sn =
                                findViewById<View>(R.id.sn) as MyTextView_Roboto_Regular
                            this@DetailTransaksiPasca.sn!!.text = sn.toString()

                            this@DetailTransaksiPasca.date_trx =
                                findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
                            this@DetailTransaksiPasca.date_trx!!.text = date_trx.toString()

                            this@DetailTransaksiPasca.message =
                                findViewById<View>(R.id.message) as MyTextView_Roboto_Regular
                            this@DetailTransaksiPasca.message!!.text =
                                Html.fromHtml(
                                    message.toString()
                                )
                            if (swiperefresh != null) {
                                swiperefresh!!.isRefreshing = false
                            }
                            // The flag is cleared before the dialog opens, so later refreshes do
                            // not open it again.
                            if (sukses_dialog) {
                                sukses_dialog = false
                                showCustomDialog()
                            }
                        } catch (e: JSONException) {
                            // On a parse failure the fields already assigned keep their new values
                            // and the rest keep their old ones, so the receipt can mix two
                            // responses.
                            e.printStackTrace()
                            if (swiperefresh != null) {
                                swiperefresh!!.isRefreshing = false
                            }
                            Toasty.warning(
                                baseContext,
                                "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                Toasty.LENGTH_LONG
                            ).show()
                        }
                    }
                },
                object : Response.ErrorListener {
                    // Network, timeout and HTTP errors end here and change no data; the screen
                    // keeps whatever it showed before.
                    override fun onErrorResponse(error: VolleyError) {

                        if (swiperefresh != null) {
                            swiperefresh!!.isRefreshing = false
                        }
                        Toasty.warning(
                            baseContext,
                            "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                            Toasty.LENGTH_LONG
                        ).show()
                    }
                })
            // With Volley's DefaultRetryPolicy, one retry and a backoff multiplier of 1.0, the
            // first attempt waits 30 s and the retry waits 60 s, so an unanswered request reaches
            // the error listener after about 90 s.
            val socketTimeout = 30000 // 30 seconds
            val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, 1, 1.0f)
            jsObjReq.setRetryPolicy(policy)
            addToRequestQueue(jsObjReq)
        } else {
            if (swiperefresh != null) {
                swiperefresh!!.isRefreshing = false
            }
            Toasty.warning(
                baseContext,
                "Periksa koneksi internet Anda!",
                Toasty.LENGTH_SHORT,
                true
            ).show()
        }
    }

    /**
     * Tags every request with TAG before queuing it on the shared queue from the requestQueue
     * getter.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Creates the queue with the application context on first access and reuses it afterward;
     * onDestroy stops it only if it was created.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
            return mRequestQueue
        }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Unregistering pairs with the registerReceiver call in onCreate, and stopping the queue
        // halts its dispatchers so queued requests are not sent after this screen is destroyed.
        unregisterReceiver(mHandleMessageReceiver)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Shows the success dialog whose bt_close button opens StrukActivity with the receipt fields
     * from the response that triggered it and then dismisses itself.
     */
    private fun showCustomDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.dialog_success)
        dialog.setCancelable(true)
        // The window attributes are copied now and set to wrap content, but are applied only at
        // the end, after show().
        val lp = WindowManager.LayoutParams()
        val window: Window = dialog.getWindow()!!
        lp.copyFrom(window.getAttributes())
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT


        val bt_struk: AppCompatButton = dialog.findViewById(R.id.bt_close)
        bt_struk.setOnClickListener {
            startActivity(
                Intent(baseContext, StrukActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("tanggal", tanggal)
                    .putExtra("referensi", referensi)
                    .putExtra("nama_produk", nama_produk)
                    .putExtra("customer_no_id", customer_no_id)
                    .putExtra("customer_name", customer_name)
                    .putExtra("admin_bank", admin_bank)
                    .putExtra("serial_number", serial_number)
                    .putExtra("keterangan", keterangan)
                    .putExtra("harga", harga)
                    .putExtra("text_cetak_struk", text_cetak_struk)
                    .putExtra("brand", intent.getStringExtra("brand").toString())
                    .putExtra("cmd", "postpaid")
            )
            dialog.dismiss()
        }
        dialog.show()

        if (dialog.window != null) {
            // A transparent window background leaves only the dialog_success layout's own drawing
            // visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.window!!.setAttributes(lp)
    }
}
