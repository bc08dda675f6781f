package com.cylenor.amanah

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.cylenor.amanah.ppob.*
import com.cylenor.amanah.webviews.KodeBayarOmni
import com.cylenor.amanah.webviews.WebviewFix
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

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

    /** The session OtpActivity saves after the OTP (and the password LoginActivity keeps). */
    private fun signIn(username: String = "081200000001", token: String = "seed-token-$username") {
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit()
        for ((key, value) in listOf("username" to username, "password" to "123456", "accesstoken" to token,
                "accountid" to username.takeLast(1), "user_id_y" to username.takeLast(1))) prefs.save(key, value)
    }

    /** The next screen the app starts of this type, once the stand-in has answered. */
    private fun next(type: Class<*>): Intent {
        var intent: Intent? = null
        Backend.idleUntil {
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        return intent ?: error("nothing started " + type.simpleName)
    }

    /** The dashboard as the launcher reaches it: SplashScreen loads the menu and starts MainActivity, whose balance comes in. */
    private fun dashboard(): ActivityController<MainActivity> {
        signIn()
        val main = launch()
        Backend.idleUntil { text(main.get(), R.id.fullnamedashboard) == "Admin Contoh" }
        return main
    }

    private fun launch(): ActivityController<MainActivity> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreen::class.java)
        Robolectric.buildActivity(SplashScreen::class.java, launcher).setup()
        return Robolectric.buildActivity(MainActivity::class.java, next(MainActivity::class.java)).setup()
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A call to the stand-in as another device of the member would make it. */
    private fun post(path: String, body: JSONObject) = (URL(Backend.url + "api/v3/" + path + ".php").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.write(body.toString().toByteArray())
        JSONObject(inputStream.bufferedReader().readText())
    }

    private fun session() = JSONObject().put("username", "081200000001").put("accesstoken", "seed-token-081200000001").put("password", "123456")

    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun pick(activity: android.app.Activity, id: Int, year: Int, month: Int, day: Int) {
        activity.findViewById<View>(id).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun refresh(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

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
        Backend.idleUntil { text(home, R.id.textView_points_activity_home) == "Rp 900,000" }
        assertEquals("Rp 900,000", text(home, R.id.textView_points_activity_home))

        post("ppob/transfer_deposit", session().put("phone", "081200000002").put("jumlah", 50000))
        main.pause().resume()
        Backend.idleUntil { text(home, R.id.textView_points_activity_home) == "Rp 850,000" }
        assertEquals("Rp 850,000", text(home, R.id.textView_points_activity_home))
    }

    @Test
    fun aSessionTheStandInNoLongerKnowsLeadsBackToLogin() {
        signIn(token = "forgotten-token")
        val main = launch()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Session habis! Mohon untuk login ulang." }
        assertEquals("", prefs.getValueString("accesstoken"))
        main.pause().resume()
        Robolectric.buildActivity(SplashScreen::class.java, next(SplashScreen::class.java)).setup()
        assertTrue(next(LoginActivity::class.java).getBooleanExtra("issplash", false))
    }

    @Test
    fun aDeactivatedMemberIsLoggedOut() {
        signIn("081200000003")
        launch()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Session habis! Status Anda nonaktif." }
        assertNull(prefs.getValueString("accesstoken"))
        assertTrue(app.getSharedPreferences("PREFERENCE", 0).getBoolean("isFirstRun", false))
    }

    @Test
    fun theMenuShowsSectionsAndTilesFiltersThemAndATileOpensItsScreen() {
        val home = dashboard().get()
        val menu = home.findViewById<RecyclerView>(R.id.category)
        assertEquals(14, menu.adapter!!.itemCount)
        assertEquals("Prabayar", row(menu, 0).findViewById<TextView>(R.id.title_section).text.toString().trim())
        home.searchView!!.showSearch()
        home.searchView!!.setQuery("pln", false)
        assertEquals(2, menu.adapter!!.itemCount)
        assertEquals("PLN Pascabayar", row(menu, 1).findViewById<TextView>(R.id.fitur).text.toString().trim())
        home.searchView!!.closeSearch()
        assertEquals(14, menu.adapter!!.itemCount)

        row(menu, 1).performClick()
        assertEquals("Pulsa", next(FormOrderProdukPpobPrepaid::class.java).getStringExtra("category"))
        row(menu, 7).performClick()
        assertEquals("", next(FormOrderProdukPpobPasca::class.java).getStringExtra("kodebayar"))
        row(menu, 12).performClick()
        val omni = Robolectric.buildActivity(KodeBayarOmni::class.java, next(KodeBayarOmni::class.java)).setup().get()
        assertEquals(Backend.url + "webview/kode_bayar.php?accesstoken=seed-token-081200000001",
            shadowOf(omni.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        row(menu, 13).performClick()
        assertEquals(Backend.url + "webview/pages.php?id=3", next(WebviewFix::class.java).getStringExtra("link_url"))

        row(menu, 11).performClick()
        val intent = next(FormTransferBank::class.java)
        assertEquals("bank", intent.getStringExtra("category"))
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
        pick(home, R.id.layout_date_to, 2024, 4, 31)
        pick(home, R.id.layout_date_from, 2024, 4, 1)
        Backend.idleUntil { list.adapter?.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)
        val today = Calendar.getInstance()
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
        assertEquals("", next(TransferDeposit::class.java).getStringExtra("scanner_result"))
        home.findViewById<View>(R.id.iv_top_up).performClick()
        assertEquals("Form Request Deposit", next(TopupDeposit::class.java).getStringExtra("titlebar"))
    }

    @Test
    fun bottomNavigationHomeHistoriesLockAndAccount() {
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
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_main_root) is FragmentDashboard)

        val histories = mapOf(R.id.h_prepaid to HistoriTransaksiPrepaid::class.java, R.id.h_pasca to HistoriTransaksiPasca::class.java,
            R.id.h_deposit to HistoriDeposit::class.java, R.id.h_trf_deposit to HistoriTransferDeposit::class.java,
            R.id.h_bonus to HistoriBonusLevelTrx::class.java, R.id.h_mutasi to HistoriMutasiSaldo::class.java,
            R.id.h_trf_bank to HistoriTransaksiBank::class.java)
        for ((id, type) in histories) {
            nav.selectedItemId = R.id.history
            (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(id)!!.performClick()
            next(type)
        }
        val bank = Robolectric.buildActivity(HistoriTransaksiBank::class.java, Intent(app, HistoriTransaksiBank::class.java)
            .putExtra("titlebar", "Histori transfer bank")).setup().get()
        val transfers = bank.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { transfers.adapter?.itemCount == 2 }
        bank.searchView!!.showSearch()
        bank.searchView!!.setQuery("siti", true)
        Backend.idleUntil { transfers.adapter?.itemCount == 1 }
        assertEquals("0987654321 a.n. SITI AMINAH", row(transfers, 0).findViewById<TextView>(R.id.number).text.toString())
        pick(bank, R.id.layout_date_from, 2024, 4, 1)
        pick(bank, R.id.layout_date_to, 2024, 4, 31)
        Backend.idleUntil { bank.findViewById<View>(R.id.box_empty).visibility == View.VISIBLE }

        nav.selectedItemId = R.id.security
        next(pinLockApp::class.java)
        assertEquals("yes", prefs.getValueString("status_lock_app"))
        nav.selectedItemId = R.id.account
        assertEquals("My Account", next(MyAccountActivity::class.java).getStringExtra("titlebar"))
    }
}
