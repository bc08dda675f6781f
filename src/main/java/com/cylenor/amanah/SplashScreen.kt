/*
 * Shows the installed app version with a stored company name and domain, then on every resume
 * posts a menu request and fetches the Firebase instance token. When the menu response arrives it
 * is saved, and checkFirstOpen routes to the intro, login, PIN setup or main screen. Going offline
 * routes to ErrorActivity instead. Requests carry the activity's tag, so onPause can cancel
 * pending ones, and the shared queue is stopped in onDestroy. onCreate must set context before
 * dataFitur or the queue run, because both dereference it with !!.
 */
package com.cylenor.amanah

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.config.FirstLaunchConfig
import com.cylenor.amanah.customfonts.MyTextView
import com.cylenor.amanah.intros.IntroNormal
import com.cylenor.amanah.util.CheckConnectivity
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import org.json.JSONException
import org.json.JSONObject

class SplashScreen : AppCompatActivity() {

    private var checkConnectivity: CheckConnectivity? = null
    /**
     * Set in onCreate; later code uses it with !!, so it must not be read before onCreate runs.
     */
    private var context: Context? = null
    /**
     * Tag stamped on every request so onPause can cancel exactly this screen's requests.
     */
    private var TAG = "SplahScreen"
    private var mRequestQueue: RequestQueue? = null
    private var versi: MyTextView? = null
    private val SPLASH_TIME_OUT = 300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)
        context = this
        checkConnectivity = CheckConnectivity(context!!)
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName
        val verCode = pInfo.versionCode
        var companyName = ""
        var domain = ""
        val storedCompanyName = SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan")
        val storedDomain = SharedPreferencesUtility(baseContext).getValueString("domain")
        // A missing or empty value becomes "", so the label shows a blank line rather than "null";
        // with version "1.2" and nothing stored the text is "Versi 1.2\n\n".
        if (storedCompanyName == null || storedCompanyName.isEmpty()) {
            companyName = ""
        } else {
            companyName = storedCompanyName
        }
        if (storedDomain == null || storedDomain.isEmpty()) {
            domain = ""
        } else {
            domain = storedDomain
        }
        versi = findViewById(R.id.versi)
        // Label text is the version, company name and domain, each on its own line.
        versi!!.setText("Versi " + version+"\n"+companyName+"\n"+domain)


    }

    /**
     * Posts cmd=get_menu with the stored access token. When offline nothing is sent and the
     * no-internet screen (ErrorActivity) opens in place of the splash.
     */
    fun dataFitur(search: String) {
        val url = Constants.METHOD_GET_DATA_MENU_FITUR
        val connection = CheckConnectivity(context!!).isConnected()
        if (connection) {
            val js = JSONObject()

            js.put("cmd", "get_menu")

            js.put(
                "accesstoken",
                SharedPreferencesUtility(context!!).getValueString("accesstoken")
            )
            // The request is only built when online; the response is not parsed, its full JSON
            // text is saved as is.
            val jsonRequest = JsonObjectRequest(Request.Method.POST, url, js,
                Response.Listener { response ->
                    try {
                        SharedPreferencesUtility(context!!).save(
                            "data_fitur_json", response.toString()
                        )
                        // Routing waits for a successful response, so on a network error the
                        // splash stays put after the toast.
                        checkFirstOpen()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener {
                    Toast.makeText(
                        context!!,
                        "Gagal memuat jaringan! Coba periksa koneksi internet Anda, dan coba beberapa saat lagi.",
                        Toast.LENGTH_SHORT
                    ).show()
                })

            // 30000 ms per attempt, retried with Volley's default retry count and backoff
            // multiplier.
            val socketTimeout = 30000
            val policy = DefaultRetryPolicy(
                socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            jsonRequest.setRetryPolicy(policy)

            addToRequestQueueOk(jsonRequest)
        } else {
            startActivity(Intent(context, ErrorActivity::class.java))
            finish()
        }
    }

    /**
     * The tag is set before queuing so cancelAll(TAG) in onPause matches this request.
     */
    fun <T> addToRequestQueueOk(req: Request<T>) {
        req.tag = TAG
        getRequestQueueOk()?.add(req)
    }

    /**
     * Lazily creates one queue per activity instance and reuses it across resumes until onDestroy
     * stops it.
     */
    fun getRequestQueueOk(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue!!
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the menu is fetched again each time the screen returns to the
        // foreground.
        dataFitur("")
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(object : com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // A failed token lookup is ignored and leaves any previously saved token in
                    // place.
                    if (!task.isSuccessful) {
                        return
                    }
                    val deviceToken = task.result!!.token
                    // Any non-empty token passes, since length > 0 alone satisfies the check.
                    if (deviceToken.length > 0 || !deviceToken.isBlank()) {
                        SharedPreferencesUtility(baseContext).save("token_fcm", deviceToken)
                    }
                }
            })
    }

    /**
     * A menu request still pending is dropped, so leaving and coming back routes once: onResume
     * sends it again.
     */
    override fun onPause() {
        mRequestQueue?.cancelAll(TAG)
        super.onPause()
    }

    override fun onDestroy() {
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * The first-run flag is read from the "PREFERENCE" file and defaults to true when absent; this
     * method never writes it. On a first run the intro opens only if its config flag is set,
     * otherwise no screen opens, and the splash is not finished in either case.
     */
    private fun checkFirstOpen() {
        val isFirstRun =
            getSharedPreferences("PREFERENCE",
                Context.MODE_PRIVATE
            ).getBoolean("isFirstRun", true)

        if (isFirstRun) {
            if(FirstLaunchConfig.ENABLE_FIRST_LAUNCH_INTRO_NORMAL) {
                openIntroNormal()
            }
        } else {
            // Checks run in order: blank username, then blank access token (both go to login),
            // then status_lock "no" goes to PIN setup, else the main screen.
            var username = SharedPreferencesUtility(baseContext).getValueString("username")
            var accesstoken = SharedPreferencesUtility(baseContext).getValueString("accesstoken")

            if (username == null || username.isBlank()) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task
                // and clears activities above it; "issplash" tells it the splash started it.
                startActivity(
                    Intent(context, LoginActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                        "issplash", true
                    )
                )
                finish()
            } else if (accesstoken == null || accesstoken.isBlank()) {
                startActivity(
                    Intent(context, LoginActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                        "issplash", true
                    )
                )
                finish()
            } else if (SharedPreferencesUtility(baseContext).getValueString("status_lock") == "no") {
                startActivity(
                    Intent(context, SetPinLock::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("issplash", true)
                )
                finish()
            } else {
                startActivity(
                    Intent(context, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                        "issplash", true
                    )
                )
                finish()
            }
        }
    }

    fun openIntroNormal() {
        startActivity(Intent(context, IntroNormal::class.java))
    }
}
