/*
 * Builds the home dashboard: a balance and profile header filled by LoadSaldoUser, a banner
 * carousel fetched from the server, a feature menu grid built from cached JSON, and a list of
 * prepaid transactions for a chosen date range. onCreateView binds the views and saves today as
 * both ends of the range in shared preferences. onResume checks the login and lock state, reloads
 * the cached catalogs and rebuilds the menu and the history; pull-to-refresh repeats these
 * reloads. Banner and history requests share one lazily created Volley queue tagged with TAG, and
 * onDestroyView cancels them along with the banner timer. The two date pickers share one onDateSet
 * callback, which reads act_date_from and act_date_to to tell which end of the range was picked.
 */
package com.cylenor.amanah

import android.animation.ArgbEvaluator
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.adapter.MyFiturAdapter
import com.cylenor.amanah.adapter.MyTransactionPrepaidAdapterDashboard
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.LoadDataBank
import com.cylenor.amanah.app.LoadDataMarkupProduk
import com.cylenor.amanah.app.LoadDataPrefix
import com.cylenor.amanah.app.LoadDataPriceProdukLainnya
import com.cylenor.amanah.app.LoadDataPriceProdukPasca
import com.cylenor.amanah.app.LoadDataPriceProdukPrepaid
import com.cylenor.amanah.app.LoadDataPromo
import com.cylenor.amanah.app.LoadSaldoUser
import com.cylenor.amanah.customviews.RobotoTextView
import com.cylenor.amanah.model.MyFiturModel
import com.cylenor.amanah.model.MyTransactionPrepaidModel
import com.cylenor.amanah.ppob.HistoriMutasiSaldo
import com.cylenor.amanah.slider.Adapter
import com.cylenor.amanah.slider.Model
import com.cylenor.amanah.util.CheckConnectivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.lib.ekyc.presentation.utils.invisible
import com.lib.ekyc.presentation.utils.visible

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import pl.bclogic.pulsator4droid.library.PulsatorLayout

class FragmentDashboard : Fragment(), DatePickerDialog.OnDateSetListener {
    /**
     * Set by the first back press and cleared 1500 ms later or on resume; while it is true, a
     * second back press leaves to the home screen.
     */
    var doubleBackToExitPressedOnce = false
    private var recyclerView: RecyclerView? = null
    var textView_points_activity_home: TextView? = null
    var textView_bonus_activity_home: TextView? = null
    var fullnamedashboard: TextView? = null
    var usernamedashboard: TextView? = null
    var marque_scrolling_text: TextView? = null
    var namaperusahaan: RobotoTextView? = null
    var centangbiru: ImageView? = null
    private var categoryView : RecyclerView? = null
    /**
     * Rows of the history list. It is created once per view, and each history reply or date change
     * clears it and refills it in place.
     */
    private var historyList: ArrayList<MyTransactionPrepaidModel>? = null
    /**
     * Rows of the feature grid: section headers (section flag true) mixed with feature entries
     * (flag false), in display order.
     */
    private var homeListFitur: ArrayList<MyFiturModel>? = null
    var models: List<Model>? = null
    /**
     * Tag put on every request queued by this fragment, so onDestroyView can cancel banner and
     * history requests with one cancelAll call.
     */
    private var TAG = "MainActivity"
    /**
     * Shared by getRequestQueue and getRequestQueueOk and created on first use. It outlives the
     * view, so later views reuse the same queue.
     */
    private var mRequestQueue: RequestQueue? = null
    var timer: Timer? = null
    var adapter: Adapter? = null
    var viewPager: ViewPager? = null
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * Page background colours used while the banner pager scrolls; filled only when a banner reply
     * arrives.
     */
    var colors: Array<Int>? = null
    private var historyAdapter: MyTransactionPrepaidAdapterDashboard? = null
    private var shimmercat: ShimmerFrameLayout? = null
    private var fiturAdapter: MyFiturAdapter? = null
    var txt_date_from: TextView? = null
    var txt_date_to: TextView? = null
    /**
     * act_date_from and act_date_to record which picker was opened last, so onDateSet knows which
     * end of the range to update; each show method sets one flag and clears the other.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false
    var argbEvaluator: ArgbEvaluator = ArgbEvaluator()
    /**
     * Every history row uses iconImage[0] and debitLogo[1], whatever product it holds.
     */
    var iconImage : Array<Int> = arrayOf(R.drawable.mobile_1,
        R.drawable.electricity_1
    )
    var debitLogo : Array<Int> = arrayOf(
        R.drawable.visa,
        R.drawable.wallet
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // Assumes the fragment is attached; the cast throws if activity is null.
        val context: Context = activity as Context

        view.findViewById<LinearLayout>(R.id.layout_date_from).setOnClickListener {
            showDatePickerDialogFrom()
        }

        view.findViewById<LinearLayout>(R.id.layout_date_to).setOnClickListener {
            showDatePickerDialogTo()
        }

        txt_date_from = view.findViewById(R.id.txt_date_from)
        txt_date_to = view.findViewById(R.id.txt_date_to)

        val fmt_from = SimpleDateFormat("MMM dd yyyy")
        txt_date_from!!.text = fmt_from.format(Calendar.getInstance().time)

        val fmt_to = SimpleDateFormat("MMM dd yyyy")
        txt_date_to!!.text = fmt_to.format(Calendar.getInstance().time)

        // Both range ends start as today in yyyy-MM-dd form, so the first history request covers a
        // single day. dataHistoryTrx reads these preference keys rather than the labels.
        val date_from = SimpleDateFormat("yyyy-MM-dd").format(
            Calendar.getInstance().time)
        SharedPreferencesUtility(context).save("date_from",date_from)

        val date_to = SimpleDateFormat("yyyy-MM-dd").format(
            Calendar.getInstance().time)
        SharedPreferencesUtility(context).save("date_to",date_to)

        recyclerView = view.findViewById(R.id.recyclerView)
        val linearLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = linearLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        // Only the list is created here; its adapter is attached by initview once a history reply
        // arrives.
        historyList = ArrayList()

        categoryView = view.findViewById(R.id.category)
        shimmercat = view.findViewById(R.id.shimmercat)
        val categoryLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        categoryView!!.layoutManager = categoryLayoutManager
        categoryView!!.itemAnimator = DefaultItemAnimator()
        // The layout manager set here is replaced by a four-column grid in initviewcategory
        // whenever menu data is present.
        homeListFitur = ArrayList()

        val pulsator = view.findViewById<View>(R.id.pulsator) as PulsatorLayout
        pulsator.start()
        val ivpulsator = view.findViewById<View>(R.id.iv_background_wave) as AppCompatImageView

        // These two views are looked up in the host activity's layout, not in this fragment's
        // view.
        namaperusahaan = this.requireActivity().findViewById(R.id.namaperusahaan)
        centangbiru = this.requireActivity().findViewById(R.id.centangbiru)

        //inisialisasi textview
        fullnamedashboard= view.findViewById(R.id.fullnamedashboard)
        marque_scrolling_text= view.findViewById(R.id.marque_scrolling_text)
        // Selecting the TextView is what lets a marquee text view scroll.
        marque_scrolling_text!!.setSelected(true)

        usernamedashboard= view.findViewById(R.id.username)
        val username = SharedPreferencesUtility(context).getValueString("username")
        usernamedashboard!!.text = username

        textView_points_activity_home = view.findViewById(R.id.textView_points_activity_home)
        textView_bonus_activity_home = view.findViewById(R.id.textView_bonus_activity_home)

        // the swipe layout is not bound yet at this point
        LoadSaldoUser(context,textView_points_activity_home!!,textView_bonus_activity_home!!,fullnamedashboard!!,marque_scrolling_text!!,
            swiperefresh,centangbiru!!,namaperusahaan!!)

        // Tapping the balance reloads it; by the time a tap can happen swiperefresh is bound, so
        // the !! holds.
        textView_points_activity_home!!.setOnClickListener {
            LoadSaldoUser(context,textView_points_activity_home!!,textView_bonus_activity_home!!,fullnamedashboard!!,marque_scrolling_text!!,
                swiperefresh!!,centangbiru!!,namaperusahaan!!)
                }

        // The refresh listener reloads the balance, the feature menu (with no search filter) and
        // the history (with an empty phone), then closes the host's search view.
        swiperefresh = view.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        swiperefresh!!.setOnRefreshListener() {
            LoadSaldoUser(context,textView_points_activity_home!!,textView_bonus_activity_home!!,fullnamedashboard!!,marque_scrolling_text!!,
                swiperefresh!!,centangbiru!!,namaperusahaan!!)

            dataFitur("")
            dataHistoryTrx("")

            // The cast requires the host to be MainActivity, whose searchView must be set;
            // otherwise the refresh throws.
            val mainActivity = activity as MainActivity
            val searchView = mainActivity.searchView
            searchView!!.closeSearch()

        }

        //inisialisasi appcompat imageview
        val trfBank = view.findViewById<AppCompatImageView>(R.id.trf_bank)
        trfBank.setOnClickListener{
            // Each shortcut opens its screen with CLEAR_TOP and a titlebar extra; the transfer
            // screen also gets an empty scanner_result.
            startActivity(Intent(context,HistoriMutasiSaldo::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar","Histori mutasi deposit"))
        }

        val transferdeposit = view.findViewById<AppCompatImageView>(R.id.transfer_deposit)
        transferdeposit.setOnClickListener{
            startActivity(Intent(context,TransferDeposit::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar","Form Transfer Deposit").putExtra("scanner_result",""))
        }

        val iv_top_up = view.findViewById<AppCompatImageView>(R.id.iv_top_up)
        iv_top_up.setOnClickListener{
            startActivity(Intent(context,TopupDeposit::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar","Form Request Deposit"))
        }
        
        // Starts the banner request; the pager is only configured when its reply arrives.
        getBannerSlide()

        //BTN BACK PRESSED
        backPressed()

        return view
    }
    /**
     * Runs each time the dashboard returns to the foreground. It checks the login and lock state,
     * refreshes the balance, reloads the cached catalogs and rebuilds the menu and history lists.
     */
    override fun onResume() {
        super.onResume()

        // With no saved username or access token, the user is sent to the splash screen. The rest
        // of onResume still runs after startActivity.
        if (context?.let { SharedPreferencesUtility(it).getValueString("username").isNullOrBlank() } == true
            || context?.let { SharedPreferencesUtility(it).getValueString("accesstoken").isNullOrBlank() } == true) {
            startActivity(Intent(context, SplashScreen::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("issplash",true))
        }

        context?.let {
            // Unlike the first call in onCreateView, this call passes a bound swiperefresh.
            LoadSaldoUser(it,textView_points_activity_home!!,textView_bonus_activity_home!!,fullnamedashboard!!,marque_scrolling_text!!,
                swiperefresh!!,centangbiru!!,namaperusahaan!!)
        }

        doubleBackToExitPressedOnce=false

        // status_lock "no" sends the user to the PIN setup screen. Only if that check fails is
        // status_lock_app "yes" checked, which opens the PIN lock screen; backPressed sets that
        // flag when the user leaves the app.
        if(context != null && SharedPreferencesUtility(requireContext()).getValueString("status_lock") == "no"){
            startActivity(Intent(context, SetPinLock::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("issplash",true))
        }else if(context != null && SharedPreferencesUtility(requireContext()).getValueString("status_lock_app") == "yes"){
            startActivity(Intent(context, pinLockApp::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("issplash",true))
        }

        // Each loader is handed a context and started in turn; none of their results are read
        // here.
        context?.let { LoadDataBank(it) }
        context?.let { LoadDataMarkupProduk(it) }
        context?.let { LoadDataPrefix(it) }
        context?.let { LoadDataPromo(it) }
        context?.let { LoadDataPriceProdukPrepaid(it) }
        context?.let { LoadDataPriceProdukPasca(it) }
        context?.let { LoadDataPriceProdukLainnya(it) }
        // Rebuilds the grid with no filter, which also clears any earlier search filter.
        dataFitur("")
        dataHistoryTrx("")
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Runs before the view is torn down, while the timer and the queue are still reachable.
     */
    override fun onDestroyView() {
        // The banner timer and a banner reply still on its way belong to this view; the next view
        // loads its own.
        timer?.cancel()
        mRequestQueue?.cancelAll(TAG)
        super.onDestroyView()
    }

    /**
     * Posts a getslidebanner command with the access token. On success it fills models, attaches a
     * new slider adapter to the pager, adds padding, and starts a timer that pages through the
     * banners. It does nothing when there is no context, and shows a connection warning when
     * offline.
     */
    fun getBannerSlide()
    {
        val url= Constants.METHOD_GET_DATA_BANNER
        if (context != null && CheckConnectivity(context!!).isConnected()) {
            //PANGGIL DAN PARSING DATA BANNER
            val params = JSONObject()
            params.put("cmd", "getslidebanner")
            // The token is read from shared preferences on each call; when there is no context the
            // value is null.
            params.put("accesstoken", context?.let { it ->
                SharedPreferencesUtility(it).getValueString("accesstoken")
            })

            val jsObjRequest = JsonObjectRequest(Request.Method.POST, url,params,
                Response.Listener { response ->
                    try {
                        // A reply without data_banner throws JSONException, which the catch below
                        // only prints; an empty array leaves the pager as it was.
                        val jsonArray = response.getJSONArray("data_banner")
                        if (jsonArray.length() > 0) {
                            // Acts on the pager found by an earlier reply; on the first reply the
                            // field is still null, so this does nothing.
                            viewPager?.setCurrentItem(0)
                            // Each reply replaces the list instead of adding to it, so banners are
                            // never duplicated.
                            models = ArrayList()

                            for (i in 0 until jsonArray.length()) {
                                // Each entry must have image, judul, pesan and link; one missing
                                // key drops the whole reply through the catch.
                                val objectSlide = jsonArray.get(i) as JSONObject

                                (models as ArrayList<Model>).add(
                                    Model(
                                        objectSlide.getString("image"),
                                        objectSlide.getString("judul"),
                                        objectSlide.getString("pesan"),
                                        objectSlide.getString("link")
                                    )
                                )
                            }

                            // With no activity the adapter stays null and the pager ends up with
                            // no pages.
                            adapter = activity?.let { Adapter((models as ArrayList<Model>), it) }
                            // The pager is looked up from the fragment's current view on each
                            // reply; when the view is gone, view is null and the pager calls below
                            // do nothing.
                            viewPager = view?.findViewById(R.id.viewPager)

                            viewPager?.setBackgroundColor(Color.WHITE)
                            viewPager?.adapter = adapter
                            viewPager?.setPadding(50, 0, 50, 0)

                            //Auto start of viewpager
                            val timerTask: TimerTask = object : TimerTask() {
                                // TimerTask runs on the timer's background thread; post moves the
                                // page change onto the UI thread.
                                override fun run() {
                                    viewPager!!.post {
                                        if (viewPager?.currentItem == 0) {
                                            viewPager?.currentItem = viewPager!!.currentItem - 1
                                        }

                                        // The wrap bound comes from this reply's array length.
                                        // With three banners, item 2 goes back to 0; items 0 and 1
                                        // step forward by one.
                                        if (viewPager?.currentItem == jsonArray.length()-1) {
                                            viewPager?.currentItem = 0
                                        } else {
                                            viewPager?.currentItem = viewPager!!.currentItem + 1
                                        }
                                    }
                                }
                            }

                            // First page turn after 10 s, then every 10 s until the timer is
                            // cancelled.
                            timer = Timer()
                            timer!!.schedule(timerTask, 10000, 10000)

                            //Assignment of colors
                            for (i in 0 until jsonArray.length()) {
                                // Each pass assigns a new one-entry array, so colors always ends
                                // with a single white_light entry, whatever the banner count.
                                colors = arrayOf(resources.getColor(R.color.white_light))
                            }

                            //OnPageChangeListener for viewpager
                            viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                                override fun onPageScrolled(
                                    position: Int,
                                    positionOffset: Float,
                                    positionOffsetPixels: Int
                                ) {
                                    // Blending needs both the next page and the next colour. With
                                    // the one-entry colors array, colors!!.size - 1 is 0, so no
                                    // position passes and the else branch paints the last colour.
                                    if (position < (adapter!!.count - 1) && position < (colors!!.size - 1)) {
                                        if (viewPager!= null){
                                            viewPager!!.setBackgroundColor(
                                                argbEvaluator.evaluate(
                                                    positionOffset,
                                                    colors!![position],
                                                    colors!![position + 1]
                                                )
                                                        as Int
                                            )

                                        }
                                    } else {
                                        if (viewPager!= null){
                                            viewPager!!.setBackgroundColor(colors!![colors!!.size - 1])

                                        }
                                    }
                                }

                                override fun onPageSelected(position: Int) {
                                }

                                override fun onPageScrollStateChanged(state: Int) {
                                }
                            })
                        }

                    } catch (e: JSONException) {
                        // Parse errors are only logged; the pager keeps what it last showed.
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
                    if (context != null) {
                        // Volley errors, including a timeout after the retry policy below, show a
                        // toast only while the fragment is attached.
                        Toast.makeText(
                            context,
                            "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
            // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(jsObjRequest)
        }
        else{
            if (context != null) {
                Toasty.warning(context!!, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            }
        }
    }

    /**
     * Tags the request with TAG and adds it to the shared queue. Without the tag, the cancelAll in
     * onDestroyView would miss it.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Creates the queue from the current context on first use. The queue is shared with
     * getRequestQueueOk, so it does not matter which of the two creates it.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue
    }

    /**
     * Handles back presses with a double-press rule: the first press closes the host's search,
     * shows a hint and arms the flag for 1500 ms; a second press within that window sends the app
     * to the home screen.
     */
    fun backPressed(){
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner,object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    try {
                        if (doubleBackToExitPressedOnce) {
                            // set_status_lock_app "yes" copies status_lock_app "yes", so the next
                            // onResume opens the PIN lock screen.
                            if (SharedPreferencesUtility(context!!).getValueString("set_status_lock_app") == "yes") {
                                SharedPreferencesUtility(context!!).save("status_lock_app","yes")
                            }

                            // Starting the launcher's home screen puts the app in the background;
                            // the activity is not finished.
                            val intent =  Intent(Intent.ACTION_MAIN)
                            intent.addCategory(Intent.CATEGORY_HOME)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)

                        }
                        else {
                            // The cast and the search view !! can throw; the catch around this
                            // block only prints the exception, so the press is then swallowed.
                            val mainActivity = activity as MainActivity
                            val searchView = mainActivity.searchView
                            searchView!!.closeSearch()

                            Toast.makeText(context, "Klik sekali lagi untuk keluar.", Toast.LENGTH_SHORT).show()
                            // Handler() with no argument uses the current thread's looper, here
                            // the main thread, so the reset runs on the UI thread.
                            doubleBackToExitPressedOnce = true
                            //mengembalikan value "doubleBackToExitPressedOnce" ke "false" setelah 1.5 detik
                            Handler().postDelayed(Runnable { doubleBackToExitPressedOnce = false }, 1500)
                        }

                    }catch (e: Exception){e.printStackTrace()}

                }
            }
        )
    }

    /**
     * Rebuilds homeListFitur from the cached data_fitur_json preference and passes it to
     * initviewcategory. An empty search keeps section headers and every entry. A non-empty search
     * drops the headers and keeps entries whose name, lowercased with dots removed, contains the
     * lowercased search.
     */
    fun dataFitur(search:String){
        //PANGGIL DAN PARSING DATA FITUR MENU
        val fitur_json_string = SharedPreferencesUtility(requireContext()).getValueString("data_fitur_json")
        // A missing or malformed cached value makes the JSONObject constructor throw; nothing in
        // this method catches it.
        val fitur_json = JSONObject(fitur_json_string.toString())
        val fitur_json_array = fitur_json.getJSONArray("menu_section")
        // An empty menu_section leaves the grid and the shimmer as they are, so the loading
        // placeholder stays visible.
        if(fitur_json_array.length()> 0){
            categoryView!!.visible()
            shimmercat!!.invisible()
            // The list is cleared and refilled in place; initviewcategory then attaches a new
            // adapter to it.
            homeListFitur!!.clear()

            for (i in 0 until fitur_json_array.length()) {
                val obj_produk = fitur_json_array.get(i) as JSONObject
                // menu_fitur is stored as a JSON string and parsed again here, not read as a
                // nested array.
                val menu_fitur_array = JSONArray(obj_produk.getString("menu_fitur"))

                // A header row carries only the section name and the true section flag, which
                // initviewcategory reads to give it the full width of the grid.
                val fitur = MyFiturModel(
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    obj_produk.getString("section_name"),
                    "",
                    "",
                    true
                )
                // section headers are only shown when not searching
                if(search.isEmpty()){
                    homeListFitur!!.add(fitur)
                }

                for (j in 0 until menu_fitur_array.length()) {
                    val obj_fitur = menu_fitur_array.get(j) as JSONObject
                    // An entry joins a section only if its own section_id equals the section's, so
                    // entries listed under the wrong section are skipped.
                    if (obj_produk.getString("section_id") == obj_fitur.getString("section_id")) {
                        val fitur = MyFiturModel(
                            obj_fitur.getString("idfitur"),
                            obj_fitur.getString("fitur"),
                            obj_fitur.getString("logo"),
                            obj_fitur.getString("category"),
                            obj_fitur.getString("groups"),
                            obj_fitur.getString("titlebar"),
                            obj_fitur.getString("label_input"),
                            obj_fitur.getString("hint_input"),
                            obj_fitur.getString("action"),
                            obj_fitur.getString("type"),
                            obj_fitur.getString("brand"),
                            obj_fitur.getString("label"),
                            obj_produk.getString("section_name"),
                            obj_fitur.getString("modey"),
                            obj_fitur.getString("link_url"),
                            false
                        )
                        // Only the entry name is stripped of dots, not the search. A feature named
                        // E.Money becomes emoney, so the search emoney matches but e.money does
                        // not.
                        if ((obj_fitur.getString("fitur").lowercase(Locale.getDefault()).replace(".","")).contains(search.lowercase(Locale.getDefault()))) {
                            homeListFitur!!.add(fitur)
                        }

                    }
                }

            }
            initviewcategory()
        }
    }

    /**
     * Posts a prepaid history request for the given phone number and the saved date range, then
     * shows the reply in the history list. It must run while the fragment is attached: with no
     * context isconnect is null, and the !! throws.
     */
    fun dataHistoryTrx(phone:String){
        val  URL_TRANSAKSI = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID_DASHBOARD
        val isconnect: Boolean? = context?.let { CheckConnectivity(it).isConnected() }
        if (isconnect!!) {
            val params = JSONObject()
            params.put("cmd","prepaid")
            params.put("phone",phone)
            // The range comes from the date_from and date_to preferences in yyyy-MM-dd form, saved
            // by onCreateView or onDateSet.
            params.put("date_from", activity?.let { SharedPreferencesUtility(it).getValueString("date_from") })
            params.put("date_to", activity?.let { SharedPreferencesUtility(it).getValueString("date_to") })
            params.put("accesstoken", activity?.let { SharedPreferencesUtility(it).getValueString("accesstoken") })

            val jsObjRequest = JsonObjectRequest(
                Request.Method.POST,
                URL_TRANSAKSI,
                params,
                Response.Listener { response ->
                try {
                    // A reply without an error key only shows a failure toast. The history is read
                    // only when the reply has an error key.
                    if (!response!!.has("error")) {
                        if (activity != null) {
                            Toasty.error(activity!!, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                        }
                    } else {
                        // The method keeps the old rows on a failed parse: the list is cleared
                        // only after history_trx has been read.
                        val jsonArray = response.getJSONArray("history_trx")
                        // An empty history empties the list.
                        if (jsonArray.length() > 0) {
                            historyList!!.clear()
                            for (i in 0 until jsonArray.length()) {
                                val objectHistory = jsonArray.get(i) as JSONObject
                                // Both the amount argument and a later argument take price, and
                                // both phone-number arguments take customer_no. Any missing key
                                // drops the whole reply into the catch.
                                val model = MyTransactionPrepaidModel(
                                    iconImage[0],
                                    debitLogo[1],
                                    objectHistory.getString("product_name"),
                                    objectHistory.getString("price"),
                                    objectHistory.getString("customer_no"),
                                    objectHistory.getString("status"),
                                    objectHistory.getString("ref_id"),
                                    objectHistory.getString("customer_no"),
                                    objectHistory.getString("buyer_sku_code"),
                                    objectHistory.getString("message"),
                                    objectHistory.getString("rc"),
                                    objectHistory.getString("sn"),
                                    objectHistory.getString("price"),
                                    objectHistory.getString("tele"),
                                    objectHistory.getString("wa"),
                                    objectHistory.getString("date_trx"),
                                    objectHistory.getString("brand"),
                                    objectHistory.getString("h2h_name"),
                                    objectHistory.getString("laba_upline"),
                                    objectHistory.getString("saldo_awal"),
                                    objectHistory.getString("saldo_akhir")
                                )
                                historyList!!.add(model)
                            }
                            // initview attaches a new adapter instead of notifying the old one.
                            initview()
                        } else {
                            historyList!!.clear()
                            initview()
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Toast.makeText(
                    activity,
                    "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                    Toast.LENGTH_LONG
                ).show()
            })
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // Goes through the same shared, TAG-tagged queue as the banner request, so
            // onDestroyView cancels this request too.
            addToRequestQueueOk(jsObjRequest)
        } else {
            if (activity != null) {
                Toasty.warning(activity!!, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            }
        }
    }

    /**
     * Same steps as addToRequestQueue: the request gets the shared tag and joins the one queue.
     */
    fun <T> addToRequestQueueOk(req: Request<T>) {
        req.tag = TAG
        getRequestQueueOk()?.add(req)
    }

    /**
     * Returns the same mRequestQueue as getRequestQueue and creates it only when neither method
     * has done so.
     */
    fun getRequestQueueOk(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue
    }

    /**
     * Wraps the current historyList in a new adapter; with no activity the adapter is null and the
     * list is left empty.
     */
    private fun initview() {
        historyAdapter = activity?.let { MyTransactionPrepaidAdapterDashboard(it,historyList!!) }
        recyclerView!!.adapter = historyAdapter
    }

    /**
     * Builds a four-column grid over homeListFitur. For a section with six entries, the header
     * takes a whole row (span 4), then the entries fill four cells and then two.
     */
    private fun initviewcategory() {
        fiturAdapter = context?.let { MyFiturAdapter(it,homeListFitur!!) }
        val manager = GridLayoutManager(context,4)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the list live, so the spans follow whatever homeListFitur holds when the
                // grid asks.
                return if (homeListFitur!![position].section) 4 else 1
            }
        }.apply {
            // Span caching is sound here because a position's span depends only on its own section
            // flag.
            isSpanIndexCacheEnabled = true
            isSpanGroupIndexCacheEnabled = true
        }
        categoryView!!.layoutManager = manager
        categoryView!!.adapter = fiturAdapter
    }

    /**
     * Opens a picker set to today, not to the date already shown, and marks the start of the range
     * as the field to update.
     */
    private fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        val dialog = activity?.let {
            DatePickerDialog(
                it,
                this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            )
        }

        dialog!!.show()
    }

    /**
     * Same as the start picker, but marks the end of the range; onDateSet tells the two apart only
     * by these flags.
     */
    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        val dialog = activity?.let {
            DatePickerDialog(
                it,
                this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            )
        }

        dialog!!.show()
    }

    /**
     * Builds a calendar from the picked day, saves it in yyyy-MM-dd form under the key of the
     * active end, and updates that end's label in MMM dd yyyy form. monthOfYear is zero-based: the
     * third month arrives as 2 and is written as 03.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = monthOfYear
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        // Any state other than act_date_from == true updates the end date, including the null the
        // field type allows.
        if(act_date_from == true){
            // The pattern has no explicit Locale, so the default locale decides the digits and
            // month names written here.
            val fmt_from = SimpleDateFormat("yyyy-MM-dd")
            activity?.let { SharedPreferencesUtility(it).save("date_from",fmt_from.format(calendar.time)) }

            val fmt_from_text = SimpleDateFormat("MMM dd yyyy")
            txt_date_from!!.text = fmt_from_text.format(calendar.time)
        }
        else{
            val fmt_to = SimpleDateFormat("yyyy-MM-dd")
            activity?.let { SharedPreferencesUtility(it).save("date_to",fmt_to.format(calendar.time)) }

            val fmt_to_text = SimpleDateFormat("MMM dd yyyy")
            txt_date_to!!.text = fmt_to_text.format(calendar.time)

        }
        // The old rows are cleared at once, so the list shows nothing until the new range's reply
        // arrives.
        historyList!!.clear()
        historyAdapter?.notifyDataSetChanged()
        dataHistoryTrx("");

    }
}
