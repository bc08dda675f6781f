/*
 * Shows a list of bank transfer history fetched from a server, filtered by a date range and an
 * optional search term. onCreate sets up the views and saves today's date as both the date_from
 * and date_to preferences. Swipe-refresh, search submit, voice results, date picks, onStart and
 * onResume all start a load through dataHistoryTrx. Each of these except onStart and onResume
 * first clears the list and shows the shimmer loading box. dataHistoryTrx posts the stored dates
 * and access token through a Volley queue that is created on first use. It turns the reply into
 * MyTransactionBankModel rows, attaches a new adapter and toggles the loading and empty boxes.
 */
package com.cylenor.amanah.ppob

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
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
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.SplashScreen
import com.cylenor.amanah.adapter.MyTransactionBankAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.model.MyTransactionBankModel
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.facebook.shimmer.ShimmerFrameLayout
import com.miguelcatalan.materialsearchview.MaterialSearchView
import es.dmoral.toasty.Toasty
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar

class HistoriTransaksiBank : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    /**
     * Tag set on every request that goes through addToRequestQueue.
     */
    val TAG = ""
    var backButton: ImageView? = null
    var txt: TextView? = null
    var searchView: MaterialSearchView? = null
    /**
     * Null until getRequestQueue first creates it; stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    private var bAdapter: MyTransactionBankAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Rows for the list; the same list object is passed to every adapter that initview creates,
     * and it is cleared before each reload.
     */
    private var listTransaksiBank: ArrayList<MyTransactionBankModel>? = null
    /**
     * Only iconImage[0] is read, as the bank logo of every row; debitLogo below is read only at
     * index 1.
     */
    var iconImage = arrayOf(
        R.drawable.saved_cards,
        R.drawable.electricity_1
    )
    var debitLogo = arrayOf(
        R.drawable.visa,
        R.drawable.wallet
    )
    var swiperefresh: SwipeRefreshLayout? = null
    var container: ShimmerFrameLayout? = null
    /**
     * Set by the two dialog openers so that exactly one is true while a dialog is up; onDateSet
     * uses act_date_from to choose which bound to update.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false
    /**
     * These labels show readable dates, while the preferences hold the yyyy-MM-dd form that is
     * sent to the server.
     */
    var txt_date_from: TextView? = null
    var txt_date_to: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_transaction_bank)
        recyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        listTransaksiBank = ArrayList()
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        val title = intent.getStringExtra("titlebar")
        // If the "titlebar" extra is missing, calling toString on the null String? puts the text
        // "null" in the title.
        txt!!.text = title.toString()
        setSupportActionBar(toolbar)
        searchView = findViewById(R.id.search_view)
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A submitted query clears the rows, shows the loading state and reloads with the
                // query as the phone filter; returning false leaves the library's default submit
                // handling in place.
                listTransaksiBank!!.clear()
                container!!.startShimmer()
                findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
                dataHistoryTrx(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
        swiperefresh = findViewById(R.id.swiperefresh)
        // Pull-to-refresh reloads with an empty filter, so the stored date range is the only
        // limit.
        swiperefresh!!.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            listTransaksiBank!!.clear()
            container!!.startShimmer()
            findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
            dataHistoryTrx("")
        })
        // Assigned after the listeners that use it, which is fine because they only run on later
        // user actions.
        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()

        SharedPreferencesUtility(baseContext).save("notifikasi", "no")

        val layout_date_from = findViewById<LinearLayout>(R.id.layout_date_from)
        layout_date_from.setOnClickListener {
            showDatePickerDialogFrom()
        }
        val layout_date_to = findViewById<LinearLayout>(R.id.layout_date_to)
        layout_date_to.setOnClickListener {
            showDatePickerDialogTo()
        }

        txt_date_from = findViewById<TextView>(R.id.txt_date_from)
        txt_date_to = findViewById<TextView>(R.id.txt_date_to)

        //set date now
        val SRCdateFrom = Calendar.getInstance().time
        // Both labels start at today's date in "MMM dd yyyy" form.
        val SRCdateformattedFrom = SimpleDateFormat("MMM dd yyyy").format(SRCdateFrom)
        txt_date_from!!.text = SRCdateformattedFrom
        val SRCdateTo = Calendar.getInstance().time
        val SRCdateformattedTo = SimpleDateFormat("MMM dd yyyy").format(SRCdateTo)
        txt_date_to!!.text = SRCdateformattedTo

        val SRCdateFromSave = Calendar.getInstance().time
        // Saved here in onCreate, before onStart makes the first request, so the first load covers
        // only today.
        val SRCdateformattedFromSave = SimpleDateFormat("yyyy-MM-dd").format(SRCdateFromSave) // kirim ke server
        SharedPreferencesUtility(baseContext).save("date_from", SRCdateformattedFromSave)

        val SRCdateToSave = Calendar.getInstance().time
        val SRCdateformattedToSave = SimpleDateFormat("yyyy-MM-dd").format(SRCdateToSave) // kirim ke server
        SharedPreferencesUtility(baseContext).save("date_to", SRCdateformattedToSave)
    }

    /**
     * An empty phone means no filter, and it is also the only case in which search suggestions are
     * rebuilt.
     */
    fun dataHistoryTrx(phone: String) {
        //get data rekening history trx bank
        // When offline, a warning is shown and the shimmer, the loading box and the refresh
        // spinner started by the caller are stopped.
        if (CheckConnectivity(baseContext).isConnected) {

            // The dates and token are read from preferences when the request is built, so the
            // latest picker choice always applies.
            val u = SharedPreferencesUtility(baseContext)
            //send to server
            val params = JSONObject()

            params.put("cmd", "prepaid")
            params.put("phone", phone)
            params.put("date_from", u.getValueString("date_from"))
            params.put("date_to", u.getValueString("date_to"))
            params.put("accesstoken", u.getValueString("accesstoken"))

            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST, Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_BANK, params,
                Response.Listener { response ->
                    try {
                        if (response.has("error")) {

                            // If "history_trx" is missing or is not an array, getJSONArray throws
                            // and the catch below shows the empty box.
                            val history: JSONArray = response.getJSONArray("history_trx")

                            if (history.length() > 0) {

                                // Each reply clears the list again before filling it, so when
                                // onStart and onResume both load, the last reply replaces the rows
                                // instead of adding to them.
                                listTransaksiBank!!.clear()

                                for (i in 0 until history.length()) {

                                    // Every element must be a JSON object holding all the keys
                                    // read below. Any missing key throws and aborts the loop. Rows
                                    // already added stay in the list, but no new adapter is
                                    // attached.
                                    val data = history.get(i) as JSONObject
                                    val bank_logo = iconImage[0]
                                    val bank_ic = debitLogo[1]

                                    val bank_name = data.getString("bank_name")
                                    val amount = data.getString("amount")
                                    val account_number = data.getString("account_number")
                                    val status = data.getString("status")
                                    val ref_id = data.getString("ref_id")
                                    // "account_number" is read a second time and fills the model's
                                    // bank_number slot as well.
                                    val bank_number = data.getString("account_number")
                                    val account_name = data.getString("account_name")
                                    val bank_code = data.getString("bank_code")
                                    val keterangan = data.getString("message")
                                    val cost = data.getString("price")
                                    val timestamp_trx = data.getString("timestamp")
                                    val flip_id = data.getString("flip_id")

                                    val trx = MyTransactionBankModel(
                                        bank_logo,
                                        bank_ic,
                                        bank_name,
                                        amount,
                                        account_number,
                                        status,
                                        ref_id,
                                        bank_number,
                                        account_name,
                                        bank_code,
                                        keterangan,
                                        cost,
                                        timestamp_trx,
                                        flip_id,
                                    )

                                    listTransaksiBank!!.add(trx)
                                }

                                // Suggestions are only rebuilt from unfiltered results, so a
                                // narrow search does not shrink the suggestion set.
                                if (phone == "") {
                                    val suggestions = ArrayList<String>()
                                    // one suggestion pair per distinct account number
                                    for (trx in listTransaksiBank!!.distinctBy { it.account_number }) {
                                        //suggestion term = account number
                                        suggestions.add(trx.account_number)
                                        //suggestion term = account holder name
                                        suggestions.add(trx.account_name)
                                    }

                                    // setSuggestions takes an array, so the list is copied into a
                                    // String? array of the same size.
                                    val suggestionArray = arrayOfNulls<String>(suggestions.size)
                                    suggestions.toArray(suggestionArray)

                                    searchView!!.setSuggestions(suggestionArray)
                                    searchView!!.setHint("Ketik rekening tujuan atau nama penerima")
                                }

                                //set data
                                initview()
                                //hide shimmer then change null
                                swiperefresh?.isRefreshing = false
                                findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                    View.GONE
                                container!!.stopShimmer()

                            } else {
                                // An empty history stops the refresh spinner and shimmer and shows
                                // the empty box instead of the list.
                                swiperefresh?.isRefreshing = false
                                container!!.stopShimmer()
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                    View.GONE
                                findViewById<LinearLayout>(R.id.box_empty).visibility =
                                    View.VISIBLE
                            }

                        } else {
                            Toasty.error(applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                        }
                    } catch (e: JSONException) {
                        // A parse failure is shown the same way as an empty history.
                        e.printStackTrace()
                        swiperefresh?.isRefreshing = false
                        container!!.stopShimmer()
                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.box_empty).visibility = View.VISIBLE
                    }
                },
                Response.ErrorListener { error ->
                    swiperefresh?.isRefreshing = false
                    container!!.stopShimmer()
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_empty).visibility = View.VISIBLE
                    Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                }
            )
            // Each attempt may take 30000 ms before timing out, with Volley's default retry count
            // and backoff multiplier.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(jsonObjReq)
        } else {
            swiperefresh?.isRefreshing = false
            container!!.stopShimmer()
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_empty).visibility = View.VISIBLE
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Tags the request, then queues it on the shared queue, creating that queue first if needed.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        // Lazy creation from the application context; the single queue is reused for every later
        // load until onDestroy stops it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    /**
     * Attaches a fresh MyTransactionBankAdapter over the current rows; called only after a
     * non-empty history is parsed.
     */
    private fun initview() {
        //setadapter
        bAdapter = MyTransactionBankAdapter(this, listTransaksiBank!!)
        recyclerView!!.adapter = bAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item: MenuItem = menu.findItem(R.id.action_search)
        // Links the toolbar search action to the search view so that tapping the action opens it.
        // searchView is already set because onCreate runs before the menu is created.
        searchView!!.setMenuItem(item)
        return true
    }

    /**
     * onStart runs just before this, so every time the screen comes to the foreground two
     * unfiltered loads are sent.
     */
    override fun onResume() {
        super.onResume()
        //update
        dataHistoryTrx("")
    }

    /**
     * Reloads with an empty filter each time the activity becomes visible, using whatever dates
     * are stored.
     */
    override fun onStart() {
        super.onStart()
        //update
        dataHistoryTrx("")
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers before the activity is torn down.
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Marks the "from" bound as the one to update; the dialog always opens on today's date, not
     * the one already chosen.
     */
    private fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        val datePickerDialog =
            DatePickerDialog(
                this, this,
                Calendar.getInstance()[Calendar.YEAR],
                Calendar.getInstance()[Calendar.MONTH],
                Calendar.getInstance()[Calendar.DAY_OF_MONTH]
            )
        datePickerDialog.show()
    }

    /**
     * Mirror of the "from" opener, marking the "to" bound instead.
     */
    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        val datePickerDialog =
            DatePickerDialog(
                this, this,
                Calendar.getInstance()[Calendar.YEAR],
                Calendar.getInstance()[Calendar.MONTH],
                Calendar.getInstance()[Calendar.DAY_OF_MONTH]
            )
        datePickerDialog.show()
    }

    /**
     * Runs when a date is picked in either dialog. It saves the date to the chosen bound, updates
     * that label and reloads the unfiltered history.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        cal[Calendar.YEAR] = year
        // DatePicker months are zero-based like Calendar's, so the value goes in unchanged: month
        // index 2 prints as 03 under the MM pattern.
        cal[Calendar.MONTH] = monthOfYear
        cal[Calendar.DAY_OF_MONTH] = dayOfMonth
        // Only the year, month and day are replaced; the time of day stays at the current clock
        // time.
        val millis = cal.timeInMillis

        val SRCdate = cal.time
        val SRCdateformatted = SimpleDateFormat("yyyy-MM-dd").format(SRCdate) // kirim ke server

        if (act_date_from == true) {
            val u = SharedPreferencesUtility(baseContext)
            u.save("date_from", SRCdateformatted)
            // The label uses Tools.getFormattedDateSimple, while the server value above stays in
            // yyyy-MM-dd.
            txt_date_from!!.text = Tools.getFormattedDateSimple(millis)
        } else {
            val u = SharedPreferencesUtility(baseContext)
            u.save("date_to", SRCdateformatted)
            txt_date_to!!.text = Tools.getFormattedDateSimple(millis)
        }
        // Any change of either bound clears the rows, shows loading and reloads without a search
        // filter.
        listTransaksiBank!!.clear()
        container!!.startShimmer()
        findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
        dataHistoryTrx("")
    }

    override fun onBackPressed() {
        // Back first closes an open search and only leaves the screen when the search is already
        // closed.
        if (searchView!!.isSearchOpen) {
            //Close the opened search view
            searchView!!.closeSearch()
        } else {

            // The string template turns a missing "click" extra into the text "null", which falls
            // to the else branch.
            val notif = "${intent.getStringExtra("click")}"

            when (notif) {
                "from_notif" -> {

                    // When opened from a notification, the activity finishes and SplashScreen is
                    // started in a new task that clears the existing one.
                    super.onBackPressed()

                    startActivity(
                        Intent(baseContext, SplashScreen::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        ).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                    )

                }
                else -> {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles the voice search that MaterialSearchView launches; only a successful result is
        // used.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                // The first recognizer match is taken as the search term.
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {

                    listTransaksiBank!!.clear()
                    container!!.startShimmer()
                    findViewById<LinearLayout>(R.id.box_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                        View.VISIBLE
                    dataHistoryTrx(searchWrd)
                    // The term is written into the box without submitting it, so onQueryTextSubmit
                    // does not send a second request.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            // Voice results are consumed here even when no match came back; every other request
            // goes to the superclass.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
