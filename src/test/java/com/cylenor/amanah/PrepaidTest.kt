/*
 * These Robolectric tests drive the prepaid ordering screens end to end: the order form, its
 * confirm sheet, checkout, the two transaction detail screens, favourites, history and the
 * per-product editor. Each test then checks both the UI and the JSON state that Backend.state()
 * returns. setUp resets Backend, saves the first seeded user's session into
 * SharedPreferencesUtility and loads the price, markup and prefix lists, waiting until all four
 * are cached. The private helpers start screens with the extras the app uses, force RecyclerView
 * layout so rows exist, and derive expected prices from the cached JSON. Backend.idleUntil is the
 * wait after every asynchronous step.
 */
package com.cylenor.amanah

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cylenor.amanah.api.ParamProsesTrxPrepaid
import com.cylenor.amanah.api.RestApiService
import com.cylenor.amanah.app.LoadDataMarkupProduk
import com.cylenor.amanah.app.LoadDataPrefix
import com.cylenor.amanah.app.LoadDataPriceProdukLainnya
import com.cylenor.amanah.app.LoadDataPriceProdukPrepaid
import com.cylenor.amanah.app.postDataFavorite
import com.cylenor.amanah.ppob.CheckOutPrepaid
import com.cylenor.amanah.ppob.DetailTransaksiPrepaid
import com.cylenor.amanah.ppob.DetailTransaksiProdukLain
import com.cylenor.amanah.ppob.FormOrderProdukPpobPrepaid
import com.cylenor.amanah.ppob.HistoriTransaksiPrepaid
import com.cylenor.amanah.ppob.ListDataFavorite
import com.cylenor.amanah.webviews.ChatTelegram
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.DecimalFormat
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PrepaidTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every session value the screens read is written through this wrapper in setUp, and
     * checkoutRefusalsAndTheRepeatedPurchase overwrites the balance through it mid-test.
     */
    private val prefs = SharedPreferencesUtility(context)

    @Before
    fun setUp() {
        // The value read here is discarded, so only the access itself has any effect.
        Backend.url
        // Tests read transactions().getJSONObject(0) and expect favourite counts of 0 or 1. That
        // only works because each test starts from the reset seed state, with nothing left over
        // from an earlier test.
        Backend.reset()
        val state = Backend.state()
        // The session below is built from the first seeded user, so the balance in prefs matches
        // the one Backend later debits.
        val admin = state.getJSONArray("users").getJSONObject(0)
        // These credentials and token are repeated literally in
        // listsTheHistoryByDateRangeAndOpensATransaction when it calls RestApiService directly, so
        // they must stay in step with this seed.
        prefs.save("username", "081200000001")
        prefs.save("password", "123456")
        prefs.save("accesstoken", "seed-token-081200000001")
        prefs.save("accountid", "1")
        prefs.save("fullname", admin.getString("fullname"))
        // masterAdminEditsAProductsProfitAndFlags depends on this flag to reach each row's
        // setproduk editor.
        prefs.save("masteradmin", "yes")
        // The balance is copied from the seed. confirmsAndPays expects it to drop from 1,000,000,
        // so the seeded user starts with that amount.
        prefs.save("saldo", admin.getInt("saldo"))
        // followsATransactionToItsTokenAndReceipt checks the complaint link against this stored
        // value.
        prefs.save("cskomplainnwa", state.getJSONObject("config").getString("cskomplainnwa"))
        // The four loaders finish asynchronously. product() and markup() parse the cached strings
        // with JSONArray, so they need these keys to be present.
        LoadDataPriceProdukPrepaid(context)
        LoadDataPriceProdukLainnya(context)
        LoadDataMarkupProduk(context)
        LoadDataPrefix(context)
        // The wait ends only when all four keys are non-null. A test started earlier could find
        // the form with no products or the helpers with nothing to parse.
        Backend.idleUntil { listOf("price_json_prepaid", "price_json_produk_lainnya", "markup_json", "prefix").all { prefs.getValueString(it) != null } }
    }

    /** As the dashboard's feature tile (MyFiturAdapter) starts the form. */
    private fun form(category: String, brand: String = "", type: String = ""): FormOrderProdukPpobPrepaid {
        // CLEAR_TOP plus these extras are what the app passes. The action and type are empty, and
        // an empty brand leaves the form to choose its own first tab.
        val intent = Intent(context, FormOrderProdukPpobPrepaid::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("titlebar", category).putExtra("label_input", "Nomor tujuan").putExtra("hint_input", "Masukkan nomor")
            .putExtra("action", "").putExtra("type", type).putExtra("brand", brand).putExtra("category", category)
        // setup() takes the activity through create, start and resume, so its views and lists
        // exist before the test reads them.
        return Robolectric.buildActivity(FormOrderProdukPpobPrepaid::class.java, intent).setup().get()
    }

    /**
     * Nothing lays views out under Robolectric until asked. An exact 1080×4000 measure and layout
     * makes the RecyclerView bind its rows. Only rows that fit in that height become children, so
     * longer lists would be cut short here.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Throws if the row has no view with that id, which fails the test at that point.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun products(a: Activity) = rows(a.findViewById(R.id.listView))
    /**
     * Takes the text between the brackets of the brand label: a label ending "(TSEL5)" gives
     * "TSEL5". With no "(" at all, substringAfter returns the whole label.
     */
    private fun skus(a: Activity) = products(a).map { text(it, R.id.brand).substringAfter("(").substringBefore(")") }
    /**
     * first() throws when no row shows that SKU, so a missing product fails here instead of at a
     * later assert.
     */
    private fun row(a: Activity, sku: String) = products(a).first { text(it, R.id.brand).contains("($sku)") }
    /**
     * The index always lies below tabCount, so getTabAt is never null here.
     */
    private fun tabs(a: Activity, id: Int) = a.findViewById<TabLayout>(id).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!! } }
    /**
     * Looks the SKU up in the cached price list. Prices and profits are stored there as strings,
     * which is why callers use toInt().
     */
    private fun product(sku: String): JSONObject = JSONArray(prefs.getValueString("price_json_prepaid")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("buyer_sku_code") == sku } }
    private fun user() = Backend.state().getJSONArray("users").getJSONObject(0)
    private fun transactions() = Backend.state().getJSONArray("transactions")
    /**
     * DecimalFormat groups by thousands with the default locale's separator; with a comma
     * separator, 10500 becomes "Rp 10,500".
     */
    private fun rp(n: Int) = "Rp " + DecimalFormat("#,###").format(n)
    /**
     * Of all markup entries whose category contains the lowercased name, the last one wins. Its
     * price_markup string is returned as an Int.
     */
    private fun markup(category: String) = JSONArray(prefs.getValueString("markup_json")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.last { it.getString("category").contains(category.lowercase()) }.getString("price_markup").toInt() }
    /**
     * Null when no toast has been shown since the last ShadowToast reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Advances the main looper's clock by ms and runs every task posted with a delay up to then;
     * idleFor(0) runs only what is already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Types the number, taps the product and waits for the confirm sheet (after the customer check, if any). */
    private fun confirmSheet(form: FormOrderProdukPpobPrepaid, sku: String, number: String): Dialog {
        // Setting the number before the click matters: the row click reads it, and for PLN and
        // other products it decides whether the customer check passes.
        form.findViewById<EditText>(R.id.nomortujuan).setText(number)
        row(form, sku).performClick()
        // For products that need a customer check, the sheet appears only after that check
        // returns, so the wait covers the network round trip too.
        Backend.idleUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        return ShadowDialog.getLatestDialog()
    }

    /** Confirms the sheet; the checkout the form starts, its pay button tapped, waited for until it finishes. */
    private fun pay(form: FormOrderProdukPpobPrepaid, sheet: Dialog): CheckOutPrepaid {
        // The sheet's confirm starts the checkout. nextStartedActivity consumes that Intent, so it
        // can be read only once.
        sheet.findViewById<View>(R.id.confirm).performClick()
        return pay(shadowOf(form).nextStartedActivity)
    }

    private fun pay(intent: Intent): CheckOutPrepaid {
        // The checkout is built from the given Intent, not started by Robolectric, so any Intent
        // the test builds can be used.
        val checkout = Robolectric.buildActivity(CheckOutPrepaid::class.java, intent).setup().get()
        checkout.findViewById<View>(R.id.confirm).performClick()
        // The wait ends when the latest dialog is not a showing ProgressDialog. If the checkout
        // shows some other dialog instead, such as the repeat-purchase AlertDialog, this returns
        // at once.
        Backend.idleUntil { (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing != true }
        return checkout
    }

    /** The checkout Intent as the confirm sheet of the form builds it. */
    private fun checkoutIntent(sku: String, number: String, category: String) = product(sku).let { p ->
        Intent(context, CheckOutPrepaid::class.java).putExtra("kodeproduk", sku).putExtra("namaproduk", p.getString("product_name"))
            .putExtra("price", p.getString("price").toInt()).putExtra("laba", p.getString("laba").toInt()).putExtra("stok", "0")
            .putExtra("brand", p.getString("brand")).putExtra("desc", "").putExtra("multi", p.getBoolean("multi").toString())
            .putExtra("category", category).putExtra("markupy", markup(category)).putExtra("nomortujuan", number)
    }

    @Test
    fun browsesBrandsAndSubTypesWithPromoAndSearch() {
        val form = form("Pulsa")
        val tsel = product("TSEL5")
        // The shown price is base price plus category markup plus the product's profit, each read
        // from the cached JSON.
        assertEquals(rp(tsel.getString("price").toInt() + markup("Pulsa") + tsel.getString("laba").toInt()), text(row(form, "TSEL5"), R.id.price))
        // With no brand given, the Pulsa form opens on TELKOMSEL and lists its products in this
        // fixed order.
        assertEquals(listOf("TSEL5", "TSEL10", "TSEL20", "TSEL25", "TSEL50", "TSEL100", "TSEL10B"), skus(form))
        assertEquals(listOf("Reguler", "Transfer"), tabs(form, R.id.subtab).map { it.text.toString() })
        // The second sub-tab swaps the list to that sub-type's products only.
        tabs(form, R.id.subtab)[1].select()
        assertEquals(listOf("TSELTF10", "TSELTF25"), skus(form))

        tabs(form, R.id.tab).first { it.text == "INDOSAT" }.select()
        assertTrue(skus(form).containsAll(listOf("ISAT5", "ISAT5P", "ISAT100")))
        // Only this brand has a promo product, so the promo box appears and holds exactly one row.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.boxpromo).visibility)
        assertEquals("Indosat 5.000 Promo", text(rows(form.findViewById(R.id.listViewpromo)).single(), R.id.name))

        // Search mode hides the order form; the query is typed without submitting.
        form.findViewById<View>(R.id.cari).performClick()
        assertEquals(View.GONE, form.findViewById<View>(R.id.box_form).visibility)
        (form.searchView!!).setQuery("25000", false)
        // Searching a nominal amount narrows the list to the one matching SKU.
        assertEquals(listOf("ISAT25"), skus(form))
        form.findViewById<View>(R.id.tampilkansemua).performClick()
        // Show-all clears the search and lists all six products of the selected brand again.
        assertEquals(6, skus(form).size)
    }

    @Test
    fun detectsTheOperatorFromTheNumber() {
        val form = form("Pulsa")
        form.findViewById<EditText>(R.id.nomortujuan).setText("08571234567")
        // Detection runs on a delayed task, so 1200 ms of main-looper time passes before the
        // selected tab is checked.
        idleFor(1200)
        assertEquals("INDOSAT", tabs(form, R.id.tab).single { it.isSelected }.text)
        assertTrue(skus(form).all { it.startsWith("ISAT") })

        // A number beginning with 62 gets a warning toast, and the tab detected from the previous
        // number stays selected.
        form.findViewById<EditText>(R.id.nomortujuan).setText("6281234567")
        idleFor(1200)
        assertTrue(toast()!!.startsWith("Penulisan nomor salah"))
        assertEquals("INDOSAT", tabs(form, R.id.tab).single { it.isSelected }.text)
    }

    /**
     * A contacts provider that returns the same single formatted number and name for any query;
     * the other operations do nothing.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("+62 857-1234-5678", "Ibu")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun fillsTheNumberFromAContactAFavouriteOrAScan() {
        // Registered under the contacts authority, so the form's lookup of the picked contact
        // reaches this fake provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val form = form("Pulsa")
        val number = form.findViewById<EditText>(R.id.nomortujuan)
        form.findViewById<View>(R.id.contact).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Only the content Uri comes back in the result, and the fake provider ignores it.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")))
        // The form turns the international, hyphenated number into a local one starting with 0.
        assertEquals("085712345678", number.text.toString())

        // Seeds one favourite through the app's own poster and waits until Backend holds it.
        postDataFavorite(context, "Pulsa", "081311112222", "Kantor", "TELKOMSEL")
        Backend.idleUntil { Backend.state().getJSONArray("favourites").length() == 1 }
        form.findViewById<View>(R.id.favorite).performClick()
        val favourites = shadowOf(form).nextStartedActivityForResult
        // The favourites list is started for result with request code 99, and tapping a row
        // returns resultCode 99 with its Intent.
        assertEquals(99, favourites.requestCode)
        val list = Robolectric.buildActivity(ListDataFavorite::class.java, favourites.intent).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { recycler.adapter != null }
        rows(recycler).single().performClick()
        assertEquals(99, shadowOf(list).resultCode)
        shadowOf(form).receiveResult(favourites.intent, 99, shadowOf(list).resultIntent)
        assertEquals("081311112222", number.text.toString())

        form.findViewById<View>(R.id.scanner).performClick()
        val scan = shadowOf(form).nextStartedActivityForResult.intent
        val scanner = Robolectric.buildActivity(ScanActivity::class.java, scan).setup().get()
        // The camera is a device: the test hands the scanner's result handler the code it would read.
        val view = scanner.findViewById<ZXingScannerView>(R.id.scanner_view)
        (ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }.get(view)
            as ZXingScannerView.ResultHandler).handleResult(Result("089912340000", null, null, BarcodeFormat.QR_CODE))
        // 101 is the scanner's result code. The form receives null data below, yet fills the
        // number, so the scanned code reaches it by a route other than the result Intent.
        assertEquals(101, shadowOf(scanner).resultCode)
        shadowOf(form).receiveResult(scan, 101, null)
        assertEquals("089912340000", number.text.toString())
    }

    @Test
    fun savesListsAndDeletesAFavourite() {
        val form = form("Pulsa", brand = "TELKOMSEL")
        form.findViewById<EditText>(R.id.nomortujuan).setText("081211112222")
        form.findViewById<View>(R.id.save_favorite).performClick()
        // Tapping save-favourite shows the label box before anything is stored.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.boxlabel).visibility)
        form.findViewById<EditText>(R.id.keterangan).setText("HP Ibu")
        form.findViewById<View>(R.id.save).performClick()
        Backend.idleUntil { Backend.state().getJSONArray("favourites").length() == 1 }
        val saved = Backend.state().getJSONArray("favourites").getJSONObject(0)
        // The stored favourite keeps the typed number, the label, the form's category and the
        // brand passed in.
        assertEquals(listOf("081211112222", "HP Ibu", "Pulsa", "TELKOMSEL"), listOf("nomor", "keterangan", "category", "brand").map { saved.getString(it) })

        form.findViewById<View>(R.id.favorite).performClick()
        val list = Robolectric.buildActivity(ListDataFavorite::class.java, shadowOf(form).nextStartedActivityForResult.intent).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { recycler.adapter != null }
        val shown = rows(recycler).single()
        assertEquals("HP Ibu", text(shown, R.id.keterangan))
        shown.findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Backend.idleUntil { Backend.state().getJSONArray("favourites").length() == 0 }
        assertEquals(0, recycler.adapter!!.itemCount)
    }

    @Test
    fun checksPlnAndOtherProductCustomers() {
        val pln = form("PLN")
        // A PLN form opens with the PLN tab already selected.
        assertEquals("PLN", tabs(pln, R.id.tab).single { it.isSelected }.text)
        pln.findViewById<EditText>(R.id.nomortujuan).setText("530000009999")
        row(pln, "PLN20").performClick()
        // With a number that fails the customer check, only a toast appears; no sheet opens.
        Backend.idleUntil { toast()?.startsWith("Maaf ID pelanggan") == true }
        val sheet = confirmSheet(pln, "PLN20", "14000000001") // the meter number, as the Token PLN tile asks
        // After the meter number passes the check, the sheet shows the customer name and the
        // tariff and power read back from Backend.
        assertEquals("BUDI SANTOSO", text(sheet.findViewById(R.id.box_nama_pelanggan), R.id.nama_pelanggan))
        assertEquals("R1 / 900VA", sheet.findViewById<TextView>(R.id.daya).text.toString())

        // Clears the PLN toast so the next wait cannot be satisfied by it.
        ShadowToast.reset()
        val other = form("Lainnya")
        other.findViewById<EditText>(R.id.nomortujuan).setText("9000000001")
        row(other, "KVBRZ30").performClick()
        Backend.idleUntil { toast()?.startsWith("Maaf ID pelanggan") == true }
        val found = confirmSheet(other, "KVBRZ30", "8000000001")
        assertEquals("AHMAD FAUZI", found.findViewById<TextView>(R.id.nama_pelanggan).text.toString())
    }

    @Test
    fun confirmsAndPays() {
        val form = form("Pulsa", brand = "TELKOMSEL")
        val sheet = confirmSheet(form, "TSEL10", "081234567890")
        val p = product("TSEL10")
        // Expected total: base price plus profit plus the Pulsa markup.
        val total = p.getString("price").toInt() + p.getString("laba").toInt() + markup("Pulsa")
        assertEquals(rp(total), sheet.findViewById<TextView>(R.id.price).text.toString())
        val checkout = pay(form, sheet)
        assertTrue(checkout.isFinishing)
        val detail = shadowOf(checkout).nextStartedActivity
        assertEquals(DetailTransaksiPrepaid::class.java.name, detail.component!!.className)
        // The detail screen receives the formatted total as a string extra, not a number.
        assertEquals(rp(total), detail.getStringExtra("price"))
        val stored = transactions().getJSONObject(0)
        // The new transaction is stored as Pending under the same ref_id that the detail screen is
        // opened with.
        assertEquals(listOf("TSEL10", "081234567890", "Pending", detail.getStringExtra("ref_id")),
            listOf("buyer_sku_code", "customer_no", "status", "ref_id").map { stored.getString(it) })
        // The backend balance is debited by exactly the total shown.
        assertEquals(1_000_000 - total, user().getInt("saldo"))
    }

    @Test
    fun checkoutRefusalsAndTheRepeatedPurchase() {
        // Only the local balance is lowered. The refusal comes from it alone, since Backend
        // records no transaction and keeps the seeded balance.
        prefs.save("saldo", 1000)
        val short = pay(checkoutIntent("TSEL10", "081234567890", "Pulsa"))
        assertEquals("Maaf! Sisa saldo Anda tidak cukup untuk membeli produk ini.", toast())
        assertTrue(!short.isFinishing && transactions().length() == 0)
        prefs.save("saldo", 1_000_000)

        // An unregistered PLN customer ID is refused at checkout with a toast.
        pay(checkoutIntent("PLN20", "530000009999", "PLN"))
        assertEquals("ID pelanggan tidak terdaftar.", toast())

        assertTrue(pay(checkoutIntent("TSEL5", "081234567890", "Pulsa")).isFinishing)
        // Buying the same product for the same number again shows an AlertDialog, so pay() returns
        // without waiting for a purchase.
        val again = pay(checkoutIntent("TSEL5", "081234567890", "Pulsa"))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the tasks the dialog's positive button posted before the test taps confirm again.
        idleFor(0)
        again.findViewById<View>(R.id.confirm).performClick()
        Backend.idleUntil { again.isFinishing }
        // After the repeat is accepted, both purchases are stored.
        assertEquals(2, transactions().length())

        assertTrue(pay(checkoutIntent("PLN20", "530000000001", "PLN")).isFinishing)
        pay(checkoutIntent("PLN20", "530000000001", "PLN"))
        // For PLN20, a second purchase for the same ID is refused outright with a toast, and no
        // third transaction is added.
        assertEquals("Mohon maaf produk ini sementara tidak bisa multi transaksi.", toast())
        assertEquals(3, transactions().length())
    }

    @Test
    fun followsATransactionToItsTokenAndReceipt() {
        val form = form("PLN")
        val checkout = pay(form, confirmSheet(form, "PLN50", "14000000002"))
        val detail = Robolectric.buildActivity(DetailTransaksiPrepaid::class.java, shadowOf(checkout).nextStartedActivity).setup().get()
        val komplen = detail.findViewById<View>(R.id.komplen)
        // The complaint button is shown only while the transaction is still pending.
        Backend.idleUntil { komplen.visibility == View.VISIBLE }
        komplen.performClick()
        val wa = shadowOf(detail).nextStartedActivity
        // The complaint link carries the support number saved in setUp.
        assertTrue(wa.data.toString().startsWith("https://api.whatsapp.com/send?phone=" + prefs.getValueString("cskomplainnwa")))

        refresh(detail.findViewById(R.id.swiperefresh))
        // The token box appears only once the reloaded status is a success.
        Backend.idleUntil { detail.findViewById<View>(R.id.boxtoken).visibility == View.VISIBLE }
        val sn = transactions().getJSONObject(0).getString("sn")
        assertEquals("Sukses", detail.findViewById<TextView>(R.id.status).text.toString())
        // The token shown, and later copied, is the part of the stored sn before its first "/".
        assertEquals(sn.split("/")[0], text(detail.findViewById(R.id.boxtoken), R.id.token_text))
        // Once the transaction has succeeded, the complaint button is hidden again.
        assertEquals(View.GONE, komplen.visibility)
        detail.findViewById<View>(R.id.copy_token).performClick()
        val clipboard = detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(sn.split("/")[0], clipboard.primaryClip!!.getItemAt(0).text.toString())

        detail.findViewById<View>(R.id.print).performClick()
        val receipt = shadowOf(detail).nextStartedActivity
        // Printing starts the receipt screen by class name, and the text it passes contains the
        // full sn.
        assertEquals("com.cylenor.amanah.StrukActivity", receipt.component!!.className)
        assertTrue(receipt.getStringExtra("text_cetak_struk")!!.contains(sn))
    }

    @Test
    fun aSuccessPushOpensTheReceiptOnceTheTransactionIsReloaded() {
        val started = shadowOf(pay(checkoutIntent("PLN50", "14000000002", "PLN"))).nextStartedActivity
        val detail = Robolectric.buildActivity(DetailTransaksiPrepaid::class.java, started).setup().get()
        Backend.idleUntil { detail.findViewById<View>(R.id.komplen).visibility == View.VISIBLE } // still pending
        val connectivity = detail.getSystemService(ConnectivityManager::class.java)
        // Kept so the network can be restored after the push.
        val network = connectivity.activeNetworkInfo
        // With no active network, the detail screen cannot reload the status when the push
        // arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null) // the push comes while the status can't be reloaded
        // The broadcast is limited to this package and carries a message that starts with "p".
        context.sendBroadcast(Intent("com.cylenor.amanah.DISPLAY_MESSAGE").setPackage(context.packageName).putExtra("message", "pSukses"))
        idleFor(0)
        // No dialog with a close button appears while the screen still holds the pending data.
        assertNull(ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bt_close)) // none over the pending data
        shadowOf(connectivity).setActiveNetworkInfo(network)
        refresh(detail.findViewById(R.id.swiperefresh))
        // After a reload with the network back, the success dialog appears.
        Backend.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bt_close) != null }
        // Closing it opens the receipt, which includes the stored sn.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_close).performClick()
        val receipt = shadowOf(detail).nextStartedActivity.getStringExtra("text_cetak_struk")!!
        assertTrue(receipt, receipt.contains("SN      : " + transactions().getJSONObject(0).getString("sn")))
    }

    @Test
    fun offlineACustomerCheckLeavesNoSpinner() {
        for ((category, sku) in listOf("PLN" to "PLN20", "Lainnya" to "KVBRZ30")) {
            val form = form(category)
            form.findViewById<EditText>(R.id.nomortujuan).setText("8000000001")
            // Removes the network after the form is built, so only the customer check made by the
            // row click runs offline.
            shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            row(form, sku).performClick()
            // Whatever progress dialog the check created must be dismissed again, not left
            // spinning.
            assertTrue(!(ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
        }
    }

    @Test
    fun buysAnOtherProductAndComplainsInTheChat() {
        val form = form("Lainnya")
        val checkout = pay(form, confirmSheet(form, "KVSLV30", "8000000001"))
        val started = shadowOf(checkout).nextStartedActivity
        // Other products open the other-product detail screen. They are stored with kind "lainnya"
        // and add no prepaid inquiry.
        assertEquals(DetailTransaksiProdukLain::class.java.name, started.component!!.className)
        assertEquals("lainnya", transactions().getJSONObject(0).getString("kind"))
        assertEquals(0, Backend.state().getJSONArray("prepaid_inquiries").length())

        val detail = Robolectric.buildActivity(DetailTransaksiProdukLain::class.java, started).setup().get()
        // While pending, the complaint button opens the chat screen. Its link includes the
        // configured chat account and the customer number.
        Backend.idleUntil { detail.findViewById<View>(R.id.komplen).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.komplen).performClick()
        val chat = shadowOf(detail).nextStartedActivity
        assertEquals(ChatTelegram::class.java.name, chat.component!!.className)
        val link = chat.getStringExtra("link_chat")!!
        assertTrue(link.contains("p=" + Backend.state().getJSONObject("config").getString("cstele")) && link.contains("8000000001"))
        val page = Robolectric.buildActivity(ChatTelegram::class.java, chat).setup().get()
        // The chat screen loads exactly that link into its WebView and sets this title.
        assertEquals(link, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals("KOMPLEN", page.findViewById<TextView>(R.id.txt).text.toString())

        refresh(detail.findViewById(R.id.swiperefresh))
        // The print button appears only after a reload shows the transaction has finished.
        Backend.idleUntil { detail.findViewById<View>(R.id.print).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.print).performClick()
        val printed = print(Robolectric.buildActivity(StrukActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get())
        // The printed receipt puts the product name and the number on consecutive lines.
        assertTrue(printed, printed.contains("PRODUK  : K-VISION PAKET SILVER 30 HARI\nNO      : 8000000001"))
    }

    @Test
    fun masterAdminEditsAProductsProfitAndFlags() {
        val form = form("Pulsa", brand = "TELKOMSEL")
        // The setproduk button on a product row opens the editor dialog.
        row(form, "TSEL20").findViewById<View>(R.id.setproduk).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.laba).setText("750")
        sheet.findViewById<SwitchCompat>(R.id.aktifpromo).isChecked = true
        sheet.findViewById<SwitchCompat>(R.id.aktifcadangan).isChecked = true
        val simpan = sheet.findViewById<TextView>(R.id.simpan)
        simpan.performClick()
        // The save label changing to "Tersimpan,," and the cached profit reading 750 mark the end
        // of the save.
        Backend.idleUntil { simpan.text == "Tersimpan,," && product("TSEL20").getString("laba") == "750" }
        // Turning promo on changes the product's subtype to Promo, in the cache and in Backend's
        // stored product list.
        assertEquals("Promo", product("TSEL20").getString("subtype"))
        val stored = Backend.state().getJSONObject("products").getJSONArray("prepaid").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("buyer_sku_code") == "TSEL20" } }
        assertEquals(listOf("750", "Promo", "yes"), listOf("laba", "subtype", "cadangan").map { stored.getString(it) })

        // In a fresh form the edited product now appears as the only promo row, and its editor
        // opens with the stored backup flag on.
        rows(form("Pulsa", brand = "TELKOMSEL").findViewById(R.id.listViewpromo)).single().findViewById<View>(R.id.setproduk).performClick()
        val promo = ShadowDialog.getLatestDialog()
        assertTrue(promo.findViewById<SwitchCompat>(R.id.aktifcadangan).isChecked)
        promo.findViewById<TextView>(R.id.simpan).performClick()
        Backend.idleUntil { promo.findViewById<TextView>(R.id.simpan).text == "Tersimpan,," }
        // Saving again from the promo list leaves the backup flag set to "yes".
        assertEquals("yes", product("TSEL20").getString("cadangan"))
    }

    @Test
    fun listsTheHistoryByDateRangeAndOpensATransaction() {
        // Buys directly through RestApiService with the seeded session, so history has exactly one
        // transaction without going through the UI.
        val param = ParamProsesTrxPrepaid("1", "seed-token-081200000001", "081200000001", "123456", "1", "TSEL5", "081299998888", "TELKOMSEL", "")
        var bought = false
        // The callback sets the flag only when the response exists and reports no error.
        RestApiService(context, "081200000001", "123456").ProsesTrxPrepaid(param) { bought = it?.error == false }
        Backend.idleUntil { bought }
        val form = form("Pulsa")
        shadowOf(form).clickMenuItem(R.id.history)
        val history = Robolectric.buildActivity(HistoriTransaksiPrepaid::class.java, shadowOf(form).nextStartedActivity).setup().get()
        val recycler = history.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { recycler.adapter != null }
        val shown = rows(recycler).single()
        assertEquals("081299998888", text(shown, R.id.customer_no))
        shown.performClick()
        val detail = shadowOf(history).nextStartedActivity
        assertEquals(DetailTransaksiPrepaid::class.java.name, detail.component!!.className)
        // Tapping the row opens the detail screen for that transaction's ref_id.
        assertEquals(transactions().getJSONObject(0).getString("ref_id"), detail.getStringExtra("ref_id"))

        history.findViewById<View>(R.id.layout_date_to).performClick()
        // The only transaction was made today, so ending the range yesterday must leave the
        // history empty.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(yesterday[Calendar.YEAR], yesterday[Calendar.MONTH], yesterday[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The empty-state box shows and the adapter holds no rows.
        Backend.idleUntil { history.findViewById<View>(R.id.box_empty).visibility == View.VISIBLE }
        assertEquals(0, recycler.adapter!!.itemCount)
    }
}
