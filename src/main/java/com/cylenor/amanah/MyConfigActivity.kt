/*
 * Loads a list of configuration entries, each a name, label and value, by POSTing stored
 * credentials as JSON through Volley, and shows them in a RecyclerView via MyConfigAdapter.
 * dataListConfig is the one load path, and it runs from onStart, onResume and swipe-to-refresh.
 * Its success, parse-failure and network-failure branches all end the same way: spinner off,
 * loading box hidden, list shown, shimmer stopped. listDataConfig is shared by the response
 * handler and every adapter built over it, and the request queue is created once and reused.
 */
package com.cylenor.amanah

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.adapter.MyConfigAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.MyConfigModel
import com.cylenor.amanah.util.CheckConnectivity
import com.facebook.shimmer.ShimmerFrameLayout

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class MyConfigActivity : AppCompatActivity() {

    /**
     * Tag attached to every request this activity queues.
     */
    val TAG = ""
    private lateinit var recyclerView: RecyclerView
    private var mRequestQueue: RequestQueue? = null

    /**
     * Backing list handed to each adapter; it is rewritten only by the response handler and
     * emptied by swipe-to-refresh.
     */
    private lateinit var listDataConfig: ArrayList<MyConfigModel>
    private lateinit var bAdapter : MyConfigAdapter

    lateinit var txt:TextView
    lateinit var backButton:ImageView
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Shimmer placeholder started in onCreate and stopped by whichever response branch runs.
     */
    lateinit var container: ShimmerFrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_config)

        recyclerView = findViewById(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        listDataConfig = ArrayList()

        txt =  findViewById(R.id.txt)
        // A missing extra gives null, which toString turns into the text null instead of throwing.
        txt.text = intent.getStringExtra("titlebar").toString()

        backButton =  findViewById(R.id.backButton)
        backButton.setOnClickListener { finish() }

        swiperefresh = findViewById(R.id.swiperefresh)
        // Pull-to-refresh empties the list, swaps the list for the loading box and reloads; the
        // box is hidden again only by a response callback.
        swiperefresh?.setOnRefreshListener {
            listDataConfig.clear()
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            dataListConfig()
        }

        container = findViewById(R.id.shimmer_view_container)
        container.startShimmer()
    }

    fun dataListConfig(){

        val url = Constants.METHOD_GET_DATA_CONFIG
        val checkConnectivity  = CheckConnectivity(baseContext)

        // Offline, no request is sent and only a warning toast appears.
        if(checkConnectivity.isConnected()) {

            val obj = JSONObject()
            // Body fields come from three stored preference keys, each read through a new
            // SharedPreferencesUtility.
            obj.put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
            obj.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            obj.put("password", SharedPreferencesUtility(baseContext).getValueString("password"))

            val jsonRequest = JsonObjectRequest(Request.Method.POST, url, obj,
                    Response.Listener<JSONObject> { response ->
                        try {
                            // A missing or non-array data key throws JSONException and falls into
                            // the catch below.
                            val array = response.getJSONArray("data")

                            // An empty array leaves the list as it was, so after onStart or
                            // onResume the old rows stay; three items, for example, clear the list
                            // and add three models in server order.
                            if(array.length() > 0) {
                                listDataConfig.clear()

                                for (i in 0 until array.length()) {

                                    val item = array[i] as JSONObject

                                    val name = item.getString("name")
                                    val label = item.getString("label")
                                    val value = item.getString("value")

                                    val config = MyConfigModel(name, label, value)
                                    listDataConfig.add(config)
                                }
                            }
                            // A new adapter is set even when nothing was added, so the view always
                            // mirrors listDataConfig.
                            initview()
                            if (swiperefresh != null) {
                                swiperefresh?.isRefreshing = false
                            }
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            container.stopShimmer()
                        } catch (e: JSONException) {
                            e.printStackTrace()

                            if (swiperefresh != null) {
                                swiperefresh?.isRefreshing = false
                            }
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            container.stopShimmer()
                            Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                        }
                    },
                    Response.ErrorListener {
                        if (swiperefresh != null) {
                            swiperefresh?.isRefreshing = false
                        }

                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        container.stopShimmer()
                        Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                    })
            // Volley waits 30 s for the first attempt; with the default single retry and a backoff
            // multiplier of 1, the retry waits 60 s.
            jsonRequest.retryPolicy = DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(jsonRequest)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Tags the request and queues it on the lazily built queue; Volley delivers the listeners on
     * the main thread.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        // Built once on the application context, so later loads share one queue.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)

        return mRequestQueue
    }

    private fun initview() {

        // Replacing the adapter rebinds the whole list, so no change notification is needed.
        bAdapter = MyConfigAdapter(this, listDataConfig)
        recyclerView.adapter = bAdapter
    }

    override fun onResume() {
        super.onResume()
        // onStart also loads, so returning from stopped queues two requests, while returning from
        // paused queues one.
        dataListConfig()
    }

    override fun onStart() {
        super.onStart()
        dataListConfig()
    }
}
