package com.cylenor.amanah

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host: SplashScreen as the launcher starts it, under Robolectric, against the backend
 * stand-in, and prints where it lands. `mvn -q test -Dtest=RunAppTest` is a first run; with -Damanah.session=seed
 * the master admin's session is stored first.
 */
@RunWith(RobolectricTestRunner::class)
class RunAppTest {
    @Test
    fun launch() {
        Backend.url
        Backend.reset()
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("amanah.session") == "seed") {
            app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit()
            SharedPreferencesUtility(app).save("username", "081200000001")
            SharedPreferencesUtility(app).save("password", "123456")
            SharedPreferencesUtility(app).save("accesstoken", "seed-token-081200000001")
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreen::class.java)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launcher).setup().get()
        var landed: Intent? = null
        Backend.idleUntil { landed = shadowOf(app).nextStartedActivity; landed != null }
        val versi = splash.findViewById<TextView>(R.id.versi).text.toString()
        println("SplashScreen (\"" + versi.replace("\n", " | ") + "\", backend " + Backend.url + ") landed on " +
            landed?.component?.className)
        assertTrue(versi.startsWith("Versi 0.3"))
        assertNotNull(landed?.component)
    }
}
