/*
 * Shows one downline's details, first from the intent extras that the list row passed in and then
 * refreshed from the backend. The detail request runs only when online. On success it overwrites
 * deposit and status and fills the downline count, which the extras do not carry. Failures, and
 * responses whose error is not "false", leave the extra values in place without a message. The
 * button stores this downline's id in preferences and opens ListDataDownline in sub-downline mode,
 * titled with this member's name.
 */
package com.cylenor.amanah

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.ppob.ListDataDownline
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.titleBar
import org.json.JSONObject

/**
 * One downline, as its row showed it, brought up to date from the backend (deposit, status, number of own
 * downlines); from here its own downlines.
 */
class DetailDataDownline : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_data_downline)
        // The title comes from the caller; a missing extra is passed on as null.
        titleBar(intent.getStringExtra("titlebar"))
        // Any missing extra shows as empty text.
        for ((id, key) in listOf(R.id.nama to "nama", R.id.phone to "phone", R.id.referral_id to "referral_id",
                R.id.deposit to "deposit", R.id.status to "status", R.id.tgl_join to "tgl_join",
                R.id.keterangan to "keterangan", R.id.text_info to "text_info")) {
            findViewById<TextView>(id).text = intent.getStringExtra(key) ?: ""
        }
        findViewById<Button>(R.id.lihat_downline).setOnClickListener {
            // The id is saved under "user_id_y" just before ListDataDownline starts. A missing
            // "useridy" extra saves an empty string.
            SharedPreferencesUtility(baseContext).save("user_id_y", intent.getStringExtra("useridy") ?: "")
            startActivity(Intent(baseContext, ListDataDownline::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("cmd", "lihat_sub_downline").putExtra("titlebar", "Downline " + intent.getStringExtra("nama")))
        }
        // When offline, no request is made and no warning is shown; only the extras stay on
        // screen.
        if (CheckConnectivity(baseContext).isConnected) {
            // If the useridy extra or the stored accesstoken is missing, put() with a null value
            // leaves that key out of the body.
            val params = JSONObject().put("cmd", "detail_downline").put("user_id", intent.getStringExtra("useridy"))
                .put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            Volley.newRequestQueue(applicationContext).add(JsonObjectRequest(Request.Method.POST,
                Constants.METHOD_GET_DETAIL_DATA_DOWNLINE, params, { response ->
                    if (response.optString("error") == "false") {
                        findViewById<TextView>(R.id.deposit).text = response.optString("deposit")
                        // Status arrives as HTML markup and is rendered as styled text.
                        findViewById<TextView>(R.id.status).text = Html.fromHtml(response.optString("status"))
                        // The total appears only after a successful response; until then the view
                        // keeps its layout text.
                        findViewById<TextView>(R.id.total_downline).text = "Jumlah downline: " + response.optString("total_downline")
                    }
                }, { }))
        }
    }
}
