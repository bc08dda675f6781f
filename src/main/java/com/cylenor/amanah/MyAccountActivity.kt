/*
 * Builds the account and settings screen: it reads the stored account state through
 * SharedPreferencesUtility, fills the labels from it, and wires each menu box to another screen, a
 * dialog or an external app. The stored "upgrade" value gates the verified badge, the referral
 * code and several features, "masteradmin" reveals the admin boxes, and "bisasetinglabadownline"
 * decides whether the downline boxes are shown or hidden. Balance, bonus and full name are
 * reloaded by LoadSaldoUser on every onResume. The bonus and product-sync actions first ask for
 * confirmation, then show the shared progress dialog and hand it to the matching request function.
 */
package com.cylenor.amanah

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.LoadJumlahProdukDigiflaz
import com.cylenor.amanah.app.LoadSaldoUser
import com.cylenor.amanah.app.postTukarBonus
import com.cylenor.amanah.app.postUpdateProdukDigiFlazz
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.customviews.RobotoTextView
import com.cylenor.amanah.ppob.ListDataDownline
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.webviews.LandingPageNews
import com.lib.ekyc.presentation.utils.invisible
import com.lib.ekyc.presentation.utils.visible
import es.dmoral.toasty.Toasty

/**
 * The view fields are bound in onCreate and then read with !!, so no method that uses them may run
 * before onCreate has assigned them.
 */
class MyAccountActivity : AppCompatActivity() {
    private var context: Context? = null
    private var versi: TextView? = null
    private var versitop: MyTextView_Roboto_Regular? = null
    private var username: MyTextView_Roboto_Regular? = null
    private var saldo: TextView? = null
    private var bonus: TextView? = null
    /**
     * These two fields and totalprodukpasca point into the product-sync dialog, not the activity
     * layout. They are bound again each time that dialog is opened, so they always hold the most
     * recently shown dialog's views.
     */
    private var totalprodukprepaid: TextView? = null
    private var totalprodukpasca: TextView? = null
    private var fullname: MyTextView_Roboto_Regular? = null
    var txt: TextView? = null
    var photo: ImageView? = null
    var upgrade: Button? = null
    var verified: LinearLayout? = null
    var centangbiru: ImageView? = null
    /**
     * No line in this class assigns swiperefresh, so LoadSaldoUser in onResume receives it as it
     * stands.
     */
    private var swiperefresh: SwipeRefreshLayout? = null
    private var pintrx: SwitchCompat? = null
    var backButton: ImageView? = null
    /**
     * One non-cancelable progress dialog shared by the bonus and product-sync confirmations. It is
     * created by initpDialog and handed to the request functions.
     */
    private var pDialog: ProgressDialog? = null
    private var kode_referral: MyTextView_Roboto_Regular? = null
    var namaperusahaan: RobotoTextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        // Runs before anything else so pDialog exists before any click handler calls showpDialog,
        // which dereferences it with !!.
        initpDialog()
        context = this
        val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
        val version = pInfo.versionName
        val versionCode = pInfo.versionCode
        versi = findViewById<View>(R.id.versi) as TextView
        // Shows the app version, a line break, then the stored "nama_perusahaan"; with version 1.2
        // the label reads "Versi 1.2" followed by the company name on the next line.
        versi!!.text =
            "Versi " + version + "\n" + SharedPreferencesUtility(baseContext).getValueString(
                "nama_perusahaan"
            )
        versitop = findViewById<View>(R.id.versitop) as MyTextView_Roboto_Regular
        versitop!!.text = "Versi $version"
        upgrade = findViewById<View>(R.id.upgrade) as Button
        verified = findViewById<View>(R.id.verified) as LinearLayout
        photo = findViewById<View>(R.id.photo) as ImageView?
        Tools.displayImageOriginal(
            baseContext,
            photo,
            Constants.LINK_FOTO_PROFILE + SharedPreferencesUtility(baseContext).getValueString("username") + ".jpg"
        )
        // Only the value "1" swaps the upgrade button for the verified badge; any other value,
        // including a missing one, leaves the layout's defaults in place.
        if (SharedPreferencesUtility(baseContext).getValueString("upgrade") == "1") {
            upgrade!!.invisible()
            verified!!.visible()
        }
        // Only a stored "yes" reveals the five admin boxes and attaches click handlers to four of
        // them. The sync box's handler is attached further down for every user, so this branch is
        // what makes that box visible.
        if (SharedPreferencesUtility(baseContext).getValueString("masteradmin") == "yes") {
            (findViewById<View>(R.id.box_sync_produk) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.box_config) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.box_laporan) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.box_cms) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.box_wa_gateway) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.box_cms) as LinearLayout).setOnClickListener { v: View? ->
                startActivity(
                    Intent(
                        baseContext,
                        LandingPageNews::class.java
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "CMS Aplikasi")
                        .putExtra(
                            "link_news", Constants.LINK_WEBVIEW_CMS + "?accesstoken=" + SharedPreferencesUtility(
                                baseContext
                            ).getValueString("accesstoken")
                        )
                )
            }
            (findViewById<View>(R.id.box_config) as LinearLayout).setOnClickListener { v: View? ->
                startActivity(
                    Intent(
                        baseContext,
                        MyConfigActivity::class.java
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Seting konfigurasi aplikasi")
                )
            }
            (findViewById<View>(R.id.box_wa_gateway) as LinearLayout).setOnClickListener { v: View? ->
                startActivity(
                    Intent(
                        baseContext,
                        LandingPageNews::class.java
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "Tautkan Perangkat Whatsapp")
                        .putExtra(
                            "link_news",
                            SharedPreferencesUtility(baseContext).getValueString("link_api_wa_gateway") + "/wa/start-session?session=" + SharedPreferencesUtility(
                                baseContext
                            ).getValueString("session_api_wa") + "&scan=true"
                        )
                )
            }
            (findViewById<View>(R.id.box_laporan) as LinearLayout).setOnClickListener { v: View? ->
                startActivity(
                    Intent(
                        baseContext,
                        DataLaporan::class.java
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
        kode_referral = findViewById<View>(R.id.kode_referral) as MyTextView_Roboto_Regular
        // The referral code is shown only to accounts whose "upgrade" value is "1", the same check
        // that shows the verified badge.
        if (SharedPreferencesUtility(baseContext).getValueString("upgrade") == "1") {
            kode_referral!!.visible()
        }
        pintrx = findViewById<View>(R.id.pintrx) as SwitchCompat
        // The switch is preset only when the stored value is exactly "yes" or "no"; any other
        // value leaves the layout's default state.
        if (SharedPreferencesUtility(baseContext).getValueString("set_status_lock_app") == "yes") {
            pintrx!!.setChecked(true)
        } else if (SharedPreferencesUtility(baseContext).getValueString("set_status_lock_app") == "no") {
            pintrx!!.setChecked(false)
        }
        // The listener is attached after the preset above, so setting the initial state does not
        // write back to preferences. Each toggle writes the same "yes" or "no" to both
        // "set_status_lock_app" and "status_lock_app".
        pintrx!!.setOnCheckedChangeListener { compoundButton, check ->
            if (check == true) {
                SharedPreferencesUtility(baseContext).save("set_status_lock_app", "yes")
                SharedPreferencesUtility(baseContext).save("status_lock_app", "yes")
            } else {
                SharedPreferencesUtility(baseContext).save("set_status_lock_app", "no")
                SharedPreferencesUtility(baseContext).save("status_lock_app", "no")
            }
        }
        // A stored "upgrade" of "2" opens UpgradeProsesActivity; every other value opens
        // UpgradeActivity.
        upgrade!!.setOnClickListener { view: View? ->
            if (SharedPreferencesUtility(baseContext).getValueString("upgrade") == "2") {
                startActivity(
                    Intent(
                        baseContext,
                        UpgradeProsesActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            } else {
                startActivity(
                    Intent(
                        baseContext,
                        UpgradeActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
        saldo = findViewById<View>(R.id.saldo) as TextView
        bonus = findViewById<View>(R.id.bonus) as TextView
        fullname = findViewById<View>(R.id.fullname) as MyTextView_Roboto_Regular
        username = findViewById<View>(R.id.username) as MyTextView_Roboto_Regular
        username!!.text =
            SharedPreferencesUtility(baseContext).getValueString("username")
        // The label and the copy handler below both read "referral_id" from preferences, not from
        // this view's text.
        kode_referral!!.text =
            SharedPreferencesUtility(baseContext).getValueString("referral_id")
        kode_referral!!.setOnClickListener { v: View? ->
            val clipboard =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText(
                    "kode_referral",
                    SharedPreferencesUtility(baseContext).getValueString("referral_id")
                )
            // The copy goes into the system clipboard under the label "kode_referral", and a
            // success toast confirms it.
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext, "Kode referral Berhasil di copy!", Toast.LENGTH_SHORT, true)
                .show()
        }
        txt = findViewById<View>(R.id.txt) as TextView
        // toString on a missing "titlebar" extra yields the text "null", which is what the title
        // then shows.
        txt!!.text = intent.getStringExtra("titlebar").toString()
        backButton = findViewById<View>(R.id.backButton) as ImageView
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and removes the
        // activities above it, instead of stacking a new copy. This is the same navigation
        // onBackPressed performs.
        backButton!!.setOnClickListener { v: View? ->
            startActivity(
                Intent(
                    baseContext,
                    MainActivity::class.java
                )
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("activity", true)
            )
        }
        (findViewById<View>(R.id.logout) as LinearLayout).setOnClickListener { v: View? ->
            val builder =
                AlertDialog.Builder(this)
            builder.setTitle("Confirmation!")
            builder.setMessage("Apakah Anda yakin akan keluar dari Aplikasi?")
            // On confirmation the stored account values are cleared, "isFirstRun" in the
            // "PREFERENCE" file is set back to true, and SplashScreen starts with "issplash". This
            // screen then finishes so back does not return to it.
            builder.setPositiveButton("YA KELUAR") { dialog, which ->
                SharedPreferencesUtility(baseContext).clearSharedPreference()
                getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .edit().putBoolean("isFirstRun", true)
                    .apply()
                startActivity(
                    Intent(
                        baseContext,
                        SplashScreen::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("issplash", true)
                )
                finish()
            }
            builder.setNegativeButton("TIDAK", null)
            builder.show()
        }
        (findViewById<View>(R.id.editprofile) as LinearLayout).setOnClickListener { v: View? ->
            startActivity(
                Intent(
                    baseContext,
                    FormEditProfile::class.java
                )
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Edit Profile")
            )
        }
        (findViewById<View>(R.id.box_chat_wa) as LinearLayout).setOnClickListener { v: View? ->
            val url =
                "https://api.whatsapp.com/send?phone=" + SharedPreferencesUtility(baseContext).getValueString(
                    "cswa"
                ) + "&text=Assalamualaikum,,"
            // The support number "cswa" and a greeting go into the query of a WhatsApp send link,
            // which is opened with a plain VIEW intent.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
        (findViewById<View>(R.id.box_chat_tel) as LinearLayout).setOnClickListener { v: View? ->
            openTelegram(
                this,
                SharedPreferencesUtility(baseContext).getValueString("cstele")!!
            )
        }
        (findViewById<View>(R.id.privacy) as LinearLayout).setOnClickListener { v: View? ->
            startActivity(
                Intent(
                    baseContext,
                    LandingPageNews::class.java
                )
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Privacy & Policy")
                    .putExtra(
                        "link_news",
                        Constants.LINK_WEBVIEW_PAGES + "?id=1&accesstoken=" + SharedPreferencesUtility(
                            baseContext
                        ).getValueString("accesstoken")
                    )
            )
        }
        (findViewById<View>(R.id.about) as LinearLayout).setOnClickListener { v: View? ->
            startActivity(
                Intent(
                    baseContext,
                    LandingPageNews::class.java
                )
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "About Us")
                    .putExtra(
                        "link_news",
                        Constants.LINK_WEBVIEW_PAGES + "?id=2&accesstoken=" + SharedPreferencesUtility(
                            baseContext
                        ).getValueString("accesstoken")
                    )
            )
        }
        (findViewById<View>(R.id.box_referral) as LinearLayout).setOnClickListener { view: View? ->
            if (SharedPreferencesUtility(baseContext).getValueString("upgrade") == "1") {
                // Referral, bonus, product-margin and downline features all repeat this check:
                // "upgrade" must be "1", otherwise an error toast is shown and nothing opens.
                startActivity(
                    Intent(
                        baseContext,
                        ReferActivity::class.java
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            } else {
                Toasty.error(
                    baseContext,
                    "Maaf, Fitur ini hanya untuk akun upgrade yang terverifikasi.",
                    Toast.LENGTH_SHORT,
                    true
                ).show()
            }
        }
        (findViewById<View>(R.id.box_bonus) as LinearLayout).setOnClickListener { view: View? ->
            if (SharedPreferencesUtility(baseContext).getValueString("upgrade") == "1") {
                // A custom dialog is built on each tap, with no title bar and a transparent window
                // background, so only the layout's own shape is visible.
                val dialog = Dialog(this@MyAccountActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_daily_bonus)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.findViewById<View>(R.id.tvTitle).visibility = View.VISIBLE
                // The bonus label is turned back into a number by dropping "Rp " and the dot
                // separators; "Rp 12.500" becomes 12500, which is above zero and selects the
                // collected-bonus image and title. "Rp 0" selects the other branch, and any
                // character left after stripping makes toInt throw.
                if (bonus!!.text.toString().replace("Rp ", "")
                        .replace(".", "").toInt() > 0
                ) {
                    dialog.findViewById<View>(R.id.imagebonus).visibility = View.VISIBLE
                    val dialogTitle: TextView = dialog.findViewById<View>(R.id.tvTitle) as TextView
                    dialogTitle.text = "Selamat bonus Anda saat ini sudah terkumpul"
                    (dialog.findViewById<View>(R.id.tvMessage) as TextView).text = bonus!!.text
                        .toString()
                } else {
                    dialog.findViewById<View>(R.id.imagenobonus).visibility =
                        View.VISIBLE
                    val dialogTitle: TextView = dialog.findViewById<View>(R.id.tvTitle) as TextView
                    dialogTitle.text = "Ayo tingkatkan lagi transaksi Anda"
                    (dialog.findViewById<View>(R.id.tvMessage) as TextView).text = bonus!!.text
                        .toString()
                }
                // Withdrawal is possible from both branches; the OK button always asks for a
                // second confirmation first.
                dialog.findViewById<View>(R.id.btnOK).setOnClickListener { v: View? ->
                    val builder =
                        AlertDialog.Builder(this@MyAccountActivity)
                    builder.setTitle("Confirmation!")
                    builder.setMessage(
                        "Untuk melihat laporan tarik bonus silahkan cek di menu history transfer deposit.\n\nYakin Anda akan menarik bonus sekarang ke saldo deposit?"
                    )
                    builder.setPositiveButton(
                        "Ya Tarik"
                    ) { dialogs, which ->
                        showpDialog()
                        // The progress dialog is shown before the request and handed to it. The
                        // bonus dialog is dismissed right away, without waiting for the request to
                        // finish.
                        postTukarBonus(baseContext, pDialog!!)
                        dialog.dismiss()
                    }
                    builder.setNegativeButton("Tidak", null)
                    builder.show()
                }
                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
            } else {
                Toasty.error(
                    baseContext,
                    "Maaf, Fitur ini hanya untuk akun upgrade yang terverifikasi.",
                    Toast.LENGTH_SHORT,
                    true
                ).show()
            }
        }
        (findViewById<View>(R.id.box_sync_produk) as LinearLayout).setOnClickListener { view: View? ->

            //Membuat sebuah dialog
            val dialog = Dialog(this@MyAccountActivity)
            // A new sync dialog is built on each tap, and its two count labels are bound into the
            // fields above so LoadJumlahProdukDigiflaz can fill them.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_sync_update_produk)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            totalprodukprepaid = dialog.findViewById<View>(R.id.totalprodukprepaid) as TextView
            totalprodukpasca = dialog.findViewById<View>(R.id.totalprodukpasca) as TextView
            dialog.findViewById<View>(R.id.btnPasca).setOnClickListener { v: View? ->
                val builder =
                    AlertDialog.Builder(this@MyAccountActivity)
                builder.setTitle("Confirmation!")
                builder.setMessage(
                    "Untuk menambahkan atau update produk secara otomatis yang di hasilkan dari web digiflazz.\n\nYakin Anda akan mengaupdate data produk dari digiflazz?"
                )
                builder.setPositiveButton(
                    "Ya Update Sekarang"
                ) { dialogInterface, which ->
                    showpDialog()
                    // The "pasca" and "prepaid" buttons differ only in the type string passed to
                    // postUpdateProdukDigiFlazz; both show the shared progress dialog first and
                    // close the sync dialog at once.
                    postUpdateProdukDigiFlazz(baseContext, pDialog!!, "pasca")
                    dialog.dismiss()
                }
                builder.setNegativeButton(
                    "Tidak",
                    null
                ) //membuat tombol batal
                builder.show()
            }
            dialog.findViewById<View>(R.id.btnPrepaid).setOnClickListener { v: View? ->
                val builder =
                    AlertDialog.Builder(this@MyAccountActivity)
                builder.setTitle("Confirmation!")
                builder.setMessage(
                    "Untuk menambahkan atau update produk secara otomatis yang di hasilkan dari web digiflazz.\n\nYakin Anda akan mengaupdate data produk dari digiflazz?"
                )
                builder.setPositiveButton(
                    "Ya Update Sekarang"
                ) { dialogInterface, which ->
                    showpDialog()
                    postUpdateProdukDigiFlazz(baseContext, pDialog!!, "prepaid")
                    dialog.dismiss()
                }
                builder.setNegativeButton("Tidak", null)
                builder.show()
            }
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
            // Product counts are requested after the dialog is shown, so the labels first show
            // their layout text and are then filled by the loader.
            if (baseContext != null) {
                LoadJumlahProdukDigiflaz(
                    baseContext,
                    totalprodukprepaid!!,
                    totalprodukpasca!!
                )
            }
        }
        (findViewById<View>(R.id.edit_pin) as LinearLayout).setOnClickListener { v: View? ->
            startActivity(
                Intent(baseContext, pinLockApp::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("issplash", true)
                    .putExtra("act", "edit_pin")
            )
        }

        //status_laba_produk_custom
        if (SharedPreferencesUtility(baseContext).getValueString("bisasetinglabadownline") == "masteragen") {
            // Only the value "masteragen" wires the product-margin and downline boxes; any other
            // value hides both, so the upgrade check inside them applies only to that group.
            val boxlabaproduk = findViewById<View>(R.id.box_laba_produk) as LinearLayout
            boxlabaproduk.setOnClickListener({ v: View? ->
                if (SharedPreferencesUtility(baseContext).getValueString("upgrade") == "1") {
                    startActivity(
                        Intent(
                            baseContext,
                            MyProductCategoryActivity::class.java
                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("titlebar", "Seting laba produk downline")
                    )
                } else {
                    Toasty.error(
                        baseContext,
                        "Maaf, Fitur ini hanya untuk akun upgrade yang terverifikasi.",
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                }
            })
            val boxlistdownline = findViewById<View>(R.id.box_list_downline) as LinearLayout
            boxlistdownline.setOnClickListener({ v: View? ->
                if (SharedPreferencesUtility(baseContext).getValueString("upgrade") == "1") {
                    // The current "accountid" is saved as "user_id_y" before the list opens and is
                    // also passed as the "user_id" extra. If "accountid" is missing, toString
                    // stores the text "null".
                    val preferences = SharedPreferencesUtility(baseContext)
                    preferences.save(
                        "user_id_y",
                        SharedPreferencesUtility(baseContext).getValueString("accountid").toString()
                    )
                    startActivity(
                        Intent(
                            baseContext,
                            ListDataDownline::class.java
                        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra(
                                "user_id",
                                SharedPreferencesUtility(baseContext).getValueString("accountid")
                            )
                            .putExtra("titlebar", "List data downline")
                    )
                } else {
                    Toasty.error(
                        baseContext,
                        "Maaf, Fitur ini hanya untuk akun upgrade yang terverifikasi.",
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                }
            })
        } else {
            (findViewById<View>(R.id.box_laba_produk) as LinearLayout).visibility = View.GONE
            (findViewById<View>(R.id.box_list_downline) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Creates the progress dialog with the loading message; setCancelable(false) keeps back
     * presses from closing it while a request runs.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle).apply {
            setMessage(getString(R.string.msg_loading))
            setCancelable(false)
        }
    }

    /**
     * The isShowing check keeps a second confirmation from calling show on a dialog that is
     * already on screen. Both this and hidepDialog require initpDialog to have run first.
     */
    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Runs after onCreate and on every return to this screen, so balance, bonus, full name and the
     * profile photo are reloaded, for example after editing the profile. The two null arguments
     * and swiperefresh are passed through to LoadSaldoUser as they stand.
     */
    override fun onResume() {
        super.onResume()
        LoadSaldoUser(
            baseContext,
            saldo!!,
            bonus!!,
            fullname!!,
            null,
            swiperefresh,
            null,
            null
        )
        Tools.displayImageOriginal(
            baseContext,
            photo,
            Constants.LINK_FOTO_PROFILE + SharedPreferencesUtility(baseContext).getValueString("username") + ".jpg"
        )
    }

    /**
     * super.onBackPressed finishes this screen, and MainActivity is then brought forward with the
     * same flags and "activity" extra as the back button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(
            Intent(
                baseContext,
                MainActivity::class.java
            )
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("activity", true)
        )
    }

    /**
     * Opens a Telegram chat for userName with a greeting. It picks the one app that handles the
     * t.me link but not the first link, and otherwise leaves the choice to the system. Nothing
     * starts when no app resolves the final intent. The cstele value passed in uses !!, so a
     * missing value throws before this runs.
     */
    fun openTelegram(activity: Activity, userName: String) {
        val general = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://t.com/$userName?text=Assalamualaikum")
        )
        // Package names of every app that opens the first link; these are treated as general
        // handlers and excluded below.
        val generalApps: MutableSet<String?> =
            HashSet()
        val generalActivities = activity.packageManager.queryIntentActivities(
            general, 0
        )
        for (info in generalActivities) {
            if (info.activityInfo.packageName != null) generalApps.add(info.activityInfo.packageName)
        }
        // Counts the apps that handle the t.me link and are not in the general set. setPackage
        // below leaves the intent aimed at the last one counted.
        var cnt = 0
        val telegram = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://t.me/$userName?text=Assalamualaikum,,")
        )
        val telegramActivities = activity.packageManager.queryIntentActivities(telegram, 0)
        //check if telegram intent exists
        if (!telegramActivities.isEmpty()) {
            for (info in telegramActivities) {
                // Example: if a browser opens both links and one chat app opens only the t.me
                // link, cnt ends at 1 and the intent targets the chat app. With two such apps cnt
                // is 2, so the package is cleared and the system chooses.
                if (info.activityInfo.packageName != null && !generalApps.contains(info.activityInfo.packageName)) {
                    cnt++
                    telegram.setPackage(info.activityInfo.packageName)
                }
            }
        }

        //target the handler directly only when exactly one app handles the link but not the generic one
        if (cnt != 1) telegram.setPackage(null)
        //launch the activity
        if (telegram.resolveActivity(activity.packageManager) != null) activity.startActivity(
            telegram
        )
    }
}
