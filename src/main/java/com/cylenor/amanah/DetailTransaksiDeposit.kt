/*
 * Shows one deposit transaction: views are first filled from the launching intent's extras, then
 * dataTrxDeposit posts the reference, payment mode and stored credentials with Volley and rewrites
 * the labels from the JSON answer. On the opening load only, the remaining minutes are written
 * into the sisa_waktu field, whose delayed text watcher starts a CountDownTimer; when it finishes,
 * or the opening load finds no time left, a "cancel" request is sent. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reloads the data when a "p" message
 * arrives. Taps copy values to the clipboard, and for QRIS the QR image can be saved to the
 * gallery.
 */
package com.cylenor.amanah

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Medium
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.model.DelayedTextWatcher
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import es.dmoral.toasty.Toasty

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class DetailTransaksiDeposit : AppCompatActivity() {
    /**
     * Tag attached to each request passed through addToRequestQueue.
     */
    val TAG = ""
    /**
     * Created only by initpDialog; showpDialog and hidepDialog dereference it with !!, so
     * initpDialog has to run before either of them.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * Built lazily by getRequestQueue and then reused for every request this activity sends.
     */
    private var mRequestQueue: RequestQueue? = null
    private var logo: ImageView? = null
    private var qris: ImageView? = null
    /**
     * These label fields are bound in onCreate from intent extras, then bound again and
     * overwritten inside each successful response.
     */
    private var bank_name: MyTextView_Roboto_Regular? = null
    private var account_number: MyTextView_Roboto_Regular? = null
    private var account_holder: MyTextView_Roboto_Regular? = null
    private var ref_id: MyTextView_Roboto_Regular? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var amounts: MyTextView_Roboto_Medium? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var batas_waktu: MyTextView_Roboto_Regular? = null
    /**
     * Holds the transfer instructions built from the response's "keterangan" template.
     */
    private var caratransfer: TextView? = null
    var txt: TextView? = null
    var backButton: ImageView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Copies of the extras, reused for every request: the opening load, pull-to-refresh, broadcast
     * reloads and cancels.
     */
    var refId: String? = null
    /**
     * Plain-text status from the latest response, compared case-insensitively with "success" and
     * "cancel".
     */
    var status_no_html: String? = null
    var modepembayaran: String? = null

    /**
     * Countdown length, derived from minutes in the watcher; for example 15 minutes gives 15 * 60
     * * 1000 = 900000 ms.
     */
    private var timeCountInMilliSeconds = 0L

    private enum class TimerStatus {
        STARTED,
        STOPPED
    }

    private var timerStatus = TimerStatus.STOPPED

    /**
     * Bound by initViews and written on every timer tick; initViews runs before the watcher is
     * attached, so the views exist before any countdown can start.
     */
    private var progressBarCircle: ProgressBar? = null
    private var textViewTime: TextView? = null
    private var countDownTimer: CountDownTimer? = null

    /**
     * Receives the remaining minutes from the opening response; its watcher is what starts the
     * countdown.
     */
    private var sisa_waktu: EditText? = null
    /**
     * Minutes parsed from sisa_waktu as a whole number.
     */
    private var time: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_deposit_details)

        ref_id = findViewById<View>(R.id.ref_id) as MyTextView_Roboto_Regular
        // A missing extra becomes the literal text "null" through the string template, so refId
        // and modepembayaran below are never null and the !! checks always pass.
        ref_id!!.text = "${getIntent().getStringExtra("ref_id")}"
        account_number = findViewById<View>(R.id.account_number) as MyTextView_Roboto_Regular
        account_number!!.text = "${getIntent().getStringExtra("account_number")}"
        account_holder = findViewById<View>(R.id.account_holder) as MyTextView_Roboto_Regular
        account_holder!!.text = "${getIntent().getStringExtra("recipient_name")}"
        bank_name = findViewById<View>(R.id.bank_name) as MyTextView_Roboto_Regular
        // Uppercased and shown as HTML until a response replaces it with the server's bank_name.
        var bankName = "${getIntent().getStringExtra("modepembayaran")}".toUpperCase()
        bank_name!!.text = Html.fromHtml(bankName)

        modepembayaran = "${getIntent().getStringExtra("modepembayaran")}"

        refId = "${getIntent().getStringExtra("ref_id")}"
        status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
        status!!.text = Html.fromHtml("${getIntent().getStringExtra("status")}")
        logo = findViewById<View>(R.id.logo) as ImageView
        qris = findViewById<View>(R.id.qris) as ImageView
        // Hidden until a response reports the bank as qris.
        qris!!.setVisibility(View.GONE)

        message = findViewById<View>(R.id.message) as MyTextView_Roboto_Regular
        message!!.text = "${getIntent().getStringExtra("message")}"

        date_trx = findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
        date_trx!!.text = "${getIntent().getStringExtra("timestamp")}"

        amounts = findViewById<View>(R.id.amounts) as MyTextView_Roboto_Medium
        amounts!!.text = "${getIntent().getStringExtra("amounts")}"

        // Title bar text comes from the "titlebar" extra.
        txt = findViewById(R.id.txt)
        txt!!.setText("${getIntent().getStringExtra("titlebar")}")

        backButton = findViewById<ImageView>(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }

        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        // Pull-to-refresh sends the "refresh" act, so the response updates the labels but skips
        // the countdown setup; the response handlers turn the spinner off.
        swiperefresh!!.setOnRefreshListener {
            dataTrxDeposit(this.refId!!, this.modepembayaran!!, "refresh")
        }

        // Volley delivers the answer on the main thread, so it cannot run before onCreate returns,
        // by which point the sisa_waktu watcher below is already attached.
        dataTrxDeposit(refId!!, modepembayaran!!, "")


        // Copies the ref_id extra as received, not the text currently shown in the label.
        ref_id!!.setOnClickListener {
            // copy
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("ref_id", "${getIntent().getStringExtra("ref_id")}")
            clipboard!!.setPrimaryClip(clip)
            Toasty.success(
                baseContext,
                "Ref_ID Berhasil di copy!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        }
        // Copies the account_number extra; a response may later change the shown number, but this
        // copy still uses the intent's value. For QRIS the label and the copy icon are hidden.
        val account_number = findViewById<MyTextView_Roboto_Regular>(R.id.account_number)
        account_number.setOnClickListener {
            // copy
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("rekening", "${getIntent().getStringExtra("account_number")}")
            clipboard!!.setPrimaryClip(clip)
            Toasty.success(
                baseContext,
                "Rekening Berhasil di copy!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        }
        // The copy icon does the same as tapping the account number.
        findViewById<ImageView>(R.id.copy).setOnClickListener {
            // copy
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("rekening", "${getIntent().getStringExtra("account_number")}")
            clipboard!!.setPrimaryClip(clip)
            Toasty.success(
                baseContext,
                "Rekening Berhasil di copy!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        }
        // Copies the "amounts" extra rather than the amount text a response may have written.
        val amountsView = findViewById<MyTextView_Roboto_Medium>(R.id.amounts)
        amountsView.setOnClickListener {
            // copy
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("amountsy", "${getIntent().getStringExtra("amounts")}")
            clipboard!!.setPrimaryClip(clip)
            Toasty.success(
                baseContext,
                "Jumlah Transfer Deposit Berhasil di copy!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        }

        // Not exported, so only broadcasts sent from inside this app with this action reach the
        // receiver; onDestroy unregisters it.
        registerReceiver(
            mHandleMessageReceiver,
            IntentFilter("com.cylenor.amanah.DISPLAY_MESSAGE"),
            Context.RECEIVER_NOT_EXPORTED
        )


        // method call to initialize the views
        initViews()

        val timerStatus = TimerStatus.STARTED


        // Add DelayedTextWatcher
        sisa_waktu = findViewById<View>(R.id.sisa_waktu) as EditText
        // When the opening response writes the minutes into sisa_waktu, afterTextChangedDelayed
        // turns them into a running countdown; 1000 is the value passed to DelayedTextWatcher.
        sisa_waktu!!.addTextChangedListener(object : DelayedTextWatcher(1000) {
            override fun afterTextChangedDelayed(s: Editable?) {
                // An empty field leaves the running countdown as it is.
                if (sisa_waktu!!.text.toString().count() != 0) {
                    time = Integer.parseInt(sisa_waktu!!.text.toString())
                    // Example: text "15" gives time 15 and 900000 ms, and startCountDownTimer
                    // replaces any earlier timer with a fresh one of that length.
                    timeCountInMilliSeconds = (time * 60 * 1000).toLong()

                    startCountDownTimer()
                }
            }
        })

    }


    /**
     * Builds a non-cancelable loading dialog with the loading string; showpDialog and hidepDialog
     * need it built first.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The isShowing check keeps a second show from stacking on a dialog that is already
        // visible.
        if (!pDialog!!.isShowing()) pDialog!!.show()
    }

    protected fun hidepDialog() {
        // Dismisses only a visible dialog, so repeated calls are harmless.
        if (pDialog!!.isShowing()) pDialog!!.dismiss()
    }

    private val mHandleMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // the first character tells the message type, the rest is the text
            var  newMessage:String = intent.extras?.getString("message") ?: return
            // An empty string has no first character, so it returns here before get(0) is called.
            if (newMessage.isEmpty()) return
            // The single type character as a string, so contains below behaves like an equality
            // check.
            var notifType : String = "" + newMessage.get(0)
            newMessage = newMessage.substring(1)

            // Only type "p" acts. For "pDeposit sukses" the type is "p" and the text "Deposit
            // sukses" contains "sukses", so the success dialog opens and the data reloads;
            // "pMenunggu" only reloads, and "xHalo" is ignored.
            if (notifType.contains("p")){
                try {
                    if ("sukses" in newMessage.toLowerCase()) {
                        showCustomDialog()
                    }
                    Toasty.success(
                        baseContext,
                        "Reload data..",
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                    // Reloads with "refresh", so a push never restarts or re-creates the
                    // countdown.
                    dataTrxDeposit(this@DetailTransaksiDeposit.refId!!, this@DetailTransaksiDeposit.modepembayaran!!, "refresh")
                } catch (e : Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Posts accountId and accesstoken from SharedPreferencesUtility, plus ref_id, act and
     * modepembayaran, to the deposit-check endpoint. act is empty on the opening load, "refresh"
     * for reloads and "cancel" when time runs out. Without a connection it only stops the spinner
     * and warns, sending nothing.
     */
    fun dataTrxDeposit(ref_id: String, modepembayaran: String, act: String) {
        val METHOD_CEK_TRX_DEPOSIT = Constants.METHOD_GET_CEK_TRX_DEPOSIT
        val cd = CheckConnectivity(baseContext)
        if (cd.isConnected) {
            val jsonReq = JSONObject()
            jsonReq.put(
                "accountId",
                SharedPreferencesUtility(baseContext).getValueString("accountid")
            )
            jsonReq.put("ref_id", ref_id)
            jsonReq.put("act", act)
            jsonReq.put("modepembayaran", modepembayaran)
            jsonReq.put(
                "accesstoken",
                SharedPreferencesUtility(baseContext).getValueString("accesstoken")
            )
            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST,
                METHOD_CEK_TRX_DEPOSIT,
                jsonReq,
                Response.Listener { response ->
                    try {
                        // All six keys are read before any view changes, so if one is missing
                        // getString throws and the catch below leaves the screen as it was.
                        status_no_html = response.getString("status_no_html")
                        val status = response.getString("status")
                        val bank_name = response.getString("bank_name")
                        val message = response.getString("message")
                        val sisa_waktu = response.getString("sisa_waktu")
                        val batas_waktu = response.getString("batas_waktu")

                        // The views are looked up by id again; findViewById returns the same views
                        // bound in onCreate.
                        this@DetailTransaksiDeposit.bank_name =
                            findViewById<View>(R.id.bank_name) as MyTextView_Roboto_Regular
                        this@DetailTransaksiDeposit.bank_name!!.text =
                            Html.fromHtml(bank_name)

                        this@DetailTransaksiDeposit.status =
                            findViewById<View>(R.id.status) as MyTextView_Roboto_Regular

                        this@DetailTransaksiDeposit.status!!.text =
                            Html.fromHtml(status.toString())

                        this@DetailTransaksiDeposit.message =
                            findViewById<View>(R.id.message) as MyTextView_Roboto_Regular
                        this@DetailTransaksiDeposit.message!!.text =
                            Html.fromHtml(message.toString())

                        this@DetailTransaksiDeposit.batas_waktu =
                            findViewById(R.id.batas_waktu) as MyTextView_Roboto_Regular

                        this@DetailTransaksiDeposit.batas_waktu!!.text = batas_waktu

                        this@DetailTransaksiDeposit.caratransfer =
                            findViewById(R.id.caratransfer) as TextView

                        // Placeholders in "keterangan" are filled from the response. Example:
                        // "Transfer jumlahnya ke kodepembayarannya" with amount "50.000" and
                        // account_number "123" becomes "Transfer 50.000 ke 123".
                        this@DetailTransaksiDeposit.caratransfer!!.text =
                            Html.fromHtml(
                                response.getString("keterangan")
                                    .replace("kodepembayarannya", response.getString("account_number"))
                                    .replace("jumlahnya", response.getString("amount"))
                            )

                        amounts =
                            findViewById<View>(R.id.amounts) as MyTextView_Roboto_Medium
                        amounts!!.text =
                            Html.fromHtml(
                                response.getString(
                                    "amount"
                                )
                            )

                        account_number = findViewById<View>(
                            R.id.account_number
                        ) as MyTextView_Roboto_Regular

                        account_number!!.text = Html.fromHtml(
                            response.getString(
                                "account_number"
                            )
                        )

                        account_holder = findViewById<View>(
                            R.id.account_holder
                        ) as MyTextView_Roboto_Regular
                        account_holder!!.text =
                            Html.fromHtml(
                                response.getString(
                                    "recipient_name"
                                )
                            )

                        Tools.displayImageOriginalCache(
                            baseContext,
                            logo,
                            response.getString("link_img")
                        )

                        // Matched with Locale.ROOT lowercasing, so "QRIS" also matches. For QRIS,
                        // account_number carries the image URL, which is loaded into qris, while
                        // the number and copy icon are hidden.
                        if (response.getString("bank_name").lowercase(Locale.ROOT) == "qris") {
                            val infosaveqr =
                                findViewById<View>(R.id.infosaveqr) as TextView
                            infosaveqr!!.setVisibility(View.VISIBLE)

                            qris!!.setVisibility(View.VISIBLE)

                            account_number!!.setVisibility(View.GONE)
                            findViewById<ImageView>(R.id.copy).setVisibility(View.GONE)

                            Tools.displayImageOriginal(
                                baseContext,
                                qris,
                                response.getString("account_number")
                            )

                            // Set again on every QRIS response; the listener captures that
                            // response, so a tap saves the most recent image URL.
                            findViewById<ImageView>(R.id.qris).setOnClickListener {
                                saveImageToGallery(this@DetailTransaksiDeposit, response.getString("account_number"))
                            }

                        }

                        // The countdown box is hidden only when the plain status is "success", in
                        // any letter case.
                        if (status_no_html!!.toLowerCase() == "success") {
                            findViewById<LinearLayout>(R.id.box_time).setVisibility(View.GONE)
                        }else{
                            findViewById<LinearLayout>(R.id.box_time).setVisibility(View.VISIBLE)
                        }


                        // Only the opening load sets up the countdown. Writing sisa_waktu into
                        // the field fires the text watcher, which starts the timer, so a
                        // pull-to-refresh never restarts it. The answer to a "cancel" skips this
                        // branch too, so a paid request (no time left, not cancelled) gets a single
                        // cancel, which the backend ignores, instead of one after every answer.
                        if(act == ""){
                            // Example: "15" is greater than 0.0, so the field gets "15" and the
                            // watcher starts a 900000 ms timer; "0" leads to a cancel unless the
                            // status already reads cancel.
                            if (sisa_waktu.toDouble() > 0.0){
                                this@DetailTransaksiDeposit.sisa_waktu!!.setText(sisa_waktu)
                            }else{
                                if(status_no_html!!.toLowerCase() != "cancel"){
                                    // cancel Deposit
                                    dataTrxDeposit(this@DetailTransaksiDeposit.refId!!, modepembayaran, "cancel")
                                }
                            }
                        }

                        // Reached only after the whole response has been applied.
                        swiperefresh?.isRefreshing = false

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    swiperefresh?.isRefreshing = false
                    Toasty.warning(
                        baseContext,
                        "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG
                    ).show()
                }
            )

            // Adding request to request queue
            jsonObjReq.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            // Goes through the activity's single lazily built queue.
            addToRequestQueue(jsonObjReq)
        } else {
            swiperefresh?.isRefreshing = false
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true)
                .show()
        }
    }

    /**
     * Tags the request and adds it to the shared queue, creating the queue on first use.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Built with the application context and created only once, then returned on every later call.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }


    /**
     * Shows the dialog_success layout, closed by its button or by touching outside it. The layout
     * params copy the window's current attributes, with width and height set to wrap content, and
     * are applied after show together with a transparent background.
     */
    @SuppressLint("MissingInflatedId")
    private fun showCustomDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_success);
        dialog.setCancelable(true);

        val lp = WindowManager.LayoutParams();
        lp.copyFrom(dialog.window!!.attributes);
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        val bt_close = dialog.findViewById<AppCompatButton>(R.id.bt_close);
        bt_close.setOnClickListener(View.OnClickListener {
            dialog.dismiss();
        });

        dialog.show();
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialog.window!!.setAttributes(lp);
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
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mHandleMessageReceiver)
        super.onDestroy()
    }

    private fun initViews() {
        // we are initializing our views with their ids.
        // below is the id for our progress bar.
        progressBarCircle = findViewById(R.id.progressBarCircle)
        // below is the id for our text view.
        textViewTime = findViewById(R.id.textViewTime)

    }

    /**
     * Counts down from timeCountInMilliSeconds with a tick every 1000 ms and keeps only the most
     * recent timer in countDownTimer.
     */
    fun startCountDownTimer() {

        // A countdown already running is replaced by the new one.
        countDownTimer?.cancel()
        // we are initializing count down timer
        // and passing our total time to it.
        countDownTimer = object : CountDownTimer(timeCountInMilliSeconds, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                // we are displaying remaining time with time formatters.
                textViewTime!!.text = hmsTimeFormatter(millisUntilFinished)
                // Progress is in whole seconds: 899000 ms left gives 899, and the text reads
                // "00:14:59".
                progressBarCircle!!.progress = (millisUntilFinished / 1000).toInt()

            }

            override fun onFinish() {
                // cancel Deposit
                dataTrxDeposit(refId!!, modepembayaran!!, "cancel")
                Toasty.warning(
                    baseContext,
                    "Waktu transfer sudah habis.", Toast.LENGTH_LONG
                ).show()
                recreate()
            }

        }.start()

    }

    // this method is
    // called to stop timer.
    private fun stopCountDownTimer() {
        // Throws if no timer has been started, because countDownTimer is still null.
        countDownTimer!!.cancel()
    }


    // method to set progress bar values
    private fun setProgressBarValues() {
        // Max and progress are both the full length in seconds; for example 900000 ms gives 900.
        progressBarCircle!!.max = (timeCountInMilliSeconds / 1000).toInt()
        progressBarCircle!!.progress = (timeCountInMilliSeconds / 1000).toInt()
    }

    // method to format time.
    private fun hmsTimeFormatter(milliSeconds: Long): String {
        // Gives hours, minutes within the hour and seconds within the minute. Example: 3725000 ms
        // gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, shown as "01:02:05". Hours do not
        // wrap, and %02d only pads to at least two digits.
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(milliSeconds),

            TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(
                    milliSeconds
                )
            ),

            TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(
                    milliSeconds
                )
            )
        )
    }


    /**
     * Glide loads the URL as a Bitmap, and onResourceReady writes it into MediaStore under
     * Pictures.
     */
    fun saveImageToGallery(context: Context, imageUrl: String) {
        Glide.with(context)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The millisecond timestamp keeps file names apart, for example
                    // downloaded_<millis>.jpg.
                    val filename = "downloaded_${System.currentTimeMillis()}.jpg"
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                        // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are
                        // still being written.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }

                    val resolver: ContentResolver = context.contentResolver
                    // insert returns null when the entry cannot be created, which leads to the
                    // failure toast below.
                    val uri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                    uri?.let {
                        resolver.openOutputStream(it)?.use { outputStream ->
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        }
                        // After clear, only IS_PENDING 0 is sent in the update, which publishes
                        // the finished image and changes no other column.
                        contentValues.clear()
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(it, contentValues, null, null)

                        Toast.makeText(context, "Gambar berhasil disimpan ke galeri", Toast.LENGTH_SHORT).show()
                    } ?: run {
                        Toast.makeText(context, "Gagal menyimpan gambar", Toast.LENGTH_SHORT).show()
                    }
                }

                // Nothing outside the bitmap callback keeps a reference to the bitmap, so there is
                // nothing to release here.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }
}
