/*
 * Runs the app's main screen: a dashboard fragment in fl_main_root that the toolbar search
 * filters, a bottom navigation opening history, lock and account screens, and overlays for
 * scanning QR codes and for showing and sharing the user's own QR code. Firebase Remote Config
 * values fetched in onCreate are copied into SharedPreferencesUtility and drive an update popup, a
 * news alarm and a news dialog that a local broadcast can raise. The scanner path builds a
 * ZXingScannerView, fills camera ids, formats and icons, then attaches it to contentFrame. onPause
 * stops the camera and schedules alarms through MyAlarmManager, which onCreate and onResume
 * cancel.
 */
package com.cylenor.amanah

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.airbnb.lottie.LottieAnimationView
import com.cylenor.amanah.data.preference.AppPreference
import com.cylenor.amanah.ppob.HistoriBonusLevelTrx
import com.cylenor.amanah.ppob.HistoriDeposit
import com.cylenor.amanah.ppob.HistoriMutasiSaldo
import com.cylenor.amanah.ppob.HistoriTransaksiBank
import com.cylenor.amanah.ppob.HistoriTransaksiPasca
import com.cylenor.amanah.ppob.HistoriTransaksiPrepaid
import com.cylenor.amanah.ppob.HistoriTransferDeposit
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.webviews.LandingPageNews
import com.cylenor.amanah.app.postDataSession
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.miguelcatalan.materialsearchview.MaterialSearchView

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar

import me.dm7.barcodescanner.zxing.ZXingScannerView

class MainActivity : AppCompatActivity() {
    /**
     * Request code for the camera permission that loadCams asks on its own, apart from the
     * combined request in onCreate.
     */
    private val MY_CAMERA_PERMISSION_CODE = 100
    // Android asks one set of permissions at a time, so onCreate's requests are asked together.
    private val permissionsToAsk = ArrayList<String>()
    /**
     * Assigned in onCreate before remoteConfig() runs; the receiver, displayRemoteConfig and
     * showDialogProductNews read parameters from it afterwards.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Set through setNotifCount and read by onCreateOptionsMenu: a value of 3 shows the counter
     * item with "3" in its badge, while 0 shows the empty inbox item instead.
     */
    var mNotifCount = 0
    var bottomButton: BottomNavigationView? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var mBottomSheetPopupUpdateAppDialog: BottomSheetDialog? = null
    private lateinit var bottom_sheet: View
    /**
     * Null until the fab is first tapped; each tap on the fab or on qr_code_close replaces it with
     * a new view, so handlers and toggles always act on the latest instance.
     */
    var zXingScannerView: ZXingScannerView? = null
    var scannerQrView : Boolean ?= false
    var searchView: MaterialSearchView? = null


    private var flash: FloatingActionButton? = null
    private var camera: FloatingActionButton? = null
    private var focus: FloatingActionButton? = null
    private var contentFrame: ViewGroup? = null

    /**
     * Loaded from AppPreference ("flash" defaults to false, "focus" to true) when the fab is
     * tapped, shown by initConfigs and applied to the camera in activateScanner.
     */
    private var isFlash = false
    private var isAutoFocus = false

    /**
     * Both ids are filled by loadCams from the device's camera list; a camera index stays 0 when
     * no camera faces that way.
     */
    private var frontCamId = 0
    private var rearCamId = 0

    /**
     * Index passed to startCamera. It starts at 0 and toggleCamera flips it between rearCamId and
     * frontCamId; with a back camera at 0 and a front one at 1, the first toggle moves it from 0
     * to 1.
     */
    private var camId = 0


    /**
     * Names of Remote Config parameters read by this activity; the three SHARE_ keys also serve as
     * SharedPreferencesUtility keys when displayRemoteConfig copies their values.
     */
    companion object {
        private const val SHARE_TITLE_KEY = "share_title_key"
        private const val SHARE_DESC_KEY = "share_desc_key"
        private const val SHARE_IMG_LINK_KEY  = "share_img_link_key"
        private const val VERSI_APP = "versi_app"
        private const val INFO_UPDATE_APP = "info_update_app"
        private const val LINK_UPDATE_APP = "link_update_app"
        private const val WELCOME_MESSAGE_KEY =  "welcome_message"
        private const val TITLE_NEWS = "title_news";
        private const val SHORT_DESC_NEWS = "short_desc_news";
        private const val LINK_IMG_NEWS = "link_img_news";
        private const val REDIRECT_LINK_NEWS = "redirect_link_news";
        private const val STATUS_NEWS = "status_news";
        private const val LINK_IMG_HEADER = "link_img_header";
        private const val OPEN_ADS = "open_ads";
        private const val CLOSE_ADS = "close_ads";
        private const val MINUTES_SCHEDULE_NEWS_POPUP = "minutes_schedule_news_popup";
        const val TAG = "MainActivity"
    }

    /**
     * Sets up every piece of the screen in a fixed order: search and bottom navigation, the first
     * dashboard fragment, the broadcast receiver, Remote Config, the scanner and QR overlays, the
     * user's QR bitmap, and finally one permission request for everything queued along the way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Alarms scheduled by onPause are cleared when the activity starts; onResume and
        // showDialogProductNews make the same call.
        MyAlarmManager.cancelAlarm(baseContext)

        Tools.checkGooglePlayUpdate(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        bottom_sheet = findViewById(R.id.bottom_sheet)
        setSupportActionBar(toolbar)

        searchView = findViewById(R.id.search_view)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setHint("Ketik menu yang di cari")
        // Submitted and typed text both go to FragmentDashboard.dataFitur; returning false leaves
        // the search view's own handling in place. The cast requires the fragment found in
        // fl_main_root to be a FragmentDashboard, otherwise it throws ClassCastException.
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                val fragment: FragmentDashboard =
                    supportFragmentManager.findFragmentById(R.id.fl_main_root) as FragmentDashboard
                fragment.dataFitur(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                val fragment: FragmentDashboard =
                    supportFragmentManager.findFragmentById(R.id.fl_main_root) as FragmentDashboard

                // An empty box passes the empty string, so deleting the last character sends an
                // empty query to the dashboard.
                if (newText.length > 0) {
                    fragment.dataFitur(newText)
                } else {
                    fragment.dataFitur("")
                }
                return false
            }
        })

        // Opening and closing the search both send an empty query, so the dashboard receives "" at
        // each end of a search session.
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                val fragment: FragmentDashboard =
                    supportFragmentManager.findFragmentById(R.id.fl_main_root) as FragmentDashboard
                fragment.dataFitur("")
            }

            override fun onSearchViewClosed() {
                val fragment: FragmentDashboard =
                    supportFragmentManager.findFragmentById(R.id.fl_main_root) as FragmentDashboard
                fragment.dataFitur("")
            }
        })

        bottomButton = findViewById(R.id.bottomButton)
        // Returning true for every item marks the tapped item as selected, including items that
        // only start another activity.
        bottomButton!!.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Uses add rather than replace, so each tap stacks another FragmentDashboard in
                // fl_main_root; findFragmentById then returns the most recently added one, which
                // the search listeners talk to.
                R.id.home -> {
                    searchView!!.closeSearch()
                    invalidateOptionsMenu()

                    val dashboardFragment = FragmentDashboard()
                    dashboardFragment.arguments = intent.extras
                    supportFragmentManager.beginTransaction()
                        .add(R.id.fl_main_root, dashboardFragment).commit()
                }
                R.id.history -> showBottomSheetDialog()
                R.id.security -> {
                    // The "yes" flag is stored before pinLockApp starts, so that screen can
                    // already read it when it opens.
                    SharedPreferencesUtility(baseContext).save("status_lock_app", "yes")
                    startActivity(Intent(baseContext, pinLockApp::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    )
                }
                // SINGLE_TOP with CLEAR_TOP reuses an existing MyAccountActivity in the task
                // instead of stacking a second one.
                R.id.account -> startActivity(
                    Intent(baseContext, MyAccountActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        ).putExtra("titlebar", "My Account")
                )
            }
            true
        }

        // The fragment is only created when the layout actually contains the fl_main_root
        // container.
        if (findViewById<View?>(R.id.fl_main_root) != null) {
            // On recreation the framework restores the dashboard fragment, so a new one is added
            // only on a fresh start. Everything below runs in both cases.
            if (savedInstanceState == null) {
                searchView!!.closeSearch()
                val dashboardFragment = FragmentDashboard()
                dashboardFragment.arguments = intent.extras
                supportFragmentManager.beginTransaction()
                    .add(R.id.fl_main_root, dashboardFragment).commit()
            }
        }

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app;
        // onResume unregisters and registers it again.
        registerReceiver(
            mHandleMessageReceiver, IntentFilter("com.cylenor.amanah.DISPLAY_MESSAGE"),
            RECEIVER_NOT_EXPORTED
        )

        // remote Config Instance
        remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            // An interval of 1 second lets every fetchAndActivate call go to the server instead of
            // being answered from the cache.
            minimumFetchIntervalInSeconds = 1
        }

        // Settings and XML defaults are set before the fetch, so every parameter read later has a
        // value even when the fetch fails or is still running.
        remoteConfig.setConfigSettingsAsync(configSettings)

        // default config using xml
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // fetch data from remote config
        remoteConfig()

        // The permission is only queued in permissionsToAsk; the dialog appears with the combined
        // request at the end of onCreate.
        if (!hasPhoneContactsPermission(Manifest.permission.READ_CONTACTS)) {
            requestPermission(Manifest.permission.READ_CONTACTS)
        }

        // The scanner is built in an order the later steps depend on: setupFormats needs the new
        // view, initConfigs needs flash and focus looked up, and activateScanner needs
        // contentFrame. Only after that is the overlay shown.
        val fab = findViewById<ImageView>(R.id.fab)
        fab.setOnClickListener {
            val appPreference = AppPreference.getInstance(baseContext)!!
            isFlash = appPreference.getBoolean("flash", false)

            val appPreference1 = AppPreference.getInstance(baseContext)!!
            isAutoFocus = appPreference1.getBoolean("focus", true)
            scannerQrView = true
            loadCams()
            zXingScannerView = ZXingScannerView(this)

            setupFormats()
            contentFrame = findViewById(R.id.frame_qr)
            flash = findViewById(R.id.flash)
            focus = findViewById(R.id.focus)
            camera = findViewById(R.id.camera)
            initConfigs()

            flash!!.setOnClickListener { toggleFlash() }
            focus!!.setOnClickListener { toggleFocus() }
            camera!!.setOnClickListener { toggleCamera() }

            // Every decoded text, duplicates included, is appended to the "result_list" string
            // array in AppPreference before the preview is resumed.
            zXingScannerView!!.setResultHandler(object : ZXingScannerView.ResultHandler {
                override fun handleResult(result: Result) {
                    val code = result.text
                    val appPreference = AppPreference.getInstance(baseContext)!!
                    val resultList = appPreference.getStringArray("result_list")
                    resultList.add(code)
                    val appPreference1 = AppPreference.getInstance(baseContext)!!
                    appPreference1.setStringArray("result_list", resultList)
                    zXingScannerView!!.resumeCameraPreview(this)

                    // Texts longer than 20 characters close the scanner and go to postDataSession;
                    // shorter ones open TransferDeposit with the text in "scanner_result". A
                    // 12-character code takes the second branch, a 32-character code the first.
                    if (code.length > 20) {
                        if (zXingScannerView != null) {
                            zXingScannerView!!.stopCamera()
                        }
                        findViewById<RelativeLayout>(R.id.view_qr).visibility = View.GONE
                        val dashboardFragment = FragmentDashboard()
                        dashboardFragment.arguments = intent.extras
                        supportFragmentManager.beginTransaction()
                            .add(R.id.fl_main_root, dashboardFragment).commit()

                        postDataSession(baseContext, code)
                    } else {
                        startActivity(
                            Intent(baseContext, TransferDeposit::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            ).putExtra("titlebar", "Form Transfer Deposit")
                                .putExtra("scanner_result", code)
                        )
                    }
                }
            })
            // Must run after contentFrame is found, since activateScanner adds the scanner view
            // into it.
            activateScanner()
            findViewById<RelativeLayout>(R.id.view_qr).visibility = View.VISIBLE
            val myTooltip = SimpleTooltip.Builder(this)
                .anchorView(findViewById<RelativeLayout>(R.id.click_view_qr_code))
                .text("Klik untuk perbesar QRCode.")
                .gravity(Gravity.END)
                .animated(true)
                .textColor(Color.WHITE)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .transparentOverlay(true)
                .build()
            myTooltip.show()

            // Dismiss the tooltip after 3 seconds
            Handler(Looper.getMainLooper()).postDelayed({
                myTooltip.dismiss()
            }, 3000)

            // Another dashboard is added while the scanner overlay is visible; it stacks on the
            // fragments already in fl_main_root.
            val dashboardFragment = FragmentDashboard()
            dashboardFragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_main_root, dashboardFragment).commit()

        }

        val qr_close = findViewById<LinearLayout>(R.id.qr_close)
        // Releases the camera before hiding the overlay, so the camera is not held while the
        // scanner is out of sight.
        qr_close.setOnClickListener {
            if (zXingScannerView != null) {
                zXingScannerView!!.stopCamera()
            }
            findViewById<RelativeLayout>(R.id.view_qr).visibility = View.GONE
            val dashboardFragment = FragmentDashboard()
            dashboardFragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_main_root, dashboardFragment).commit()
        }

        val click_view_qr_code = findViewById<RelativeLayout>(R.id.click_view_qr_code)
        // Switches from the scanner to the user's own QR code: the camera is stopped, the username
        // and full name are filled in and the two overlays swap visibility.
        click_view_qr_code.setOnClickListener {

            if (zXingScannerView != null) {
                zXingScannerView!!.stopCamera()
            }

            findViewById<TextView>(R.id.qr_text).text = SharedPreferencesUtility(
                baseContext
            ).getValueString("username")
            findViewById<TextView>(R.id.fullnames).text = SharedPreferencesUtility(
                baseContext
            ).getValueString("fullname")
            findViewById<RelativeLayout>(R.id.view_qr).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.view_qr_code).visibility = View.VISIBLE

        }

        val share_qr_code = findViewById<LinearLayout>(R.id.share_qr_code)
        // The close and share buttons are hidden first so they are left out of the screenshot;
        // saveMediaToStorage shows them again only after the image is written, so they stay hidden
        // when capture or writing fails.
        share_qr_code.setOnClickListener{
            findViewById<LinearLayout>(R.id.qr_code_close).visibility  = View.GONE
            findViewById<LinearLayout>(R.id.share_qr_code).visibility = View.GONE
            val bitmap = getScreenShotFromView(findViewById<RelativeLayout>(R.id.view_qr_code))
            if (bitmap != null) {
                saveMediaToStorage(bitmap)
            }
        }

        val qr_code_close = findViewById<LinearLayout>(R.id.qr_code_close)
        // Rebuilds the scanner the same way as the fab, but keeps the current isFlash and
        // isAutoFocus instead of reading them again. This handler opens TransferDeposit for every
        // result, whatever its length.
        qr_code_close.setOnClickListener {

            loadCams()
            zXingScannerView = ZXingScannerView(this)

            setupFormats()
            contentFrame = findViewById(R.id.frame_qr)
            flash = findViewById(R.id.flash)
            focus = findViewById(R.id.focus)
            camera = findViewById(R.id.camera)
            initConfigs()

            flash!!.setOnClickListener { toggleFlash() }
            focus!!.setOnClickListener { toggleFocus() }
            camera!!.setOnClickListener { toggleCamera() }

            zXingScannerView!!.setResultHandler(object : ZXingScannerView.ResultHandler {
                override fun handleResult(result: Result) {
                    val code = result.text
                    val appPreference = AppPreference.getInstance(baseContext)!!
                    val resultList = appPreference.getStringArray("result_list")
                    resultList.add(code)
                    val appPreference1 = AppPreference.getInstance(baseContext)!!
                    appPreference1.setStringArray("result_list", resultList)
                    zXingScannerView!!.resumeCameraPreview(this)

                    startActivity(
                        Intent(baseContext, TransferDeposit::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        ).putExtra("titlebar", "Form Transfer Deposit")
                            .putExtra("scanner_result", code)
                    )
                }
            })

            activateScanner()

            findViewById<RelativeLayout>(R.id.view_qr).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.view_qr_code).visibility = View.GONE

            val dashboardFragment = FragmentDashboard()
            dashboardFragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_main_root, dashboardFragment).commit()
        }

        // Encodes the stored username as a 512×512 QR matrix and copies it into an RGB_565 bitmap,
        // which is enough for pure black and white; that is 262,144 setPixel calls. The same
        // bitmap fills both QR image views.
        val writer = QRCodeWriter()
        try {
            val bitMatrix =
                writer.encode(
                    SharedPreferencesUtility(baseContext).getValueString("username"),
                    BarcodeFormat.QR_CODE,
                    512,
                    512
                )
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            (findViewById<View>(R.id.frame_qr_code) as ImageView).setImageBitmap(bmp)
            (findViewById<View>(R.id.view_qr_code1) as ImageView).setImageBitmap(bmp)
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        // Storage permissions join whatever the contacts check queued; askNotificationPermission
        // may still add POST_NOTIFICATIONS, so it has to run before the single requestPermissions
        // call under request code 0.
        permissionsToAsk.addAll(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))
        runtimeEnableAutoInit()
        askNotificationPermission()
        ActivityCompat.requestPermissions(this, permissionsToAsk.toTypedArray(), 0)

        val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

    }

    /**
     * Turns Firebase Cloud Messaging auto-initialization on at runtime, letting the messaging SDK
     * create its token.
     */
    fun runtimeEnableAutoInit() {
        Firebase.messaging.isAutoInitEnabled = true
    }

    /**
     * Only queues the request; it has effect only when called before the requestPermissions call
     * in onCreate.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // FCM SDK (and your app) can post notifications.
            } else {
                requestPermission(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Asks for the camera permission on its own if it is missing, then goes on without waiting for
     * the answer. Scans every camera with the legacy Camera API, where the last front and last
     * back index found win, and stores the rear id under "cam_id".
     */
    private fun loadCams() {

        if (checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Request permission from the user
            requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_CAMERA_PERMISSION_CODE)
        }

        val numberOfCameras = Camera.getNumberOfCameras()
        for (i in 0 until numberOfCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCamId = i
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                rearCamId = i
            }
        }
        val appPreference = AppPreference.getInstance(baseContext)!!
        appPreference.setInteger("cam_id", rearCamId)
    }

    /**
     * A View can have only one parent, so the scanner is detached from any earlier container
     * before it is added to contentFrame; a second parent would make addView throw
     * IllegalStateException. Flash and autofocus are set after startCamera, once a camera is open.
     */
    private fun activateScanner() {

        if (zXingScannerView != null) {
            if (zXingScannerView!!.parent != null) {

                (zXingScannerView!!.parent as ViewGroup).removeView(
                    zXingScannerView
                )
            }
            contentFrame!!.addView(zXingScannerView)

            if (zXingScannerView!!.isActivated) {
                zXingScannerView!!.stopCamera()
            }
            zXingScannerView!!.startCamera(camId)
            zXingScannerView!!.setFlash(isFlash)
            zXingScannerView!!.setAutoFocus(isAutoFocus)
        }
    }

    /**
     * When no indices are selected, every index of ZXingScannerView.ALL_FORMATS is selected, so
     * all formats are decoded. The list is kept in mSelectedIndices and reused later. Formats
     * reach the scanner only if it already exists, so this call must come after the view is
     * created.
     */
    fun setupFormats() {
        val formats: MutableList<BarcodeFormat> = ArrayList()
        if (mSelectedIndices == null || mSelectedIndices!!.isEmpty()) {
            mSelectedIndices = ArrayList()
            for (i in ZXingScannerView.ALL_FORMATS.indices) {
                mSelectedIndices!!.add(i)
            }
        }
        for (index in mSelectedIndices!!) {
            formats.add(ZXingScannerView.ALL_FORMATS[index])
        }
        if (zXingScannerView != null) {
            zXingScannerView!!.setFormats(formats)
        }


    }

    /**
     * Indices into ZXingScannerView.ALL_FORMATS; null until setupFormats first fills it.
     */
    private var mSelectedIndices: ArrayList<Int>? = null

    /**
     * The icon shows what the next tap will do: with flash on it shows ic_flash_off. The new state
     * is saved under "flash" and applied to the running view; this requires the scanner to exist,
     * which holds because the listener is only set after it is created.
     */
    private fun toggleFlash() {
        if (isFlash) {
            isFlash = false
            flash!!.setImageResource(R.drawable.ic_flash_on)
        } else {
            isFlash = true
            flash!!.setImageResource(R.drawable.ic_flash_off)
        }
        val appPreference = AppPreference.getInstance(baseContext)!!
        appPreference.setBoolean("flash", isFlash)
        zXingScannerView!!.setFlash(isFlash)
    }

    private fun toggleFocus() {
    }

    /**
     * The camera id only takes effect when the camera starts, so the running camera is stopped and
     * started again on the new id, which is also saved under "cam_id".
     */
    private fun toggleCamera() {
        if (camId == rearCamId) {
            camId = frontCamId
        } else {
            camId = rearCamId
        }
        val appPreference = AppPreference.getInstance(baseContext)!!
        appPreference.setInteger("cam_id", camId)
        zXingScannerView!!.stopCamera()
        zXingScannerView!!.startCamera(camId)
    }

    /**
     * Uses the same icon rule as toggleFlash: each button shows the opposite of its current state,
     * so the icons are right before the first toggle.
     */
    private fun initConfigs() {
        if (isFlash) {
            flash!!.setImageResource(R.drawable.ic_flash_off)
        } else {
            flash!!.setImageResource(R.drawable.ic_flash_on)
        }

        if (isAutoFocus) {
            focus!!.setImageResource(R.drawable.ic_focus_off)
        } else {
            focus!!.setImageResource(R.drawable.ic_focus_on)
        }
    }

    // request phone Contacts Permission
    private fun hasPhoneContactsPermission(permission: String): Boolean {
        // Below API 23 permissions are granted at install time, so the check always passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(
            applicationContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Queues the permission in permissionsToAsk for the combined request at the end of onCreate;
     * calling it later has no effect.
     */
    private fun requestPermission(permission: String) {
        permissionsToAsk.add(permission)
    }

    fun onRequestPermissionsResult1(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions!!, grantResults)
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    applicationContext,
                    "You allowed permission, please click the button again.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(applicationContext, "You denied permission.", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * exception is caught and ignored here.
     */
    public override fun onDestroy() {
        try {
            unregisterReceiver(mHandleMessageReceiver)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Closes any open search when the activity comes back.
        searchView!!.closeSearch()
        // This receiver is also registered in onCreate, and onDestroy unregisters it once, so the
        // earlier registration is dropped first and broadcasts are handled once.
        try {
            unregisterReceiver(mHandleMessageReceiver)
        } catch (e: Exception) {
        }
        registerReceiver(
            mHandleMessageReceiver, IntentFilter("com.cylenor.amanah.DISPLAY_MESSAGE"),
            RECEIVER_NOT_EXPORTED
        )

        // This does nothing until the fab has created the scanner view. After that, a resume
        // restarts the camera in contentFrame while the scanner is shown.
        if (findViewById<RelativeLayout>(R.id.view_qr).visibility == View.VISIBLE) {
            activateScanner()
        }

        // Clears the alarms that onPause scheduled, so they do not fire while the activity is in
        // front.
        MyAlarmManager.cancelAlarm(baseContext)
        // Rebuilding the menu refreshes the inbox badge from mNotifCount.
        invalidateOptionsMenu()
    }

    override fun onRestart() {
        super.onRestart()
        invalidateOptionsMenu()
    }

    /**
     * Stopping the camera here releases it while the activity is not in front; onResume restarts
     * it when the scanner overlay is visible.
     */
    override fun onPause() {
        super.onPause()

        if (zXingScannerView != null) {
            zXingScannerView!!.stopCamera()
        }

        invalidateOptionsMenu()

        val minute_set = 5 //minute

        // Pausing at time t schedules the notification alarm for t + 5 minutes and the lock alarm
        // for t + 60 seconds, each also passed its amount (5 and 60).
        val calendar_notif = Calendar.getInstance()
        calendar_notif.add(Calendar.MINUTE, minute_set)
        MyAlarmManager.setAlarmNotifBar(baseContext, calendar_notif.timeInMillis, minute_set)

        val calender_lock = Calendar.getInstance()
        calender_lock.add(Calendar.SECOND, 60)
        MyAlarmManager.setLockApp(baseContext, calender_lock.timeInMillis, 60)

    }

    /**
     * The listener is tied to this activity, so the Tasks API removes it when the activity stops.
     * The three values are copied whether or not the fetch succeeded, using the active or default
     * values, before displayRemoteConfig reads more parameters.
     */
    private fun remoteConfig() {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(
                this
            ) { task: Task<Boolean?> ->
                if (task.isSuccessful) {
                    val updated =
                        task.result
                    Log.d(TAG, "Config params updated: $updated")
                }
                SharedPreferencesUtility(baseContext).save(
                    "LINK_IMG_HEADER",
                    remoteConfig[LINK_IMG_HEADER].asString()
                )
                SharedPreferencesUtility(baseContext).save(
                    "OPEN_ADS",
                    remoteConfig[OPEN_ADS].asString()
                )
                SharedPreferencesUtility(baseContext).save(
                    "CLOSE_ADS",
                    remoteConfig[CLOSE_ADS].asString()
                )
                displayRemoteConfig()
            }
    }

    /**
     * Shows the welcome message if it is not empty, compares the installed version with the stored
     * one, schedules the news alarm and copies the share texts into SharedPreferencesUtility.
     */
    private fun displayRemoteConfig() {
        val string = remoteConfig[WELCOME_MESSAGE_KEY].asString()
        if (string.isNotEmpty()) {
            Toast.makeText(baseContext, string, Toast.LENGTH_SHORT).show()
        }
        val pInfo = packageManager.getPackageInfo(baseContext.packageName, 0)
        val v = pInfo.versionName
        // Once a version is stored, any difference from it, not only an older one, shows the update popup.
        if (SharedPreferencesUtility(baseContext).getValueString("versiapp")?.let { it != v } == true) {
            showPopupUpdateAppDialog()
        }

        val minute_schedule_news_popup = remoteConfig[MINUTES_SCHEDULE_NEWS_POPUP].asString()
        // The parameter must hold a whole number: "30" schedules the alarm 30 minutes ahead, while
        // any non-numeric text makes Integer.parseInt throw NumberFormatException.
        val minutesInt = Integer.parseInt(minute_schedule_news_popup)
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, minutesInt)
        MyAlarmManager.setAlarm(baseContext, calendar.timeInMillis, minutesInt)


        val share_title_key = remoteConfig[SHARE_TITLE_KEY].asString()
        val share_desc_key = remoteConfig[SHARE_DESC_KEY].asString()
        val share_img_link_key = remoteConfig[SHARE_IMG_LINK_KEY].asString()

        SharedPreferencesUtility(baseContext).save(SHARE_TITLE_KEY, share_title_key)
        SharedPreferencesUtility(baseContext).save(SHARE_DESC_KEY, share_desc_key)
        SharedPreferencesUtility(baseContext).save(SHARE_IMG_LINK_KEY, share_img_link_key)
    }

    /**
     * Runs again after every invalidateOptionsMenu, so the badge and item visibility follow the
     * latest mNotifCount; 0 shows inbox_empty and any positive count shows inbox_counter.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val notifEmpty: MenuItem = menu.findItem(R.id.inbox_empty)
        val notifCount: MenuItem = menu.findItem(R.id.inbox_counter)
        val chat: MenuItem = menu.findItem(R.id.chat)
        val cswa: MenuItem = menu.findItem(R.id.cswa)

        MenuItemCompat.getActionView(notifCount).findViewById<TextView>(R.id.count_notif_badge_inbox).text =
            mNotifCount.toString()

        chat.isVisible = false
        cswa.isVisible = true

        // An item with an action view does not pass its clicks to onOptionsItemSelected, so the
        // badge view gets its own listener that opens the inbox.
        MenuItemCompat.getActionView(notifCount).findViewById<View>(R.id.count_notif_badge_inbox)
            .setOnClickListener {
                startActivity(
                    Intent(baseContext, MainInbox::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Inbox")
                )
            }

        if (mNotifCount > 0) {
            notifEmpty.isVisible = false
            notifCount.isVisible = true
        } else {
            notifEmpty.isVisible = true
            notifCount.isVisible = false
        }

        val searchItem = menu.findItem(R.id.action_search)

        // Binds the search view to the new search item each time the menu is built.
        searchView!!.setMenuItem(searchItem)

        return true
    }

    /**
     * The "message" extra carries a one-character type followed by text: "pHello" has type "p".
     * Type "p" saves the notifikasi flag and rebuilds the menu, while "n" shows the news dialog
     * only when STATUS_NEWS is "yes". A missing or empty message throws at the first two lines.
     */
    private val mHandleMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val notifFull = intent.extras!!.getString("message")!!
            val notifType: String = notifFull[0].toString() + ""
            val newMessage: String =
                intent.extras!!.getString("message")!!.substring(1)
            if (notifType.contains("p")) {
                try {
                    SharedPreferencesUtility(baseContext).save("notifikasi", "yes")
                    invalidateOptionsMenu()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (notifType.contains("n")) {
                try {
                    if (remoteConfig[STATUS_NEWS].asString() == "yes") {
                        showDialogProductNews()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Stores the count and rebuilds the menu so the inbox badge shows the new value.
     */
    fun setNotifCount(count: Int) {
        try {
            mNotifCount = count
            invalidateOptionsMenu()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns true for every item it handles; any other item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_search -> {
                searchView!!.showSearch()
                true
            }
            R.id.chat -> {
                val cstele = SharedPreferencesUtility(baseContext).getValueString("cstele");
                openTelegram(this,cstele!!)
                true
            }
            R.id.cswa -> {
                // The stored number is joined into a WhatsApp send link as text; a missing value
                // becomes the word "null" in the link.
                val stringURL =
                    "https://api.whatsapp.com/send?phone=" + SharedPreferencesUtility(baseContext).getValueString(
                        "cswa"
                    ) + "&text=Assalamualaikum,,"
                val url = Uri.parse(stringURL)
                val i = Intent(Intent.ACTION_VIEW, url)
                startActivity(i)
                true
            }
            R.id.inbox_counter -> {
                startActivity(
                    Intent(baseContext, MainInbox::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Inbox")
                )
                true
            }
            R.id.inbox_empty -> {
                startActivity(
                    Intent(baseContext, MainInbox::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Inbox")
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds a new history sheet on each call, with one row per history screen, each opening its
     * activity with its own titlebar. The transparent background is set once the dialog is shown,
     * and the field is cleared again when the sheet is dismissed.
     */
    private fun showBottomSheetDialog() {
        val view: View = layoutInflater.inflate(R.layout.list_menu_history, null)

        view.findViewById<View>(R.id.h_prepaid).setOnClickListener {
            startActivity(
                Intent(baseContext, HistoriTransaksiPrepaid::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "History transaksi prepaid")
            )
        }

        view.findViewById<View>(R.id.h_pasca).setOnClickListener {
            startActivity(
                Intent(baseContext, HistoriTransaksiPasca::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "History transaksi postpaid")
            )
        }

        view.findViewById<View>(R.id.h_trf_bank).setOnClickListener {
            startActivity(
                Intent(baseContext, HistoriTransaksiBank::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Histori transfer bank")
            )
        }

        view.findViewById<View>(R.id.h_deposit).setOnClickListener {
            startActivity(
                Intent(baseContext, HistoriDeposit::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Histori topup deposit")
            )
        }

        view.findViewById<View>(R.id.h_trf_deposit).setOnClickListener {
            startActivity(
                Intent(baseContext, HistoriTransferDeposit::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Histori transfer deposit")
            )
        }

        view.findViewById<View>(R.id.h_bonus).setOnClickListener {
            startActivity(
                Intent(baseContext, HistoriBonusLevelTrx::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Histori transfer deposit")
            )
        }

        view.findViewById<View>(R.id.h_mutasi).setOnClickListener {
            startActivity(
                Intent(baseContext, HistoriMutasiSaldo::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Histori mutasi deposit")
            )
        }

        // Each tap creates a fresh dialog and replaces the reference; the dismiss listener below
        // sets it back to null.
        mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)

        mBottomSheetDialog!!.setContentView(view)
        mBottomSheetDialog!!.show()
        if (mBottomSheetDialog!!.window != null) {
            mBottomSheetDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        mBottomSheetDialog!!.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {
                mBottomSheetDialog = null
            }
        })
    }

    /**
     * Shows stored update notes, rendered as HTML, and the installed version name; tapping the
     * animation opens the stored update link in a view intent.
     */
    private fun showPopupUpdateAppDialog() {
        val view = layoutInflater.inflate(R.layout.popup_update_app, null)
        view.findViewById<TextView>(R.id.infoupdateapp).text =
            Html.fromHtml(SharedPreferencesUtility(baseContext).getValueString("infoupdateapp"))
        val pInfo = packageManager.getPackageInfo(baseContext.packageName, 0)
        val v = pInfo.versionName
        view.findViewById<TextView>(R.id.versi).text = "Versi APK Anda sekarang $v"

        val imageView = view.findViewById<LottieAnimationView>(R.id.animationView)
        imageView.setOnClickListener {
            val link =
                Uri.parse(
                    SharedPreferencesUtility(baseContext).getValueString(
                        "linkupdateapp"
                    )
                )
            val it = Intent(Intent.ACTION_VIEW, link)
            startActivity(it)
        }

        mBottomSheetPopupUpdateAppDialog = BottomSheetDialog(this, R.style.SheetDialog)
        mBottomSheetPopupUpdateAppDialog!!.setContentView(view)
        // window is read with !! before show, so this line relies on the dialog already having a
        // window.
        mBottomSheetPopupUpdateAppDialog!!.window!!.addFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        mBottomSheetPopupUpdateAppDialog!!.show()
        if (mBottomSheetPopupUpdateAppDialog!!.window != null) {
            mBottomSheetPopupUpdateAppDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        mBottomSheetPopupUpdateAppDialog!!.setOnDismissListener { mBottomSheetPopupUpdateAppDialog = null }
    }

    /**
     * Cancels the scheduled alarm first, then builds the dialog from the news parameters in Remote
     * Config; tapping the image opens LandingPageNews with the news title and link, then closes
     * the dialog.
     */
    private fun showDialogProductNews() {
        MyAlarmManager.cancelAlarm(baseContext)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_header_news)
        val imageView = dialog.findViewById<ImageView>(R.id.img_news)
        Tools.displayImageOriginal(baseContext, imageView, remoteConfig[LINK_IMG_NEWS].asString())
        imageView.setOnClickListener {
            startActivity(
                Intent(baseContext, LandingPageNews::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", remoteConfig[TITLE_NEWS].asString())
                    .putExtra("link_news", remoteConfig[REDIRECT_LINK_NEWS].asString())
            )
            dialog.cancel()
        }
        val textView = dialog.findViewById<TextView>(R.id.txt_news)
        textView.text = Html.fromHtml(remoteConfig[SHORT_DESC_NEWS].asString())
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * For request 9999 with RESULT_OK, the first speech match is placed in the search box without
     * submitting it; empty or missing matches leave the box as it is. Any other result goes to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, result: Int, intent: Intent?) {
        if (requestCode == 9999 && result == RESULT_OK) {
            val matches: ArrayList<String>? =
                intent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

            if (matches != null && matches.size > 0) {
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            return
        }
        super.onActivityResult(requestCode, result, intent)
    }

    /**
     * Sends the image through an ACTION_SEND chooser, with a text line that includes the stored
     * "nama_perusahaan".
     */
    private fun shareScreenshot(imageUri: Uri) {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.type = "image/*"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            "QR Scanner di gunakan untuk transfer antar aplikasi " + SharedPreferencesUtility(
                baseContext
            ).getValueString("nama_perusahaan")
        )
        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
        startActivity(
            Intent.createChooser(
                sharingIntent,
                "Qr Scanner di gunakan untuk transfer antar aplikasi " + SharedPreferencesUtility(
                    baseContext
                ).getValueString("nama_perusahaan")
            )
        )
    }

    /**
     * The bitmap takes the view's measured size: a 1080×1920 view gives an ARGB_8888 bitmap of
     * 8,294,400 bytes. An unmeasured view has size 0, so createBitmap throws, the error is logged
     * and null is returned.
     */
    private fun getScreenShotFromView(v: View): Bitmap? {
        // create a bitmap object
        var screenshot:Bitmap ? = null
        try {
            // inflate screenshot object
            // with Bitmap.createBitmap it
            // requires three parameters
            // width and height of the view and
            // the background color
            screenshot = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            // Now draw this bitmap on a canvas
            val canvas = Canvas(screenshot)
            v.draw(canvas)
        } catch (e: Exception) {
            Log.e("GFG", "Failed to capture screenshot because:" + e.message)
        }
        // return the bitmap
        return screenshot
    }

    /**
     * Saves the bitmap as "<username>.jpg" in Pictures and shares it. From Android Q on it is
     * written through a new MediaStore row, and on older versions straight to the file. The close
     * and share buttons come back only when a stream was opened.
     */
    private fun saveMediaToStorage(bitmap: Bitmap) {
        //Output stream
        var fos: OutputStream? = null
        // The Uri the image is written to, which is the one shared.
        var shareUri: Uri? = null

        var filename: String = SharedPreferencesUtility(baseContext).getValueString("username") + ".jpg"
        val root: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val file = File(root,filename)
        // File.delete returns false rather than throwing when the file is missing or cannot be
        // removed, so this step never stops the save.
        file.delete()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //getting the contentResolver
            contentResolver?.also { resolver ->

                //Content resolver will process the contentvalues
                val contentValues = ContentValues().apply {

                    //putting file information in content values
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)

                }

                //Inserting the contentValues to contentResolver and getting the Uri
                val imageUri: Uri? =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                //Opening an outputstream with the Uri that we got
                fos = imageUri?.let { resolver.openOutputStream(it) }
                shareUri = imageUri
            }
        } else {
            //These for devices running on android < Q
            val root: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(root, filename)
            // Without the storage permission the file cannot be opened, and nothing is written.
            fos = try { FileOutputStream(image) } catch (e: FileNotFoundException) { null }
            shareUri = Uri.fromFile(image)


        }

        // use closes the stream after the JPEG is written at quality 100, so the file is complete
        // before shareScreenshot runs below.
        fos?.use {
            //Finally writing the bitmap to the output stream that we opened
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)

                val qr_code_close = findViewById<LinearLayout>(R.id.qr_code_close)
                qr_code_close.visibility  = View.VISIBLE
                val share = findViewById<LinearLayout>(R.id.share_qr_code)
                share.visibility = View.VISIBLE

        }

        // The image is shared only once written, through the Uri it was written to.
        if (fos != null) {
            shareScreenshot(shareUri!!)
        }

    }

    /**
     * Packages that handle the first link are collected as general handlers. Among the handlers of
     * the second link, only those not in that set count: a browser handling both is skipped, and
     * an app handling only the second is counted. Exactly one such app pins the intent to that
     * package; any other count clears it so the system picks. The intent starts only if something
     * resolves it.
     */
    fun openTelegram(activity: Activity, userName: String) {
        val telegram = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.com/" + userName + "?text=Assalamualaikum"))
        var count = 0
        val resInfos: HashSet<String> = HashSet()
        val resInfoList: List<ResolveInfo> = activity.getPackageManager().queryIntentActivities(telegram, 0)
        for (resInfo in resInfoList) {
            if (resInfo.activityInfo.packageName != null) {
                resInfos.add(resInfo.activityInfo.packageName)
            }
        }
        val telegramLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + userName + "?text=Assalamualaikum,,"))
        val telegramLinkList =
            activity.getPackageManager().queryIntentActivities(telegramLink, 0)
        if (!telegramLinkList.isEmpty()) {
            telegramLinkQuery@ for (resInfo in telegramLinkList) {
                if (resInfo.activityInfo.packageName != null) {
                    if (resInfos.contains(resInfo.activityInfo.packageName)) {
                        continue@telegramLinkQuery
                    }
                    telegramLink.setPackage(resInfo.activityInfo.packageName)
                    count++
                }
            }
        }


        // A count of 0 or 2 or more leaves no single match, so the package set by the loop is
        // cleared again.
        if (count!=1) {
            telegramLink.setPackage(null)
        }
        if (telegramLink.resolveActivity(activity.getPackageManager())!=null) {
            activity.startActivity(telegramLink)
        }
    }

}
