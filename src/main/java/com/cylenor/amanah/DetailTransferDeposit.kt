/*
 * Shows one transfer deposit transaction, filled in from intent extras, and keeps its status
 * current by asking a server endpoint for it again. onCreate fills the views, sets up tap-to-copy
 * on three fields, then calls dataProduk once with an empty act. Swipe-to-refresh and a
 * "DISPLAY_MESSAGE" broadcast call dataProduk again with act "refresh". Each response rewrites the
 * status and message text, picks the debit or credit logo and opens a success dialog when the
 * plain status is "success". All requests share one lazily built Volley queue; onDestroy stops it
 * and unregisters the receiver.
 */
package com.cylenor.amanah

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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Medium
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.util.CheckConnectivity

import es.dmoral.toasty.Toasty

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen for a single transaction, keyed by the ref_id extra; the layout's views are looked up in
 * onCreate and again inside each server response.
 */
class DetailTransferDeposit : AppCompatActivity() {
    var backButton: ImageView? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var ref_id: MyTextView_Roboto_Regular? = null
    private var amounts: MyTextView_Roboto_Medium? = null
    private var account_number: MyTextView_Roboto_Regular? = null
    private var account_holder: MyTextView_Roboto_Regular? = null
    private var batas_waktu: MyTextView_Roboto_Regular? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var logo: ImageView? = null
    var txt: TextView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Reference sent with every status request; set once in onCreate and never changed afterwards.
     */
    var refId: String? = null
    var type_trf: String? = null
    /**
     * Plain-text status from the latest server response, compared case-insensitively with
     * "success"; it stays null until the first response arrives.
     */
    var status_no_html: String? = null

    val TAG = ""
    private var pDialog: ProgressDialog? = null
    /**
     * Created on first read of requestQueue and reused for every later request.
     */
    private var mRequestQueue: RequestQueue? = null

    /**
     * Handles broadcasts that carry a "message" extra; the first character decides whether this
     * screen reacts.
     */
    private val mHandleMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both the extras bundle and the "message" value are force-unwrapped, so a broadcast
            // without them throws here, before the try block below.
            val newMessage = intent.extras!!.getString("message")
            // Only messages starting with "p" trigger a status refresh
            if (("" + newMessage!![0]).contains("p")) {
                try {

                    // Reads the status saved by the previous response, so the dialog reflects the
                    // state before this refresh, not after it.
                    val lowerStatus = status_no_html!!.toLowerCase()
                    if (lowerStatus ==  "success") {
                        showCustomDialog()
                    }

                    // Any exception thrown above, such as a null status_no_html, jumps to the
                    // catch and skips this refresh.
                    dataProduk(refId!!, "refresh")
                    val type = newMessage.substring(1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_deposit_details)

        ref_id = findViewById<View>(R.id.ref_id) as MyTextView_Roboto_Regular
        ref_id!!.setText(intent.getStringExtra("ref_id").toString())

        account_number = findViewById<View>(R.id.account_number) as MyTextView_Roboto_Regular
        account_number!!.setText(intent.getStringExtra("account_number").toString())

        account_holder = findViewById<View>(R.id.account_holder) as MyTextView_Roboto_Regular
        account_holder!!.setText(intent.getStringExtra("recipient_name").toString())

        // Calling toString() on a missing extra yields the text "null", so refId is never null
        // after this, which the later refId!! calls rely on.
        refId = intent.getStringExtra("ref_id").toString()

        status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
        // The status extra may contain HTML markup, so it is rendered through Html.fromHtml rather
        // than set as raw text.
        status!!.setText(Html.fromHtml(intent.getStringExtra("status").toString()))


        message = findViewById<View>(R.id.message) as MyTextView_Roboto_Regular
        message!!.setText(intent.getStringExtra("message").toString())

        date_trx = findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
        date_trx!!.setText(intent.getStringExtra("timestamp").toString())

        amounts = findViewById<View>(R.id.amounts) as MyTextView_Roboto_Medium
        amounts!!.setText(intent.getStringExtra("amounts").toString())

        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.setText(intent.getStringExtra("titlebar").toString())

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }

        // Each pull re-posts with act "refresh"; the spinner is cleared only by the response,
        // error or offline branches of dataProduk.
        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        swiperefresh!!.setOnRefreshListener {
            dataProduk(refId!!, "refresh")
        }

        // The first load sends an empty act, whereas user- or broadcast-driven reloads send
        // "refresh".
        dataProduk(refId!!, "")

        val copy_ref = findViewById<View>(R.id.copy_ref) as ImageView
        copy_ref.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString())
            clipboard.setPrimaryClip(clip)
            // Toasty.success shows a styled toast; the trailing true asks it to show its icon.
            Toasty.success(baseContext,"Ref_ID Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
        }

        val copy_rekening = findViewById<View>(R.id.account_number) as MyTextView_Roboto_Regular
        copy_rekening.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("rekening", intent.getStringExtra("account_number").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext,"Rekening Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
        }

        val copy_amount = findViewById<View>(R.id.amounts) as MyTextView_Roboto_Medium
        copy_amount.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("amountsy", intent.getStringExtra("amounts").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext,"Jumlah Transfer Deposit Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
        }

        // Register to receive status update messages.
        registerReceiver(mHandleMessageReceiver, IntentFilter("com.cylenor.amanah.DISPLAY_MESSAGE"), RECEIVER_NOT_EXPORTED)

    }

    /**
     * Must run before showpDialog or hidepDialog, which force-unwrap pDialog; setCancelable(false)
     * stops the back key from closing the loading dialog.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this@DetailTransferDeposit, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Posts a JSON body to the transfer-deposit check endpoint and applies the reply to the screen
     * on the main thread through Volley's callbacks.
     */
    fun dataProduk(ref_id: String, act: String) {
        val urls: String
        var jsonObjReq: JsonObjectRequest
        var requestBody: JSONObject

        urls = Constants.METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT

        if (CheckConnectivity(baseContext).isConnected) {
            requestBody = JSONObject()
            // The account id and access token are read from shared preferences on every call, so a
            // value stored after login is picked up without restarting the screen.
            requestBody.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            requestBody.put("ref_id", ref_id)
            requestBody.put("act", act)
            requestBody.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            jsonObjReq = JsonObjectRequest(
                    Request.Method.POST, urls, requestBody,
                    { response: JSONObject ->
                        try {

                            // All four keys are read before any view changes, so a missing key
                            // throws JSONException and leaves the screen as it was.
                            status_no_html = response.getString("status_no_html")
                            val statusText = response.getString("status")
                            val messageText = response.getString("message")
                            type_trf = response.getString("type_trf")

                            status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
                            status!!.text = Html.fromHtml(statusText)
                            message = findViewById<View>(R.id.message) as MyTextView_Roboto_Regular
                            message!!.text = Html.fromHtml(messageText)

                            // A success status shows the dialog on every response, so each refresh
                            // of a successful transaction opens it again.
                            val lowerStatus = status_no_html!!.toLowerCase()
                            if (lowerStatus ==  "success") {
                                showCustomDialog()
                            }

                            logo = findViewById<View>(R.id.logo) as ImageView

                            // Any type_trf other than "debit" or "credit" leaves the logo
                            // unchanged.
                            if (type_trf ==  "debit") {
                                logo!!.setImageResource(R.drawable.debit)
                            }
                            if (type_trf == "credit") {
                                logo!!.setImageResource(R.drawable.credit)
                            }

                            // The spinner is stopped once every field has parsed, or below when
                            // one is missing.
                            swiperefresh?.isRefreshing = false
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            swiperefresh?.isRefreshing = false
                            Toasty.warning(baseContext,
                                    "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                        }
                    }
            ) { error ->
                swiperefresh?.isRefreshing = false
                Toasty.warning(baseContext,
                        "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
            }
            // Sets a 30000 ms socket timeout per attempt; the retry count and backoff multiplier
            // keep Volley's defaults.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(jsonObjReq)
        } else {
            swiperefresh?.isRefreshing = false
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Tags the request so it can be matched later, then adds it to the shared queue; Volley sends
     * it off the main thread.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Built from the application context, so the queue does not keep a reference to this activity.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    /**
     * Opens a title-less, cancelable dialog whose close button only dismisses it and does nothing
     * else.
     */
    private fun showCustomDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success_transfer_deposit)
        dialog.setCancelable(true)
        // Copies the window's current attributes so that only width and height change when they
        // are applied later.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val buttonClose = dialog.findViewById<View>(R.id.bt_close) as AppCompatButton

        buttonClose.setOnClickListener{
            dialog.dismiss()
        }

        dialog.show()
        if (dialog.window != null) {
            // A transparent window background leaves only the dialog layout's own background
            // visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // The attributes are applied after show(), once the dialog's window is set up, so the
        // wrap-content size takes effect.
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

    /**
     * The receiver is unregistered before the queue stops, so a late broadcast cannot start a
     * request on a stopped queue.
     */
    override fun onDestroy() {
        unregisterReceiver(mHandleMessageReceiver)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each zero-padded to two digits; for
     * example, 3,725,000 ms gives 1 hour, 62−60 = 2 minutes and 3725−3720 = 5 seconds, so
     * "01:02:05".
     */
    private fun hmsTimeFormatter(milliSeconds: Long): String {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliSeconds),
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)))

    }
}
