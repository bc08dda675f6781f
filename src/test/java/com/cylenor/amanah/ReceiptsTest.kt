/*
 * Robolectric tests that start StrukActivity with the extras a transaction screen passes, then
 * check which receipt layout is visible and what it shows, mostly upper-cased. setUp resets
 * Backend and saves the shop name and company name into prefs before each test. Sharing is checked
 * through Robolectric's content resolver. Printing is checked through the top-level print
 * function, which pairs a shadow Bluetooth printer and walks PrintBt and DeviceListActivity in
 * order. It then returns the bytes written to the printer's socket.
 */
package com.cylenor.amanah

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ReceiptsTest {
    /**
     * Shared with print below, which fetches the application again.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesUtility(context)

    @Before
    fun setUp() {
        Backend.url
        Backend.reset()
        // fullname appears on the receipt upper-cased as the shop name.
        prefs.save("fullname", "Toko Berkah")
        prefs.save("nama_perusahaan", "Amanah")
    }

    /** StrukActivity as DetailTransaksiPrepaid's print button starts it. */
    private fun prepaid(brand: String, sn: String) = Intent(context, StrukActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("tanggal", "2024-05-01 10:00").putExtra("referensi", "ref123")
        .putExtra("produk", "Token 20.000").putExtra("brand", brand).putExtra("idpelanggan", "531234567890")
        .putExtra("text_cetak_struk", "Amanah\nToken 20.000\nTotal Rp 21.500\n").putExtra("sn", sn)
        .putExtra("harga", "Rp 21.500").putExtra("cmd", "prepaid")

    /**
     * Builds and resumes the activity with the given intent as is, keeping its component and
     * flags.
     */
    private fun start(intent: Intent): StrukActivity = Robolectric.buildActivity(StrukActivity::class.java, intent).setup().get()

    /**
     * Text of a view as shown, after the activity's own formatting.
     */
    private fun StrukActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts; GONE and INVISIBLE both read false.
     */
    private fun StrukActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The logo is fetched from the stand-in's placeholder images. */
    private fun StrukActivity.logoLoaded(): Boolean {
        // The logo arrives asynchronously; the drawable is read again after idleUntil returns, so
        // the result reflects the final state.
        Backend.idleUntil { findViewById<ImageView>(R.id.logo).drawable != null }
        return findViewById<ImageView>(R.id.logo).drawable != null
    }

    @Test
    fun aPlnReceiptSplitsTheSerialIntoTokenNameAndKwh() {
        // The PLN serial splits on "/" into five parts: the first is shown as the token, the
        // second upper-cased as the name, and the fifth, 14.2, under the JUMLAH KWH label; the
        // middle two appear in none of the checked views.
        val struk = start(prepaid("PLN", "1234-5678-9012-3456-7890/Budi Santoso/R1M/900VA/14.2"))
        assertTrue(struk.shown(R.id.struk_prepaid) && !struk.shown(R.id.struk_postpaid) && struk.shown(R.id.boxtoken))
        // Every value is expected upper-cased; for example, the reference "ref123" becomes
        // "REF123".
        assertEquals("TOKEN 20.000", struk.text(R.id.produk))
        assertEquals("531234567890", struk.text(R.id.idpelanggan))
        assertEquals("1234-5678-9012-3456-7890", struk.text(R.id.token))
        assertEquals("BUDI SANTOSO", struk.text(R.id.namanya))
        assertEquals("JUMLAH KWH", struk.text(R.id.textsn))
        assertEquals("14.2", struk.text(R.id.sn))
        assertEquals("TOKO BERKAH", struk.text(R.id.nama))
        assertEquals("REF123", struk.text(R.id.referensi))
        assertEquals("RP 21.500", struk.text(R.id.total))
        assertTrue(struk.logoLoaded())
    }

    @Test
    fun anotherBrandOrAShortPlnSerialShowsTheWholeSerial() {
        // A non-PLN brand keeps the whole serial in the sn box, upper-cased.
        val struk = start(prepaid("TELKOMSEL", "0412/ab"))
        assertTrue(!struk.shown(R.id.boxtoken) && struk.shown(R.id.boxsn))
        assertEquals("0412/AB", struk.text(R.id.sn))
        // A PLN serial with only two parts also falls back to the whole serial, so the token box
        // needs more parts than that.
        val pln = start(prepaid("PLN", "1234/Budi"))
        assertTrue(!pln.shown(R.id.boxtoken) && pln.shown(R.id.boxsn))
        assertEquals("1234/BUDI", pln.text(R.id.sn))
    }

    @Test
    fun aPostpaidReceiptShowsTheBill() {
        // Postpaid receipts use the nama_produk, customer and admin_bank extras instead of the
        // prepaid ones.
        val intent = Intent(context, StrukActivity::class.java)
            .putExtra("tanggal", "2024-05-01").putExtra("referensi", "inv9").putExtra("nama_produk", "PLN Pascabayar")
            .putExtra("customer_no_id", "5300111").putExtra("customer_name", "Siti").putExtra("admin_bank", "2500")
            .putExtra("serial_number", "SN77").putExtra("keterangan", "Periode <b>Mei</b>").putExtra("harga", "Rp 102.500")
            .putExtra("text_cetak_struk", "x").putExtra("brand", "PLN PASCABAYAR").putExtra("cmd", "postpaid")
        val struk = start(intent)
        assertTrue(!struk.shown(R.id.struk_prepaid) && struk.shown(R.id.struk_postpaid) && !struk.shown(R.id.struk_trf_bank))
        assertEquals("PLN PASCABAYAR", struk.text(R.id.nama_produk))
        assertEquals("SITI", struk.text(R.id.customer_name))
        assertEquals("2500", struk.text(R.id.admin_bank_postpaid))
        assertEquals("SN77", struk.text(R.id.serial_number_postpaid))
        // The HTML bold tags in keterangan are dropped, leaving plain "PERIODE MEI".
        assertEquals("PERIODE MEI", struk.text(R.id.keterangan))
        assertTrue(struk.logoLoaded())
    }

    @Test
    fun aBankReceiptShowsTheTransfer() {
        // The bank layout needs the transfer extras; with cmd "bank", both other layouts are
        // hidden.
        val intent = Intent(context, StrukActivity::class.java)
            .putExtra("bank_code", "bca").putExtra("nama_bank", "Bank BCA").putExtra("rekening", "1234567890")
            .putExtra("atas_nama", "Andi").putExtra("nominal_trf", "Rp 100.000").putExtra("admin_bank", "Rp 6.500")
            .putExtra("serial_number", "FT123").putExtra("h2h_name", "flip").putExtra("tanggal", "2024-05-01")
            .putExtra("referensi", "tf1").putExtra("harga", "Rp 106.500").putExtra("text_cetak_struk", "x").putExtra("cmd", "bank")
        val struk = start(intent)
        assertTrue(struk.shown(R.id.struk_trf_bank) && !struk.shown(R.id.struk_prepaid) && !struk.shown(R.id.struk_postpaid))
        assertEquals("BANK BCA", struk.text(R.id.nama_bank))
        assertEquals("ANDI", struk.text(R.id.atas_nama))
        assertEquals("RP 100.000", struk.text(R.id.nominal_trf))
        assertEquals("RP 6.500", struk.text(R.id.admin_bank))
        // Even the gateway name is upper-cased.
        assertEquals("FLIP", struk.text(R.id.h2h_name))
        assertTrue(struk.logoLoaded())
    }

    @Test
    fun shareSavesTheReceiptImageInPicturesAndOpensTheChooser() {
        val struk = start(prepaid("PLN", "1/NAMA/R1/900/5"))
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(struk.contentResolver)
        // The first image the shadow resolver inserts is expected at this uri, so the JPEG the
        // activity writes lands in saved.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)

        shadowOf(struk).clickMenuItem(R.id.action_share)

        // Exactly one insert, placed under the Pictures relative path.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val bytes = saved.toByteArray()
        // The first two bytes are the JPEG start marker, so real compressed image data was
        // written.
        assertTrue(bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
        assertEquals("Struk berhasil di simpan ke galeri", ShadowToast.getTextOfLatestToast())
        val chooser = shadowOf(struk).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Struk Transaksi Amanah", share.getStringExtra(Intent.EXTRA_TEXT))
        // The shared stream points at the MediaStore entry just saved, not at a file path.
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), uri) // the MediaStore entry written
    }

    @Test
    fun printAsksForBluetoothPicksAPairedPrinterAndWritesTheReceipt() {
        // The printed bytes are the text_cetak_struk extra, upper-cased with its line breaks kept.
        assertEquals("AMANAH\nTOKEN 20.000\nTOTAL RP 21.500\n", print(start(prepaid("PLN", "1/NAMA/R1/900/5"))))
        assertEquals("Struk berhasil dicetak", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePrinterListShowsTheEmptyViewWithoutPairedDevices() {
        // With permissions granted and no bonded devices set, the list shows its empty view and
        // hides the loading layout.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.android_empty).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.layout_loading).visibility)
        assertEquals(0, list.findViewById<ListView>(R.id.paired_devices).adapter.count)
    }
}

/** Prints struk from its menu on a paired Bluetooth printer (Robolectric's shadows) and answers what it received. */
internal fun print(struk: StrukActivity): String {
    // The same application the tests use, so permissions granted here apply to PrintBt.
    val context = RuntimeEnvironment.getApplication()
    val adapter = BluetoothAdapter.getDefaultAdapter()
    // The adapter is enabled with one bonded device, the printer the list must offer.
    shadowOf(adapter).setEnabled(true)
    val printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")
    shadowOf(printer).setName("RPP02N")
    shadowOf(adapter).setBondedDevices(setOf(printer))

    shadowOf(struk).clickMenuItem(R.id.print)
    // PrintBt is built from the intent the print menu item started.
    val printBt = Robolectric.buildActivity(PrintBt::class.java, shadowOf(struk).nextStartedActivity).setup().get()

    // Android 12+: the Bluetooth permissions are asked for first.
    val asked = shadowOf(printBt).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked.requestedPermissions.toList())
    // Grants both permissions, then delivers the result as if the user allowed them, which lets
    // PrintBt go on to the device picker.
    shadowOf(context).grantPermissions(*asked.requestedPermissions)
    printBt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

    // With permissions in place, PrintBt asks for a device through an activity started for a
    // result.
    val pick = shadowOf(printBt).nextStartedActivityForResult
    val list = Robolectric.buildActivity(DeviceListActivity::class.java, pick.intent).setup().get()
    val rows = list.findViewById<ListView>(R.id.paired_devices)
    assertEquals(View.GONE, list.findViewById<View>(R.id.android_empty).visibility)
    // The row view is taken straight from the adapter; its text is the name, a line break, then
    // the address.
    val row = rows.adapter.getView(0, null, rows)
    assertEquals("RPP02N\n00:11:22:AA:BB:CC", (row as TextView).text.toString())
    // Tapping the row must finish the list with RESULT_OK and the address under DeviceAddress;
    // that result is then forwarded to PrintBt.
    rows.performItemClick(row, 0, 0)
    assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
    assertEquals("00:11:22:AA:BB:CC", shadowOf(list).resultIntent.getStringExtra("DeviceAddress"))
    shadowOf(printBt).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)

    // Waits until PrintBt is finishing before the written bytes are read.
    Backend.idleUntil { printBt.isFinishing }
    // The test reads the output sink of the socket created for this service UUID and expects it to
    // hold what PrintBt wrote.
    val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    val sink = shadowOf(socket).outputStreamSink
    // available() sizes the buffer, so the whole write is read in one call.
    val written = ByteArray(sink.available()).also { sink.read(it) }
    return String(written)
}

