/*
 * Shows one transaction's details, first filled from the launching Intent's extras and then
 * refreshed by a JSON POST sent through Volley. dataProduk is the only fetch path. onCreate,
 * swipe-to-refresh, the print button (before any response has loaded) and a broadcast receiver all
 * call it. Its success listener updates the views and also stores the receipt fields that the
 * print button and the success dialog pass to StrukActivity. A broadcast whose message starts with
 * 'p' triggers a re-fetch; when its body contains "sukses", the success dialog opens after that
 * response arrives. onCreate registers the receiver, and onDestroy unregisters it and stops the
 * request queue.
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
import com.cylenor.amanah.webviews.ChatTelegram
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.text.Regex

class DetailTransaksiProdukLain : AppCompatActivity() {

    var backButton: ImageView? = null
    /**
     * Tag attached to every request queued through addToRequestQueue.
     */
    val TAG = ""
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Null until initpDialog runs. showpDialog and hidepDialog dereference it with !!, so
     * initpDialog must be called first.
     */
    private var pDialog: ProgressDialog? = null
    private var ref_id: MyTextView_Roboto_Regular? = null
    /**
     * Set from the Intent extra in onCreate. The broadcast receiver reads it from here, while the
     * other callers re-read the Intent.
     */
    private var buyer_sku_code: String? = null
    private var customer_no: MyTextView_Roboto_Regular? = null
    private var product_name: MyTextView_Roboto_Regular? = null
    private var price: MyTextView_Roboto_Medium? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var status: MyTextView_Roboto_Regular? = null
    /**
     * Plain status text from the last response. It is lowercased and compared with "sukses" and
     * "pending" to choose which action rows are visible.
     */
    var status_no_html: String? = null
    private var sn: MyTextView_Roboto_Regular? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var logo: ImageView? = null
    var txt: TextView? = null
    var print: LinearLayout? = null
    var komplen: LinearLayout? = null
    /**
     * tanggal through text_cetak_struk are written only by a successful dataProduk response. An
     * empty tanggal tells the print button that nothing has loaded yet.
     */
    var tanggal: String? = null
    var referensi: String? = null
    var produk: String? = null
    var brand: String? = null
    var idpelanggan: String? = null
    var serialnumber: String? = null
    var harga: String? = null
    var text_cetak_struk: String? = null
    /**
     * Comes from the response and goes into the prefilled complaint chat link. Until a response
     * arrives it is null.
     */
    var tele: String? = null
    var wa: String? = null
    // Set by a success broadcast: the success dialog opens once the fetch it starts has answered.
    var sukses_dialog = false
    /**
     * Handles the app's DISPLAY_MESSAGE broadcast. The first character of the "message" extra is a
     * type code and the rest is the body; for example, "pTransaksi Sukses" gives type 'p' and body
     * "Transaksi Sukses".
     */
    private val mHandleMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Requires a non-empty "message" extra. A missing extra or an empty string throws on
            // these two lines, which sit outside the try below.
            val typeMessage = intent.extras!!.getString("message")!![0]
            val body = intent.extras!!.getString("message")!!.substring(1)
            // Only type 'p' leads to a re-fetch; any other type code is ignored.
            if (typeMessage.toString().contains("p")) {
                val pattern = Regex("sukses")
                try {
                    // The body is lowercased first, so "Sukses" or "SUKSES" anywhere in it
                    // matches, including inside a longer phrase.
                    if (pattern.containsMatchIn(body.lowercase(Locale.getDefault()))) {
                        // The dialog waits for the new fetch below, so its receipt button uses
                        // the fields of that response, not the previous one.
                        sukses_dialog = true
                    }
                    // The receiver takes the reference and customer number from the displayed
                    // views. Those views still hold the Intent values, because dataProduk never
                    // rewrites them.
                    val refId = ref_id!!.text.toString()
                    val customerNo = customer_no!!.text.toString()
                    val buyerSkuCode = this@DetailTransaksiProdukLain.buyer_sku_code
                    dataProduk(refId, customerNo, buyerSkuCode!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)
        ref_id = findViewById(R.id.ref_id)
        // getStringExtra returns null for a missing extra, and toString() on a null String? yields
        // "null". A missing extra therefore shows the text "null" instead of failing.
        ref_id!!.setText(getIntent().getStringExtra("ref_id").toString())
        customer_no = findViewById(R.id.customer_no)
        customer_no!!.setText(getIntent().getStringExtra("customer_no").toString())
        product_name = findViewById(R.id.product_name)
        // Product name and status may contain HTML markup, which Html.fromHtml renders as styled
        // text.
        product_name!!.setText(Html.fromHtml(getIntent().getStringExtra("product_name").toString()))
        buyer_sku_code = getIntent().getStringExtra("buyer_sku_code").toString()
        status = findViewById(R.id.status)
        status!!.setText(Html.fromHtml(getIntent().getStringExtra("status").toString()))
        sn = findViewById(R.id.sn)
        sn!!.setText(getIntent().getStringExtra("sn").toString())
        date_trx = findViewById(R.id.tgl_trx)
        date_trx!!.setText(getIntent().getStringExtra("date_trx").toString())
        price = findViewById(R.id.price_y)
        price!!.setText(getIntent().getStringExtra("price").toString())
        logo = findViewById(R.id.logo)
        // Builds the logo URL from the brand extra: lowercased, spaces turned into underscores,
        // colons and slashes removed, then ".png" appended. For example, "Foo Bar: X/Y" becomes
        // "foo_bar_xy.png" after LINK_LOGO_OPERATOR.
        Tools.displayImageOriginal(baseContext, logo, Constants.LINK_LOGO_OPERATOR +
                getIntent().getStringExtra("brand").toString().lowercase(Locale.getDefault()).replace(" ", "_").replace(":", "").replace("/", "") + ".png")
        txt = findViewById(R.id.txt)
        txt!!.setText(getIntent().getStringExtra("titlebar").toString())
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(v: View?) {
                finish()
            }
        })
        print = findViewById(R.id.print)
        print!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With no response loaded yet, a tap only starts a fetch. The receipt opens on a
                // later tap, once the fetch has filled the fields.
                if (tanggal.isNullOrEmpty()) {
                    val refId = getIntent().getStringExtra("ref_id").toString()
                    val customerNo = getIntent().getStringExtra("customer_no").toString()
                    val skuCode = getIntent().getStringExtra("buyer_sku_code").toString()
                    dataProduk(refId, customerNo, skuCode)
                }else{
                    // Passes the fields from the most recent response, the same set the success
                    // dialog sends, with cmd "prepaid".
                    startActivity(Intent(baseContext, StrukActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("tanggal", tanggal)
                        .putExtra("referensi", referensi)
                        .putExtra("produk", produk)
                        .putExtra("brand", brand)
                        .putExtra("idpelanggan", idpelanggan)
                        .putExtra("sn", serialnumber)
                        .putExtra("harga", harga)
                        .putExtra("text_cetak_struk", text_cetak_struk)
                        .putExtra("cmd", "prepaid"))
                }
            }
        })
        komplen = findViewById(R.id.komplen)
        komplen!!.setOnClickListener(View.OnClickListener {
            // The prefilled message is built from tele, tanggal, produk and idpelanggan. Before
            // any response these are null, and string concatenation inserts them as "null".
            startActivity(Intent(baseContext, ChatTelegram::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", "KOMPLEN")
                .putExtra("link_chat", "https://app.ppob-shop.example/chat/#/im?p=" + tele + "&pesan=" + tanggal + " Isi " + produk + " ke " + idpelanggan + " masih pending. Mohon di proses :pray:"))
        })
        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Reads the Intent extras, so a refresh always queries the transaction the screen
                // was opened with.
                val refId = getIntent().getStringExtra("ref_id").toString()
                val customerNo = getIntent().getStringExtra("customer_no").toString()
                val skuCode = getIntent().getStringExtra("buyer_sku_code").toString()
                dataProduk(refId, customerNo, skuCode)
            }
        })
        val refId = getIntent().getStringExtra("ref_id").toString()
        val customerNo = getIntent().getStringExtra("customer_no").toString()
        val skuCode = getIntent().getStringExtra("buyer_sku_code").toString()
        // Initial fetch. The Intent values set above stay on screen until it answers.
        dataProduk(refId, customerNo, skuCode)
        val copyRef = findViewById<ImageView>(R.id.copy_ref)
        copyRef.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the ref_id from the Intent extra, which matches the text shown in the
                // ref_id view.
                val clip = ClipData.newPlainText("ref_id", getIntent().getStringExtra("ref_id").toString())
                clipboard.setPrimaryClip(clip)
                Toasty.success(baseContext, "Ref_ID Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
            }
        })
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app. onDestroy must unregister
        // the receiver exactly once.
        registerReceiver(mHandleMessageReceiver, IntentFilter("com.cylenor.amanah.DISPLAY_MESSAGE"), RECEIVER_NOT_EXPORTED)
    }

    protected   fun initpDialog() {
        // The loading dialog cannot be dismissed with back or an outside tap; only hidepDialog
        // closes it.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected  fun showpDialog() {
        // The isShowing check lets repeated calls run without showing the dialog twice.
        if (!pDialog!!.isShowing()) pDialog!!.show()
    }

    protected  fun hidepDialog() {
        if (pDialog!!.isShowing()) pDialog!!.dismiss()
    }

    /**
     * Posts accountId and accesstoken (read from SharedPreferencesUtility) together with the three
     * transaction keys. Volley runs both listeners on the main thread. Every outcome stops the
     * swipe spinner: success, a JSONException, a network error, or no connection. The pDialog is
     * never used here.
     */
    fun dataProduk(ref_id: String, customer_no: String, buyer_sku_code: String) {
        val url = Constants.METHOD_GET_CEK_TRX_PRODUK_LAIN
        val cd = CheckConnectivity(baseContext)
        // When offline, no request is sent; the spinner is stopped and a connection warning is
        // shown.
        if (cd.isConnected) {
            val postData = JSONObject()
            postData.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            postData.put("ref_id", ref_id)
            postData.put("customer_no", customer_no)
            postData.put("buyer_sku_code", buyer_sku_code)
            postData.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsonObjReq: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, postData,
                Response.Listener<JSONObject> { response ->
                    try {
                        // getString throws JSONException for a missing key. Every assignment after
                        // that key is then skipped, and the catch stops the spinner.
                        status_no_html = response.getString("status_no_html")
                        val status_html = response.getString("status")
                        val sn = response.getString("sn")
                        val tgl = response.getString("date_trx")
                        val msg = response.getString("message")
                        val produk = response.getString("product_name")
                        tele = response.getString("tele")
                        wa = response.getString("wa")
                        // A "sukses" status reveals the print and info rows. Nothing here hides
                        // the print row again if a later response has a different status.
                        if (status_no_html.toString().lowercase(Locale.getDefault()) == "sukses") {
                            findViewById<LinearLayout>(R.id.print).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.keterangan).visibility = View.VISIBLE
                        }
                        // status transaksi
                        if (status_no_html.toString().lowercase(Locale.getDefault()) == "pending") {
                            findViewById<LinearLayout>(R.id.keterangan).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.komplen).visibility = View.VISIBLE
                        }else{
                            findViewById<LinearLayout>(R.id.komplen).visibility = View.GONE
                        }
                        tanggal = tgl
                        referensi = response.getString("referensi")
                        this.produk = produk
                        brand = response.getString("brand")
                        idpelanggan = response.getString("idpelanggan")
                        serialnumber = sn
                        harga = response.getString("price_plus_markup")
                        text_cetak_struk = response.getString("text_cetak_struk")

                        // Looks the views up again by id; they are the same views onCreate stored
                        // in these fields.
                        this.product_name = findViewById<MyTextView_Roboto_Regular>(R.id.product_name)
                        this.product_name!!.setText(Html.fromHtml(produk.toString()))
                        status = findViewById(R.id.status)
                        status!!.setText(Html.fromHtml(status_html.toString()))
                        this.sn = findViewById(R.id.sn)
                        this.sn!!.setText(sn.toString())
                        date_trx = findViewById(R.id.tgl_trx)
                        date_trx!!.setText(tgl.toString())
                        message = findViewById(R.id.message)
                        message!!.setText(msg.toString())
                        swiperefresh?.setRefreshing(false) // untuk mematikan refresh
                        // The flag is cleared before the dialog opens, so a later refresh that no
                        // broadcast triggered does not show the dialog again.
                        if (sukses_dialog) {
                            sukses_dialog = false
                            showCustomDialog()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        swiperefresh?.setRefreshing(false)
                        Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener {
                    swiperefresh?.setRefreshing(false)
                    Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                })

            // Timeout 30 detik
            jsonObjReq.setRetryPolicy(DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            // Tambahkan request ke queue
            addToRequestQueue(jsonObjReq)
        } else {
            swiperefresh?.setRefreshing(false)
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // The ?. is needed only because of the return type; getRequestQueue never returns null
        // after it creates the queue.
        req.setTag(TAG)
        getRequestQueue()?.add<T>(req)
    }

    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            // Built on the application context, so the queue does not hold this activity's
            // Context. It is created once and reused by every later fetch.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext())
        }
        return mRequestQueue
    }

    /**
     * Opens the success dialog after a broadcast-triggered fetch. Its button opens the receipt
     * with the fields just loaded and then closes the dialog. Because the dialog is cancelable,
     * back or an outside tap closes it without opening the receipt.
     */
    private fun showCustomDialog() {
        val dialog = Dialog(this)
        // Remove the dialog title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success)
        dialog.setCancelable(true)
        val lp = WindowManager.LayoutParams()
        // These copied attributes, sized WRAP_CONTENT, are applied only after show(), on the
        // dialog's own window.
        lp.copyFrom(dialog.getWindow()!!.getAttributes())
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val bt_close = dialog.findViewById<AppCompatButton>(R.id.bt_close)
        bt_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(baseContext, StrukActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("tanggal", tanggal)
                    .putExtra("referensi", referensi)
                    .putExtra("produk", produk)
                    .putExtra("brand", brand)
                    .putExtra("idpelanggan", idpelanggan)
                    .putExtra("sn", serialnumber)
                    .putExtra("harga", harga)
                    .putExtra("text_cetak_struk", text_cetak_struk)
                    .putExtra("cmd", "prepaid"))
                dialog.dismiss()
            }
        })
        dialog.show()
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.getWindow()!!.setAttributes(lp)
    }

    override  fun onResume() {
        super.onResume()
    }

    override  fun onStart() {
        super.onStart()
    }

    override  fun onPause() {
        super.onPause()
    }

    override  fun onStop() {
        super.onStop()
    }

    override  fun onDestroy() {
        // Must match the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mHandleMessageReceiver)
        // Stops the queue's dispatchers so queued requests are no longer processed after the
        // activity is gone.
        mRequestQueue?.stop()
        super.onDestroy()
    }

}
