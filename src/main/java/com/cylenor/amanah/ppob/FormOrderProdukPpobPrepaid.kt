/*
 * Lets a user pick a prepaid product for a phone number or customer ID and hands the order to a
 * checkout screen. The whole catalogue comes from JSON cached in shared preferences. dataProduk
 * filters it by category, brand and type into the list, rebuilds the brand and type tab rows, and
 * every tab, search or prefix event leads back into it. It also writes the chosen brand and type
 * to preferences, which the search handlers read back, so onCreate must load once before any
 * search. A product tap confirms directly or first asks the server for the customer name, then
 * opens checkout.
 */
package com.cylenor.amanah.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.R
import com.cylenor.amanah.ScanActivity
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.adapter.AdapterProdukPromo
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.postDataFavorite
import com.cylenor.amanah.app.postDataMarkupLabaPerProduk
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Medium
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular_bold
import com.cylenor.amanah.data.preference.AppPreference
import com.cylenor.amanah.model.BrandListHargaProdukDigiFlashPrepaid
import com.cylenor.amanah.model.DelayedTextWatcher
import com.cylenor.amanah.model.ImagePromo
import com.cylenor.amanah.model.ListHargaProdukDigiFlashPrepaid
import com.cylenor.amanah.model.TypeListHargaProdukDigiFlashPrepaid
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.util.ViewAnimation
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.miguelcatalan.materialsearchview.MaterialSearchView
import es.dmoral.toasty.Toasty
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import java.text.DecimalFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity behind the order form; its state lives in the fields below and is changed by the
 * listeners that onCreate sets up.
 */
class FormOrderProdukPpobPrepaid : AppCompatActivity() {
    var searchView: MaterialSearchView? = null
    /**
     * Request code for the contact picker started by getContact; onActivityResult treats any other
     * RESULT_OK return, apart from the speech code, as a picked contact row.
     */
    val PICK_CONTACT = 1
    var backButton: ImageView? = null
    var listView: RecyclerView? = null
    var txt: TextView? = null
    var label_input: MyTextView_Roboto_Regular? = null
    var nomortujuan: EditText? = null
    var keterangan: EditText? = null
    /**
     * Counts of distinct brands and distinct types from the most recent dataProduk pass.
     */
    var sizebrand: Int? = 0
    var sizetype: Int? = 0
    /**
     * Flat amount added to every price in the list, the confirm sheet and the checkout extras; it
     * stays 0 unless markup finds a matching category row.
     */
    var markupy: Int? = 0
    /**
     * Rows shown in the product list; dataProduk clears and refills it, and initview gives a
     * sorted copy to a new adapter.
     */
    val listHargaProdukDigiFlashPrepaid: MutableList<ListHargaProdukDigiFlashPrepaid> = ArrayList()
    val TAG = ""
    /**
     * One entry per catalogue row of the current category, duplicates included; brand tab
     * positions index into distinctBy { it.brand } of this list, so its first-seen order decides
     * which brand a tab stands for.
     */
    private val listBrandProduk: MutableList<BrandListHargaProdukDigiFlashPrepaid> = ArrayList()
    /**
     * Like listBrandProduk but only for rows of the brand passed to dataProduk; sub-tab positions
     * index into its distinctBy { it.type }.
     */
    private val listSubTypeProduk: MutableList<TypeListHargaProdukDigiFlashPrepaid> = ArrayList()
    var simpan: MaterialButton? = null
    var recyclerPromo: RecyclerView? = null

    /**
     * Confirm sheet from showConfirmDialog; its dismiss listener sets it back to null.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Admin edit sheet from showBottomSheetDialogEditProduk; also reset to null on dismiss.
     */
    private var mBottomSheetDialogEdit: BottomSheetDialog? = null
    private var bottom_sheet: View? = null
    //Bottom sheet
    private var mBehavior: BottomSheetBehavior<*>? = null

    /**
     * Turns true on the first vertical scroll of the list and is never reset in this class; the
     * tab listeners use it to stop a running fling before loading other products.
     */
    private var scroller: Boolean? = false
    private var mRequestQueue: RequestQueue? = null
    /**
     * category comes from the launch intent and never changes here; type and brand start from the
     * intent or defaults and then follow tab clicks and the prefix lookup.
     */
    private var category: String? = ""
    private var type: String? = "Umum"
    private var brand: String? = ""
    var tabLayout: TabLayout? = null
    var tabLayoutSub: TabLayout? = null
    var tutor_category_pulsa: LinearLayout? = null
    /**
     * Promo rows for the current brand, category and type, refilled in place by getProdukPromo.
     */
    var itemspromo: MutableList<ImagePromo> = ArrayList()

    private var pDialog: ProgressDialog? = null
    var fab_add: ImageView? = null
    /**
     * Whether the FAB menu is open, as returned by ViewAnimation.rotateFab.
     */
    private var rotate = false
    private var back_drop: View? = null
    private var lyt_contact: View? = null
    private var lyt_favorite: View? = null
    private var lyt_scanner: View? = null

    var save_favorite: ImageView? = null
    private var close_label: ImageView? = null
    private var boxlabel: View? = null
    private var linelabel: View? = null
    var save: ImageView? = null

    /**
     * Finds every view, sets all listeners and the category defaults, and only at the end builds
     * the tab rows and list with dataProduk("top").
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_order_ppob_prepaid)

        // The progress dialog has to exist before either server lookup calls showpDialog.
        initpDialog()
        // get reference to the bottom sheet view component
        bottom_sheet = findViewById(R.id.bottom_sheet)
        nomortujuan = findViewById(R.id.nomortujuan)
        keterangan = findViewById(R.id.keterangan)
        // The string template turns a missing extra into the text null, so the hint shows that
        // text when the launcher passes no hint_input.
        nomortujuan!!.hint = "${intent.getStringExtra("hint_input")}"

        window.setSoftInputMode(268435456)

        back_drop = findViewById(R.id.back_drop)
        val contact: FloatingActionButton = findViewById(R.id.contact)
        val favorite: FloatingActionButton = findViewById(R.id.favorite)
        val scanner: FloatingActionButton = findViewById(R.id.scanner)
        fab_add = findViewById(R.id.getcontact)
        save_favorite = findViewById(R.id.save_favorite)
        close_label = findViewById(R.id.close_label)
        save = findViewById(R.id.save)

        lyt_contact = findViewById(R.id.lyt_contact)
        lyt_favorite = findViewById(R.id.lyt_favorite)
        lyt_scanner = findViewById(R.id.lyt_scanner)
        boxlabel = findViewById(R.id.boxlabel)
        linelabel = findViewById(R.id.linelabel)

        // The FAB menu items and the favorite label box start hidden; toggleFabMode and the
        // save_favorite and close_label clicks reveal them.
        ViewAnimation.initShowOut(lyt_contact!!)
        ViewAnimation.initShowOut(lyt_favorite!!)
        ViewAnimation.initShowOut(lyt_scanner!!)
        ViewAnimation.initShowOut(boxlabel!!)
        ViewAnimation.initShowOut(linelabel!!)
        back_drop!!.visibility = View.GONE
        // Opening or closing the FAB menu also hides the keyboard, if a view has focus, so it does
        // not cover the menu.
        fab_add!!.setOnClickListener(View.OnClickListener {
            toggleFabMode(it)

            /**
             * Hide the keyboard
             */
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })
        // Tapping the backdrop closes the open menu the same way the FAB does.
        back_drop!!.setOnClickListener(View.OnClickListener {
            toggleFabMode(fab_add!!)

            /**
             * Hide the keyboard
             */
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })
        // Each menu action also closes the menu again through toggleFabMode.
        contact.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getContact()
                toggleFabMode(fab_add!!)
            }
        })
        // Lets the user pick a saved number for this category and brand; onActivityResult reads
        // the NOMOR extra from the result.
        favorite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val i =
                    Intent(baseContext, ListDataFavorite::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(
                            "titlebar",
                            "List Data Favorite"
                        ).putExtra("category", category)
                        .putExtra("brand", brand)
                startActivityForResult(i, 99)
                toggleFabMode(fab_add!!)
            }

        })
        // The scanner's result is read in onActivityResult from the stored result_list array.
        scanner.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val i =
                    Intent(baseContext, ScanActivity::class.java)
                startActivityForResult(i, 101)
                toggleFabMode(fab_add!!)
            }
        })
        // A missing extra becomes the text null through the template, so these isNotEmpty checks
        // keep the defaults only when the launcher sends an empty string.
        category = "${intent.getStringExtra("category")}"
        if ("${intent.getStringExtra("type")}".isNotEmpty()) {
            type = "${intent.getStringExtra("type")}"
        }
        if ("${intent.getStringExtra("brand")}".isNotEmpty()) {
            brand = "${intent.getStringExtra("brand")}"
        }
        // Loads markupy for this category before any price is drawn; markup compares the lowercase
        // name with the category text of each markup row.
        markup("${intent.getStringExtra("category")}".lowercase())
        // pulsa and data guess the brand from the number's prefix; the other categories fix type
        // Umum and a default brand so the first load has a tab to select.
        when (category!!.lowercase()) {
            "pulsa", "data" ->{
                // Runs once typing pauses; with more than four characters, the first four select
                // the operator. Example: 08571234 gives firstFour 0857, firstTwo 08 and firstThree
                // 085, so no warning fires and prefix("0857") is called.
                nomortujuan!!.addTextChangedListener(object : DelayedTextWatcher(1100) {
                    override fun afterTextChangedDelayed(s: Editable?) {
                        if (s!!.length > 4) {
                            val nomor = s.toString()
                            val firstFour = nomor.substring(0, 4)
                            val firstTwo = firstFour.substring(0, 2)
                            val firstThree = firstFour.substring(0, 3)

                            // A number written with country code 62, such as 628571234, gets a
                            // warning asking for the form starting with 0 and skips the prefix
                            // lookup.
                            if (firstTwo == "62") {
                                when (category!!.lowercase()) {
                                    "pulsa" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                    "data" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                }
                            }
                            // A leading +62 has firstTwo +6, so it needs its own check; it ends
                            // the same way, with a warning and no lookup.
                            if (firstThree == "+62") {
                                when (category!!.lowercase()) {
                                    "pulsa" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                    "data" -> {
                                        Toasty.warning(
                                            baseContext,
                                            "Penulisan nomor salah, mohon periksa kembali pastikan prefix nomor benar ex: 08572XXXX.",
                                            Toasty.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                }
                            }
                            // prefix may replace brand and rebuild the tab rows and list.
                            prefix(firstFour)
                        }
                    }
                })
            }
            "games" -> {
                // Fixed starting brand for this category; a brand tab click replaces it later.
                type = "Umum"
                brand = "FREE FIRE"
            }"pln" -> {
                type = "Umum"
                brand = "PLN"
            }
            "bundling" -> {
                type = "Umum"
                brand = "Bundling"
            }
            "lainnya" -> {
                type = "Umum"
                brand = "K-VISION"
                nomortujuan!!.inputType = 192
            }
        }
        // Swaps the save_favorite button for the label box and line, so a label can be typed
        // before saving.
        save_favorite!!.setOnClickListener(View.OnClickListener { view: View? ->
            ViewAnimation.initShowOut(save_favorite!!)
            ViewAnimation.showIn(boxlabel!!)
            ViewAnimation.showIn(linelabel!!)
        })
        // Hides the label box again and brings the save_favorite button back.
        close_label!!.setOnClickListener(View.OnClickListener { view: View? ->
            ViewAnimation.showIn(save_favorite!!)
            ViewAnimation.initShowOut(boxlabel!!)
            ViewAnimation.initShowOut(linelabel!!)
        })
        // Sends the current number with the label text under this category and brand through
        // postDataFavorite.
        save!!.setOnClickListener(View.OnClickListener { view: View? ->
            postDataFavorite(
                baseContext,
                category!!,
                nomortujuan!!.text.toString(),
                keterangan!!.text.toString(),
                brand!!
            )
        })

        label_input = findViewById(R.id.label_input)
        // Like the hint, a missing label_input extra shows as the text null.
        label_input!!.text = "${intent.getStringExtra("label_input")}"
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener(View.OnClickListener { view: View? -> finish() })

        tabLayout = findViewById(R.id.tab)
        // Hint anchored to the brand tabs; the handler removes it after 3000 even if it was never
        // touched.
        val builder = SimpleTooltip.Builder(this)
            .anchorView(tabLayout)
            .text("Geser untuk pilih produk lain")
            .gravity(Gravity.BOTTOM)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .transparentOverlay(true)
        val tooltip = builder.build()
        tooltip.show()
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            tooltip.dismiss()
        }, 3000)
        tabLayout!!.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout!!.removeAllTabs()
        // Brand tab clicks reload the list for that brand with type reset to Umum; act top_click
        // rebuilds only the sub tabs, never the brand row.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Stops a fling so the list is not still scrolling while its adapter is replaced.
                if (scroller == true) {
                    listView!!.stopScroll()
                    listView!!.stopNestedScroll()
                    listView!!.smoothScrollBy(0, 0)
                }
                // The tab index maps to the first-seen brand order in listBrandProduk. dataProduk
                // rebuilds that list from the same catalogue order on every call, so the index
                // still points at the brand whose tab was added at that position.
                brand = listBrandProduk.distinctBy { it.brand }[tab.position].brand
                type = "Umum"
                dataProduk("top_click", brand!!, type!!, "")
            }
            // Leaving a brand drops its sub tabs before the new tab's onTabSelected adds the new
            // brand's types.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tabLayoutSub!!.removeAllTabs()
                if (scroller == true) {
                    listView!!.stopScroll()
                    listView!!.stopNestedScroll()
                    listView!!.smoothScrollBy(0, 0)
                }
                tabLayoutSub!!.removeAllTabs()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (scroller == true) {
                    listView!!.stopScroll()
                    listView!!.stopNestedScroll()
                    listView!!.smoothScrollBy(0, 0)
                }
            }
        })
        tabLayoutSub = findViewById(R.id.subtab)
        tabLayoutSub!!.tabMode = TabLayout.MODE_SCROLLABLE
        // Sub-tab clicks keep the brand and reload the list for the chosen type without touching
        // either tab row.
        tabLayoutSub!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (scroller == true) {
                    listView!!.stopScroll()
                    listView!!.stopNestedScroll()
                    listView!!.smoothScrollBy(0, 0)
                }
                // The tab text shows Reguler in place of Umum, but the type is read back from
                // listSubTypeProduk, so the original Umum value is what filters the catalogue.
                type = listSubTypeProduk.distinctBy { it.type }[tab.position].type
                dataProduk("sub_click", brand!!, type!!, "")
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (scroller == true) {
                    listView!!.stopScroll()
                    listView!!.stopNestedScroll()
                    listView!!.smoothScrollBy(0, 0)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (scroller == true) {
                    listView!!.stopScroll()
                    listView!!.stopNestedScroll()
                    listView!!.smoothScrollBy(0, 0)
                }
            }
        })
        // Clears the stored query and reloads the current brand and type with no filter; sub_click
        // leaves both tab rows as they are.
        val tampilkansemua = findViewById<MyTextView_Roboto_Regular>(R.id.tampilkansemua)
        tampilkansemua.setOnClickListener(View.OnClickListener { view: View? ->
            SharedPreferencesUtility(baseContext).save("search_query", "")
            // brand and type are read from preferences, which dataProduk writes at its start, so
            // after the first load they hold the last loaded selection.
            dataProduk(
                "sub_click",
                SharedPreferencesUtility(baseContext).getValueString("brand")!!,
                SharedPreferencesUtility(baseContext).getValueString("type")!!, ""
            )
        })
        val cari = findViewById<ImageView>(R.id.cari)
        // The search icon opens the search view over the toolbar.
        cari.setOnClickListener(View.OnClickListener { view: View? -> searchView!!.showSearch() })

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        // The toolbar title comes from the titlebar extra and shows null when that is missing.
        txt!!.text = "${intent.getStringExtra("titlebar")}"
        setSupportActionBar(toolbar)
        searchView = findViewById(R.id.search_view)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        // Submitting or editing the query stores it and reloads the current brand and type
        // filtered by that text; returning false leaves the default handling to the search view.
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The list is emptied first; dataProduk clears it again only if the catalogue has
                // rows.
                listHargaProdukDigiFlashPrepaid.clear()
                SharedPreferencesUtility(baseContext).save("search_query", query)

                dataProduk(
                    "sub_click",
                    SharedPreferencesUtility(baseContext).getValueString("brand")!!,
                    SharedPreferencesUtility(baseContext).getValueString("type")!!,
                    query
                )

                return false
            }

            // An emptied query reloads without a filter but leaves the old query stored until the
            // search view is shown or closed.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isNotEmpty()) {
                    listHargaProdukDigiFlashPrepaid.clear()
                    SharedPreferencesUtility(baseContext).save("search_query", newText)
                    dataProduk(
                        "sub_click",
                        SharedPreferencesUtility(baseContext).getValueString("brand")!!,
                        SharedPreferencesUtility(baseContext).getValueString("type")!!,
                        newText
                    )
                } else {
                    listHargaProdukDigiFlashPrepaid.clear()
                    dataProduk(
                        "sub_click",
                        SharedPreferencesUtility(baseContext).getValueString("brand")!!,
                        SharedPreferencesUtility(baseContext).getValueString("type")!!, ""
                    )
                }
                return false
            }
        })
        // Opening search hides the order form and starts from an unfiltered list; closing it shows
        // the form again and also resets the query.
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                listHargaProdukDigiFlashPrepaid.clear()
                val boxForm = findViewById<CardView>(R.id.box_form)
                boxForm.visibility = View.GONE
                SharedPreferencesUtility(baseContext).save("search_query", "")
                dataProduk(
                    "sub_click",
                    SharedPreferencesUtility(baseContext).getValueString("brand")!!,
                    SharedPreferencesUtility(baseContext).getValueString("type")!!, ""
                )
            }

            override fun onSearchViewClosed() {
                listHargaProdukDigiFlashPrepaid.clear()
                val boxForm = findViewById<CardView>(R.id.box_form)
                boxForm.visibility = View.VISIBLE
                SharedPreferencesUtility(baseContext).save("search_query", "")
                dataProduk(
                    "sub_click",
                    SharedPreferencesUtility(baseContext).getValueString("brand")!!,
                    SharedPreferencesUtility(baseContext).getValueString("type")!!, ""
                )
            }
        })
        // get reference to the bottom sheet view component
        bottom_sheet = findViewById(R.id.bottom_sheet)
        // Promo cards scroll sideways and snap to the nearest card.
        recyclerPromo = findViewById(R.id.listViewpromo)
        recyclerPromo!!.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val pagerSnapHelper = LinearSnapHelper()
        pagerSnapHelper.attachToRecyclerView(recyclerPromo)

        // Both tab rows start empty so the top load adds each brand once and selects the current
        // one.
        tabLayout!!.removeAllTabs()
        tabLayoutSub!!.removeAllTabs()
        dataProduk("top", brand!!, type!!, "")
    }

    @Throws(JSONException::class)
    fun dataProdukPromo() {
        itemspromo.clear()
        // getProdukPromo refills and returns this same list object.
        itemspromo = getProdukPromo(this)
        if (category.equals(
                "Data",
                ignoreCase = false
            )
        ) {
            recyclerPromo!!.adapter = AdapterProdukPromo(
                this,
                markupy!!,
                itemspromo.sortedWith(compareByDescending { it.price.toInt() }).reversed(),
                R.layout.item_promo_data
            )
        } else {
            recyclerPromo!!.adapter = AdapterProdukPromo(
                this,
                markupy!!,
                itemspromo.sortedWith(compareByDescending { it.price.toInt() }).reversed(),
                R.layout.item_promo_data
            )
        }
    }

    /**
     * rotateFab returns the new open state; when open, the three action layouts slide in and the
     * backdrop catches taps outside them, otherwise all of them hide again.
     */
    private fun toggleFabMode(v: View) {
        rotate = ViewAnimation.rotateFab(v, !rotate)
        if (rotate) {
            ViewAnimation.showIn(lyt_contact!!)
            ViewAnimation.showIn(lyt_favorite!!)
            ViewAnimation.showIn(lyt_scanner!!)
            back_drop!!.visibility = View.VISIBLE
        } else {
            ViewAnimation.showOut(lyt_contact!!)
            ViewAnimation.showOut(lyt_favorite!!)
            ViewAnimation.showOut(lyt_scanner!!)
            back_drop!!.visibility = View.GONE
        }
    }

    @Throws(JSONException::class)
    fun getProdukPromo(ctx: Context): MutableList<ImagePromo> {
        itemspromo.clear()
        // Always reads the prepaid cache, also for the lainnya category.
        val outputString: String? = SharedPreferencesUtility(baseContext).getValueString("price_json_prepaid")
        val input = JSONArray(outputString)
        if (input.length() > 0) {
            for (i in 0 until input.length()) {
                val jsonObject: JSONObject = input.getJSONObject(i)
                // All four checks must hold; any missing key throws JSONException out to the
                // caller.
                if (jsonObject.getString("brand") == brand
                    && jsonObject.getString("category") == category
                    && jsonObject.getString("type") == type
                    && jsonObject.getString("subtype") == "Promo"
                ) {
                    val data = ImagePromo()
                    data.name = jsonObject.getString("product_name")
                    data.brand = jsonObject.getString("brand")
                    data.price = jsonObject.getString("price")
                    data.buyer_sku_code = jsonObject.getString("buyer_sku_code")
                    data.laba = jsonObject.getString("laba")
                    data.subtype = jsonObject.getString("subtype")
                    data.stock = jsonObject.getString("stock")
                    data.desc = jsonObject.getString("desc")
                    data.multi = jsonObject.getString("multi")
                    data.cadangan = jsonObject.getString("cadangan")
                    itemspromo.add(data)
                }

            }
        }
        // The shuffled order does not last here, because dataProdukPromo sorts the same list by
        // price.
        itemspromo.shuffle()
        if (itemspromo.isEmpty()) {
            val boxpromo = findViewById<LinearLayout>(R.id.boxpromo)
            boxpromo.visibility = View.GONE
        } else {
            val boxpromo = findViewById<LinearLayout>(R.id.boxpromo)
            boxpromo.visibility = View.VISIBLE
        }

        return itemspromo
    }

    /**
     * Central load. It filters the cached catalogue into the list, rebuilds the brand and type
     * lists, adds tabs as act allows and redraws through initview. act top and prefix add brand
     * tabs and select brandy; top, prefix and top_click add sub tabs, top_click only with more
     * than one brand; sub_click adds none. A JSONException stops the load wherever it happens.
     */
    fun dataProduk(act: String, brandy: String, type: String, search: String) {
        try {
            // The selection is stored first because the search handlers and onBackPressed read
            // these keys back.
            SharedPreferencesUtility(baseContext).save("brand", brandy)
            SharedPreferencesUtility(baseContext).save("type", type)
            // The lainnya category has its own catalogue cache.
            val outputString: String? = if (category!!.lowercase() == "lainnya") {
                SharedPreferencesUtility(baseContext).getValueString("price_json_produk_lainnya")
            } else {
                SharedPreferencesUtility(baseContext).getValueString("price_json_prepaid")
            }
            val input = JSONArray(outputString)
            // An empty catalogue leaves the list, the tabs and the view unchanged.
            if (input.length() > 0) {
                listHargaProdukDigiFlashPrepaid.clear()

                // Both tab source lists are rebuilt from scratch on every call, so their order
                // always follows the catalogue order.
                listBrandProduk.clear()
                listSubTypeProduk.clear()
                for (i in 0 until input.length()) {
                    val jsonObject: JSONObject = input.getJSONObject(i)
                    // With masteradmin yes, a row is listed when brand, type and category match
                    // and both status flags are true, whatever its cadangan value.
                    if (SharedPreferencesUtility(baseContext).getValueString("masteradmin") == "yes") {
                        if (jsonObject.getString("brand") == brandy && jsonObject.getString("type") == type && jsonObject.getString(
                                "category"
                            ) == category
                        ) {
                            if (jsonObject.getBoolean("buyer_product_status") && jsonObject.getBoolean("seller_product_status")) {
                                val data = ListHargaProdukDigiFlashPrepaid(
                                    jsonObject.getString("urutan_produk"), //urutan_produk
                                    jsonObject.getString("product_name"), //product_name
                                    jsonObject.getString("category"), //category
                                    jsonObject.getString("brand"), //brand
                                    jsonObject.getString("type"), //type
                                    jsonObject.getString("subtype"), //subtype
                                    jsonObject.getString("seller_name"), //seller_name
                                    jsonObject.getString("price"), //price
                                    jsonObject.getString("buyer_sku_code"), //buyer_sku_code
                                    jsonObject.getBoolean("buyer_product_status"), //buyer_product_status
                                    jsonObject.getBoolean("seller_product_status"), //seller_product_status
                                    jsonObject.getBoolean("unlimited_stock"), //unlimited_stock
                                    jsonObject.getString("stock"), //stock
                                    jsonObject.getBoolean("multi"), //multi
                                    jsonObject.getString("start_cut_off"), //start_cut_off
                                    jsonObject.getString("end_cut_off"), //end_cut_off
                                    jsonObject.getString("desc"), //desc
                                    jsonObject.getString("laba"), //laba
                                    jsonObject.getString("cadangan"), //cadangan
                                    jsonObject.getString("keterangan") //keterangan
                                )
                                // Search filter: the lowercase product name, with its dots
                                // removed, must contain the lowercase query. A name like Pulsa
                                // 5.000 becomes pulsa 5000, so the query 5000 matches but 5.000
                                // does not; an empty query matches every row.
                                if(jsonObject.getString("product_name").lowercase().replace(".", "").contains(search.lowercase())) {
                                    listHargaProdukDigiFlashPrepaid.add(data)
                                }
                            }
                        }
                    } else {
                        // backup products ("cadangan") are only listed for the master admin
                        if (jsonObject.getString("brand") == brandy && jsonObject.getString("type") == type
                            && jsonObject.getString("category") == category
                            && jsonObject.getString("cadangan") != "yes"
                            && jsonObject.getBoolean("buyer_product_status")
                            && jsonObject.getBoolean("seller_product_status")
                        ) {
                            val data = ListHargaProdukDigiFlashPrepaid(
                                jsonObject.getString("urutan_produk"), //urutan_produk
                                jsonObject.getString("product_name"), //product_name
                                jsonObject.getString("category"), //category
                                jsonObject.getString("brand"), //brand
                                jsonObject.getString("type"), //type
                                jsonObject.getString("subtype"), //subtype
                                jsonObject.getString("seller_name"), //seller_name
                                jsonObject.getString("price"), //price
                                jsonObject.getString("buyer_sku_code"), //buyer_sku_code
                                jsonObject.getBoolean("buyer_product_status"), //buyer_product_status
                                jsonObject.getBoolean("seller_product_status"), //seller_product_status
                                jsonObject.getBoolean("unlimited_stock"), //unlimited_stock
                                jsonObject.getString("stock"), //stock
                                jsonObject.getBoolean("multi"), //multi
                                jsonObject.getString("start_cut_off"), //start_cut_off
                                jsonObject.getString("end_cut_off"), //end_cut_off
                                jsonObject.getString("desc"), //desc
                                jsonObject.getString("laba"), //laba
                                jsonObject.getString("cadangan"), //cadangan
                                jsonObject.getString("keterangan") //keterangan
                            )
                            // Same name filter as the admin branch.
                            if(jsonObject.getString("product_name").lowercase().replace(".", "").contains(search.lowercase())) {
                                listHargaProdukDigiFlashPrepaid.add(data)
                            }
                        }
                    }

                    // Tab lists come from every row of the category, regardless of status flags,
                    // cadangan or search, so the tabs stay the same while the list is filtered.
                    if (jsonObject.getString("category") == category) {
                        val databrand = BrandListHargaProdukDigiFlashPrepaid(
                            jsonObject.getString("brand"),
                            jsonObject.getString("type")
                        )
                        listBrandProduk.add(databrand)
                        // Sub types are collected only for the brand being loaded.
                        if (jsonObject.getString("brand") == brandy) {
                            val datatypeproduk = TypeListHargaProdukDigiFlashPrepaid(
                                jsonObject.getString("brand"),
                                jsonObject.getString("type")
                            )
                            listSubTypeProduk.add(datatypeproduk)
                        }
                    }
                }

                // Selecting a tab, including the automatic selection of the first tab added to an
                // empty row, runs onTabSelected, which calls dataProduk again with top_click for
                // that brand.
                for (i in 0 until listBrandProduk.distinctBy { it.brand }.size) {
                    if (act == "top") {
                        tabLayout!!.addTab(tabLayout!!.newTab().setText(listBrandProduk.distinctBy { it.brand }[i].brand))
                        if (listBrandProduk.distinctBy { it.brand }[i].brand == brandy) {
                            if (i < listBrandProduk.distinctBy { it.brand }.size) {
                                tabLayout!!.getTabAt(i)?.select()
                                tabLayoutSub!!.removeAllTabs()
                            }
                        }
                    }
                    if (act == "prefix") {
                        tabLayout!!.addTab(tabLayout!!.newTab().setText(listBrandProduk.distinctBy { it.brand }[i].brand))
                        if (listBrandProduk.distinctBy { it.brand }[i].brand == brandy) {
                            if (i < listBrandProduk.distinctBy { it.brand }.size) {
                                tabLayout!!.getTabAt(i)?.select()
                                tabLayoutSub!!.removeAllTabs()
                            }
                        }
                    }
                }

                // Sub tabs show Umum as Reguler; each type appears once, in the order first seen
                // in the catalogue.
                if (listSubTypeProduk.any()) {
                    for (i in 0 until listSubTypeProduk.distinctBy { it.type }.size) {
                        val typeproduk = listSubTypeProduk.distinctBy { it.type }[i]
                        if (act == "top" && typeproduk.brand == brandy) {
                            tabLayoutSub!!.addTab(
                                tabLayoutSub!!.newTab().setText(typeproduk.type.replace("Umum", "Reguler"))
                            )
                        } else if (act == "top_click" && typeproduk.brand == brandy
                            && listBrandProduk.distinctBy { it.brand }.size > 1
                        ) {
                            tabLayoutSub!!.addTab(
                                tabLayoutSub!!.newTab().setText(typeproduk.type.replace("Umum", "Reguler"))
                            )
                        } else if (act == "prefix" && typeproduk.brand == brandy) {
                            tabLayoutSub!!.addTab(
                                tabLayoutSub!!.newTab().setText(typeproduk.type.replace("Umum", "Reguler"))
                            )
                        }
                    }
                }

                // Counts from the distinct lists built above.
                sizebrand = listBrandProduk.distinctBy { it.brand }.size
                sizetype = listSubTypeProduk.distinctBy { it.type }.size
                // markupy is read when the adapter is built, so markup has to run before the first
                // load.
                initview(type, markupy!!, search)
            }
        } catch (jsonException: JSONException) {
            jsonException.printStackTrace()
        }
    }

    /**
     * Creates the one non-cancelable loading dialog; showpDialog and hidepDialog check isShowing,
     * so calling either twice in a row changes nothing.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Checks a customer ID with the server before confirming a pln product. An empty field only
     * warns. Otherwise the loader opens, the stored name and power are cleared, and a POST with
     * customer_no and accesstoken is queued. A non-empty data.name leads to showConfirmDialog with
     * the name and segment_power; an empty name warns that the ID is not registered; a network
     * error asks to try again.
     */
    fun cekNamaPelangganPln(
        buyer_sku_code: String,
        product_name: String,
        price: Int,
        laba: Int,
        stock: String,
        brand: String,
        desc: String,
        multi: String
    ) {
        if (nomortujuan!!.text.toString().isEmpty()) {
            Toasty.warning(baseContext, "Masukan ID Pelanggan PLN Anda!", Toasty.LENGTH_SHORT, true)
                .show()
        } else {
            showpDialog()
            // Old values are cleared so a failed lookup does not leave the previous customer's
            // name and power stored.
            SharedPreferencesUtility(baseContext).save("nama_pelanggan", "")
            SharedPreferencesUtility(baseContext).save("daya", "")
            val beginningEndpoint = Constants.ENDPOINT_DIGIFLAZZ_INQUIRY_PLN
            // Without a connection the loader closes with no message.
            if (CheckConnectivity(baseContext).isConnected()) {
                val jsonBody = JSONObject()
                jsonBody.put("customer_no", nomortujuan!!.text.toString())
                jsonBody.put(
                    "accesstoken",
                    SharedPreferencesUtility(baseContext).getValueString("accesstoken")
                )
                val jsonObjReq: JsonObjectRequest =
                    JsonObjectRequest(Request.Method.POST, beginningEndpoint, jsonBody,
                        Response.Listener {
                            try {
                                // A missing data or name key throws JSONException and lands in the
                                // catch, which shows the same warning as an empty name.
                                if (it.getJSONObject("data").get("name").toString().isNotEmpty()) {
                                    hidepDialog()
                                    val pelanggan_name = it.getJSONObject("data").get("name")
                                    val daya = it.getJSONObject("data").get("segment_power")
                                    SharedPreferencesUtility(baseContext).save(
                                        "nama_pelanggan",
                                        pelanggan_name.toString()
                                    )
                                    SharedPreferencesUtility(baseContext).save(
                                        "daya",
                                        daya.toString()
                                    )

                                    // Only a found name leads to the confirm sheet, with name and
                                    // power shown there.
                                    showConfirmDialog(
                                        buyer_sku_code,
                                        product_name,
                                        price,
                                        laba,
                                        stock,
                                        brand,
                                        desc,
                                        multi,
                                        pelanggan_name.toString(), //nama_pelanggan
                                        daya.toString() // daya
                                    )
                                } else {
                                    hidepDialog()
                                    Toasty.warning(
                                        baseContext,
                                        "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } catch (jsonException: JSONException) {
                                jsonException.printStackTrace()
                                hidepDialog()
                                Toasty.warning(
                                    baseContext,
                                    "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }, object : Response.ErrorListener {
                            override fun onErrorResponse(error: VolleyError) {
                                hidepDialog()
                                Toasty.warning(
                                    baseContext,
                                    "Silahkan coba beberapa saat lagi!.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        })
                // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
                // multiplier.
                val socketTimeout = 30000
                val policy: RetryPolicy = DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                jsonObjReq.setRetryPolicy(policy)
                addToRequestQueue(jsonObjReq)
            } else {
                hidepDialog()
            }
        }
    }

    /**
     * Tags the request and adds it to the activity's lazily created queue.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Builds the queue on first use with applicationContext; onDestroy stops it.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(
                applicationContext
            )
        }
        return mRequestQueue
    }

    /**
     * Checks a customer ID for a lainnya product before confirming. It follows the flow of
     * cekNamaPelangganPln but also sends commands, accountId and buyer_sku_code. On success it
     * stores reff_id, the name and the desc text before showing the confirm sheet.
     */
    fun cekDetailProdukLainnya(
        buyer_sku_code: String,
        product_name: String,
        price: Int,
        laba: Int,
        stock: String,
        brand: String,
        desc: String,
        multi: String
    ) {
        if (nomortujuan!!.text.toString().isEmpty()) {
            Toasty.warning(baseContext, "Masukan ID Pelanggan Produk Anda!", Toasty.LENGTH_SHORT, true)
                .show()
        } else {
            showpDialog()
            SharedPreferencesUtility(baseContext).save("nama_pelanggan", "")
            SharedPreferencesUtility(baseContext).save("daya", "")
            val beginningEndpoint = Constants.DETAIL_PRODUK_LAINNYA
            if (CheckConnectivity(baseContext).isConnected()) {
                val jsonBody = JSONObject()
                jsonBody.put("commands", "produk-lainnya")
                jsonBody.put(
                    "accountId",
                    SharedPreferencesUtility(baseContext).getValueString("accountid")
                )
                jsonBody.put(
                    "accesstoken",
                    SharedPreferencesUtility(baseContext).getValueString("accesstoken")
                )
                jsonBody.put("buyer_sku_code", buyer_sku_code)
                jsonBody.put("customer_no", nomortujuan!!.text.toString())
                val jsonObjReq: JsonObjectRequest =
                    JsonObjectRequest(Request.Method.POST, beginningEndpoint, jsonBody,
                        Response.Listener {
                            try {
                                if (it.getJSONObject("data").get("name").toString().isNotEmpty()) {
                                    hidepDialog()
                                    val pelanggan_name = it.getJSONObject("data").get("name")
                                    val reff_id = it.getJSONObject("data").get("reff_id")
                                    // This local keterangan hides the EditText field of the same
                                    // name inside the listener.
                                    val keterangan = it.getJSONObject("data").get("desc")
                                    SharedPreferencesUtility(baseContext).save("reff_id", reff_id.toString())
                                    SharedPreferencesUtility(baseContext).save("nama_pelanggan", pelanggan_name.toString())
                                    SharedPreferencesUtility(baseContext).save("keterangan", keterangan.toString())

                                    // The desc text goes into the daya slot; showConfirmDialog
                                    // shows daya only for the pln brand, so for lainnya only the
                                    // name appears.
                                    showConfirmDialog(
                                        buyer_sku_code,
                                        product_name,
                                        price,
                                        laba,
                                        stock,
                                        brand,
                                        desc,
                                        multi,
                                        pelanggan_name.toString(), //nama_pelanggan
                                        keterangan.toString() // daya
                                    )
                                } else {
                                    hidepDialog()
                                    Toasty.warning(
                                        baseContext,
                                        "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } catch (jsonException: JSONException) {
                                jsonException.printStackTrace()
                                hidepDialog()
                                Toasty.warning(
                                    baseContext,
                                    "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }, object : Response.ErrorListener {
                            override fun onErrorResponse(error: VolleyError) {
                                hidepDialog()
                                Toasty.warning(
                                    baseContext,
                                    "Silahkan coba beberapa saat lagi!.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        })
                val socketTimeout = 30000
                val policy: RetryPolicy = DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                jsonObjReq.setRetryPolicy(policy)
                addToRequestQueue(jsonObjReq)
            } else {
                hidepDialog()
            }
        }
    }

    @Throws(JSONException::class)
    private fun initview(type: String, markupy: Int, search: String) {
        listView = findViewById(R.id.listView)
        // One span, vertical: a single column.
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        listView!!.layoutManager = layoutManager
        val adapter = CustomAdapter(
            this,
            category!!,
            markupy,
            search,
            listHargaProdukDigiFlashPrepaid.sortedWith(compareByDescending { it.urutan_produk.toInt() }).reversed()
        )
        listView!!.adapter = adapter
        // Each call adds one more scroll listener to the same RecyclerView; each listener only
        // sets scroller.
        listView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    scroller = true
                } else if (dy < 0) {
                    scroller = true
                }
            }
        })

        listView!!.visibility = View.VISIBLE
        // Promo refresh follows every list reload, so the promo row matches the current brand and
        // type.
        dataProdukPromo()
    }

    /**
     * Admin sheet for one product. laba and the two switches are filled from the row, and Simpan
     * posts the edited laba, the Promo flag and the cadangan flag through
     * postDataMarkupLabaPerProduk. The type parameter receives the row's subtype from the adapter.
     */
    fun showBottomSheetDialogEditProduk(
        kode_produk: String,
        namaproduk: String,
        laba: String,
        type: String,
        cadangan: String
    ) {
        val view = layoutInflater.inflate(R.layout.sheet_produk_edit, null)
        val namaproductext = view.findViewById<TextView>(R.id.titleproduk)
        namaproductext.text = "EDIT DATA - $namaproduk ($kode_produk)"
        val laba_nominal = view.findViewById<EditText>(R.id.laba)
        laba_nominal.setText(laba)

        val aktifpromo = view.findViewById<SwitchCompat>(R.id.aktifpromo)
        val aktifcadangan = view.findViewById<SwitchCompat>(R.id.aktifcadangan)
        // The promo switch starts on only for subtype Promo, and the cadangan switch only for the
        // value yes.
        if (type == "Promo") {
            aktifpromo.isChecked = true
        } else {
            aktifpromo.isChecked = false
        }
        if (cadangan == "yes") {
            aktifcadangan.isChecked = true
        } else {
            aktifcadangan.isChecked = false
        }

        simpan = view.findViewById(R.id.simpan)
        simpan!!.setOnClickListener {
            // Switch states turn into stored values: Promo or an empty text, and yes or an empty
            // text.
            val typeproduk = if (aktifpromo.isChecked) {
                "Promo"
            } else {
                ""
            }
            val cadanganproduk = if (aktifcadangan.isChecked) {
                "yes"
            } else {
                ""
            }
            // The laba text is sent as typed, with no number check here.
            val laba_nominal_edit = laba_nominal.text.toString()

            laba_nominal.setOnTouchListener { _, _ ->
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                simpan!!.text = "Simpan"
                false
            }
            aktifpromo.setOnTouchListener { _, _ ->
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                simpan!!.text = "Simpan"
                false
            }

            postDataMarkupLabaPerProduk(
                baseContext,
                kode_produk,
                laba_nominal_edit,
                typeproduk,
                cadanganproduk,
                simpan!!
            )
        }
        // A new sheet is built on every call; the dismiss listener drops the reference afterwards.
        mBottomSheetDialogEdit = BottomSheetDialog(this)
        mBottomSheetDialogEdit!!.setContentView(view)
        mBottomSheetDialogEdit!!.window!!
            .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        mBottomSheetDialogEdit!!.show()
        mBottomSheetDialogEdit!!.setOnDismissListener { mBottomSheetDialogEdit =
            null
        }
    }

    /**
     * Maps a number's first four digits to an operator. Each row of the cached prefix JSON whose
     * prefix text contains search, used as a regex, clears the brand tabs, sets brand to the
     * uppercased operator and reloads with act prefix. With several matches every reload runs and
     * the last one stays. Any exception is printed and null returned.
     */
    fun prefix(search: String): String? {
        return try {
            val outputString: String? = SharedPreferencesUtility(baseContext).getValueString("prefix")
            val prefix = JSONArray()
            val input = JSONArray(outputString)
            for (i in 0 until input.length()) {
                val jsonObject = input.getJSONObject(i)
                if (jsonObject.getString("prefix").contains(search.toRegex())) {
                    tabLayout!!.removeAllTabs()
                    // The operator is uppercased because dataProduk compares brand names exactly.
                    brand = jsonObject.getString("operator").uppercase()
                    dataProduk("prefix", brand!!, type!!, "")
                }
            }
            prefix.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Sets markupy from the cached markup JSON. Each row whose category contains search, read as a
     * case-sensitive regex, overwrites it, so the last match wins; with no match markupy keeps its
     * value. Example: search pulsa against a pulsa row with 100 and a data row with 50 gives 100.
     * On an exception, rows read before the failure still apply.
     */
    fun markup(search: String): String? {
        return try {
            val outputString: String? = SharedPreferencesUtility(baseContext).getValueString("markup_json")
            val usedMarkup = JSONArray()
            val input = JSONArray(outputString)
            for (i in 0 until input.length()) {
                val jsonObject = input.getJSONObject(i)
                if (jsonObject.getString("category").contains(search.toRegex())) {
                    markupy =
                        Integer.parseInt(jsonObject.getString("price_markup"))
                }
            }
            usedMarkup.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Shows the order summary sheet; Confirm dismisses it and opens checkout. An empty destination
     * field only warns.
     */
    fun showConfirmDialog(
        kodeproduk: String,
        namaproduk: String,
        price: Int,
        laba: Int,
        stok: String,
        brand: String,
        desc: String,
        multi: String,
        nama_pelanggan: String,
        daya: String
    ) {
        if (nomortujuan!!.text.toString().isEmpty()) {
            Toasty.warning(
                baseContext,
                "Masukan nomor Handphone atau ID Pelanggan tujuan Anda!",
                Toasty.LENGTH_SHORT,
                true
            ).show()
        } else {
            val view = layoutInflater.inflate(R.layout.sheet_confirm_order, null)
            // An empty description hides its view rather than showing a blank line.
            if (desc.isEmpty()) {
                view.findViewById<MyTextView_Roboto_Regular>(R.id.desc).visibility = View.GONE
            } else {
                view.findViewById<MyTextView_Roboto_Regular>(R.id.desc).text = desc
            }
            val namaProdukTV = view.findViewById<TextView>(R.id.namaproduk)
            namaProdukTV.text = namaproduk
            // The shown total is price + markupy + laba, the same sum the list uses. Example:
            // 10000 + 500 + 200 gives 10700, shown as 10,700 where the locale groups digits with
            // commas.
            val formatter = DecimalFormat("#,###")
            val priceV =
                formatter.format(price + markupy!! + laba).toString()
            view.findViewById<TextView>(R.id.price).text = "Rp $priceV"
            view.findViewById<TextView>(R.id.nopelanggan).text =
                nomortujuan!!.text.toString()
            // The logo file name comes from the brand: lowercase, spaces to underscores, colons
            // and slashes removed, so Brand A/B: X becomes brand_ab_x.png.
            Tools.displayImageOriginal(
                baseContext,
                view.findViewById(R.id.logoOperator),
                Constants.LINK_LOGO_OPERATOR + brand.lowercase().replace(" ", "_")
                    .replace(":", "").replace("/", "") + ".png"
            )

            //Close
            view.findViewById<View>(R.id.bt_close).setOnClickListener { mBottomSheetDialog!!.hide() }

            // The pln brand shows the customer name and daya; lainnya shows the name only; other
            // products show neither.
            when (brand.lowercase()) {
                "pln" -> {
                    view.findViewById<LinearLayout>(R.id.box_nama_pelanggan).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(R.id.box_daya).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.nama_pelanggan).text = nama_pelanggan
                    view.findViewById<TextView>(R.id.daya).text = daya
                }
            }

            when (category!!.lowercase()) {
                "lainnya" -> {
                    view.findViewById<LinearLayout>(R.id.box_nama_pelanggan).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.nama_pelanggan).text = nama_pelanggan
                }
            }
            // Confirm dismisses the sheet, which clears mBottomSheetDialog through the dismiss
            // listener, while the close button only hides it and keeps the reference.
            view.findViewById<View>(R.id.confirm).setOnClickListener {
                mBottomSheetDialog!!.dismiss()
                showDialogFullscreen(
                    kodeproduk,
                    namaproduk,
                    price,
                    laba,
                    stok,
                    brand,
                    desc,
                    multi
                )
            }

            mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
            mBottomSheetDialog!!.setContentView(view)
            mBottomSheetDialog!!.show()
            // A transparent window background lets the sheet's own shape show.
            mBottomSheetDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mBottomSheetDialog!!.setOnDismissListener { mBottomSheetDialog = null }
        }
    }

    /**
     * Starts the checkout screen with the product, the raw price, laba and markupy as separate
     * extras, plus category and the current number; no total is computed here.
     */
    private fun showDialogFullscreen(
        kodeproduk: String,
        namaproduk: String,
        price: Int,
        laba: Int,
        stok: String,
        brand: String,
        desc: String,
        multi: String
    ) {
        startActivity(
            Intent(baseContext, CheckOutPrepaid::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("kodeproduk", kodeproduk)
                .putExtra("namaproduk", namaproduk)
                .putExtra("price", price)
                .putExtra("laba", laba)
                .putExtra("stok", stok)
                .putExtra("brand", brand)
                .putExtra("desc", desc)
                .putExtra("multi", multi)
                .putExtra("category", category!!)
                .putExtra("markupy", markupy!!)
                .putExtra("nomortujuan", nomortujuan!!.text.toString())
        )
    }

    /**
     * Opens the contacts picker limited to phone entries; the chosen row returns to
     * onActivityResult under PICK_CONTACT.
     */
    private fun getContact() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(intent, PICK_CONTACT)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When request 11 is granted for its first permission, the contact picker opens.
        when (requestCode) {
            11 -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getContact()
            }
        }
    }

    /**
     * Handles speech input, picked contacts, favorites and scanner results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Speech path: the first recognised phrase is submitted as the search query, and nothing
        // else in this method runs.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                val searchWrd = results[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    searchView!!.setQuery(searchWrd, true)

                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
        // Any other RESULT_OK return, whatever its request code, is read as a picked phone row.
        if (resultCode == RESULT_OK) {
            val uriContact = data!!.data
            val cursor: Cursor? = contentResolver.query(
                uriContact!!,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                null,
                null,
                null
            )
            // A second query with no projection is used to read the display name.
            val nameCursor: Cursor? = contentResolver.query(
                uriContact,
                null,
                null,
                null,
                null
            )
            cursor!!.moveToFirst()
            nameCursor!!.moveToFirst()
            var retrieveNumber: String =
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            val retrieveName: String? =
                nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            // Brings the number to the local form. +62 857-1234 becomes 628571234, drops the 62 to
            // give 8571234, then gains a leading 0 as 08571234; a bare 8571234 also gets the 0. At
            // least two characters must remain for substring.
            retrieveNumber = retrieveNumber.replace("+", "").replace(" ", "").replace("-", "")
            if (retrieveNumber.substring(0, 2) == "62") {
                retrieveNumber = retrieveNumber.substring(2)
                retrieveNumber = "0$retrieveNumber"
            }
            if (retrieveNumber.substring(0, 1) == "8") {
                retrieveNumber = "0$retrieveNumber"
            }

            // Clearing and then appending leaves the cursor after the last digit.
            nomortujuan!!.setText(retrieveNumber)
            nomortujuan!!.setText("")
            if (!TextUtils.isEmpty(retrieveNumber)) {
                nomortujuan!!.append(retrieveNumber)
            }
        } else if (resultCode == 99) {
            val nomor = data!!.getStringExtra("NOMOR")
            nomortujuan!!.setText(nomor)
        } else if (resultCode == 101) {
            // The scanner result is the last entry of the stored result_list array.
            val resultList = AppPreference.getInstance(baseContext)!!.getStringArray("result_list")
            val nomor = resultList[resultList.size - 1]
            nomortujuan!!.setText(nomor)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Stops the request queue, if one was created, before the activity is torn down.
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Binds the search view to the toolbar's search action so that item opens it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu_prepaid, menu)
        val item = menu.findItem(R.id.action_search)
        searchView!!.setMenuItem(item)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the prepaid transaction history screen.
            R.id.history -> {
                startActivity(
                    Intent(baseContext, HistoriTransaksiPrepaid::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "History transaksi prepaid")
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With search open, back reloads using the stored brand, type and query and then closes
     * search; otherwise the default back handling runs.
     */
    override fun onBackPressed() {
        if (searchView!!.isSearchOpen) {
            dataProduk(
                "sub_click",
                SharedPreferencesUtility(baseContext).getValueString("brand")!!,
                SharedPreferencesUtility(baseContext).getValueString("type")!!, SharedPreferencesUtility(baseContext).getValueString("search_query")!!
            )
            searchView!!.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Draws a fixed snapshot of rows; markupy and category are captured at creation, so each
     * reload builds a new adapter. Tap handlers call back into the activity through context, which
     * must be this activity for a tap to do anything.
     */
    class CustomAdapter(
        var context: Context,
        val category: String,
        val markupy: Int,
        val search: String,
        val listHargaProdukDigiFlashPrepaid: List<ListHargaProdukDigiFlashPrepaid>
    ) : RecyclerView.Adapter<CustomAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_produk_prepaid_list, viewGroup, false)
            return MyViewHolder(view)
        }

        override fun getItemCount(): Int {
            return listHargaProdukDigiFlashPrepaid.size
        }

        override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
            val produk = listHargaProdukDigiFlashPrepaid[position]
            myViewHolder.Tampilkan(produk, position)
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Binds one row: the admin-only setup button and price breakdown, the promo label, the
             * texts, the total price, the logo and the tap action.
             */
            fun Tampilkan(produk: ListHargaProdukDigiFlashPrepaid, position: Int) {
                val btnSetup = itemView.findViewById<ImageButton>(R.id.setproduk)
                // Only masteradmin yes gets the setup button, which opens the edit sheet for this
                // row's product.
                if (SharedPreferencesUtility(context).getValueString("masteradmin") == "yes") {
                    btnSetup.visibility = View.VISIBLE
                    btnSetup.setOnClickListener(View.OnClickListener {
                        (context as FormOrderProdukPpobPrepaid).showBottomSheetDialogEditProduk(
                            produk.buyer_sku_code,
                            produk.product_name,
                            produk.laba,
                            produk.subtype,
                            produk.cadangan
                        )
                    })
                } else {
                    btnSetup.visibility = View.GONE
                }
                // The red cadangan marker is added only for admins and only for rows marked yes.
                var cadangan = ""
                if (SharedPreferencesUtility(context).getValueString("masteradmin") == "yes") {
                    if (produk.cadangan == "yes") {
                        cadangan = "- <font color='red'>Cadangan Aktif</font>"
                    }
                    val formatter = DecimalFormat("#,###")
                    val labay: TextView = itemView.findViewById(R.id.labay)
                    // Admin breakdown; with price 10000, laba 200 and markupy 500 it reads Price:
                    // Rp10,000 + Laba per produk Rp200 + Laba upline Rp500.
                    labay.text =
                        Html.fromHtml("Price: Rp" + formatter.format(produk.price.toInt()) + " + Laba per produk Rp" + formatter.format(
                            produk.laba.toInt()
                        ) + " + Laba upline Rp" +formatter.format(
                            markupy
                        )
                    )
                } else {
                    val labay: TextView = itemView.findViewById(R.id.labay)
                    labay.visibility = View.GONE
                }

                // Non-promo rows hide the promo label and the keterangan text; promo rows show
                // keterangan only when it has text.
                if (produk.subtype != "Promo") {
                    itemView.findViewById<ImageView>(R.id.labelpromo).visibility =
                        View.GONE
                    itemView.findViewById<TextView>(R.id.keterangan).visibility =
                        View.GONE
                } else {
                    if (!produk.keterangan.isNullOrEmpty()){
                        itemView.findViewById<TextView>(R.id.keterangan).visibility =
                            View.VISIBLE
                        itemView.findViewById<TextView>(R.id.keterangan).text = Html.fromHtml(produk.keterangan)
                    }
                    itemView.findViewById<ImageView>(R.id.labelpromo).visibility =
                        View.VISIBLE
                }


                val brand = itemView.findViewById<MyTextView_Roboto_Regular>(R.id.brand)
                // Rendered as HTML so the cadangan marker shows in red.
                brand.text = Html.fromHtml(produk.brand + " (" + produk.buyer_sku_code + ") " + cadangan)
                val product_name =
                    itemView.findViewById<MyTextView_Roboto_Regular_bold>(R.id.product_name)
                product_name.text = Html.fromHtml(produk.product_name)

                val price = itemView.findViewById<MyTextView_Roboto_Medium>(R.id.price)
                // Same sum as the confirm sheet, so the list and the confirm sheet show the same
                // total.
                price.text = "Rp " + DecimalFormat("#,###").format(produk.price.toInt() + markupy + produk.laba.toInt())
                val desc = itemView.findViewById<MyTextView_Roboto_Regular>(R.id.desc)
                desc.text = Html.fromHtml(produk.desc)

                Tools.displayImageOriginal(
                    context,
                    itemView.findViewById(R.id.logoOperator),
                    Constants.LINK_LOGO_OPERATOR + produk.brand.lowercase()
                        .replace(" ", "_").replace(":", "").replace("/", "") + ".png"
                )

                // The pln brand checks the customer name first, the lainnya category fetches
                // product details first, and every other product confirms directly with an empty
                // name and daya. The brand is checked first, so a pln row takes the name lookup
                // even under lainnya.
                itemView.setOnClickListener {
                    if (context is FormOrderProdukPpobPrepaid) {
                        if (produk.brand.lowercase() == "pln") {
                            (context as FormOrderProdukPpobPrepaid).cekNamaPelangganPln(
                                produk.buyer_sku_code,
                                produk.product_name,
                                produk.price.toInt(), //price
                                produk.laba.toInt(), //laba
                                produk.stock,
                                produk.brand,
                                produk.desc,
                                produk.multi.toString()
                            )
                        } else if (produk.category.lowercase() == "lainnya") {
                            (context as FormOrderProdukPpobPrepaid).cekDetailProdukLainnya(
                                produk.buyer_sku_code,
                                produk.product_name,
                                produk.price.toInt(), //price
                                produk.laba.toInt(), //laba
                                produk.stock,
                                produk.brand,
                                produk.desc,
                                produk.multi.toString()
                            )
                        } else {
                            (context as FormOrderProdukPpobPrepaid).showConfirmDialog(
                                produk.buyer_sku_code,
                                produk.product_name,
                                produk.price.toInt(), //price
                                produk.laba.toInt(), //laba
                                produk.stock,
                                produk.brand,
                                produk.desc,
                                produk.multi.toString(),
                                "",
                                ""
                            )
                        }
                    }
                }
            }
        }
    }
}
