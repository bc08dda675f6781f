/*
 * Robolectric tests that drive My Account and the downline screens against Backend, reading its
 * state back to check what the screens sent. account() opens the dashboard, picks the account tab,
 * builds MyAccountActivity from the Intent that next() returns, and waits until the name is filled
 * in. tap() clicks a box and returns the Intent of the screen it started; a screen is built from
 * that Intent only when its own behaviour is under test. Responses arrive asynchronously, so every
 * check that depends on one waits in Backend.idleUntil first.
 */
package com.cylenor.amanah

import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.ppob.ListDataDownline
import com.cylenor.amanah.webviews.LandingPageNews
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.net.URL

/** My Account and the downlines, opened from the dashboard's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the same stored values the app writes, so session and lock settings can be asserted
     * directly.
     */
    private val prefs = SharedPreferencesUtility(app)

    @Before
    fun setUp() {
        Backend.url
        // Every test begins from the state that reset() sets.
        Backend.reset()
    }

    /** My Account as the bottom navigation opens it, once its balance and name are in. */
    private fun account(): MyAccountActivity {
        // Selecting this bottom navigation item makes the dashboard start My Account, and next()
        // then yields that Intent.
        dashboard().get().findViewById<BottomNavigationView>(R.id.bottomButton).selectedItemId = R.id.account
        val account = Robolectric.buildActivity(MyAccountActivity::class.java, next(MyAccountActivity::class.java)).setup().get()
        // Waits for the profile response; before it arrives, fullname is still empty.
        Backend.idleUntil { text(account, R.id.fullname).isNotEmpty() }
        return account
    }

    /**
     * Presses the positive button of the newest AlertDialog, which is the confirm step asked for
     * by logout, bonus withdrawal and product sync.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Taps a box of My Account and answers the screen it opens. */
    private fun MyAccountActivity.tap(id: Int, type: Class<*>): Intent {
        findViewById<View>(id).performClick()
        return next(type)
    }

    @Test
    fun profileBalanceAndBonus() {
        val account = account()
        assertEquals("My Account", text(account, R.id.txt))
        assertEquals("Admin Contoh 081200000001 MBC0001", text(account, R.id.fullname) + " " + text(account, R.id.username) + " " + text(account, R.id.kode_referral))
        // The balance is shown with comma grouping, whereas the downline totals below use a dot.
        assertEquals("Rp 1,000,000 Rp 150", text(account, R.id.saldo) + " " + text(account, R.id.bonus))
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.verified).visibility)
        assertEquals("Edit Profile", account.tap(R.id.editprofile, FormEditProfile::class.java).getStringExtra("titlebar"))
    }

    @Test
    fun theLockSwitchSetsTheAutoLock() {
        val lock = account().findViewById<SwitchCompat>(R.id.pintrx)
        // Each click flips the switch, and both set_status_lock_app and status_lock_app follow it:
        // "yes" when on, "no" when off.
        lock.performClick()
        assertEquals("yes yes", prefs.getValueString("set_status_lock_app") + " " + prefs.getValueString("status_lock_app"))
        lock.performClick()
        assertEquals("no no", prefs.getValueString("set_status_lock_app") + " " + prefs.getValueString("status_lock_app"))
    }

    @Test
    fun logoutClearsTheSessionAndStartsAgain() {
        val account = account()
        account.findViewById<View>(R.id.logout).performClick()
        confirm()
        // Logout starts SplashScreen with issplash set to true, removes the access token, sets
        // isFirstRun in the PREFERENCE file and finishes My Account.
        assertTrue(next(SplashScreen::class.java).getBooleanExtra("issplash", false))
        assertNull(prefs.getValueString("accesstoken"))
        assertTrue(app.getSharedPreferences("PREFERENCE", 0).getBoolean("isFirstRun", false) && account.isFinishing)
    }

    @Test
    fun contactsPagesReferralAndEditPin() {
        val account = account()
        account.findViewById<View>(R.id.box_chat_wa).performClick()
        assertEquals("https://api.whatsapp.com/send?phone=6281200000099&text=Assalamualaikum,,", opened().dataString)
        val telegram = ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity")
        // Registers an activity in the Telegram package for t.me links so the chat Intent can
        // resolve. The test then expects the Intent to target that package.
        shadowOf(app.packageManager).addActivityIfNotPresent(telegram)
        shadowOf(app.packageManager).addIntentFilterForActivity(telegram, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataAuthority("t.me", null) })
        account.findViewById<View>(R.id.box_chat_tel).performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals("org.telegram.messenger https://t.me/cs_contoh?text=Assalamualaikum,,", chat.`package` + " " + chat.dataString)

        // The seeded session's token. It is appended after the page id for both privacy (id=1) and
        // about (id=2).
        val token = "accesstoken=seed-token-081200000001"
        assertEquals(Constants.LINK_WEBVIEW_PAGES + "?id=1&" + token, account.tap(R.id.privacy, LandingPageNews::class.java).getStringExtra("link_news"))
        assertEquals(Constants.LINK_WEBVIEW_PAGES + "?id=2&" + token, account.tap(R.id.about, LandingPageNews::class.java).getStringExtra("link_news"))
        account.tap(R.id.box_referral, ReferActivity::class.java)
        // The edit_pin box opens pinLockApp with act set to "edit_pin".
        assertEquals("edit_pin", account.tap(R.id.edit_pin, pinLockApp::class.java).getStringExtra("act"))
    }

    @Test
    fun withdrawTheBonusToTheBalance() {
        val account = account()
        account.findViewById<View>(R.id.box_bonus).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Selamat bonus Anda saat ini sudah terkumpul Rp 150",
            dialog.findViewById<TextView>(R.id.tvTitle).text.toString() + " " + dialog.findViewById<TextView>(R.id.tvMessage).text)
        dialog.findViewById<View>(R.id.btnOK).performClick()
        confirm()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Bonus Rp 150 masuk ke saldo deposit." }
        val admin = Backend.state().getJSONArray("users").getJSONObject(0)
        // After the backend moves the bonus: saldo 1000000 + 150 = 1000150, and bonus drops to 0.
        assertEquals(1000150 to 0, admin.getInt("saldo") to admin.getInt("bonus"))
    }

    @Test
    fun offlineTheBonusWithdrawalWarnsWithoutBlocking() {
        val account = account()
        // With no active network, CheckConnectivity reports no connection. The withdrawal must
        // then show the offline toast and leave no dialog showing.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        account.findViewById<View>(R.id.box_bonus).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
        confirm()
        // Waits for any toast, then checks its text.
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Periksa koneksi internet Anda!", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theMasterAdminCountsAndSyncsTheProducts() {
        account().findViewById<View>(R.id.box_sync_produk).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val products = Backend.state().getJSONObject("products")
        // The count fields fill from the backend. Once totalprodukpasca has text, the prepaid
        // count must equal the length of the seeded prepaid array.
        Backend.idleUntil { dialog.findViewById<TextView>(R.id.totalprodukpasca).text.isNotEmpty() }
        assertEquals(products.getJSONArray("prepaid").length().toString(), dialog.findViewById<TextView>(R.id.totalprodukprepaid).text.toString())
        dialog.findViewById<View>(R.id.btnPrepaid).performClick()
        confirm()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Update produk prepaid selesai") == true }
        // Confirming a prepaid sync records an entry of type "prepaid" in product_syncs.
        assertEquals("prepaid", Backend.state().getJSONArray("product_syncs").getJSONObject(0).getString("type"))
    }

    @Test
    fun theMasterAdminsSettingsCmsWhatsAppGatewayReportsAndMarkup() {
        // These config values are written straight to the backend before My Account opens, so the
        // screen loads them and saves session_api_wa to prefs.
        post("method/post_edit_config", session().put("name", "link_api_wa_gateway").put("value", "https://wa.contoh.test"))
        post("method/post_edit_config", session().put("name", "session_api_wa").put("value", "mbc01"))
        val account = account()
        Backend.idleUntil { prefs.getValueString("session_api_wa") == "mbc01" }
        account.tap(R.id.box_config, MyConfigActivity::class.java)
        val cms = account.tap(R.id.box_cms, LandingPageNews::class.java).getStringExtra("link_news")!!
        // The CMS link is fetched over the network here, and its page must contain the CMS title.
        assertTrue(URL(cms).readText().contains("CMS Aplikasi Mitra Bayar Contoh"))
        // This link is built from link_api_wa_gateway and session_api_wa.
        assertEquals("https://wa.contoh.test/wa/start-session?session=mbc01&scan=true",
            account.tap(R.id.box_wa_gateway, LandingPageNews::class.java).getStringExtra("link_news"))
        account.tap(R.id.box_laporan, DataLaporan::class.java)
        account.tap(R.id.box_laba_produk, MyProductCategoryActivity::class.java)
    }

    /** The downline list as My Account opens it, loaded. */
    private fun downlines(intent: Intent): Pair<ActivityController<ListDataDownline>, RecyclerView> {
        val screen = Robolectric.buildActivity(ListDataDownline::class.java, intent).setup()
        val list = screen.get().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for at least one row, so callers always get a loaded list.
        Backend.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        return screen to list
    }

    @Test
    fun downlinesWithTotalsSearchAndADownlinesDetailAndItsOwnDownlines() {
        val (controller, list) = downlines(account().tap(R.id.box_list_downline, ListDataDownline::class.java))
        val screen = controller.get()
        // The seeded admin has one direct downline, holding Rp 250.000.
        assertEquals("1 Rp 250.000", text(screen, R.id.total_users) + " " + text(screen, R.id.total_deposit))
        screen.searchView!!.showSearch()
        screen.searchView!!.setQuery("joko", true)
        // A query with no match shows box_empty; the query "rina" then narrows the list to one
        // row.
        Backend.idleUntil { screen.findViewById<View>(R.id.box_empty).visibility == View.VISIBLE }
        screen.searchView!!.setQuery("rina", true)
        Backend.idleUntil { list.adapter?.itemCount == 1 }

        row(list, 0).performClick()
        val detail = Robolectric.buildActivity(DetailDataDownline::class.java, next(DetailDataDownline::class.java)).setup().get()
        // Rina's detail reports one downline of her own, Joko, who appears in her sub-list as
        // Nonaktif.
        Backend.idleUntil { text(detail, R.id.total_downline) == "Jumlah downline: 1" }
        assertEquals("Rina Member 081200000002 Rp 250.000", text(detail, R.id.nama) + " " + text(detail, R.id.phone) + " " + text(detail, R.id.deposit))
        detail.findViewById<View>(R.id.lihat_downline).performClick()
        val (sub, subList) = downlines(next(ListDataDownline::class.java))
        assertEquals("Downline Rina Member", text(sub.get(), R.id.txt))
        val joko = row(subList, 0)
        assertEquals("Joko Member Nonaktif", joko.findViewById<TextView>(R.id.nama).text.toString() + " " + joko.findViewById<TextView>(R.id.status).text)
    }

    @Test
    fun addADownline() {
        val (screen, list) = downlines(account().tap(R.id.box_list_downline, ListDataDownline::class.java))
        shadowOf(screen.get()).clickMenuItem(R.id.add_downline)
        val add = Robolectric.buildActivity(AddDownlineActivity::class.java, next(AddDownlineActivity::class.java)).setup().get()
        // Pausing the list while the form is open, then resuming it, mirrors leaving the screen
        // and coming back. After resume the list must show two rows.
        screen.pause()
        add.findViewById<EditText>(R.id.phone).setText("081355555555")
        add.findViewById<EditText>(R.id.fullname).setText("Sari Baru")
        add.findViewById<EditText>(R.id.password).setText("rahasia")
        add.findViewById<View>(R.id.simpan).performClick()
        Backend.idleUntil { add.isFinishing }
        assertEquals("Downline berhasil ditambahkan!", ShadowToast.getTextOfLatestToast())
        screen.resume()
        Backend.idleUntil { list.adapter?.itemCount == 2 }
        // The new member is the fourth user, at index 3, with the admin's phone number as upline.
        assertEquals("081200000001", Backend.state().getJSONArray("users").getJSONObject(3).getString("upline"))
    }

    @Test
    fun aLongDownlineListScrolledWhileARefreshIsPending() {
        // Signs up twelve members (i = 10 to 21) with the admin's referral code. Together with
        // Rina this gives 13 direct downlines.
        for (i in 10..21) post("method/signup", JSONObject().put("username", "0813000000$i").put("fullname", "Member $i")
            .put("password", "rahasia").put("referral_id", "MBC0001"))
        val (screen, list) = downlines(account().tap(R.id.box_list_downline, ListDataDownline::class.java))
        Backend.idleUntil { list.adapter?.itemCount == 13 }
        // Starts a refresh and scrolls 3000 px before its response arrives. The count must still
        // be 13 afterwards, with no rows lost or doubled.
        refresh(screen.get().findViewById(R.id.swiperefresh))
        list.scrollBy(0, 3000)
        Backend.idleUntil { list.adapter?.itemCount == 13 }
        assertEquals(13, list.adapter!!.itemCount)
    }
}
