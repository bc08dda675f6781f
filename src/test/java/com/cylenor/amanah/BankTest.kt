package com.cylenor.amanah

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylenor.amanah.app.LoadDataBank
import com.cylenor.amanah.app.LoadDataMarkupProduk
import com.cylenor.amanah.ppob.CheckOutTransfer
import com.cylenor.amanah.ppob.DetailTransaksiTransferBank
import com.cylenor.amanah.ppob.FormTransferBank
import com.cylenor.amanah.ppob.HistoriBonusLevelTrx
import com.cylenor.amanah.ppob.HistoriDeposit
import com.cylenor.amanah.ppob.HistoriMutasiSaldo
import com.cylenor.amanah.ppob.HistoriTransaksiBank
import com.cylenor.amanah.ppob.HistoriTransferDeposit
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BankTest {
    /**
     * The Robolectric application; SharedPreferencesUtility over it is the same store the screens
     * read and write, so values saved here reach them.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesUtility(context)

    @Before
    fun setUp() {
        Backend.url
        Backend.reset()
        signIn()
        prefs.save("fullname", "Admin Contoh")
        // The local balance the checkout compares the total against;
        // aBalanceThatCoversTheFeeButNotTheTotalIsRefused overrides it with 50,000.
        prefs.save("saldo", 1000000)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity has its
     * views laid out and its first requests sent.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** The next activity `from` starts, once Volley has answered. */
    private fun next(from: Activity): Intent {
        // peekNextStartedActivity leaves the Intent queued, so the wait does not consume it; the
        // following nextStartedActivity then takes it. This looks only at activities started by
        // `from`, unlike the file-level next(type), which scans the whole application.
        Backend.idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        // Returns the Intent unchanged, so the caller can build the started screen with exactly
        // the extras the app put in it.
        return shadowOf(from).nextStartedActivity
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Binds pending adapter changes so the view holder exists. Unlike the shared row helper,
        // this one does not scroll, so it only works for rows already inside the laid-out window.
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test with a NullPointerException when the position is not bound, for
        // example past the adapter's end.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The dashboard's catalogue loads, then FormTransferBank as the dashboard's tile starts it. */
    private fun transferForm(): FormTransferBank {
        // Both loaders write their JSON into prefs, which FormTransferBank reads when it builds
        // its bank list. Starting the form before they land gives it an empty list.
        LoadDataBank(context)
        LoadDataMarkupProduk(context)
        Backend.idleUntil { prefs.getValueString("data_bank_json") != null && prefs.getValueString("markup_json") != null }
        // category "Bank" and the titlebar are the extras the form reads; DashboardTest shows the
        // real tile passes "bank" in lower case.
        return start(FormTransferBank::class.java, Intent(context, FormTransferBank::class.java)
            .putExtra("titlebar", "Transfer Bank").putExtra("category", "Bank"))
    }

    /**
     * Fills the account and amount, then taps the first bank row, which is what sends the inquiry
     * for that account.
     */
    private fun lookUp(form: FormTransferBank, account: String, amount: String) {
        form.findViewById<EditText>(R.id.rekening).setText(account)
        form.findViewById<EditText>(R.id.jumlah).setText(amount)
        row(form.findViewById(R.id.listView), 0).performClick()
    }

    /** A history as the dashboard's menu starts it, once its first load (today: nothing) is in. */
    private fun <T : Activity> history(type: Class<T>, titlebar: String): T {
        // The titlebar extra is all these history screens need from the caller.
        val activity = start(type, Intent(context, type).putExtra("titlebar", titlebar))
        // Waiting for the empty box confirms the first default-range load is finished, so a later
        // date change is not overtaken by it.
        Backend.idleUntil { activity.findViewById<View>(R.id.box_empty).visibility == View.VISIBLE }
        return activity
    }

    /**
     * month is zero-based, as in DatePickerDialog and Calendar. The positive button applies the
     * picked date to the screen, which then loads that range.
     */
    private fun fromDate(activity: Activity, year: Int, month: Int, day: Int, id: Int = R.id.layout_date_from) {
        activity.findViewById<View>(id).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun transferToABankAccount() {
        val form = transferForm()
        val banks = form.findViewById<RecyclerView>(R.id.listView)
        assertEquals(10, banks.adapter!!.itemCount)
        // The fee shown in the first row, 6,500, is the one added to the amount further down.
        assertEquals("Fee ( 6,500 )", row(banks, 0).findViewById<TextView>(R.id.price).text.toString())
        form.findViewById<View>(R.id.cari).performClick()
        // Submitting the query narrows the list to the two banks whose names match; "show all"
        // below restores the ten.
        form.getSearchView()!!.setQuery("syariah", true)
        assertEquals(2, banks.adapter!!.itemCount)
        form.findViewById<View>(R.id.tampilkansemua).performClick()
        assertEquals(10, banks.adapter!!.itemCount)

        lookUp(form, "1234567890", "100000")
        // The inquiry's answer arrives asynchronously, and the account sheet only appears once it
        // has.
        Backend.idleUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("BUDI SANTOSO", sheet.findViewById<TextView>(R.id.account_name).text.toString())
        // Total = amount + fee: 100,000 + 6,500 = 106,500.
        assertEquals("Rp 106,500", sheet.findViewById<TextView>(R.id.totalbayar).text.toString())
        // Confirming the sheet starts CheckOutTransfer, carrying the looked-up account and total
        // in its Intent.
        sheet.findViewById<View>(R.id.confirm).performClick()

        val checkout = start(CheckOutTransfer::class.java, next(form))
        assertEquals("Rp 106,500", text(checkout, R.id.price_bottom))
        checkout.findViewById<View>(R.id.confirm).performClick()
        val detail = start(DetailTransaksiTransferBank::class.java, next(checkout))
        val user = Backend.state().getJSONArray("users").getJSONObject(0)
        assertEquals(1000000 - 100000 - 6500, user.getInt("saldo"))
        assertEquals("1234567890", Backend.state().getJSONArray("bank_transfers").getJSONObject(0).getString("account_number"))
        assertEquals(0, Backend.state().getJSONArray("bank_inquiries").length()) // the lookup pays one transfer only

        // The detail fetches the transfer's status; the print button appears only once that answer
        // is in, so the status is read after it.
        Backend.idleUntil { detail.findViewById<View>(R.id.print).visibility == View.VISIBLE }
        assertEquals("SUCCESS", text(detail, R.id.status))
        detail.findViewById<View>(R.id.print).performClick()
        // The print button hands its data to StrukActivity as extras. The receipt's amount uses
        // dot grouping ("Rp 100.000"), while the screens use commas.
        val struk = shadowOf(detail).nextStartedActivity
        assertEquals(StrukActivity::class.java.name, struk.component!!.className)
        assertEquals("bank", struk.getStringExtra("cmd"))
        assertEquals("BUDI SANTOSO", struk.getStringExtra("atas_nama"))
        assertEquals("Rp 100.000", struk.getStringExtra("nominal_trf"))
    }

    @Test
    fun aFailedLookupLeavesTheFormUsable() {
        val form = transferForm()
        lookUp(form, "5555555555", "100000")
        Backend.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Mohon Maaf Fitur Transfer Antar Bank Masih Dalam Pengembangan!!", ShadowToast.getTextOfLatestToast())

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the app refuses before any request is sent, so the check below
        // needs no waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        lookUp(form, "1234567890", "100000")
        // No dialog may be showing: neither a progress dialog nor the account sheet is left open
        // after the refusal.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals("Periksa koneksi internet Anda!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun topUpTheDeposit() {
        // Built directly, as the dashboard's top-up shortcut does, with the titlebar that shortcut
        // passes.
        val topup = start(TopupDeposit::class.java, Intent(context, TopupDeposit::class.java).putExtra("titlebar", "Form Request Deposit"))
        val methods = topup.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { methods.adapter != null }
        assertEquals(3, methods.adapter!!.itemCount)
        topup.findViewById<EditText>(R.id.jumlah).setText("100000")
        // The amount must be in the field before the row is tapped; the tap reads it to compute
        // the fee and total.
        row(methods, 1).performClick() // BRI, a fee of Rp 4.000

        val checkout = start(CheckOutDeposit::class.java, next(topup))
        // The bank method's fee is a flat 4,000, so total = 100,000 + 4,000 = 104,000.
        assertEquals("Rp 4,000", text(checkout, R.id.price))
        assertEquals("Rp 104,000", text(checkout, R.id.price_bottom))
        checkout.findViewById<View>(R.id.confirm).performClick()
        // Confirming posts the request. deposits[1] is the new one, since the reset data already
        // holds one deposit, at index 0.
        val detail = start(DetailTransaksiDeposit::class.java, next(checkout))
        val stored = Backend.state().getJSONArray("deposits").getJSONObject(1)
        assertEquals(104000, stored.getInt("amount"))

        Backend.idleUntil { text(detail, R.id.caratransfer).isNotEmpty() }
        // The instructions give the exact 104,000 and the account the transfer has to go to.
        assertEquals("Transfer tepat Rp 104.000 ke rekening BRI 0345010012345, lalu tarik layar untuk cek status.", text(detail, R.id.caratransfer))
        // Three seconds in, the countdown must be under an hour and ticking: "00:5x:xx".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(text(detail, R.id.textViewTime), text(detail, R.id.textViewTime).matches(Regex("00:5\\d:\\d\\d")))
        // An emptied time field leaves the countdown running; a new value replaces it.
        val minutes = detail.findViewById<EditText>(R.id.sisa_waktu)
        // Clearing the minutes field must not stop or reset the running countdown.
        minutes.setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)) // half a tick apart
        // A new value of 2 replaces the countdown with one of two minutes.
        minutes.setText("2")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Twenty checks over two seconds: had the old countdown kept running alongside the new
        // one, it would overwrite the display with its "00:5x" time at some tick.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertTrue(text(detail, R.id.textViewTime), text(detail, R.id.textViewTime).startsWith("00:01:"))
        }
        // The copy button puts the bare account number on the clipboard.
        detail.findViewById<View>(R.id.copy).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("0345010012345", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The bank's side pays it once: a pull to refresh shows it paid, and the balance has the Rp 100.000.
        assertFalse(Backend.pay(stored.getString("ref_id")).getBoolean("error"))
        // A second pay of the same refId is refused, since the request is no longer pending.
        assertTrue(Backend.pay(stored.getString("ref_id")).getBoolean("error"))
        refresh(detail.findViewById(R.id.swiperefresh))
        Backend.idleUntil { text(detail, R.id.status) == "SUCCESS" }
        assertEquals("SUCCESS", text(detail, R.id.status))
        // A fresh dashboard shows the credited amount, not the fee-inclusive total: 1,000,000 +
        // 100,000 = 1,100,000.
        assertEquals("Rp 1,100,000", text(dashboard().get(), R.id.textView_points_activity_home))
    }

    @Test
    fun aQrisTopUpIsSavedAndCancelledWhenTimeRunsOut() {
        val topup = start(TopupDeposit::class.java, Intent(context, TopupDeposit::class.java).putExtra("titlebar", "Form Request Deposit"))
        val methods = topup.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { methods.adapter != null }
        // 5,000 is below the QR method's minimum, so the tap is refused with a toast and no
        // checkout starts.
        topup.findViewById<EditText>(R.id.jumlah).setText("5000")
        row(methods, 2).performClick() // QRIS, 0.7 %, at least Rp 10.000
        assertEquals("Minimal deposit Rp 10,000", ShadowToast.getTextOfLatestToast())
        topup.findViewById<EditText>(R.id.jumlah).setText("100000")
        row(methods, 2).performClick()

        val checkout = start(CheckOutDeposit::class.java, next(topup))
        // The fee is 0.7 % of the amount: 100,000 × 0.007 = 700.
        assertEquals("Rp 700", text(checkout, R.id.price))
        checkout.findViewById<View>(R.id.confirm).performClick()
        val detail = start(DetailTransaksiDeposit::class.java, next(checkout))
        val qris = detail.findViewById<ImageView>(R.id.qris)
        Backend.idleUntil { qris.visibility == View.VISIBLE }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.account_number).visibility)
        // The gallery: the first row inserted into MediaStore's images, written to memory.
        val gallery = ByteArrayOutputStream()
        // Robolectric hands writes to this content URI to the stream. Row 1 is the first image the
        // app inserts, so whatever it saves lands in memory.
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), gallery)
        // Tapping the QR image saves it to the gallery.
        qris.performClick()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast() == "Gambar berhasil disimpan ke galeri" }
        assertEquals("Gambar berhasil disimpan ke galeri", ShadowToast.getTextOfLatestToast())
        // 0xFF is the first byte of the JPEG start-of-image marker, so the saved bytes are a JPEG
        // and not a PNG or an empty file.
        assertEquals(0xFF.toByte(), gallery.toByteArray()[0]) // a JPEG

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        val deposit = { Backend.state().getJSONArray("deposits").getJSONObject(1) }
        Backend.idleUntil { deposit().getString("status") == "cancel" }
        assertEquals("cancel", deposit().getString("status"))
        // A cancelled request is no longer pending, so the pay call is refused.
        assertTrue(Backend.pay(deposit().getString("ref_id")).getBoolean("error"))
    }

    @Test
    fun followADepositTransfer() {
        val history = history(HistoriTransferDeposit::class.java, "Histori transfer deposit")
        // A start date in the past widens the range to include the starting data's two transfers.
        fromDate(history, 2024, 4, 1)
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { list.adapter?.itemCount == 2 }
        // Row 1 is the older of the two, so the list shows the newest first.
        row(list, 1).performClick() // the older one: Rina Member sent the admin Rp 50.000
        val detail = start(DetailTransferDeposit::class.java, next(history))
        // The detail shows a dialog with a close button once its data has loaded; waiting for it
        // means the fields below are filled.
        Backend.idleUntil { ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_close) != null }
        assertEquals("Terima deposit Rp 50.000 dari Rina Member (081200000002)", text(detail, R.id.message))
        // createdFromResId shows the drawable was set from the credit icon, for money received.
        assertEquals(R.drawable.credit, shadowOf(detail.findViewById<ImageView>(R.id.logo).drawable).createdFromResId)
        assertEquals("SUCCESS", text(detail, R.id.status))
    }

    @Test
    fun theHistoriesByDateRange() {
        val mutasi = history(HistoriMutasiSaldo::class.java, "Histori mutasi deposit")
        val rows = mutasi.findViewById<RecyclerView>(R.id.recyclerView)
        // With the start moved back, both starting-data movements fall inside the range.
        fromDate(mutasi, 2024, 4, 1)
        Backend.idleUntil { rows.adapter?.itemCount == 2 }
        // Moving the end date in as well leaves only the one movement before it.
        fromDate(mutasi, 2024, 4, 11, R.id.layout_date_to)
        Backend.idleUntil { rows.adapter?.itemCount == 1 }
        assertEquals("Deposit via BCA", row(rows, 0).findViewById<TextView>(R.id.keterangan).text.toString())

        // The titlebar here is just what the helper passes; this screen's loading does not depend
        // on it.
        val bonus = history(HistoriBonusLevelTrx::class.java, "Histori transfer deposit")
        fromDate(bonus, 2024, 4, 1)
        val bonuses = bonus.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { bonuses.adapter?.itemCount == 2 }
        assertEquals("Level 2", row(bonuses, 0).findViewById<TextView>(R.id.level).text.toString())

        val deposits = history(HistoriDeposit::class.java, "Histori topup deposit")
        fromDate(deposits, 2024, 4, 1)
        val list = deposits.findViewById<RecyclerView>(R.id.recyclerView)
        Backend.idleUntil { list.adapter?.itemCount == 1 }
        // Opens the starting data's single deposit, whose status is already paid.
        row(list, 0).performClick()
        // A paid request has no time left: the screen asks once to cancel it (ignored), not after every answer.
        val opened = Robolectric.buildActivity(DetailTransaksiDeposit::class.java, next(deposits)).setup()
        val detail = opened.get()
        Backend.idleUntil { text(detail, R.id.status) == "SUCCESS" }
        // A thousand milliseconds of answers and idling: enough for a repeating cancel request to
        // show up in the count below.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The queue's sequence counter bounds how many requests the screen has handed to Volley. A
        // cancel prompt fired after every answer would push it past 3.
        assertTrue(detail.getRequestQueue()!!.sequenceNumber <= 3)
        assertEquals("success", Backend.state().getJSONArray("deposits").getJSONObject(0).getString("status"))
        // Closed, the detail no longer listens for pushes.
        opened.pause().stop().destroy()
        // The receiver's class is nested in DetailTransaksiDeposit, so none of the registered
        // receivers may have that enclosing class any more.
        assertTrue(shadowOf(context).registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == DetailTransaksiDeposit::class.java })
    }

    @Test
    fun aBalanceThatCoversTheFeeButNotTheTotalIsRefused() {
        // 50,000 covers the 6,500 fee but not the 106,500 total.
        prefs.save("saldo", 50000)
        val form = transferForm()
        lookUp(form, "1234567890", "100000")
        Backend.idleUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        val checkout = start(CheckOutTransfer::class.java, next(form))
        checkout.findViewById<View>(R.id.confirm).performClick()
        // The refusal comes from the checkout itself, comparing the local balance against the
        // total.
        assertEquals("Maaf! Sisa saldo Anda tidak cukup untuk melakukan transfer.", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, Backend.state().getJSONArray("bank_transfers").length())
    }

    @Test
    fun backFromABankHistoryOpenedByANotificationStartsTheAppInAFreshTask() {
        // The "from_notif" click extra marks the screen as opened from a notification, with no app
        // task behind it.
        val history = start(HistoriTransaksiBank::class.java, Intent(context, HistoriTransaksiBank::class.java)
            .putExtra("titlebar", "Histori transfer bank").putExtra("click", "from_notif"))
        history.onBackPressed()
        // Back from such a screen starts the app again from its splash instead of just finishing.
        val splash = next(history)
        assertEquals(SplashScreen::class.java.name, splash.component!!.className)
        // Masks the two flags out, so any other flags the app sets do not change the outcome; both
        // must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            splash.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
