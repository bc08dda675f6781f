/*
 * Loads the user's favourites from the server and lists them. onCreate sets up the title bar and
 * the RecyclerView, then calls dataFavorite. dataFavorite posts the stored session values, plus
 * the category and brand extras, as a JSON body. The response listener rebuilds listFavorite from
 * the "data" array, sets a new MyDataFavoriteAdapter on it, and shows box_empty only when the list
 * is empty. All requests go through one Volley queue, created on first use and kept in
 * mRequestQueue.
 */
package com.cylenor.amanah.ppob

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.adapter.MyDataFavoriteAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.MyDataFavoriteModel
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.titleBar
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject

/**
 * The user's favourite numbers of the category and brand given as extras. A tapped row ends this screen with result
 * code 99 and the number in "NOMOR" (MyDataFavoriteAdapter); its delete icon removes the favourite.
 */
class ListDataFavorite : AppCompatActivity() {
    val TAG = ""
    private var mRequestQueue: RequestQueue? = null
    private var recyclerView: RecyclerView? = null
    /**
     * The adapter receives this same list object. Each successful response clears it before
     * refilling, so a reload never appends duplicates.
     */
    private val listFavorite = ArrayList<MyDataFavoriteModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_data_favorite)
        titleBar(intent.getStringExtra("titlebar"))
        recyclerView = findViewById(R.id.recyclerView)
        // The layout manager is set here, before dataFavorite's response sets the adapter; without
        // one the RecyclerView would lay out no rows.
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        dataFavorite()
    }

    fun dataFavorite() {
        // Without a connection no request is made, and only the warning in the else branch
        // appears.
        if (CheckConnectivity(baseContext).isConnected()) {
            val u = SharedPreferencesUtility(baseContext)
            val params = JSONObject()
            params.put("username", u.getValueString("username"))
            params.put("accesstoken", u.getValueString("accesstoken"))
            params.put("password", u.getValueString("password"))
            params.put("category", intent.getStringExtra("category").toString())
            params.put("brand", intent.getStringExtra("brand").toString())
            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST, Constants.METHOD_GET_DATA_FAVORITE, params,
                Response.Listener { response ->
                    try {
                        // getJSONArray throws JSONException when "data" is missing or not an
                        // array, and so does getString for any row lacking one of the fields read
                        // below. The catch then shows the response's "keterangan" text, and the
                        // list is not updated.
                        val data = response.getJSONArray("data")
                        listFavorite.clear()
                        for (i in 0 until data.length()) {
                            val row = data.getJSONObject(i)
                            listFavorite.add(
                                MyDataFavoriteModel(
                                    0,
                                    row.getString("id"),
                                    row.getString("account_id"),
                                    row.getString("nomor"),
                                    row.getString("category"),
                                    row.getString("brand"),
                                    row.getString("keterangan")
                                )
                            )
                        }
                        // A new adapter is set on every load instead of notifying the old one.
                        recyclerView!!.adapter = MyDataFavoriteAdapter(this, listFavorite)
                        // For example, an empty "data" array leaves the list empty and makes
                        // box_empty VISIBLE, while three rows make it GONE.
                        findViewById<View>(R.id.box_empty).visibility = if (listFavorite.isEmpty()) View.VISIBLE else View.GONE
                    } catch (e: JSONException) {
                        Toasty.error(baseContext, "" + response.optString("keterangan"), Toast.LENGTH_SHORT, true).show()
                    }
                },
                Response.ErrorListener {
                    Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                })
            // Allows 30000 ms per attempt, with Volley's default retry count and backoff
            // multiplier.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(jsonObjReq)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * The queue is built from applicationContext rather than from the activity, and only once;
     * later calls return the same queue.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }
}
