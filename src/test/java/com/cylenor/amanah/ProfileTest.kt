/*
 * Robolectric tests that drive the account-related screens against Backend, then check what
 * Backend.state() holds, what the screens show and which activities they start. setUp resets
 * Backend and saves a logged-in session into SharedPreferencesUtility before every test, so each
 * test begins from the same server data and stored credentials. Screens are built through start.
 * Every wait on network work goes through waitFor, which advances the paused main looper until a
 * condition holds. settle adds a check that every Volley dispatcher queue is empty, for the KYC
 * form's chained region lookups.
 */
package com.cylenor.amanah

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.LoadJumlahProdukDigiflaz
import com.cylenor.amanah.app.postDataKyc
import com.cylenor.amanah.app.postUpdateProdukDigiFlazz
import com.cylenor.amanah.webviews.LandingPageNews
import com.lib.ekyc.presentation.ui.document.ExtractDocumentActivity
import com.lib.ekyc.presentation.ui.document.FotoSelfieKtpActivity
import com.lib.ekyc.presentation.ui.face.FaceDetectionActivity
import com.lib.ekyc.presentation.ui.nfc.GetDataForNFCEncryptionActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.util.concurrent.BlockingQueue

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The application Robolectric creates for each test; prefs writes through it, so values saved
     * in setUp are the ones the started activities read.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesUtility(context)
    /**
     * The assertions through stateUser expect the first entry of Backend's users array to be this
     * account, and the uploaded profile photo is keyed by this value plus ".jpg".
     */
    private val user = "081200000001"

    @Before
    fun setUp() {
        // Only the access matters; the value is discarded and reset follows.
        Backend.url
        Backend.reset()
        // The username, password and access token saved here are the session each test starts
        // with; theScreensMyAccountOpens builds its page link with the same token.
        prefs.save("username", user)
        prefs.save("password", "123456")
        prefs.save("accesstoken", "seed-token-081200000001")
    }

    /**
     * setClass replaces any component on the passed intent, so callers only supply extras; setup()
     * runs create, start and resume before the activity is returned.
     */
    private inline fun <reified T : Activity> start(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(context, T::class.java)).setup().get()

    /** Idles the main looper, its clock moving on, so layout passes run (spinner selections, list rows). */
    private fun waitFor(done: () -> Boolean) {
        // Ten seconds of wall-clock time, independent of the looper's own clock.
        val deadline = System.currentTimeMillis() + 10_000
        var finished = done()
        while (!finished && System.currentTimeMillis() < deadline) {
            // Each pass moves the paused main looper's clock on by 20 ms and runs whatever fell
            // due, then sleeps 10 ms so background threads can post their replies; for example,
            // 100 passes advance the looper 2 s while at least 1 s of real time goes by.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
            finished = done()
        }
        // done is evaluated once more after the last pass, so a condition met on the final
        // iteration still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", finished)
    }

    private fun stateUser(): JSONObject = Backend.state().getJSONArray("users").getJSONObject(0)

    private fun row(list: RecyclerView, position: Int): View {
        // A row scrolled to is not bound until a layout pass runs, which waitFor triggers by
        // idling the looper; the non-null assertion after it relies on that wait.
        list.scrollToPosition(position)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun FormEditProfile.type(name: String, email: String, address: String) {
        findViewById<EditText>(R.id.fullname).setText(name)
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.address).setText(address)
    }

    @Test
    fun editProfileSavesTheTextAndThePickedPhoto() {
        // Granted before the tap; the test then expects the gallery pick intent, not a permission
        // request, as the next activity started for a result.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val form = start<FormEditProfile>(Intent().putExtra("titlebar", "Edit Profile"))
        form.type("Budi Santoso", "budi@contoh.test", "Jl. Merdeka 5")
        form.findViewById<View>(R.id.editfoto).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A real 40 by 40 JPEG, so decoding the picked image sees valid data.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        // Any open of this uri through the form's resolver now returns these bytes.
        shadowOf(form.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
        // Delivers the uri as the gallery's RESULT_OK answer to the pick request.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        form.findViewById<Button>(R.id.edit).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Profil berhasil disimpan." }

        assertEquals("Budi Santoso", stateUser().getString("fullname"))
        assertEquals("budi@contoh.test", stateUser().getString("email"))
        // The stored photo must equal, as single-line Base64 (NO_WRAP), the exact bytes served at
        // the profile photo link for this user, so upload and download are checked end to end.
        val sent = Backend.state().getJSONObject("profile_photos").getString("$user.jpg")
        val served = URL(Constants.LINK_FOTO_PROFILE + user + ".jpg").readBytes()
        assertEquals(sent, android.util.Base64.encodeToString(served, android.util.Base64.NO_WRAP))
        // A fresh form must show the saved address when it opens, not just the one typed into the
        // first instance.
        val again = start<FormEditProfile>(Intent().putExtra("titlebar", "Edit Profile"))
        assertEquals("Jl. Merdeka 5", again.findViewById<EditText>(R.id.address).text.toString())
    }

    @Test
    fun editProfileWithoutANewPhotoSavesTheTextOnly() {
        val form = start<FormEditProfile>(Intent().putExtra("titlebar", "Edit Profile"))
        form.type("Siti Aminah", "siti@contoh.test", "Jl. Asia Afrika 8")
        form.findViewById<Button>(R.id.edit).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Profil berhasil disimpan." }
        assertEquals("Siti Aminah", stateUser().getString("fullname"))
        assertEquals("Jl. Asia Afrika 8", stateUser().getString("address"))
        // With no photo picked, nothing is written under profile_photos.
        assertEquals(0, Backend.state().getJSONObject("profile_photos").length())
        // The saved name is also expected in prefs, not only on the server.
        assertEquals("Siti Aminah", prefs.getValueString("fullname"))
    }

    /** Taps the step's row on the upgrade screen, runs the eKYC screen it starts (tapping ids) and hands its result back. */
    private fun capture(upgrade: UpgradeActivity, row: Int, requestCode: Int, vararg taps: Int) {
        // Each step's row starts its eKYC screen for a result; the request code check confirms the
        // right row was tapped.
        upgrade.findViewById<View>(row).performClick()
        val started = shadowOf(upgrade).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        // The screen class is loaded by the name in the started intent and built with that same
        // intent, so one helper runs every eKYC step.
        val screen = Robolectric.buildActivity(
            Class.forName(started.intent.component!!.className).asSubclass(AppCompatActivity::class.java), started.intent
        ).setup().get()
        for (id in taps) screen.findViewById<View>(id).performClick()
        // The taps must end the screen; its result code and data are then handed back to the
        // upgrade screen as the answer to the original request.
        assertTrue(screen.isFinishing)
        shadowOf(upgrade).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun upgradeCapturesSendsEachPhotoThenOpensTheKycForm() {
        val upgrade = start<UpgradeActivity>()
        // Falls back to an empty object so has() reads false before the first upload instead of
        // throwing.
        val kyc = { Backend.state().getJSONArray("kyc").optJSONObject(0) ?: JSONObject() }
        // Steps run face, document, selfie with ID card, then NFC, with request codes 10000,
        // 10001, 10004 and 10003; each photo step is awaited until its key appears in the kyc
        // entry.
        capture(upgrade, R.id.faceDetectionContainer, 10000, com.lib.ekyc.R.id.captureBtn, com.lib.ekyc.R.id.button)
        waitFor { kyc().has("selfie") }
        // After only the face step, the next button stays hidden.
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.next).visibility)
        capture(upgrade, R.id.extractDocumentContainer, 10001, com.lib.ekyc.R.id.capture, com.lib.ekyc.R.id.done)
        waitFor { kyc().has("ktp") }
        capture(upgrade, R.id.selfiePlusPegangKtp, 10004, com.lib.ekyc.R.id.capture, com.lib.ekyc.R.id.done)
        waitFor { kyc().has("selfiektp") }
        // All three check marks carry a drawable once the three photo steps have been stored.
        for (id in listOf(R.id.cek1, R.id.cek2, R.id.cek3)) assertNotNull(upgrade.findViewById<ImageView>(id).drawable)
        capture(upgrade, R.id.nfcContainer, 10003, com.lib.ekyc.R.id.capture)
        // The NFC step sends no photo; its result is only reported through a toast containing
        // "uid=".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("uid="))

        val next = upgrade.findViewById<Button>(R.id.next)
        // Next appears only after all four steps.
        assertEquals(View.VISIBLE, next.visibility)
        next.performClick()
        assertEquals(FormKyc::class.java.name, shadowOf(upgrade).nextStartedActivity.component!!.className)
    }

    /**
     * Runs the main looper until no Volley request is queued, on the wire or waiting for delivery, twice in a row:
     * a settled screen (the region lists answer in any order, and each list shown asks for the next level's).
     */
    private fun settle() {
        // Holds the previous check's result, so settle passes only on two quiet checks in a row.
        var quiet = false
        waitFor {
            // A dispatcher counts as quiet when its thread is WAITING and every BlockingQueue
            // field found on it by reflection is empty; the main looper must also be idle, so no
            // reply is still waiting to be delivered.
            val now = shadowOf(Looper.getMainLooper()).isIdle && Thread.getAllStackTraces().keys
                .filter { it is NetworkDispatcher || it is CacheDispatcher }
                .all { t -> t.state == Thread.State.WAITING && t.javaClass.declaredFields.filter { BlockingQueue::class.java.isAssignableFrom(it.type) }
                    .all { f -> f.isAccessible = true; (f.get(t) as BlockingQueue<*>).isEmpty() } }
            (now && quiet).also { quiet = now }
        }
    }

    private fun choose(spinner: Spinner, name: String) {
        settle()
        // Settling first lets the list for this level arrive before the name is searched; first
        // throws NoSuchElementException if the name is missing, and false skips the selection
        // animation.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == name }, false)
    }

    @Test
    fun kycFormCascadesTheRegionsAndSendsTheForm() {
        // Creates one kyc entry, as the upgrade flow would, before the form opens; the arguments
        // are passed as they are.
        postDataKyc(context, ProgressDialog(context), "c2VsZmll", "a3Rw", "null", "", "", "", "", "", "", "", "", "", "")
        waitFor { Backend.state().getJSONArray("kyc").length() == 1 }
        val dispatchers = { Thread.getAllStackTraces().keys.filter { it is NetworkDispatcher || it is CacheDispatcher } }
        // Threads present before the form opens, so the later count covers only threads the form
        // started.
        val before = dispatchers().toSet()
        val form = start<FormKyc>()
        for ((id, text) in mapOf(R.id.namatoko to "Toko Berkah", R.id.namaktp to "Budi Santoso", R.id.ibukandung to "Aminah", R.id.alamatktp to "Jl. Sarijadi 3")) {
            form.findViewById<EditText>(id).setText(text)
        }
        choose(form.findViewById(R.id.jeniskelamin), "Laki-laki")
        choose(form.findViewById(R.id.provinsi), "Jawa Barat")
        choose(form.findViewById(R.id.kabupaten), "Kota Bandung")
        choose(form.findViewById(R.id.kecamatan), "SUKASARI")
        choose(form.findViewById(R.id.kelurahan), "GEGERKALONG")
        settle()
        // Volley's default queue starts one cache thread and four network threads, so five new
        // dispatchers mean every region lookup went through a single queue.
        assertEquals("the form's one queue: a cache and 4 network dispatchers", 5, dispatchers().count { it !in before })
        assertEquals("Jawa Barat/Kota Bandung/SUKASARI/GEGERKALONG", listOf(R.id.provinsi, R.id.kabupaten, R.id.kecamatan, R.id.kelurahan)
            .joinToString("/") { form.findViewById<Spinner>(it).selectedItem.toString() })
        form.findViewById<View>(R.id.tgllahir).performClick()
        // Lets the fragment transaction that shows the picker commit before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = form.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // Months are zero-based here, so 2 is March, shown as "05 Mar 1990".
        picker.onDayOfMonthSelected(1990, 2, 5)
        picker.dialog!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        assertEquals("05 Mar 1990", form.findViewById<EditText>(R.id.tgllahir).text.toString())
        form.findViewById<Button>(R.id.edit).performClick()
        // The entry reaches status "proses" once the submitted form has been stored.
        waitFor { Backend.state().getJSONArray("kyc").getJSONObject(0).optString("status") == "proses" }

        val stored = Backend.state().getJSONArray("kyc").getJSONObject(0)
        assertEquals("Jawa Barat/Kota Bandung/SUKASARI/GEGERKALONG/05 Mar 1990/Laki-laki",
            listOf("provinsi", "kabupaten", "kecamatan", "kelurahan", "tgllahir", "jeniskelamin").joinToString("/") { stored.getString(it) })
        assertEquals("Toko Berkah", stored.getString("namatoko"))
        // Submitting also sets the user's upgrade field to "2".
        assertEquals("2", stateUser().getString("upgrade"))
    }

    @Test
    fun appSettingsAreListedAndAnEditIsSaved() {
        // Gives api_key_digiflazz a known value first, so saving its dialog untouched later must
        // keep that value.
        post("method/post_edit_config", session().put("name", "api_key_digiflazz").put("value", "dgf-key-0001"))
        val screen = start<MyConfigActivity>(Intent().putExtra("titlebar", "Seting konfigurasi aplikasi"))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val labels = Backend.state().getJSONObject("config_labels")
        // One row per key in config_labels.
        waitFor { list.adapter?.itemCount == labels.length() }
        // The row position is taken from the key's place in config_labels, so the list is expected
        // in that key order.
        val index = labels.keys().asSequence().indexOf("cswa")
        val item = row(list, index)
        assertEquals("6281200000099", item.findViewById<TextView>(R.id.valueconfig).text.toString())
        item.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Nomor WhatsApp CS", dialog.findViewById<TextView>(R.id.label).text.toString())
        dialog.findViewById<EditText>(R.id.valueconfig).setText("6281311112222")
        dialog.findViewById<Button>(R.id.bt_save).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Nomor WhatsApp CS berhasil disimpan." }
        assertEquals("6281311112222", Backend.state().getJSONObject("config").getString("cswa"))
        // The row updates in place, without reopening the screen.
        assertEquals("6281311112222", item.findViewById<TextView>(R.id.valueconfig).text.toString())

        row(list, labels.keys().asSequence().indexOf("api_key_digiflazz")).performClick()
        // Saved without typing, to check that the dialog is filled with the current value.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bt_save).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "API key Digiflazz berhasil disimpan." }
        assertEquals("dgf-key-0001", Backend.state().getJSONObject("config").getString("api_key_digiflazz"))
    }

    @Test
    fun downlineMarkupIsListedAndAnEditIsSaved() {
        val screen = start<MyProductCategoryActivity>(Intent().putExtra("titlebar", "Seting laba produk downline"))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // One row per entry in markup_categories; row 1 is expected to be the data category.
        waitFor { list.adapter?.itemCount == Backend.state().getJSONArray("markup_categories").length() }
        val item = row(list, 1)
        assertEquals("data", item.findViewById<TextView>(R.id.category).text.toString())
        // The row shows the markup with an Rp prefix, while the edit dialog shows the bare number.
        assertEquals("Rp150", item.findViewById<TextView>(R.id.markup).text.toString())
        item.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("150", dialog.findViewById<EditText>(R.id.laba).text.toString())
        dialog.findViewById<EditText>(R.id.laba).setText("175")
        dialog.findViewById<Button>(R.id.bt_save).performClick()
        waitFor { item.findViewById<TextView>(R.id.markup).text.toString() == "175" }
        // single fails if this owner has no markup or more than one for the category, so
        // duplicates are caught too.
        val markups = Backend.state().getJSONArray("markups").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(175, markups.single { it.getString("owner") == user && it.getString("category") == "data" }.getInt("price_markup"))
    }

    @Test
    fun theScreensMyAccountOpens() {
        // The page link carries the seeded access token.
        val link = Constants.LINK_WEBVIEW_PAGES + "?id=1&accesstoken=seed-token-081200000001"
        val page = start<LandingPageNews>(Intent().putExtra("titlebar", "Privacy & Policy").putExtra("link_news", link))
        assertEquals("Privacy & Policy", page.findViewById<TextView>(R.id.txt).text.toString())
        assertEquals(link, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // The link, fetched directly, must serve a page containing the title.
        assertTrue(URL(link).readText().contains("Privacy & Policy"))

        val report = start<DataLaporan>()
        // Waits for the report's user count, then checks the upgraded-user count.
        waitFor { report.findViewById<TextView>(R.id.jumlah_user).text.toString() == "3" }
        assertEquals("1", report.findViewById<TextView>(R.id.jumlah_user_upgrade).text.toString())

        // The referral code is read from prefs, so it is saved before the screen starts.
        prefs.save("referral_id", "MBC0001")
        val refer = start<ReferActivity>()
        assertEquals("MBC0001", refer.findViewById<TextView>(R.id.kode_referral).text.toString())
        refer.findViewById<Button>(R.id.share).performClick()
        // Sharing goes through a chooser; the text to share sits in the wrapped EXTRA_INTENT.
        val shared = shadowOf(refer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("MBC0001"))

        val proses = start<UpgradeProsesActivity>()
        assertTrue(proses.findViewById<TextView>(R.id.message).text.contains("diverifikasi"))
        proses.findViewById<View>(R.id.backButton).performClick()
        assertTrue(proses.isFinishing)
    }

    @Test
    fun productSyncDialogCountsAndUpdates() {
        // A bare activity only hosts the two TextViews the loader fills.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prepaid = TextView(activity)
        val pasca = TextView(activity)
        // Fills both counts asynchronously; waitFor covers the reply.
        LoadJumlahProdukDigiflaz(activity, prepaid, pasca)
        val products = Backend.state().getJSONObject("products")
        waitFor { prepaid.text.isNotEmpty() && pasca.text.isNotEmpty() }
        assertEquals(products.getJSONArray("prepaid").length().toString(), prepaid.text.toString())
        // The dialog is shown first, so its dismissal marks the end of the update.
        val dialog = ProgressDialog(activity).apply { show() }
        postUpdateProdukDigiFlazz(activity, dialog, "pasca")
        waitFor { !dialog.isShowing }
        // The toast reports the number of pasca products, and at least one sync must be logged.
        assertEquals("Update produk pasca selesai: " + products.getJSONArray("pasca").length() + " produk.", ShadowToast.getTextOfLatestToast())
        assertFalse(Backend.state().getJSONArray("product_syncs").length() == 0)
    }
}
