/*
 * Drives the postpaid bill flow end to end under Robolectric: browsing billers in the order form,
 * filling the customer number, checking a bill in a bottom sheet, paying it through the checkout,
 * following the payment's detail and receipt, editing a fee as master admin, and browsing the
 * history. Each test starts from setUp, which resets the Backend and waits until both the price
 * and the markup catalogues are cached in preferences, since the form's rows come from that cache.
 * The helpers chain: openForm or openCheckOut builds an activity, rows lays out its list, and pay
 * feeds the Intent it captures into the detail and history tests. Backend.idleUntil is handed the
 * condition the next assertions depend on, so asynchronous answers are in place before they are
 * read.
 */
package com.cylenor.amanah

import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylenor.amanah.app.LoadDataMarkupProduk
import com.cylenor.amanah.app.LoadDataPriceProdukPasca
import com.cylenor.amanah.data.preference.AppPreference
import com.cylenor.amanah.ppob.CheckOutPasca
import com.cylenor.amanah.ppob.DetailTransaksiPasca
import com.cylenor.amanah.ppob.FormOrderProdukPpobPasca
import com.cylenor.amanah.ppob.HistoriTransaksiPasca
import com.cylenor.amanah.ppob.ListDataFavorite
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.miguelcatalan.materialsearchview.MaterialSearchView
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A bill of PDAM Kota Surabaya (admin 2000, fee 900, laba 700) for customer 5123456789, as the stand-in seeds it. */
private const val CUSTOMER = "5123456789"
private const val NAME = "SITI AMINAH"
private const val SELLING_PRICE = 41500 // tagihan 39500 + admin 2000
/**
 * For example, 41500 - 700 gives 40800, which is also the amount taken from the balance when the
 * bill is paid.
 */
private const val PRICE = 40800 // SELLING_PRICE - laba 700

@RunWith(RobolectricTestRunner::class)
class PostpaidTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Writes through this object seed the balance, name and admin flag that the activities read,
     * and tests also read the cached catalogue back through it.
     */
    private val prefs = SharedPreferencesUtility(context)

    @Before
    fun setUp() {
        // The value read here is discarded; only the access itself matters, and it comes before
        // reset.
        Backend.url
        Backend.reset()
        signIn()
        prefs.save("fullname", "Admin Contoh")
        prefs.save("saldo", 1000000)
        prefs.save("masteradmin", "yes")
        // Both loaders are started before the wait below. Without that wait, the form would open
        // with an empty catalogue and the row lookups in the tests would fail.
        LoadDataPriceProdukPasca(context)
        LoadDataMarkupProduk(context)
        Backend.idleUntil { prefs.getValueString("price_json_pasca") != null && prefs.getValueString("markup_json") != null }
    }

    /** The form as the PDAM feature tile starts it (MyFiturAdapter). */
    private fun openForm(brand: String = "PDAM", kodebayar: String? = ""): FormOrderProdukPpobPasca {
        // Only brand and kodebayar vary between tests. An empty kodebayar and a null one are both
        // tested: the null case must leave the number field empty.
        val intent = Intent(context, FormOrderProdukPpobPasca::class.java)
            .putExtra("titlebar", "Tagihan PDAM").putExtra("label_input", "ID Pelanggan")
            .putExtra("hint_input", "Masukan ID pelanggan").putExtra("action", "pasca").putExtra("type", "Pascabayar")
            .putExtra("brand", brand).putExtra("category", "Pascabayar").putExtra("kodebayar", kodebayar)
        return Robolectric.buildActivity(FormOrderProdukPpobPasca::class.java, intent).setup().get()
    }

    /** The laid-out rows of the activity's list (listView, or recyclerView of the history). */
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.listView) ?: activity.findViewById(R.id.recyclerView)
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls childCount stays 0. A 4000-pixel height leaves room for every row the
        // tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * This gives null, not an exception, when no dialog has been shown yet or the latest one is
     * some other kind, such as a progress dialog. That lets idleUntil poll it safely.
     */
    private fun sheet() = ShadowDialog.getLatestDialog() as? BottomSheetDialog

    /** The checkout as the confirm sheet starts it for the Surabaya bill (showDialogFullscreen), markup 0. */
    private fun openCheckOut(customer: String = CUSTOMER): CheckOutPasca {
        // The extras carry the amounts the sheet passes on: admin 2000, fee 900, laba 700, with a
        // markup of 0. The customer number is a parameter so a test can pass one the Backend does
        // not know.
        val intent = Intent(context, CheckOutPasca::class.java)
            .putExtra("kodeproduk", "PDAMSBY").putExtra("namaproduk", "PDAM Kota Surabaya").putExtra("name", NAME)
            .putExtra("admin", 2000).putExtra("selling_price", SELLING_PRICE).putExtra("fee", 900).putExtra("laba", 700)
            .putExtra("price", PRICE).putExtra("brand", "PDAM").putExtra("desc", NAME).putExtra("markupy", 0)
            .putExtra("nomortujuan", customer)
        return Robolectric.buildActivity(CheckOutPasca::class.java, intent).setup().get()
    }

    /** Pays the Surabaya bill through CheckOutPasca; the Intent it starts DetailTransaksiPasca with. */
    private fun pay(): Intent {
        val checkout = openCheckOut()
        checkout.findViewById<View>(R.id.confirm).performClick()
        // The detail screen opens only once the payment answer arrives, so a started activity is
        // the signal that paying has finished.
        Backend.idleUntil { shadowOf(checkout).peekNextStartedActivity() != null }
        return shadowOf(checkout).nextStartedActivity
    }

    private fun transactions() = Backend.state().getJSONArray("transactions")

    @Test
    fun browseBrandsWithFeeAndAdminAndSearchByName() {
        val form = openForm()
        val tabs = form.findViewById<TabLayout>(R.id.tab)
        // The tab chosen at start matches the brand extra passed by openForm.
        assertEquals(6, tabs.tabCount)
        assertEquals("PDAM", tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        val pdam = rows(form)
        assertEquals(listOf("PDAM Kota Surabaya", "PDAM Kabupaten Bogor", "PDAM Kota Bandung"), pdam.map { text(it, R.id.product_name) })
        // The row shows the laba of 700 as its fee, not the h2h fee of 900.
        assertEquals("Fee 700", text(pdam[0], R.id.price))
        assertEquals("Admin: 2000", text(pdam[0], R.id.desc))

        tabs.getTabAt(1)!!.select()
        assertEquals(listOf("BPJS Kesehatan"), rows(form).map { text(it, R.id.product_name) })

        tabs.getTabAt(2)!!.select()
        form.findViewById<View>(R.id.cari).performClick()
        // The query reaches beyond the selected tab: it is run while tab 2 is selected, yet the
        // match is the Bogor bill that the first tab listed.
        form.findViewById<MaterialSearchView>(R.id.search_view).setQuery("bogor", false)
        assertEquals(listOf("PDAM Kabupaten Bogor"), rows(form).map { text(it, R.id.product_name) })
    }

    @Test
    fun fillTheNumberFromAContactAFavouriteOrAScan() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val form = openForm()
        val number = form.findViewById<EditText>(R.id.nomortujuan)

        form.findViewById<View>(R.id.contact).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        // The stored "+62 812-3456-7890" arrives as 081234567890: the 62 country code becomes a
        // leading 0 and the spaces and dashes are dropped.
        assertEquals("081234567890", number.text.toString())

        form.findViewById<View>(R.id.favorite).performClick()
        val favourite = shadowOf(form).nextStartedActivityForResult
        assertEquals(ListDataFavorite::class.java.name, favourite.intent.component!!.className)
        assertEquals("PDAM", favourite.intent.getStringExtra("brand"))
        // Request codes 99 and 101 mark the favourite and scan results, and the form takes the
        // number from the NOMOR extra.
        shadowOf(form).receiveResult(favourite.intent, 99, Intent().putExtra("NOMOR", CUSTOMER))
        assertEquals(CUSTOMER, number.text.toString())

        form.findViewById<View>(R.id.scanner).performClick()
        val scan = shadowOf(form).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component!!.className)
        // The scan result reaches the form through AppPreference rather than the result Intent,
        // which is null. Of the two stored entries, the last one ends up in the field.
        AppPreference.getInstance(context)!!.setStringArray("result_list", mutableListOf("111", "5550001112"))
        shadowOf(form).receiveResult(scan.intent, 101, null)
        assertEquals("5550001112", number.text.toString())

        form.findViewById<View>(R.id.save_favorite).performClick()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.boxlabel).visibility)
        form.findViewById<EditText>(R.id.keterangan).setText("Rumah")
        form.findViewById<View>(R.id.save).performClick()
        // The favourite keeps the scanned number, the label typed into keterangan and the form's
        // brand.
        Backend.idleUntil { Backend.state().getJSONArray("favourites").length() == 1 }
        val saved = Backend.state().getJSONArray("favourites").getJSONObject(0)
        assertEquals(listOf("5550001112", "Rumah", "PDAM"), listOf("nomor", "keterangan", "brand").map { saved.getString(it) })
    }

    @Test
    fun checkABillThenConfirmIt() {
        val form = openForm()
        form.findViewById<EditText>(R.id.nomortujuan).setText(CUSTOMER)
        // A tap on the first row with a number filled in starts the bill check. The sheet appears
        // only after the Backend answers.
        rows(form)[0].performClick()
        Backend.idleUntil { sheet()?.isShowing == true }
        val sheet = sheet()!!
        assertEquals(NAME, text(sheet.findViewById<View>(R.id.box_nama_pelanggan)!!, R.id.nama_pelanggan))
        assertEquals("Rp 2,000", sheet.findViewById<TextView>(R.id.admin)!!.text.toString())
        assertEquals("Rp 41,500", sheet.findViewById<TextView>(R.id.total_tagihan)!!.text.toString())
        assertEquals("Rp 700", sheet.findViewById<TextView>(R.id.fee_tagihan)!!.text.toString())
        // The sheet's price is the total less the fee: 41,500 - 700 = 40,800. Admin and total
        // carry the same figures as the constants.
        assertEquals("Rp 40,800", sheet.findViewById<TextView>(R.id.price)!!.text.toString())

        sheet.findViewById<View>(R.id.confirm)!!.performClick()
        val checkout = shadowOf(form).nextStartedActivity
        assertEquals(CheckOutPasca::class.java.name, checkout.component!!.className)
        // The checkout receives the selling price as an int extra, so a default of 0 would show up
        // if it were missing.
        assertEquals(SELLING_PRICE, checkout.getIntExtra("selling_price", 0))
        assertEquals(CUSTOMER, checkout.getStringExtra("nomortujuan"))
    }

    @Test
    fun aBillIsCheckedOnlyOnATapAndNoPaymentCodeLeavesTheNumberEmpty() {
        assertEquals("", openForm(kodebayar = null).findViewById<EditText>(R.id.nomortujuan).text.toString())
        // The cached Surabaya entry is moved under another brand and written back. A form opened
        // with that brand then lists just this row, and single fails if there are zero or several.
        val cached = JSONArray(prefs.getValueString("price_json_pasca"))
        (0 until cached.length()).map { cached.getJSONObject(it) }.single { it.getString("buyer_sku_code") == "PDAMSBY" }.put("brand", "Telkomsel Omni")
        prefs.save("price_json_pasca", cached.toString())
        val row = rows(openForm("Telkomsel Omni", CUSTOMER)).single()
        // Even with a payment code given in the Intent, opening the form shows no dialog; only the
        // tap below starts the check.
        assertNull(ShadowDialog.getLatestDialog())
        row.performClick()
        Backend.idleUntil { sheet()?.isShowing == true }
        assertEquals(NAME, text(sheet()!!.findViewById<View>(R.id.box_nama_pelanggan)!!, R.id.nama_pelanggan))
    }

    @Test
    fun offlineABillCheckLeavesNoSpinner() {
        val form = openForm()
        form.findViewById<EditText>(R.id.nomortujuan).setText(CUSTOMER)
        // With no active network, the tap creates a progress dialog that must already be hidden,
        // not left spinning.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        rows(form)[0].performClick()
        assertTrue(!(ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
    }

    @Test
    fun anUnknownCustomerNumberGetsTheWarning() {
        val form = openForm()
        form.findViewById<EditText>(R.id.nomortujuan).setText("123")
        rows(form)[0].performClick()
        // For an unknown number, the check ends in a toast rather than a sheet.
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun payTheBill() {
        val detail = pay()
        assertEquals(DetailTransaksiPasca::class.java.name, detail.component!!.className)
        val trx = transactions().getJSONObject(0)
        assertEquals(trx.getString("ref_id"), detail.getStringExtra("ref_id"))
        assertEquals("Rp 40,800", detail.getStringExtra("price"))
        // The balance falls by PRICE, not by SELLING_PRICE: 1000000 - 40800 = 959200.
        assertEquals(1000000 - PRICE, Backend.state().getJSONArray("users").getJSONObject(0).getInt("saldo"))
        val move = Backend.state().getJSONArray("mutasi_saldo").let { it.getJSONObject(it.length() - 1) }
        // The last balance movement is a debit of 40800 linked to the same ref_id as the
        // transaction.
        assertEquals(listOf(trx.getString("ref_id"), "debit", "$PRICE"), listOf("ref_id", "mutasi", "amount").map { move.getString(it) })

        // the bill is paid now: paying it again is refused
        openCheckOut().findViewById<View>(R.id.confirm).performClick()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Tagihan sudah dibayar." }
        assertEquals("Tagihan sudah dibayar.", ShadowToast.getTextOfLatestToast())
        // The refusal must not record a second transaction.
        assertEquals(1, transactions().length())
    }

    @Test
    fun aPaymentIsRefusedWhenTheBalanceIsShortOrTheServerSaysNo() {
        // 40799 is one short of the 40800 price. The toast is checked with no wait, so this
        // refusal happens before any Backend call.
        prefs.save("saldo", PRICE - 1)
        openCheckOut().findViewById<View>(R.id.confirm).performClick()
        assertEquals("Maaf! Sisa saldo Anda tidak cukup untuk membeli produk ini.", ShadowToast.getTextOfLatestToast())

        prefs.save("saldo", 1000000)
        val unknown = openCheckOut("123")
        unknown.findViewById<View>(R.id.confirm).performClick()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "ID pelanggan tidak terdaftar." }
        assertEquals("ID pelanggan tidak terdaftar.", ShadowToast.getTextOfLatestToast())
        // A refused number starts no detail screen and records no transaction.
        assertNull(shadowOf(unknown).nextStartedActivity)
        assertEquals(0, transactions().length())
    }

    @Test
    fun followThePaymentAndOpenItsReceipt() {
        val detail = Robolectric.buildActivity(DetailTransaksiPasca::class.java, pay()).setup().get()
        // The print button becomes visible only after the detail has loaded, which is why it
        // serves as the load signal.
        Backend.idleUntil { detail.findViewById<View>(R.id.print).visibility == View.VISIBLE }
        assertEquals("Sukses", text(detail.window.decorView, R.id.status))

        detail.findViewById<View>(R.id.print).performClick()
        val receipt = shadowOf(detail).nextStartedActivity
        assertEquals(StrukActivity::class.java.name, receipt.component!!.className)
        // The receipt text is built from the loaded detail and includes the customer name line.
        assertTrue(receipt.getStringExtra("text_cetak_struk")!!.contains("NAMA    : $NAME"))

        // a push saying the payment succeeded shows the success dialog; its button opens the same receipt
        context.sendBroadcast(Intent("com.cylenor.amanah.DISPLAY_MESSAGE").setPackage(context.packageName).putExtra("message", "pSukses"))
        Backend.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_close).performClick()
        // The dialog's button opens a receipt with the same text as the print button.
        assertEquals(receipt.getStringExtra("text_cetak_struk"), shadowOf(detail).nextStartedActivity.getStringExtra("text_cetak_struk"))
    }

    @Test
    fun aPushBeforeTheFirstAnswerOpensTheAnsweredReceiptAndAClosedDetailStopsListening() {
        val started = pay()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // The saved NetworkInfo is restored below, so the later refresh can reach the Backend.
        shadowOf(connectivity).setActiveNetworkInfo(null) // opened and pushed to offline: nothing loaded yet
        val controller = Robolectric.buildActivity(DetailTransaksiPasca::class.java, started).setup()
        context.sendBroadcast(Intent("com.cylenor.amanah.DISPLAY_MESSAGE").setPackage(context.packageName).putExtra("message", "pSukses"))
        shadowOf(Looper.getMainLooper()).idle()
        // While the fields are still empty, the push must not bring up the dialog that has
        // bt_close.
        assertNull(ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bt_close)) // no success dialog over empty fields
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // refresh is handed the swipe-refresh layout, and the success dialog is expected only
        // after this reload, once the network is back.
        refresh(controller.get().findViewById(R.id.swiperefresh))
        Backend.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bt_close) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_close).performClick()
        assertTrue(shadowOf(controller.get()).nextStartedActivity.getStringExtra("text_cetak_struk")!!.contains("NAMA    : $NAME"))

        controller.pause().stop().destroy()
        // After destroy, no receiver whose class is nested in DetailTransaksiPasca may remain
        // registered, so later pushes cannot reach a dead activity.
        assertTrue(shadowOf(context).registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == DetailTransaksiPasca::class.java })
    }

    @Test
    fun theMasterAdminEditsAFeeAndTheCatalogueIsRefreshed() {
        val form = openForm()
        val surabaya = rows(form)[0]
        surabaya.findViewById<View>(R.id.setproduk).performClick()
        val sheet = sheet()!!
        val laba = sheet.findViewById<EditText>(R.id.laba)!!
        val simpan = sheet.findViewById<TextView>(R.id.simpan)!!
        // The sheet opens already filled with the row's current laba.
        assertEquals("700", laba.text.toString())

        laba.setText("5000") // above the h2h fee of 900
        simpan.performClick()
        // The button text changes to "Gagal,," on a refused save, which marks the end of the
        // request before the toast is read.
        Backend.idleUntil { simpan.text.toString() == "Gagal,," }
        assertEquals("Fee harus angka 0 sampai fee h2h Rp 900.", ShadowToast.getTextOfLatestToast())

        laba.setText("850")
        simpan.performClick()
        // The cache is parsed again on each call, so every poll sees what the refreshed catalogue
        // has written.
        fun cached() = (0 until JSONArray(prefs.getValueString("price_json_pasca")).length())
            .map { JSONArray(prefs.getValueString("price_json_pasca")).getJSONObject(it) }
            .single { it.getString("buyer_sku_code") == "PDAMSBY" }.getString("laba")
        // Accepted because 850 lies within 0 to 900. The wait ends only once the refreshed cache
        // holds the new value.
        Backend.idleUntil { cached() == "850" }
        assertEquals("Tersimpan,,", simpan.text.toString())
        assertEquals("850", cached())
    }

    @Test
    fun historyByDateRangeOpensAPayment() {
        val ref = pay().getStringExtra("ref_id")
        val history = Robolectric.buildActivity(
            HistoriTransaksiPasca::class.java,
            Intent(context, HistoriTransaksiPasca::class.java).putExtra("titlebar", "History transaksi postpaid")
        ).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        // The one payment made by pay() is the only row the history lists.
        Backend.idleUntil { list.adapter?.itemCount == 1 }
        val row = rows(history).single()
        assertEquals("Rp 40,800", text(row, R.id.price))
        row.performClick()
        val detail = shadowOf(history).nextStartedActivity
        assertEquals(DetailTransaksiPasca::class.java.name, detail.component!!.className)
        assertEquals(ref, detail.getStringExtra("ref_id"))

        // The range starts at the chosen day and runs to the current day, so it still holds the
        // payment made just now.
        pickDate(history, R.id.layout_date_from, 2020, 0, 1) // 2020-01-01 to today
        assertEquals(1, list.adapter!!.itemCount)
        pickDate(history, R.id.layout_date_to, 2020, 0, 31) // 2020-01-01 to 2020-01-31
        // Once the end moves to a day in the past, the payment falls outside the range, and the
        // list empties and shows the empty box.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.box_empty).visibility)
    }

    /** Picks a date in the dialog the layout opens, then waits for the list that range loads. */
    private fun pickDate(activity: Activity, layout: Int, year: Int, month: Int, day: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Each new range is expected to install a new adapter. The identity check below depends on
        // that; if the adapter were only refilled, the wait would never end.
        val before = list.adapter
        activity.findViewById<View>(layout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        // Pressing the positive button applies the date set by updateDate and starts the load for
        // the new range.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Backend.idleUntil { list.adapter !== before }
    }

    /** The contacts app's answer to a picked phone: one row with the number and the name. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns the same single row, whatever URI, projection, selection or sort it
         * is given.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                .apply { addRow(arrayOf("+62 812-3456-7890", "Budi")) }
        /**
         * The remaining operations do nothing, and no test calls them.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
