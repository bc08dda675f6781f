package com.cylenor.amanah

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.cylenor.amanah.ppob.*
import com.cylenor.amanah.webviews.KodeBayarOmni
import com.cylenor.amanah.webviews.WebviewFix
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.time.Duration
import java.util.Calendar
import java.util.TimerTask

/** The dashboard from the app's start: balance and session, menu, banners, recent transactions, toolbar, QR, alarms. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesUtility(app)

    @Before
    fun setUp() {
        Backend.url
        Backend.reset()
    }

    /**
     * Opens the date field's picker, applies the zero-based month, and idles so the listener's new
     * range is acted on before the caller continues.
     */
    private fun pick(activity: android.app.Activity, id: Int, year: Int, month: Int, day: Int) {
        activity.findViewById<View>(id).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun balanceBonusNameAndCompanyOnResumeAndPullToRefresh() {
        val main = dashboard()
        val home = main.get()
        assertEquals("Rp 1,000,000", text(home, R.id.textView_points_activity_home))
        assertEquals("Rp 150", text(home, R.id.textView_bonus_activity_home))
        assertEquals("Konter Contoh 01", text(home, R.id.namaperusahaan))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.centangbiru).visibility)
        assertEquals("Selamat datang di Mitra Bayar Contoh. Transaksi 24 jam.", text(home, R.id.marque_scrolling_text))

        post("ppob/transfer_deposit", session().put("phone", "081200000002").put("jumlah", 100000))
        refresh(home.findViewById(R.id.swiperefresh))
        // After the refresh: 1,000,000 − 100,000 = 900,000.
        Backend.idleUntil { text(home, R.id.textView_points_activity_home) == "Rp 900,000" }
        assertEquals("Rp 900,000", text(home, R.id.textView_points_activity_home))

        post("ppob/transfer_deposit", session().put("phone", "081200000002").put("jumlah", 50000))
        // A resume re-reads the balance too: 900,000 − 50,000 = 850,000.
        main.pause().resume()
        Backend.idleUntil { text(home, R.id.textView_points_activity_home) == "Rp 850,000" }
        assertEquals("Rp 850,000", text(home, R.id.textView_points_activity_home))
    }

    @Test
    fun aSessionTheStandInNoLongerKnowsLeadsBackToLogin() {
        signIn(token = "forgotten-token")
        val main = launch()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Session habis! Mohon untuk login ulang." }
        // An expired session clears the saved token to the empty string; the deactivated case
        // below removes it altogether.
        assertEquals("", prefs.getValueString("accesstoken"))
        main.pause().resume()
        // On resume the dashboard restarts the splash, which with the empty token goes on to the
        // login screen.
        Robolectric.buildActivity(SplashScreen::class.java, next(SplashScreen::class.java)).setup()
        assertTrue(next(LoginActivity::class.java).getBooleanExtra("issplash", false))
    }

    @Test
    fun aPullToRefreshTheStandInRefusesStopsTheSpinner() {
        signIn(token = "forgotten-token")
        val home = launch().get()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Session habis! Mohon untuk login ulang." }
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Set by hand because refresh() calls the listener without the gesture that would switch
        // the spinner on.
        swipe.isRefreshing = true
        refresh(swipe)
        Backend.idleUntil { !swipe.isRefreshing }
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun aDeactivatedMemberIsLoggedOut() {
        signIn("081200000003")
        launch()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Session habis! Status Anda nonaktif." }
        assertNull(prefs.getValueString("accesstoken"))
        // Logging out also sets isFirstRun back to true, so the next start goes through the
        // first-run path.
        assertTrue(app.getSharedPreferences("PREFERENCE", 0).getBoolean("isFirstRun", false))
    }

    @Test
    fun theMenuShowsSectionsAndTilesFiltersThemAndATileOpensItsScreen() {
        val home = dashboard().get()
        val menu = home.findViewById<RecyclerView>(R.id.category)
        // Fourteen rows, sections included: row 0 is the "Prabayar" section header, not a tile.
        assertEquals(14, menu.adapter!!.itemCount)
        assertEquals("Prabayar", row(menu, 0).findViewById<TextView>(R.id.title_section).text.toString().trim())
        home.searchView!!.showSearch()
        home.searchView!!.setQuery("pln", false)
        // Filtering keeps a matching tile's section header, hence two rows: the header and the one
        // PLN tile.
        assertEquals(2, menu.adapter!!.itemCount)
        assertEquals("PLN Pascabayar", row(menu, 1).findViewById<TextView>(R.id.fitur).text.toString().trim())
        home.searchView!!.closeSearch()
        // Closing the search restores every row.
        assertEquals(14, menu.adapter!!.itemCount)

        // Each tile passes the extras its screen needs; the postpaid tile passes an empty payment
        // code for the user to fill in.
        row(menu, 1).performClick()
        assertEquals("Pulsa", next(FormOrderProdukPpobPrepaid::class.java).getStringExtra("category"))
        row(menu, 7).performClick()
        assertEquals("", next(FormOrderProdukPpobPasca::class.java).getStringExtra("kodebayar"))
        row(menu, 12).performClick()
        val omni = Robolectric.buildActivity(KodeBayarOmni::class.java, next(KodeBayarOmni::class.java)).setup().get()
        val page = URL(shadowOf(omni.findViewById<WebView>(R.id.webview)).lastLoadedUrl).readText()
        assertTrue(page, page.contains("Kode bayar deposit Admin Contoh: <b>081200000001</b>"))
        row(menu, 13).performClick()
        assertEquals(Backend.url + "webview/pages.php?id=3", next(WebviewFix::class.java).getStringExtra("link_url"))

        row(menu, 11).performClick()
        // The real tile passes a lower-case "bank" category; BankTest builds the form with "Bank".
        val intent = next(FormTransferBank::class.java)
        assertEquals("bank", intent.getStringExtra("category"))
        // The form lists banks from the saved catalogue, so it is built only once the dashboard's
        // loaders have saved both keys.
        Backend.idleUntil { prefs.getValueString("data_bank_json") != null && prefs.getValueString("markup_json") != null }
        val form = Robolectric.buildActivity(FormTransferBank::class.java, intent).setup().get()
        assertEquals("Transfer Bank", text(form, R.id.txt))
        assertEquals(10, form.findViewById<RecyclerView>(R.id.listView).adapter!!.itemCount)
    }

    @Test
    fun bannersFromTheStandInOpenTheirPage() {
        val home = dashboard().get()
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        Backend.idleUntil { pager.adapter?.count == 2 }
        // A ViewPager reorders its attached children, so the banner is found by its title instead
        // of by child index.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.judul).text == "Promo pulsa akhir pekan" }
        page.performClick()
        assertEquals(Backend.url + "webview/pages.php?id=3", next(WebviewFix::class.java).getStringExtra("link_url"))
    }

    @Test
    fun recentPrepaidTransactionsForADateRangeOpenTheTransaction() {
        val ref = post("ppob/proses_trx_prepaid", session().put("product_code", "TSEL10").put("customer_no", "081234567890"))
            .getJSONArray("response").getJSONObject(0).getJSONObject("data").getString("ref_id")
        val home = dashboard().get()
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { list.adapter?.itemCount == 1 }
        assertEquals("Telkomsel 10.000", row(list, 0).findViewById<TextView>(R.id.title).text.toString())
        // The price charged is taken from the balance drop rather than hard-coded, so a change in
        // price or markup does not break the check.
        val paid = 1_000_000 - Backend.state().getJSONArray("users").getJSONObject(0).getInt("saldo")
        assertEquals("Rp " + DecimalFormat("#,###").format(paid), row(list, 0).findViewById<TextView>(R.id.amount).text.toString())
        // The end date is moved first. Moving the start first could leave a range whose start is
        // after its end.
        pick(home, R.id.layout_date_to, 2024, 4, 31)
        pick(home, R.id.layout_date_from, 2024, 4, 1)
        // A range ending before today leaves the newly made transaction out.
        Backend.idleUntil { list.adapter?.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)
        val today = Calendar.getInstance()
        // Calendar's month is zero-based, like the picker's.
        pick(home, R.id.layout_date_to, today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH])
        Backend.idleUntil { list.adapter?.itemCount == 1 }
        row(list, 0).performClick()
        val detail = Robolectric.buildActivity(DetailTransaksiPrepaid::class.java, next(DetailTransaksiPrepaid::class.java)).setup().get()
        assertEquals(ref, text(detail, R.id.ref_id))
        assertEquals("081234567890", text(detail, R.id.customer_no))
    }

    @Test
    fun theShortcutsOpenBalanceMovementsTransferAndTopUp() {
        val home = dashboard().get()
        home.findViewById<View>(R.id.trf_bank).performClick()
        assertEquals("Histori mutasi deposit", next(HistoriMutasiSaldo::class.java).getStringExtra("titlebar"))
        home.findViewById<View>(R.id.transfer_deposit).performClick()
        // The transfer shortcut opens the form with an empty scanner_result, no recipient being
        // scanned yet.
        assertEquals("", next(TransferDeposit::class.java).getStringExtra("scanner_result"))
        home.findViewById<View>(R.id.iv_top_up).performClick()
        assertEquals("Form Request Deposit", next(TopupDeposit::class.java).getStringExtra("titlebar"))
    }

    @Test
    fun bottomNavigationHomeHistoriesLockAndAccount() {
        // Each pair is an account number and a bank code. Each transfer needs a ref1 from an
        // inquiry first, so two inquiries and two transfers are made.
        for (account in listOf("1234567890" to "bca", "0987654321" to "bni")) {
            val ref1 = post("ppob/cek_data_bank", session().put("bank_code", account.second).put("account_number", account.first)
                .put("nominal", 50000)).getJSONObject("data").getString("ref1")
            post("ppob/proses_trx_transfer_bank", session().put("ref1", ref1).put("kodebank", account.second)
                .put("nomortujuan", account.first).put("jumlah", 50000))
        }
        val home = dashboard().get()
        val nav = home.findViewById<BottomNavigationView>(R.id.bottomButton)
        nav.selectedItemId = R.id.home
        shadowOf(Looper.getMainLooper()).idle()
        // Selecting home keeps or restores FragmentDashboard in the main container.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_main_root) is FragmentDashboard)

        val histories = mapOf(R.id.h_prepaid to HistoriTransaksiPrepaid::class.java, R.id.h_pasca to HistoriTransaksiPasca::class.java,
            R.id.h_deposit to HistoriDeposit::class.java, R.id.h_trf_deposit to HistoriTransferDeposit::class.java,
            R.id.h_bonus to HistoriBonusLevelTrx::class.java, R.id.h_mutasi to HistoriMutasiSaldo::class.java,
            R.id.h_trf_bank to HistoriTransaksiBank::class.java)
        for ((id, type) in histories) {
            // Each selection of history opens a fresh bottom sheet, and the latest dialog is that
            // sheet.
            nav.selectedItemId = R.id.history
            (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(id)!!.performClick()
            // next(type) discards any other started activities until one of this class shows up.
            next(type)
        }
        val bank = Robolectric.buildActivity(HistoriTransaksiBank::class.java, Intent(app, HistoriTransaksiBank::class.java)
            .putExtra("titlebar", "Histori transfer bank")).setup().get()
        val transfers = bank.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { transfers.adapter?.itemCount == 2 }
        bank.searchView!!.showSearch()
        // Submitting the query makes the screen ask again with the search term; only the second
        // account holder's transfer matches.
        bank.searchView!!.setQuery("siti", true)
        Backend.idleUntil { transfers.adapter?.itemCount == 1 }
        assertEquals("0987654321 a.n. SITI AMINAH", row(transfers, 0).findViewById<TextView>(R.id.number).text.toString())
        // A past range leaves out both transfers made today, so the empty box appears.
        pick(bank, R.id.layout_date_from, 2024, 4, 1)
        pick(bank, R.id.layout_date_to, 2024, 4, 31)
        Backend.idleUntil { bank.findViewById<View>(R.id.box_empty).visibility == View.VISIBLE }

        nav.selectedItemId = R.id.security
        // The lock item saves "yes" under status_lock_app as it opens the PIN screen.
        next(pinLockApp::class.java)
        assertEquals("yes", prefs.getValueString("status_lock_app"))
        nav.selectedItemId = R.id.account
        assertEquals("My Account", next(MyAccountActivity::class.java).getStringExtra("titlebar"))
    }

    @Test
    fun theInboxBadgeCountsUnreadMessagesAndWhatsAppOpensTheChat() {
        val main = dashboard()
        val home = main.get()
        val menu = home.findViewById<Toolbar>(R.id.toolbar).menu
        Backend.idleUntil { menu.findItem(R.id.inbox_counter)?.isVisible == true }
        val badge = menu.findItem(R.id.inbox_counter).actionView!!.findViewById<TextView>(R.id.count_notif_badge_inbox)
        // The badge shows the two unread messages of the reset data.
        assertEquals("2", badge.text.toString())
        badge.performClick()
        // Opening the inbox lists the messages; the resume below then finds none unread, so the
        // empty icon replaces the counter.
        val inbox = Robolectric.buildActivity(MainInbox::class.java, next(MainInbox::class.java)).setup().get()
        val messages = inbox.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { messages.adapter?.itemCount == 2 }
        assertEquals("Laporan harian", row(messages, 0).findViewById<TextView>(R.id.judul).text.toString())
        main.pause().resume()
        Backend.idleUntil { menu.findItem(R.id.inbox_empty).isVisible }
        assertFalse(menu.findItem(R.id.inbox_counter).isVisible)

        // The chat item opens an external chat link with the support number and a greeting as its
        // text.
        home.onOptionsItemSelected(menu.findItem(R.id.cswa))
        val chat = opened()
        assertEquals("https://api.whatsapp.com/send?phone=6281200000099&text=Assalamualaikum,,", chat.dataString)
    }

    /** The camera is a device: the test hands the scanner the code it would read. */
    private fun scan(home: MainActivity, code: String) =
        (ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }.get(home.zXingScannerView)
            as ZXingScannerView.ResultHandler).handleResult(Result(code, null, null, BarcodeFormat.QR_CODE))

    @Test
    fun aLongCodeLogsInAWebSessionAShortOneOpensTheTransfer() {
        val home = dashboard().get()
        home.findViewById<View>(R.id.fab).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.view_qr).visibility)
        scan(home, "web-login-5f2a9c0e7b1d4e8a")
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Silahkan tunggu proses login..." }
        assertEquals(View.GONE, home.findViewById<View>(R.id.view_qr).visibility)
        val session = Backend.state().getJSONArray("web_sessions").getJSONObject(0)
        assertEquals("web-login-5f2a9c0e7b1d4e8a 081200000001", session.getString("key") + " " + session.getString("username"))

        home.findViewById<View>(R.id.fab).performClick()
        // A phone number opens the deposit transfer with the number as scanner_result.
        scan(home, "081200000002")
        assertEquals("081200000002", next(TransferDeposit::class.java).getStringExtra("scanner_result"))
    }

    @Test
    fun myQrCodeIsShownAndSharedAsAnImage() {
        val home = dashboard().get()
        home.findViewById<View>(R.id.fab).performClick()
        home.findViewById<View>(R.id.click_view_qr_code).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.view_qr_code).visibility)
        assertEquals("081200000001 Admin Contoh", text(home, R.id.qr_text) + " " + text(home, R.id.fullnames))
        // The QR bitmap is decoded with ZXing, so the check covers the generated image itself and
        // not just the text beside it.
        val qr = (home.findViewById<ImageView>(R.id.view_qr_code1).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // RGBLuminanceSource reads the ARGB pixels; decoding must give back the username.
        assertEquals("081200000001", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        val saved = ByteArrayOutputStream()
        // Captures the bytes the app writes to the first MediaStore image it inserts.
        shadowOf(home.contentResolver).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)
        home.findViewById<View>(R.id.share_qr_code).performClick()
        // Sharing starts a chooser; the share Intent sits inside it as EXTRA_INTENT.
        val chooser = opened()
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // 0xD8 is the second byte of the JPEG start-of-image marker, so the shared file is a JPEG.
        assertEquals(0xD8.toByte(), saved.toByteArray()[1])
        // The share button must be visible again after sharing.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.share_qr_code).visibility)
    }

    @Test
    fun transferDepositToADownlineEndToEnd() {
        val home = dashboard().get()
        home.findViewById<View>(R.id.transfer_deposit).performClick()
        val form = Robolectric.buildActivity(TransferDeposit::class.java, next(TransferDeposit::class.java)).setup().get()
        val downlines = form.findViewById<RecyclerView>(R.id.recyclerView)
        // The member's downline list holds one account in the reset data.
        Backend.idleUntil { downlines.adapter?.itemCount == 1 }
        row(downlines, 0).performClick()
        // Runs delayed main-looper work after the tap before the recipient's name is waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Backend.idleUntil { text(form, R.id.nama_penerima) == "Penerima: Rina Member" }
        form.findViewById<EditText>(R.id.jumlah).setText("100000")
        form.findViewById<View>(R.id.transfer).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val detail = Robolectric.buildActivity(DetailTransferDeposit::class.java, next(DetailTransferDeposit::class.java)).setup().get()
        assertEquals("Rp 100,000", text(detail, R.id.amounts))
        Backend.idleUntil { text(detail, R.id.message) == "Transfer deposit Rp 100.000 ke Rina Member (081200000002)" }
        assertEquals("Transfer deposit Rp 100.000 ke Rina Member (081200000002)", text(detail, R.id.message))
        val users = Backend.state().getJSONArray("users")
        // The sender loses 100,000 (1,000,000 → 900,000) and the downline gains it; 350,000 means
        // the downline held 250,000 before.
        assertEquals(900000 to 350000, users.getJSONObject(0).getInt("saldo") to users.getJSONObject(1).getInt("saldo"))

        for (type in listOf(HistoriTransferDeposit::class.java, HistoriMutasiSaldo::class.java)) {
            val history = Robolectric.buildActivity(type, Intent(app, type).putExtra("titlebar", "Histori")).setup().get()
            val rows = history.findViewById<RecyclerView>(R.id.recyclerView)
            // Each history's default range is today, so only this transfer shows, not the older
            // one from the reset data.
            Backend.idleUntil { rows.adapter?.itemCount == 1 }
            assertEquals(1, rows.adapter!!.itemCount)
        }
        val moves = Backend.state().getJSONArray("mutasi_saldo").let { m -> (0 until m.length()).map { m.getJSONObject(it) } }
            .filter { it.getString("type") == "transfer_deposit" }.map { it.getString("username") + " " + it.getString("mutasi") }
        // The first credit comes from the starting data; the new transfer adds a debit for the
        // sender and a credit for the downline, in that order.
        assertEquals(listOf("081200000001 credit", "081200000001 debit", "081200000002 credit"), moves)
    }

    @After
    fun noConsoleValues() = FirebaseRemoteConfig.publish(emptyMap())

    @Test
    fun remoteConfigWelcomesOffersTheUpdateAndSchedulesTheNews() {
        FirebaseRemoteConfig.publish(mapOf("welcome_message" to "Selamat datang kembali!", "status_news" to "yes",
            "minutes_schedule_news_popup" to "15", "short_desc_news" to "Promo <b>akhir pekan</b>"))
        // The saved version info is what makes the dashboard show the update dialog with this
        // text.
        for ((key, value) in listOf("versiapp" to "0.4", "infoupdateapp" to "Versi 0.4 tersedia.", "linkupdateapp" to "https://contoh.test/unduh")) prefs.save(key, value)
        val home = dashboard().get()
        assertTrue(ShadowToast.showedToast("Selamat datang kembali!"))
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.infoupdateapp)?.text.toString() == "Versi 0.4 tersedia." })

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val news = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == MyIntentService::class.java.name }
        // With the schedule set to 15 minutes, the news alarm has to fire more than 14 minutes
        // from now.
        assertTrue(news.triggerAtMs > System.currentTimeMillis() + 14 * 60_000)
        alarms.fireAlarm(news)
        // Firing the alarm only starts the service; handleIntent runs it, and idling lets the
        // dashboard show the news.
        Robolectric.buildIntentService(MyIntentService::class.java, shadowOf(app).nextStartedService).handleIntent()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog shows the news with its HTML tags rendered, so the markup is gone from the
        // text.
        assertEquals("Promo akhir pekan", (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_news)).text.toString())
    }

    @Test
    fun leavingTheAppRemindsAndLocksIt() {
        // With the lock setting on, pausing the dashboard schedules the lock alarm and the
        // reminder alarm.
        prefs.save("set_status_lock_app", "yes")
        val main = dashboard().pause()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun fire(action: String) {
            // single() makes each action's alarm unique; the started service is then run
            // synchronously.
            alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == action })
            Robolectric.buildIntentService(MyIntentServiceNotifBar::class.java, shadowOf(app).nextStartedService).handleIntent()
        }
        fire(MyIntentServiceNotifBar.ACTION_LOCK_APP)
        assertEquals("yes", prefs.getValueString("status_lock_app"))
        main.resume()
        // Resuming after the lock fired opens the PIN screen marked as coming from the splash.
        assertTrue(next(pinLockApp::class.java).getBooleanExtra("issplash", false))

        fire(MyIntentServiceNotifBar.ACTION_SEND_TEST_MESSAGE)
        val reminder = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The reminder uses the member's saved full name.
        assertEquals("Hi Admin Contoh, Ayo tingkatkan lagi transaksi Anda.", shadowOf(reminder).contentText)
        // The reminder reschedules itself, so its alarm is pending again after it fired.
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == MyIntentServiceNotifBar.ACTION_SEND_TEST_MESSAGE })
    }

    @Test
    fun aDoubleBackPressLeavesTheApp() {
        val home = dashboard().get()
        // The first back press only warns; a second one is needed to leave.
        home.onBackPressedDispatcher.onBackPressed()
        assertEquals("Klik sekali lagi untuk keluar.", ShadowToast.getTextOfLatestToast())
        home.onBackPressedDispatcher.onBackPressed()
        // Leaving starts the home screen instead of finishing into whatever is behind.
        assertTrue(opened().hasCategory(Intent.CATEGORY_HOME))
    }

    private fun camera(home: MainActivity) =
        BarcodeScannerView::class.java.getDeclaredField("mCameraHandlerThread").apply { isAccessible = true }.get(home.zXingScannerView)

    @Test
    fun aRecreatedDashboardKeepsItsQrCodeScannerAndTheCameraOnlyWhileScanning() {
        // recreate() rebuilds the activity as a configuration change would; the QR image must be
        // regenerated on the new instance.
        val main = dashboard().recreate()
        val home = main.get()
        assertTrue(home.findViewById<ImageView>(R.id.view_qr_code1).drawable is BitmapDrawable)
        // One set, since Android cancels a request made while another is pending.
        assertTrue(shadowOf(home).lastRequestedPermission.requestedPermissions.toList().containsAll(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS)))
        home.findViewById<View>(R.id.fab).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.view_qr).visibility)
        // A resume while the scanner view is open restarts the camera.
        main.pause().resume()
        assertNotNull(camera(home))
        home.findViewById<View>(R.id.qr_close).performClick()
        // Once the scanner is closed, a resume must leave the camera off.
        main.pause().resume()
        assertNull(camera(home))
    }

    @Test
    fun theBannerTimerAndRepliesGoWithTheDashboardView() {
        val home = dashboard().get()
        val fragment = home.supportFragmentManager.findFragmentById(R.id.fl_main_root) as FragmentDashboard
        // The banner timer starts only once the banners have arrived.
        Backend.idleUntil { fragment.timer != null }
        val timer = fragment.timer!!
        val fragments = home.supportFragmentManager
        fragments.beginTransaction().detach(fragment).commitNow()
        // java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
        // which shows that detaching the view cancelled it.
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }
        fragments.beginTransaction().attach(fragment).commitNow()
        // Detaching again before the reattached view's banners answer. When they arrive late, no
        // new timer may be created for the gone view.
        fragments.beginTransaction().detach(fragment).commitNow() // before the new view's banners come in
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The field still holds the cancelled timer, so the late answer set up nothing.
        assertSame(timer, fragment.timer)
    }

    @Test
    fun anotherDateRangeClearsTheTransactionsShown() {
        post("ppob/proses_trx_prepaid", session().put("product_code", "TSEL10").put("customer_no", "081234567890"))
        val home = dashboard().get()
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // childCount counts laid-out rows, so a list that only empties its adapter without
        // redrawing would still show the old row.
        Backend.idleUntil { list.childCount == 1 }
        pick(home, R.id.layout_date_to, 2024, 4, 31)
        Backend.idleUntil { list.adapter?.itemCount == 0 }
        // The rows shown must be cleared, not just the adapter's count.
        assertEquals(0, list.childCount)
        val today = Calendar.getInstance()
        pick(home, R.id.layout_date_to, today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH])
        Backend.idleUntil { list.childCount == 1 }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Offline, the date change cannot load anything, yet the list must clear at once without
        // waiting.
        connectivity.setActiveNetworkInfo(null)
        pick(home, R.id.layout_date_from, 2024, 4, 1)
        assertEquals(0, list.childCount)
    }
}

/* The app from its start, as both DashboardTest and AccountTest drive it. */

/** The session OtpActivity saves after the OTP (and the password LoginActivity keeps). */
internal fun signIn(username: String = "081200000001", token: String = "seed-token-$username") {
    val app = RuntimeEnvironment.getApplication()
    // commit() writes synchronously, so SplashScreen reads isFirstRun as false when it starts
    // right after.
    app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit()
    // accountid and user_id_y take the username's last digit: "081200000001" gives "1" and a
    // referral_id of "MBC0001".
    for ((key, value) in listOf("username" to username, "password" to "123456", "accesstoken" to token,
            "accountid" to username.takeLast(1), "user_id_y" to username.takeLast(1), "referral_id" to "MBC000" + username.takeLast(1)))
        SharedPreferencesUtility(app).save(key, value)
}

/** The next screen the app starts of this type, once the stand-in has answered. */
internal fun next(type: Class<*>): Intent {
    var intent: Intent? = null
    // Drains the app's started activities, throwing away each one of another class, until a match
    // comes or ten seconds pass. An Intent discarded here cannot be found by a later call.
    Backend.idleUntil {
        intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
        intent != null
    }
    // Fails the test with the wanted class's name if nothing matching was started in time.
    return intent ?: error("nothing started " + type.simpleName)
}

/** The dashboard as the launcher reaches it: SplashScreen loads the menu and starts MainActivity, whose balance comes in. */
internal fun dashboard(): ActivityController<MainActivity> {
    // Always signs in the first seeded member, overwriting any session a test saved before.
    signIn()
    val main = launch()
    // The full name is set only when the profile answer has arrived, so balance and session fields
    // are filled when this returns.
    Backend.idleUntil { text(main.get(), R.id.fullnamedashboard) == "Admin Contoh" }
    return main
}

internal fun launch(): ActivityController<MainActivity> {
    // A launcher Intent aimed at SplashScreen, as the home screen would send it.
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), SplashScreen::class.java)
    Robolectric.buildActivity(SplashScreen::class.java, launcher).setup()
    // MainActivity is built from the Intent the splash started, which exists only once the
    // splash's loading has finished.
    return Robolectric.buildActivity(MainActivity::class.java, next(MainActivity::class.java)).setup()
}

/** The app's next Intent to another app (system permission requests left out). */
internal fun opened() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.first { it.`package` == null }

/** A pull to refresh on swipe, as the user's gesture hands it to the screen's listener. */
internal fun refresh(swipe: SwipeRefreshLayout) =
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

internal fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** A call to the stand-in as another device of the member would make it. */
internal fun post(path: String, body: JSONObject) = (URL(Backend.url + "api/v3/" + path + ".php").openConnection() as HttpURLConnection).run {
    requestMethod = "POST"; doOutput = true
    outputStream.write(body.toString().toByteArray())
    JSONObject(inputStream.bufferedReader().readText())
}

/**
 * Matches signIn's defaults, so these calls act as the same member the dashboard is signed in as.
 */
internal fun session() = JSONObject().put("username", "081200000001").put("accesstoken", "seed-token-081200000001").put("password", "123456")

internal fun row(list: RecyclerView, position: Int): View {
    // Scrolling first lays out rows past the visible window, so their view holders exist; the idle
    // binds them.
    list.scrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
