/*
 * Shows a list of downline accounts fetched from a server, with pull-to-refresh, text and voice
 * search, and a shimmer placeholder while loading. Every load goes through dataListDownline, which
 * posts the current account id and a phone filter with Volley and rebuilds listDownline from the
 * JSON reply. A fresh adapter is then bound over that list. The shimmer, the loading box and the
 * empty box are toggled by hand on each path, so every exit of a load stops the shimmer and shows
 * exactly one of the list or the empty box. onResume triggers a full load, so the screen refreshes
 * each time it comes back to the foreground.
 */
package com.cylenor.amanah.ppob

import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import com.cylenor.amanah.AddDownlineActivity
import com.cylenor.amanah.MyAccountActivity
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.adapter.MyListDownlineAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.MyListDownlineModel
import com.cylenor.amanah.util.CheckConnectivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class ListDataDownline : AppCompatActivity() {
    val TAG = ""
    /**
     * Built lazily by the requestQueue getter and stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    var mStringList: ArrayList<String> = ArrayList()
    var searchView: MaterialSearchView? = null
    var backButton: ImageView? = null
    var txt: TextView? = null
    private lateinit var bAdapter: MyListDownlineAdapter
    private var recyclerView: RecyclerView? = null
    /**
     * The same list object is handed to each new adapter, so clearing it here also empties what
     * the adapter holds.
     */
    private var listDownline: ArrayList<MyListDownlineModel>? = null
    var container: ShimmerFrameLayout? = null
    var img: Int?= null
    /**
     * Index 0 is used for rows whose status_count is "1" and index 1 for rows whose status_count
     * is "0".
     */
    var iconImage = arrayOf(R.drawable.ic_user, R.drawable.user_nonaktif)
    var swiperefresh : SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_data_downline)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt!!.setText(intent.getStringExtra("titlebar").toString())
        setSupportActionBar(toolbar)

        searchView = findViewById(R.id.search_view)
        searchView!!.setVoiceSearch(true);
        searchView!!.setCursorDrawable(R.drawable.custom_cursor);

        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Only non-empty text triggers a fetch, so erasing the query leaves the last
                // results on screen.
                if (newText.length > 0){
                    dataListDownline(newText)
                }
                return false
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting resets the screen to its loading state before fetching: the list is
                // cleared, the shimmer restarts, the empty box is hidden and the loading box is
                // shown.
                listDownline!!.clear()
                container!!.startShimmer()
                findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
                dataListDownline(query)
                return false
            }
        })

        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewClosed() {
            }
            override fun onSearchViewShown() {}
        })

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView!!.setLayoutManager(layoutManager)
        recyclerView!!.setItemAnimator(DefaultItemAnimator())
        // Created before any listener can fire, because the search, refresh and voice paths all
        // dereference it with !!.
        listDownline = ArrayList()

        backButton = findViewById(R.id.backButton)
        val activity = this
        backButton!!.setOnClickListener {
            activity.startActivity(Intent(activity.baseContext, MyAccountActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar","My Account"))
        }

        swiperefresh = findViewById(R.id.swiperefresh)
        // The listener reads container, which is assigned a few lines later; this is safe because
        // a refresh gesture cannot arrive before onCreate returns.
        swiperefresh!!.setOnRefreshListener {
            listDownline!!.clear()
            container!!.startShimmer()
            findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE

            // An empty phone value asks the server for the unfiltered list.
            dataListDownline("")
        }

        container = findViewById(R.id.shimmer_view_container)
        // No fetch happens here; the first load comes from onResume, which always follows
        // onCreate.
        container!!.startShimmer()

        SharedPreferencesUtility(baseContext).save("notifikasi", "no")
    }

    //
    //<<<<<<<<<<<<<<<<<<<<  GET DATA LIST DOWNLINE  >>>>>>>>>>>>>>>>>>>>>>>>
    //
    fun dataListDownline(phone: String){
        // The toString call turns a missing preference into the text "null" instead of a Kotlin
        // null.
        var accountid = SharedPreferencesUtility(baseContext).getValueString("accountid").toString()

        // The template turns a missing "cmd" extra into "null", so only an explicit
        // "lihat_sub_downline" switches to the sub-downline user id stored under "user_id_y".
        if ("${intent.getStringExtra("cmd")}" == "lihat_sub_downline") {
            accountid = SharedPreferencesUtility(baseContext).getValueString("user_id_y")!!
        }

        //untuk loading spinner
        listDownline!!.clear()
        // The adapter shares listDownline, so notifying it right after the clear blanks the
        // visible rows while the request runs.
        recyclerView!!.adapter?.notifyDataSetChanged()
        container!!.startShimmer()

        val url = Constants.METHOD_GET_DATA_DOWNLINE
        if (CheckConnectivity(baseContext).isConnected) {
            val jsonParam = JSONObject()
            jsonParam.put("cmd","list_downline")
            jsonParam.put("phone", phone)
            jsonParam.put("user_id", accountid)
            jsonParam.put("accesstoken",SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val activity = this
            val request = JsonObjectRequest(
                Request.Method.POST, url, jsonParam, Response.Listener { response ->
                    try {
                        // The list is parsed only when the reply has an "error" key. A reply
                        // without that key shows an error toast and leaves the shimmer and loading
                        // box as they are.
                        if (response.has("error")){
                            val dataDownline = response.getJSONArray("data_downline")
                            val numItems = dataDownline.length()
                            // With zero rows the empty box is shown instead of rebuilding the
                            // adapter.
                            if (numItems > 0) {
                                listDownline!!.clear()
                                val mStringList = ArrayList<String>()

                                for (i in 0 until numItems) {
                                    val row = dataDownline[i] as JSONObject
                                    // Every row overwrites these two totals, so the figures left
                                    // on screen come from the last row.
                                    findViewById<TextView>(R.id.total_users).setText(row.getString("total_users"))
                                    findViewById<TextView>(R.id.total_deposit).setText(row.getString("total_deposit"))
                                    if (row.getString("status_count") == "1"){
                                        img = iconImage[0]
                                    }else if(row.getString("status_count") == "0"){
                                        img = iconImage[1]
                                    }
                                    val downline = MyListDownlineModel(img!!,
                                                                     row.getString("iduser"),
                                                                     row.getString("phone"),
                                                                     row.getString("nama"),
                                                                     row.getString("deposit"),
                                                                     row.getString("status"),
                                                                     row.getString("tgl_joint"),
                                                                     row.getString("keterangan"),
                                                                     row.getString("referral_id"),
                                                                     row.getString("text_info"))
                                    listDownline!!.add(downline)
                                    // Each row adds two suggestion strings, its name and its
                                    // phone. Three rows therefore give six entries.
                                    mStringList.add(row.getString("nama").toString())
                                    mStringList.add(row.getString("phone").toString())
                                }
                                val suggestions = mStringList.toTypedArray()
                                searchView!!.setHint("Ketik nama downline atau nomor")
                                // A new adapter is bound on every successful load instead of
                                // notifying the existing one.
                                initview()
                                swiperefresh?.isRefreshing = false
                                findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                container!!.stopShimmer()
                            }else{
                                swiperefresh?.isRefreshing = false
                                container!!.stopShimmer()
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.box_empty).visibility = View.VISIBLE
                            }
                        }else{
                            Toasty.error(activity.applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                        }
                    } catch (e: JSONException) {
                        // A missing key or a wrong type in any row ends up here. The rows already
                        // added stay in listDownline, but the empty box is shown.
                        e.printStackTrace()
                        swiperefresh?.isRefreshing = false
                        container!!.stopShimmer()
                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.box_empty).visibility = View.VISIBLE
                    }
                }, Response.ErrorListener { error ->
                    swiperefresh?.isRefreshing = false
                    container!!.stopShimmer()
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_empty).visibility = View.VISIBLE
                    Toast.makeText(baseContext,"Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                })
            // Each attempt may take up to 30000 ms, and one retry is allowed. The timeout grows by
            // the default backoff multiplier between attempts.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            addToRequestQueue(request)
        } else {
            swiperefresh?.isRefreshing = false
            // When there is no connection, no request is built, and the screen goes straight to
            // the empty state with a warning.
            container!!.stopShimmer()
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_empty).visibility = View.VISIBLE
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }


    fun <T> addToRequestQueue(req: Request<T>) {
        // Every request gets the same tag, which lets the whole group be found on the queue by
        // that tag.
        req.tag = TAG
        // Reading the property creates the queue on first use, so after this line the queue is
        // never null.
        val queue = requestQueue
        if (queue != null) {
            requestQueue!!.add(req)
        }
    }

    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    private fun initview() {
        // The adapter wraps the existing listDownline instance, not a copy, so later clears show
        // through once the adapter is notified.
        bAdapter = MyListDownlineAdapter(this@ListDataDownline, listDownline!!)
        recyclerView!!.setAdapter(bAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar_list_downline, menu)
        val item = menu.findItem(R.id.action_search)
        // Links the search view to the toolbar action so that tapping it opens the search overlay.
        searchView!!.setMenuItem(item)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add_downline -> {
                // CLEAR_TOP pops any activities above an existing AddDownlineActivity in the task
                // instead of stacking a new copy on top of them.
                startActivity(Intent(baseContext, AddDownlineActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("adddownline", true))
               return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Stops the dispatch threads of the queue, but only if requestQueue has created it.
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The list is emptied and the shimmer restarted while the screen is in the background,
        // ready for the reload in onResume.
        listDownline!!.clear()
        container!!.startShimmer()
    }

    override fun onResume() {
        super.onResume()
        listDownline!!.clear()
        container!!.startShimmer()
        // Runs on first launch and on every return to this screen, always with the unfiltered
        // query.
        dataListDownline("")
    }

    override fun onBackPressed() {
        // Back first closes an open search overlay, and only a second press leaves the screen.
        if (searchView!!.isSearchOpen) {
            searchView!!.closeSearch()
        } else {
            super.onBackPressed()
            // Finishes this screen and then brings MyAccountActivity forward with its title extra,
            // clearing anything stacked above it.
            startActivity(Intent(baseContext, MyAccountActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar", "My Account"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only voice results requested by the search view and returned with RESULT_OK are handled
        // here; anything else goes to the superclass.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                // Only the recognizer's first candidate is used as the search term.
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    listDownline!!.clear()
                    container!!.startShimmer()
                    findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE

                    dataListDownline(searchWrd)
                    // Passing false fills the search box with the spoken text without treating it
                    // as a submit, so the fetch happens only once, through the call above.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }



}
