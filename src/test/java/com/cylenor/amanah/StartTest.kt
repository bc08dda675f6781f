/*
 * Robolectric tests that drive the app's start screens through their views. Each test builds an
 * activity, taps its views, then takes the next started activity with next(), or with follow(),
 * which also checks the class and builds that activity from the same Intent. Preferences are
 * written directly, through SharedPreferencesUtility and the "PREFERENCE" file, to put the app
 * into a first-run, signed-in or locked state before launch(). The tests read Backend.state() and
 * Backend.outbox() to check stored users, sessions and sent messages, and wait for asynchronous
 * results with Backend.idleUntil. offline() clears the active network so that connectivity checks
 * fail.
 */
package com.cylenor.amanah

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.andrognito.pinlockview.PinLockView
import com.cylenor.amanah.intros.IntroNormal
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The start, from the launcher: splash, intro, log in, sign up, password reset, the PIN, the no-internet screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same key-value store the assertions read back, such as "accesstoken", "fullname" and
     * "status_lock_app", so the test can both seed the app and check what it saved.
     */
    private val prefs = SharedPreferencesUtility(app)

    @Before
    fun setUp() {
        Backend.url
        // Runs before every test. Later checks take outbox().getJSONObject(0) to be the message
        // that test caused, so they depend on what reset() leaves behind.
        Backend.reset()
    }

    @Test
    fun theSplashShowsTheCompanyLoadsTheMenuAndRoutes() {
        val splash = launch()
        // On a first run no company name or domain is saved, so the two lines after the version
        // are empty, giving "Versi 0.3\n\n".
        assertEquals("Versi 0.3\n\n", splash.findViewById<TextView>(R.id.versi).text.toString())
        val intro = follow(IntroNormal::class.java)
        assertTrue(prefs.getValueString("data_fitur_json")!!.contains("\"section_name\":\"Prabayar\""))
        intro.findViewById<Button>(R.id.btn_start).performClick()
        assertEquals(LoginActivity::class.java.name, next().component!!.className)

        // commit() writes synchronously, so the flag is already stored when the next launch()
        // reads it. Robolectric starts each test with fresh preferences, which is why the first
        // launch above went to the intro.
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit()
        prefs.save("nama_perusahaan", "Mitra Bayar Contoh")
        prefs.save("domain", "contoh.test")
        assertEquals("Versi 0.3\nMitra Bayar Contoh\ncontoh.test", launch().findViewById<TextView>(R.id.versi).text.toString())
        // Not a first run and no access token, so the splash sends the app to LoginActivity with
        // issplash=true.
        assertTrue(next().getBooleanExtra("issplash", false))
        assertEquals(LoginActivity::class.java.name, lastClass)

        signedInAsAdmin()
        // With a token saved, "status_lock" picks the route: "no" leads to SetPinLock and "yes" to
        // MainActivity.
        prefs.save("status_lock", "no")
        launch()
        assertEquals(SetPinLock::class.java.name, next().component!!.className)
        prefs.save("status_lock", "yes")
        launch()
        assertEquals(MainActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun logInWithTheOtpFromWhatsAppOpensTheDashboard() {
        val login = toLogin()
        val number = login.findViewById<EditText>(R.id.signinUsername)
        val password = login.findViewById<EditText>(R.id.signinPassword)
        number.setText("")
        login.findViewById<Button>(R.id.signinBtn).performClick()
        assertEquals("Nomor handphone tidak boleh kosong!", ShadowToast.getTextOfLatestToast())
        number.setText("081200000001")
        password.setText("")
        login.findViewById<Button>(R.id.signinBtn).performClick()
        assertEquals("Password tidak boleh kosong!", ShadowToast.getTextOfLatestToast())
        password.setText("123456")
        login.findViewById<Button>(R.id.signinBtn).performClick()

        val otp = follow(OtpActivity::class.java)
        assertEquals("081200000001", otp.findViewById<TextView>(R.id.phone).text.toString())
        // The OTP is the first run of six digits in the text of the first outbox message.
        val code = Regex("\\d{6}").find(Backend.outbox().getJSONObject(0).getString("text"))!!.value
        // A code that is sure to be wrong: if the real code is 000000 use 111111, otherwise use
        // 000000.
        otp.findViewById<EditText>(R.id.kode_otp).setText(if (code == "000000") "111111" else "000000")
        otp.findViewById<View>(R.id.signin).performClick()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Kode OTP salah!") == true }
        // A rejected OTP must store no token.
        assertNull(prefs.getValueString("accesstoken"))

        otp.findViewById<EditText>(R.id.kode_otp).setText(code)
        otp.findViewById<View>(R.id.signin).performClick()
        val dashboard = follow(MainActivity::class.java)
        val sessions = Backend.state().getJSONArray("sessions")
        // The token saved on the device must be the one in the newest session Backend recorded.
        assertEquals(sessions.getJSONObject(sessions.length() - 1).getString("accesstoken"), prefs.getValueString("accesstoken"))
        // The default of true makes this pass only if the app actually stored false.
        assertFalse(app.getSharedPreferences("PREFERENCE", 0).getBoolean("isFirstRun", true))
        val name = dashboard.findViewById<TextView>(R.id.fullnamedashboard)
        Backend.idleUntil { name.text.toString() == "Admin Contoh" }
        assertEquals("Rp 1,000,000", dashboard.findViewById<TextView>(R.id.textView_points_activity_home).text.toString())
    }

    @Test
    fun signUpTakesTheReferralFromTheLinkAndGoesOnToThePin() {
        toLogin().findViewById<Button>(R.id.signupBtn).performClick()
        val form = follow(SignupActivity::class.java)
        // Idling the main looper lets posted work, such as the dynamic-link Task's listener, run
        // before the referral field is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", form.findViewById<EditText>(R.id.referral_id).text.toString())
        form.findViewById<Button>(R.id.signupJoinBtn).performClick()
        assertEquals("Nomor handphone, nama lengkap, dan password wajib di isi!", ShadowToast.getTextOfLatestToast())

        // A link with no ref query parameter must leave the referral field empty.
        val plain = Intent(Intent.ACTION_VIEW, Uri.parse("https://contoh.test/daftar")).setClass(app, SignupActivity::class.java)
        val noReferral = Robolectric.buildActivity(SignupActivity::class.java, plain).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", noReferral.findViewById<EditText>(R.id.referral_id).text.toString())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e2b3c4d5e6f70")
        // The referral code comes from the ref parameter of the link that opened SignupActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://contoh.test/daftar?ref=MBC0001")).setClass(app, SignupActivity::class.java)
        val signup = Robolectric.buildActivity(SignupActivity::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("MBC0001", signup.findViewById<EditText>(R.id.referral_id).text.toString())
        signup.findViewById<EditText>(R.id.signupUsername).setText("081377777777")
        signup.findViewById<EditText>(R.id.signupFullname).setText("Budi Santoso")
        signup.findViewById<EditText>(R.id.signupPassword).setText("rahasia")
        signup.findViewById<Button>(R.id.signupJoinBtn).performClick()

        assertTrue(next().getBooleanExtra("pinapp", false))
        assertEquals(SetPinLock::class.java.name, lastClass)
        val user = user("081377777777")
        // The test expects referral MBC0001 to belong to the account 081200000001 in Backend's
        // data, which becomes the new user's upline.
        assertEquals("081200000001", user.getString("upline"))
        assertEquals("Budi Santoso", prefs.getValueString("fullname"))
        assertEquals(user.getString("referral_id"), prefs.getValueString("referral_id"))
    }

    @Test
    fun resetThePasswordWithTheOtp() {
        toLogin().findViewById<View>(R.id.actionForgot).performClick()
        val reset = follow(ResetPasswordActivity::class.java)
        reset.findViewById<EditText>(R.id.phone).setText("089999999999")
        reset.findViewById<Button>(R.id.kirimotp).performClick()
        // An unregistered number gets a toast, and the new-password box stays hidden.
        Backend.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Phone tidak terdaftar!") == true }
        reset.findViewById<EditText>(R.id.phone).setText("081200000001")
        reset.findViewById<Button>(R.id.kirimotp).performClick()
        Backend.idleUntil { reset.findViewById<View>(R.id.box_newpass).visibility == View.VISIBLE }

        val code = Regex("\\d{6}").find(Backend.outbox().getJSONObject(0).getString("text"))!!.value
        reset.findViewById<EditText>(R.id.kode_otp).setText(code)
        reset.findViewById<EditText>(R.id.newpass).setText("sandi-baru")
        reset.findViewById<EditText>(R.id.repass).setText("sandi-lain")
        reset.findViewById<View>(R.id.updatepassword).performClick()
        // The mismatch is checked on the device and shown at once, so no idling is needed.
        assertEquals("OPS!! Ulang password tidak sama.", ShadowToast.getTextOfLatestToast())
        reset.findViewById<EditText>(R.id.repass).setText("sandi-baru")
        reset.findViewById<View>(R.id.updatepassword).performClick()
        assertEquals(SplashScreen::class.java.name, next().component!!.className)
        // The new password must be stored for that user in Backend's data.
        assertEquals("sandi-baru", user("081200000001").getString("password"))
    }

    @Test
    fun offlineTheResetAndPinScreensWarnWithoutBlocking() {
        offline()
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        for (button in listOf(R.id.kirimotp, R.id.updatepassword)) {
            reset.findViewById<View>(button).performClick()
            assertEquals("Periksa koneksi internet Anda!", ShadowToast.getTextOfLatestToast())
            // Passes both when no dialog was created and when the latest one has been closed.
            assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        }
        val setPin = Robolectric.buildActivity(SetPinLock::class.java).setup().get()
        // The first entry sets the PIN and the second confirms it. Offline, the confirmation only
        // gives a toast.
        type(setPin, "654321")
        type(setPin, "654321")
        assertEquals("Periksa koneksi internet Anda!", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun setThePinThenLoginAgain() {
        signedInAsAdmin()
        prefs.save("status_lock", "no")
        launch()
        val setPin = follow(SetPinLock::class.java)
        type(setPin, "111111")
        assertTrue(setPin.findViewById<TextView>(R.id.desc).text.startsWith("Konfirmasi pin!!"))
        type(setPin, "222222")
        // The confirmation 222222 does not match the first entry 111111, so a failure dialog
        // appears, and its OK button is tapped next.
        assertEquals("Gagal membuat pin app Anda. Konfirmasi pin tidak sama dengan yang pertama.", dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        type(setPin, "654321")
        type(setPin, "654321")
        Backend.idleUntil { dialogMessage().startsWith("Selamat pin baru") }
        // The PIN that was set must reach Backend's data for this user.
        assertEquals("654321", user("081200000001").getString("pin"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(SplashScreen::class.java.name, next().component!!.className)
        // Setting the PIN signs the user out. The token is cleared and isFirstRun is stored as
        // true, and the default of false makes that assertion prove the write.
        assertNull(prefs.getValueString("accesstoken"))
        assertTrue(app.getSharedPreferences("PREFERENCE", 0).getBoolean("isFirstRun", false))
    }

    @Test
    fun unlockTheAppWithThePinOrHaveANewOneSent() {
        signedInAsAdmin()
        prefs.save("status_lock", "yes")
        // "status_lock_app" = "yes" makes MainActivity open the pinLockApp screen on top.
        prefs.save("status_lock_app", "yes")
        launch()
        follow(MainActivity::class.java)
        val lock = follow(pinLockApp::class.java)
        type(lock, "000000")
        Backend.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Pin salah!!") == true }
        // 112233 is taken to be the admin's current PIN in Backend's data. A correct PIN returns
        // to MainActivity with issplash=true and sets "status_lock_app" to "no".
        type(lock, "112233")
        assertTrue(next().getBooleanExtra("issplash", false))
        assertEquals(MainActivity::class.java.name, lastClass)
        assertEquals("no", prefs.getValueString("status_lock_app"))

        lock.findViewById<View>(R.id.lupapin).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Backend.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Pin app berhasil di kirim!!") == true }
        val pin = user("081200000001").getString("pin")
        // A forgotten PIN is replaced by a new PIN that differs from 112233, and the text of the
        // first outbox message contains the new PIN.
        assertTrue(pin != "112233" && Backend.outbox().getJSONObject(0).getString("text").contains(pin))
    }

    @Test
    fun theNoInternetScreenGoesBackToTheStartOnceConnected() {
        offline()
        val splash = launch()
        val error = follow(ErrorActivity::class.java)
        // Offline, the splash hands over to ErrorActivity and finishes itself.
        assertTrue(splash.isFinishing)
        assertEquals("Please check Internet Connection", error.findViewById<TextView>(R.id.error_text).text.toString())
        error.findViewById<Button>(R.id.button1).performClick()
        // Retrying while still offline opens a new ErrorActivity and finishes the old one.
        val again = follow(ErrorActivity::class.java)
        assertTrue(error.isFinishing)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        again.findViewById<Button>(R.id.button1).performClick()
        // Once a connected Wi-Fi network is active, the retry goes back to SplashScreen, which
        // then starts the intro because this is still a first run.
        follow(SplashScreen::class.java)
        assertTrue(again.isFinishing)
        follow(IntroNormal::class.java)
    }

    /**
     * Class name of the last Intent that next() returned, for asserts that do not keep the Intent.
     */
    private var lastClass: String? = null

    /** SplashScreen as the launcher starts it. */
    private fun launch(): SplashScreen {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreen::class.java)
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(SplashScreen::class.java, intent).setup().get()
    }

    /** The next screen of the app that it starts (system dialogs such as permission requests left out), once the stand-in has answered. */
    private fun next(): Intent {
        var intent: Intent? = null
        Backend.idleUntil {
            // Takes intents from the started-activity queue until one names a component. Intents
            // with no component, such as implicit system requests, are consumed and dropped. The
            // sequence ends when the queue returns null.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component != null }
            intent != null
        }
        lastClass = intent!!.component!!.className
        // The !! here assumes idleUntil returned only after the block gave true.
        return intent!!
    }

    private fun <T : Activity> follow(type: Class<T>): T {
        val intent = next()
        assertEquals(type.name, lastClass)
        // Builds the activity from the started Intent itself, so its extras, such as issplash and
        // pinapp, reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A first run from the launcher, through the intro, to the login. */
    private fun toLogin(): LoginActivity {
        // Works only on a first run, since otherwise the splash skips the intro.
        launch()
        follow(IntroNormal::class.java).findViewById<Button>(R.id.btn_start).performClick()
        return follow(LoginActivity::class.java)
    }

    private fun signedInAsAdmin() {
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit()
        prefs.save("username", "081200000001")
        prefs.save("password", "123456")
        // Writes the session straight into preferences, with no log-in round trip, so launch()
        // treats the admin as signed in.
        prefs.save("accesstoken", "seed-token-081200000001")
    }

    /**
     * A null active network is what the offline checks detect.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun type(activity: Activity, pin: String) {
        val keypad = activity.findViewById<PinLockView>(R.id.pin_lock_view)
        val keys = (0 until keypad.childCount).map { keypad.getChildAt(it) }.filterIsInstance<Button>()
        // Keys are matched by their text, so "DEL" never matches a digit. first() throws
        // NoSuchElementException if no Button shows the digit.
        for (digit in pin) keys.first { it.text == digit.toString() }.performClick()
    }

    private fun dialogMessage(): String =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    private fun user(username: String) = Backend.state().getJSONArray("users").let { users ->
        (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == username }
    }
}
