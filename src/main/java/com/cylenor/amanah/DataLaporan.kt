/*
 * Shows the admin statistics report from one POST request made in onCreate. The body is the
 * session fields plus act=laporan. On success, the three counts are shown as received and the two
 * money totals are formatted as rupiah. On a reported error, the backend's "keterangan" text is
 * shown. A network failure gives a generic toast, and nothing reloads until the screen is opened
 * again.
 */
package com.cylenor.amanah

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.sessionBody
import com.cylenor.amanah.util.titleBar
import org.json.JSONException
import java.text.DecimalFormat

/** The master admin's report: users, upgraded users, total deposit and bonus, transactions. */
class DataLaporan : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_laporan)
        titleBar("Laporan")
        // sessionBody returns a JSONObject, and put() returns the same object, so the act field is
        // added to the session body itself.
        val request = JsonObjectRequest(Request.Method.POST, Constants.METHOD_GET_DATA_STATISTIK, sessionBody(baseContext).put("act", "laporan"), { response ->
            try {
                // The flag is compared as text. getString gives "false" for both a JSON boolean
                // false and the string "false".
                if (response.getString("error") == "false") {
                    // Each of these keys is copied to the TextView with the same name, with no
                    // formatting.
                    for ((id, key) in mapOf(R.id.jumlah_user to "jumlah_user", R.id.jumlah_user_upgrade to "jumlah_user_upgrade", R.id.jumlah_transaksi to "jumlah_transaksi")) {
                        findViewById<TextView>(id).text = response.getString(key)
                    }
                    // The total must be a whole-number string. For example, "1500000" becomes "Rp
                    // 1,500,000", with the grouping separator taken from the default locale.
                    findViewById<TextView>(R.id.total_saldo).text = "Rp " + DecimalFormat("#,###").format(response.getString("total_saldo").toLong())
                    findViewById<TextView>(R.id.total_bonus).text = "Rp " + DecimalFormat("#,###").format(response.getString("total_bonus").toLong())
                } else {
                    Toast.makeText(baseContext, response.getString("keterangan"), Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                // A missing key only logs; views already filled keep their values, and the rest
                // keep their layout text.
                e.printStackTrace()
            }
        }, { Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show() })
        // A new request queue is created for this one request.
        Volley.newRequestQueue(applicationContext).add(request)
    }
}
