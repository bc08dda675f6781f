/*
 * Shows the postpaid product list for one category, takes a customer number, checks the bill with
 * the server and passes the confirmed order on to CheckOutPasca. Products come from a JSON price
 * list cached in shared preferences under price_json_pasca. dataProduk filters that list by brand,
 * category, status flags and search text, builds the brand tabs and hands the result to initview,
 * which rebuilds the RecyclerView adapter. markup() reads a per-brand markup into markupy. That
 * markup is subtracted from each product's laba for the shown fee and added to the bill in the
 * confirm sheet and at checkout. The tabs, the search view and the show-all link all call back
 * into dataProduk, sharing the current brand and query through the preference keys brand and
 * search_query.
 */
package com.cylenor.amanah.ppob

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.R
import com.cylenor.amanah.ScanActivity
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.postDataFavorite
import com.cylenor.amanah.app.postDataMarkupLabaPerProdukPasca
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Medium
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular_bold
import com.cylenor.amanah.data.preference.AppPreference
import com.cylenor.amanah.model.BrandListHargaProdukDigiFlashPasca
import com.cylenor.amanah.model.ImagePromo
import com.cylenor.amanah.model.ListHargaProdukDigiFlashPasca
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.util.ViewAnimation
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.miguelcatalan.materialsearchview.MaterialSearchView
import es.dmoral.toasty.Toasty
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the views, the filtered product and brand lists, and the current category, brand and
 * markup for one order screen. CustomAdapter calls back into it by casting its Context, so the
 * adapter must be built with this activity as its context.
 */
class FormOrderProdukPpobPasca : AppCompatActivity() {
    lateinit var fab_add: ImageView
    lateinit var save_favorite: ImageView
    private lateinit var close_label: ImageView
    lateinit var save: ImageView
    lateinit var simpan: MaterialButton
    lateinit var backButton: ImageView
    lateinit var txt: TextView
    lateinit var searchView: MaterialSearchView
    lateinit var nomortujuan: EditText
    lateinit var keterangan: EditText
    lateinit var label_input: MyTextView_Roboto_Regular
    /**
     * Created lazily by getRequestQueue on first use and stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    private lateinit var pDialog: ProgressDialog
    /**
     * Count of distinct brands in the current category, written at the end of each dataProduk run
     * that finds a non-empty price list.
     */
    var sizebrand: Int? = 0
    /**
     * Markup in rupiah for the current brand, assigned by markup() from a price_markup field; it
     * stays 0 when no markup row matches. It is read with !! in several places, which holds
     * because it starts at 0 and markup() only ever assigns an Int.
     */
    var markupy: Int? = 0

    private lateinit var back_drop: View
    private lateinit var lyt_contact: View
    private lateinit var lyt_favorite: View
    private lateinit var lyt_scanner: View
    private lateinit var boxlabel: View
    private lateinit var linelabel: View
    /**
     * Open or closed state of the FAB menu, as last returned by ViewAnimation.rotateFab;
     * toggleFabMode asks for the opposite of this value.
     */
    private var rotate = false

    /**
     * Request code for the contact picker started in getContact.
     */
    val PICK_CONTACT = 1
    /**
     * Products of the current brand and category that pass the status flags and the search text;
     * cleared and refilled by each dataProduk run.
     */
    private val listHargaProdukDigiFlashPasca = mutableListOf<ListHargaProdukDigiFlashPasca>()
    val TAG = ""
    lateinit var tabLayout: TabLayout
    lateinit var listView: RecyclerView
    /**
     * Holds one entry per price row of the category, so brands repeat. Every read goes through
     * distinctBy { it.brand }, which keeps first-seen order, so tab positions and distinctBy
     * indices line up.
     */
    private val listBrandProduk = mutableListOf<BrandListHargaProdukDigiFlashPasca>()
    /**
     * Becomes true on the first vertical scroll of the list and is only ever set to true. From
     * then on, every tab event stops any running fling before the list is replaced.
     */
    private var scroller: Boolean = false
    /**
     * Confirm sheet; its dismiss listener sets this back to null.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Fee edit sheet for admins; reset to null on dismiss like the confirm sheet.
     */
    private var mBottomSheetDialogEdit: BottomSheetDialog? = null
    /**
     * Default values, replaced in onCreate by the category and brand intent extras.
     */
    private var category: String = "Pascabayar"
    private var brand: String = "BPJS KESEHATAN"
    var itemspromo: MutableList<ImagePromo> = ArrayList()
    var recyclerPromo: RecyclerView? = null
    /**
     * Order matters here. markup() runs before the final dataProduk call, so the adapter built in
     * initview gets this brand's markup. searchView is also assigned here, before the system calls
     * onCreateOptionsMenu, which uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_order_ppob_pasca)
        // The progress dialog must exist before showpDialog or hidepDialog touch the lateinit
        // field.
        initpDialog()
        var layout: FrameLayout = findViewById(R.id.bottom_sheet)

        nomortujuan = findViewById(R.id.nomortujuan)
        keterangan = findViewById(R.id.keterangan)
        // The input's hint comes from the caller; a non-empty kodebayar extra prefills the
        // customer number.
        nomortujuan.hint = intent.getStringExtra("hint_input").toString()
        if (intent.getStringExtra("kodebayar").orEmpty().length > 0) {
            nomortujuan.setText(intent.getStringExtra("kodebayar"))
        }
        window.setSoftInputMode(268435456)


        // FAB Floating
        back_drop = findViewById(R.id.back_drop)
        var fab_contact: com.google.android.material.floatingactionbutton.FloatingActionButton? =
            findViewById(R.id.contact)
        var fab_favorite: com.google.android.material.floatingactionbutton.FloatingActionButton? =
            findViewById(R.id.favorite)
        var fab_scanner: com.google.android.material.floatingactionbutton.FloatingActionButton? =
            findViewById(R.id.scanner)
        fab_add = findViewById(R.id.getcontact)
        save_favorite = findViewById(R.id.save_favorite)
        close_label = findViewById(R.id.close_label)
        save = findViewById(R.id.save)
        lyt_contact = findViewById(R.id.lyt_contact)
        lyt_favorite = findViewById(R.id.lyt_favorite)
        lyt_scanner = findViewById(R.id.lyt_scanner)
        boxlabel = findViewById(R.id.boxlabel)
        linelabel = findViewById(R.id.linelabel)

        // Hidden Label Label
        ViewAnimation.initShowOut(lyt_contact)
        ViewAnimation.initShowOut(lyt_favorite)
        ViewAnimation.initShowOut(lyt_scanner)
        ViewAnimation.initShowOut(boxlabel)
        ViewAnimation.initShowOut(linelabel)


        // BUTTON BACK DROP
        back_drop.visibility = View.GONE

        // Opens or closes the option menu, then hides the soft keyboard using the focused view's
        // window token; if nothing has focus, the keyboard is left alone.
        fab_add.setOnClickListener { view -> toggleFabMode(view)
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Find the currently focused view, so we can grab the correct window token from it.
            var view: View? = getCurrentFocus()
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
            }
        }
        // back_drop is visible only while the menu is open (see toggleFabMode), so a tap on it
        // closes the menu by rotating fab_add back.
        back_drop.setOnClickListener { view -> toggleFabMode(fab_add)
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Find the currently focused view, so we can grab the correct window token from it.
            var view: View? = getCurrentFocus()
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
            }
        }


        // Opens the contact picker and closes the option menu in the same tap.
        fab_contact!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                getContact()
                toggleFabMode(fab_add)
            }
        })

        // Opens the favorites list for the current category and brand, with request code 99.
        fab_favorite!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val favoriteIntent =
                    Intent(baseContext, ListDataFavorite::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "List Data Favorite").putExtra("category", category)
                        .putExtra("brand", brand)
                startActivityForResult(favoriteIntent, 99)
                toggleFabMode(fab_add)
            }
        })

        // Starts the scanner with request code 101.
        fab_scanner!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val scanIntent = Intent(baseContext, ScanActivity::class.java)
                startActivityForResult(scanIntent, 101)
                toggleFabMode(fab_add)
            }
        })

        //Toolbar get data
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt.text = intent.getStringExtra("titlebar").toString()
        setSupportActionBar(toolbar)
        // category decides which price rows and markup apply, and brand picks the first tab.
        // markup() is given the brand in lower case because the markup categories are matched
        // against that text.
        category = intent.getStringExtra("category").toString()
        brand = intent.getStringExtra("brand").toString()
        markup(intent.getStringExtra("brand").toString().lowercase(Locale.getDefault()))

        // Save Favorite
        save_favorite!!.setOnClickListener { view ->
            ViewAnimation.initShowOut(save_favorite)
            ViewAnimation.showIn(boxlabel)
            ViewAnimation.showIn(linelabel)
        }
        // Close Label
        close_label!!.setOnClickListener { view ->
            ViewAnimation.showIn(save_favorite)
            ViewAnimation.initShowOut(boxlabel)
            ViewAnimation.initShowOut(linelabel)
        }
        // Simpan Favorite
        save!!.setOnClickListener { view ->
            postDataFavorite(
                baseContext,
                category,
                nomortujuan.text.toString(),
                keterangan.text.toString() ,
                brand
            )
        }


        // Label Input
        label_input = findViewById(R.id.label_input)
        // Caption above the number input, taken from the label_input extra.
        label_input.text = intent.getStringExtra("label_input").toString()


        //button kembali
        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener { view ->
            finish()
        }

        //TABS
        tabLayout = findViewById(R.id.tab)
        // One-time hint under the tab strip telling the user to swipe for other products; any
        // touch dismisses it.
        val toolTip = SimpleTooltip.Builder(this).anchorView(tabLayout)
            .text("Geser untuk pilih produk lain").gravity(Gravity.BOTTOM).animated(true)
            .textColor(Color.WHITE).dismissOnOutsideTouch(true).dismissOnInsideTouch(true)
            .transparentOverlay(true).build()
        toolTip.show()
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.removeAllTabs()
        // Each tab event first stops any running fling, so the list does not keep scrolling while
        // its adapter is swapped.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (scroller == true) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
                // The tab position indexes the distinct brands. For example, with rows of brands
                // A, B, A, C, tab 2 selects C.
                brand = listBrandProduk.distinctBy { it.brand }[tab.position].brand
                dataProduk("top_click", brand, "")
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (scroller == true) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                if (scroller == true) {
                    listView.stopScroll()
                    listView.stopNestedScroll()
                    listView.smoothScrollBy(0, 0)
                }
            }
        })
        val semuaproduk = findViewById<MyTextView_Roboto_Regular>(R.id.tampilkansemua)
        // The show-all link clears the saved query and reloads every product of the brand saved by
        // the last dataProduk call.
        semuaproduk.setOnClickListener { view ->
            SharedPreferencesUtility(baseContext).save("search_query", "")
            val savedBrand: String = SharedPreferencesUtility(baseContext).getValueString("brand")!!
            dataProduk("top_click", savedBrand, "")
        }
        val cari = findViewById<ImageView>(R.id.cari)
        // The search icon opens the search view; its shown listener then hides the order form.
        cari.setOnClickListener { view ->
            searchView.showSearch();
        }
        //PRODUK
        searchView = findViewById(R.id.search_view);
        searchView.setCursorDrawable(R.drawable.custom_cursor);
        // Submit and each text change both reload the list for the saved brand. Returning false
        // leaves the search view's own handling in place.
        searchView.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                listHargaProdukDigiFlashPasca.clear()
                SharedPreferencesUtility(baseContext).save("search_query", query)
                val savedBrand: String =
                    SharedPreferencesUtility(baseContext).getValueString("brand")!!
                dataProduk("top_click", savedBrand, query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty text reloads the whole brand but leaves the saved search_query as it
                // was.
                if (newText.length > 0) {
                    listHargaProdukDigiFlashPasca.clear()
                    SharedPreferencesUtility(baseContext).save("search_query", newText)
                    val savedBrand: String =
                        SharedPreferencesUtility(baseContext).getValueString("brand")!!

                    dataProduk("top_click", savedBrand, newText)
                } else {
                    listHargaProdukDigiFlashPasca.clear()
                    val savedBrand: String =
                        SharedPreferencesUtility(baseContext).getValueString("brand")!!
                    dataProduk("top_click", savedBrand, "")
                }
                return false
            }
        })
        // While search is open, the order form card box_form is hidden, and it is shown again on
        // close. Both paths reset search_query, so the reload reads back an empty query and lists
        // the whole brand.
        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                listHargaProdukDigiFlashPasca.clear()
                findViewById<CardView>(R.id.box_form).visibility = CardView.GONE
                SharedPreferencesUtility(baseContext).save("search_query", "")
                val savedBrand: String =
                    SharedPreferencesUtility(baseContext).getValueString("brand")!!
                val savedQuery: String =
                    SharedPreferencesUtility(baseContext).getValueString("search_query")!!
                dataProduk("top_click", savedBrand, savedQuery)
            }

            override fun onSearchViewClosed() {
                listHargaProdukDigiFlashPasca.clear()
                findViewById<CardView>(R.id.box_form).visibility = CardView.VISIBLE
                SharedPreferencesUtility(baseContext).save("search_query", "")
                val savedBrand: String =
                    SharedPreferencesUtility(baseContext).getValueString("brand")!!
                val savedQuery: String =
                    SharedPreferencesUtility(baseContext).getValueString("search_query")!!
                dataProduk("top_click", savedBrand, savedQuery)
            }
        })
        // The only call with act "top", so tabs are built only on this first load; later calls
        // just refilter the list.
        tabLayout.removeAllTabs()
        dataProduk("top", brand, "")
    }

    /**
     * Non-cancelable, so the user cannot dismiss the loading dialog while a bill check is running.
     */
    protected fun initpDialog() {
        pDialog = android.app.ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        pDialog.setCancelable(false)
    }

    /**
     * The isShowing guards make repeated show or hide calls harmless.
     */
    protected fun showpDialog() {
        if (!pDialog.isShowing) pDialog.show()
    }

    protected fun hidepDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

    /**
     * The three option rows and the backdrop follow the value rotateFab returns, not the requested
     * one.
     */
    private fun toggleFabMode(v: View) {
        rotate = ViewAnimation.rotateFab(v, !rotate)
        if (rotate) {
            ViewAnimation.showIn(lyt_contact)
            ViewAnimation.showIn(lyt_favorite)
            ViewAnimation.showIn(lyt_scanner)
            back_drop.visibility = View.VISIBLE
        } else {
            ViewAnimation.showOut(lyt_contact)
            ViewAnimation.showOut(lyt_favorite)
            ViewAnimation.showOut(lyt_scanner)
            back_drop.visibility = View.GONE
        }
    }

    /**
     * markupy is fixed when the adapter is built. initview builds a new adapter on each dataProduk
     * run, so a markup change shows up in the list only after the next reload.
     */
    class CustomAdapter(
        var context: Context,
        val markupy: Int,
        val listHargaProdukDigiFlashPasca: List<ListHargaProdukDigiFlashPasca>
    ) :
        RecyclerView.Adapter<CustomAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_produk_pasca_list, parent, false)
            return MyViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return listHargaProdukDigiFlashPasca.size
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.Tampilkan(listHargaProdukDigiFlashPasca[position])
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Binds one product row: an edit button for admins, name, fee, admin cost, brand logo
             * and a click handler that checks the bill.
             */
            fun Tampilkan(produk: com.cylenor.amanah.model.ListHargaProdukDigiFlashPasca) {
                val setproduk = itemView.findViewById<ImageButton>(R.id.setproduk)
                // Only when the saved masteradmin value equals "yes" does the row show an edit
                // button. That button opens the fee edit sheet on the hosting activity.
                if (SharedPreferencesUtility(context).getValueString("masteradmin").equals("yes")) {
                    setproduk.visibility = ImageButton.VISIBLE
                    setproduk.setOnClickListener {
                        (context as FormOrderProdukPpobPasca).showBottomSheetDialogEditProduk(
                            produk.buyer_sku_code,
                            produk.product_name, produk.laba, produk.commission
                        )
                    }
                } else {
                    setproduk.visibility = ImageButton.GONE
                }
                itemView.findViewById<MyTextView_Roboto_Regular>(R.id.brand).text =
                    Html.fromHtml(produk.brand)
                itemView.findViewById<MyTextView_Roboto_Regular_bold>(R.id.product_name).text =
                    Html.fromHtml(produk.product_name)
                val price = itemView.findViewById<MyTextView_Roboto_Medium>(R.id.price)
                val formatter: NumberFormat = DecimalFormat("#,###")
                // The shown fee is laba minus the markup when the result is positive, otherwise
                // laba itself. For example, laba "3000" with markup 500 shows Fee 2,500; with
                // markup 3000 the difference is 0, so it shows Fee 3,000. DecimalFormat uses the
                // default locale's grouping separator.
                if (produk.laba.toInt() - markupy > 0) {
                    price.setText("Fee " + formatter.format(produk.laba.toInt() - markupy).toString())
                } else {
                    price.setText("Fee " + formatter.format(produk.laba.toInt()).toString())
                }
                itemView.findViewById<MyTextView_Roboto_Regular>(R.id.desc).text =
                    Html.fromHtml("Admin: " + produk.admin)
                // Builds the logo URL from the brand: lower case, spaces turned into underscores,
                // colons and slashes removed. For example, "BPJS KESEHATAN" becomes
                // bpjs_kesehatan.png.
                Tools.displayImageOriginal(
                    itemView.context,
                    itemView.findViewById<ImageView>(R.id.logoOperator),
                    Constants.LINK_LOGO_OPERATOR + produk.brand.lowercase(Locale.getDefault()).replace(" ", "_")
                        .replace(":", "").replace("/", "") + ".png"
                )

                // The bill is checked only when the row is tapped (below), not on bind.
                if (produk.brand == "Indosat Only4u" || produk.brand == "Telkomsel Omni" || produk.brand == "Tri CuanMax" || produk.brand == "XL Axis Cuanku" || produk.brand == "by.U Promo") {
                    (itemView.context as FormOrderProdukPpobPasca).markup(produk.brand.lowercase(Locale.getDefault()))
                }


                // commission is passed as fee and laba as laba; both strings must hold whole
                // numbers, because toInt throws otherwise.
                itemView.setOnClickListener {
                    if (itemView.context is FormOrderProdukPpobPasca) {
                        (itemView.context as FormOrderProdukPpobPasca).cekTagihan(
                            produk.buyer_sku_code,
                            produk.product_name,
                            produk.brand,
                            produk.commission.toInt(),
                            produk.laba.toInt()
                        )

                    }
                }

            }

        }
    }

    /**
     * Checks the bill for the typed customer number and product. On success it opens the confirm
     * sheet; otherwise it shows a warning toast.
     */
    fun cekTagihan(
        buyer_sku_code: String,
        product_name: String,
        brand: String,
        fee: Int,
        laba: Int,
    ) {
        // An empty customer number stops here with a warning and no request.
        if (nomortujuan.text.toString().length == 0) {
            Toasty.warning(
                baseContext,
                "Masukan ID Pelanggan atau nomor kontrak tagihan Anda!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        } else {
            showpDialog()
            var url: String = Constants.METHOD_GET_CEK_DATA_TAGIHAN_PASCA
            // When offline, the loading dialog is hidden again and no message is shown.
            if (CheckConnectivity(baseContext).isConnected()) {
                var dateFormat = SimpleDateFormat("dMyhhmmss");
                var getTodayDate: String = dateFormat.format(Date());
                var json_transaksi: JSONObject = JSONObject()
                // The POST body carries the saved login fields plus the product code, name, brand
                // and customer number.
                json_transaksi.put(
                    "username",
                    SharedPreferencesUtility(baseContext).getValueString("username")
                )
                json_transaksi.put(
                    "accesstoken",
                    SharedPreferencesUtility(baseContext).getValueString("accesstoken")
                )
                json_transaksi.put(
                    "password",
                    SharedPreferencesUtility(baseContext).getValueString("password")
                )
                json_transaksi.put("buyer_sku_code", buyer_sku_code)
                json_transaksi.put("product_name", product_name)
                json_transaksi.put("brand", brand)
                json_transaksi.put("customer_no", nomortujuan.text.toString())
                val postRequest = JsonObjectRequest(Request.Method.POST, url, json_transaksi,
                    Response.Listener { response ->
                        try {
                            // A non-empty data.customer_name counts as a found bill. The customer
                            // name goes to the sheet twice, as both description and name, and
                            // admin, price and selling_price are read as integers.
                            if (response.getJSONObject("data").get("customer_name").toString().length > 0) {
                                hidepDialog()
                                showConfirmDialog(
                                    buyer_sku_code,
                                    product_name,
                                    brand,
                                    response.getJSONObject("data").get("customer_name").toString(),
                                    response.getJSONObject("data").get("customer_name").toString(),
                                    response.getJSONObject("data").get("admin").toString().toInt(),
                                    response.getJSONObject("data").get("price").toString().toInt(),
                                    response.getJSONObject("data").get("selling_price").toString()
                                        .toInt(),
                                    fee,
                                    laba,
                                    nomortujuan.text.toString()
                                )
                            } else {
                                hidepDialog()
                                Toasty.warning(
                                    baseContext,
                                    "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } catch (e: JSONException) {
                            hidepDialog()
                            Toasty.warning(
                                baseContext,
                                "Maaf ID pelanggan tidak terdaftar! Silahkan coba beberapa saat lagi.",
                                Toast.LENGTH_LONG
                            ).show()
                            e.printStackTrace()
                        }

                    },
                    Response.ErrorListener { error ->
                        hidepDialog()
                        Toasty.warning(
                            baseContext,
                            "Silahkan coba beberapa saat lagi!.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                )
                // Allows 30 seconds per attempt, with Volley's default retry count and backoff.
                postRequest.setRetryPolicy(
                    DefaultRetryPolicy(
                        30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                )
                addToRequestQueue(postRequest)
            } else {
                hidepDialog()
            }
        }
    }

    /**
     * Rebuilds the product and brand lists from the cached price JSON, filtered by brandy and
     * search, then rebuilds the list view. The act value "top" also creates the brand tabs.
     */
    fun dataProduk(act: String, brandy: String, search: String) {
        try {
            // Saving the brand first lets the search and show-all handlers read it back later from
            // preferences.
            SharedPreferencesUtility(baseContext).save("brand", brandy)
            val priceJson: String? =
                SharedPreferencesUtility(baseContext).getValueString("price_json_pasca")
            // An unparsable cache throws JSONException, caught at the end, and the current list is
            // left as it was.
            val array = JSONArray(priceJson)
            // An empty array leaves the lists and the adapter untouched.
            if (array.length() > 0) {
                listHargaProdukDigiFlashPasca.clear()
                listBrandProduk.clear()
                for (i in 0 until array.length()) {
                    val row = array.getJSONObject(i)
                    // A product is kept only if its brand and category match exactly and both
                    // status flags are true.
                    if (row.getString("brand") == brandy && row.getString("category") == category && row.getBoolean(
                            "buyer_product_status"
                        )
                        && row.getBoolean("seller_product_status")
                    ) {
                        var produk =
                            ListHargaProdukDigiFlashPasca(
                                row.getString("product_name").toString(),
                                row.getString("category").toString(),
                                row.getString("brand").toString(),
                                row.getString("seller_name").toString(),
                                row.getString("admin").toString(),
                                row.getString("commission").toString(),
                                row.getString("buyer_sku_code").toString(),
                                row.getBoolean("buyer_product_status"),
                                row.getBoolean("seller_product_status"),
                                row.getString("desc").toString(),
                                row.getString("laba").toString()
                            )
                        // The search test lowercases the product name and drops its dots, but not
                        // the query's. For example, "Token 10.000" matches the query "10000" but
                        // not "10.000", and an empty query matches every name.
                        if (row.getString(
                                "product_name").toString().lowercase(Locale.getDefault()).replace(".", "")
                                .contains(search.lowercase(Locale.getDefault()))
                        ) {
                            listHargaProdukDigiFlashPasca.add(produk)
                        }
                    }
                    // Each row of the category adds its brand, whether or not the product passed
                    // the filters, so every brand of the category gets a tab.
                    if (row.getString("category") == category) {
                        listBrandProduk.add(BrandListHargaProdukDigiFlashPasca(row.getString("brand")))
                    }
                }
                // Tabs are added in distinct-brand order. Selecting the tab of brandy fires
                // onTabSelected, which calls this method again with "top_click", so no tabs are
                // added twice.
                for (x in 0 until listBrandProduk.distinctBy { it.brand }.size) {
                    if (act == "top") {
                        tabLayout.addTab(tabLayout.newTab().setText(listBrandProduk.distinctBy { it.brand }[x].brand))
                        if (listBrandProduk.distinctBy { it.brand }[x].brand == brandy) {
                            if (x < listBrandProduk.distinctBy { it.brand }.size) {
                                tabLayout.getTabAt(x)?.select()
                            }
                        }
                    }
                }
                // Counts the distinct brands of the category; initview then builds a new adapter
                // with the current markup.
                sizebrand = listBrandProduk.distinctBy { it.brand }.size
                initview(markupy!!)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Each request is tagged with TAG before it is queued on the shared queue.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Uses the application context, so the queue does not hold this activity.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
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

    /**
     * Stops the queue's dispatchers before the activity is destroyed.
     */
    override fun onDestroy() {
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Rebuilds the single-column list with a fresh adapter each time. Every call also adds another
     * scroll listener to the same RecyclerView.
     */
    private fun initview(markupy: Int) {
        listView = findViewById(R.id.listView)
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        listView.layoutManager = layoutManager
        val adapter =
            CustomAdapter(
                this,
                markupy,
                listHargaProdukDigiFlashPasca.sortedWith(compareByDescending { it.laba }).reversed()
            )
        listView.adapter = adapter
        // Any vertical movement, up or down, marks the list as scrolled for the tab listeners.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Check for scroll down
                if (dy > 0) {
                    scroller = true
                } // Check for scroll up
                else if (dy < 0) {
                    scroller = true
                }
            }
        })
        listView.setVisibility(View.VISIBLE)
    }

    /**
     * Parses the cached markup_json. For each row whose category matches search as a regular
     * expression, it takes that row's price_markup, so the last matching row wins. On any parse or
     * number error it returns null and markupy keeps its old value.
     */
    fun markup(search: String): String? {
        try {
            var markup: String? =
                SharedPreferencesUtility(baseContext).getValueString("markup_json")
            var array_used_markup = JSONArray()
            val array = JSONArray(markup)
            for (i in 0 until array.length()) {
                val row = array.getJSONObject(i)
                // search is a pattern, and the match is case-sensitive and partial. For example,
                // "bpjs" matches the category "bpjs kesehatan". A "." in a brand such as "by.u
                // promo" matches any single character.
                if (Regex(search).containsMatchIn(row.getString("category"))) {
                    markupy = row.getString("price_markup").toInt()
                }
            }
            return array_used_markup.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Fills and shows the confirm sheet from the bill check result, with prices adjusted by
     * markupy. Confirming goes on to showDialogFullscreen.
     */
    private fun showConfirmDialog(
        buyer_sku_code: String,
        product_name: String,
        brand: String,
        desc: String,
        name: String,
        admin: Int,
        price: Int,
        selling_price: Int,
        fee: Int,
        laba: Int,
        nomortujuan: String
    ) {

        // Second guard on the customer number, for callers that skip cekTagihan's check.
        if (nomortujuan.length == 0) {
            Toasty.warning(
                baseContext,
                "Masukan ID Pelanggan atau nomor kontrak tagihan Anda!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        } else {
            val view: View = layoutInflater.inflate(R.layout.sheet_confirm_order, null)
            // With an empty description the text view is hidden instead of left blank.
            if (desc.length == 0) {
                view.findViewById<MyTextView_Roboto_Regular>(R.id.desc).visibility =
                    View.GONE
            } else {
                view.findViewById<MyTextView_Roboto_Regular>(R.id.desc).text = desc
            }
            view.findViewById<TextView>(R.id.namaproduk).text = product_name
            val formatter: NumberFormat = DecimalFormat("#,###")
            // The customer's fee after markup. It is shown only when it lies strictly between 0
            // and fee; otherwise the full laba is shown.
            val labapelanggan = laba - markupy!!
            if (labapelanggan > 0 && labapelanggan < fee) {
                // Both branches give the same price: selling_price + markup - laba. For example,
                // 150000 + 500 - 3000 shows Rp 147,500.
                var get_price: String =
                    formatter.format(selling_price + markupy!! - laba).toString()
                view.findViewById<TextView>(R.id.price).text = "Rp " + get_price
            } else {
                var get_price: String =
                    formatter.format(selling_price + markupy!! - laba).toString()
                view.findViewById<TextView>(R.id.price).text = "Rp " + get_price
            }
            view.findViewById<TextView>(R.id.nopelanggan).text = nomortujuan

            Tools.displayImageOriginal(
                baseContext,
                view.findViewById<ImageView>(R.id.logoOperator),
                Constants.LINK_LOGO_OPERATOR + brand.lowercase(Locale.getDefault()).replace(" ", "_")
                    .replace(":", "").replace("/", "") + ".png"
            )
            // Hides rather than dismisses the sheet, so the dismiss listener does not run and the
            // sheet instance is kept.
            view.findViewById<View>(R.id.bt_close).setOnClickListener { mBottomSheetDialog!!.hide() }
            view.findViewById<LinearLayout>(R.id.box_nama_pelanggan).visibility = LinearLayout.VISIBLE
            view.findViewById<LinearLayout>(R.id.box_admin).visibility = LinearLayout.VISIBLE
            view.findViewById<LinearLayout>(R.id.box_total_tagihan).visibility = LinearLayout.VISIBLE
            view.findViewById<LinearLayout>(R.id.box_fee_tagihan).visibility = LinearLayout.VISIBLE

            view.findViewById<TextView>(R.id.nama_pelanggan).text = name

            var get_price: String = formatter.format(admin).toString()
            view.findViewById<TextView>(R.id.admin).text = "Rp " + get_price

            // The total bill is selling_price plus the markup. For example, 150000 + 500 shows Rp
            // 150,500.
            get_price = formatter.format(selling_price + markupy!!).toString()
            view.findViewById<TextView>(R.id.total_tagihan).text = "Rp " + get_price

            // For example, laba 3000, markup 500 and fee 3500 give 2500, which lies between 0 and
            // 3500, so Rp 2,500 is shown. With markup 0 the value 3000 is still below 3500, so Rp
            // 3,000 is shown.
            if (labapelanggan > 0 && labapelanggan < fee) {
                get_price = formatter.format(labapelanggan).toString()
                view.findViewById<TextView>(R.id.fee_tagihan).text = "Rp " + get_price
            } else {
                get_price = formatter.format(laba).toString()
                view.findViewById<TextView>(R.id.fee_tagihan).text = "Rp " + get_price
            }
            // Dismissing clears the sheet reference through the dismiss listener before the
            // checkout screen opens.
            view.findViewById<View>(R.id.confirm).setOnClickListener {
                mBottomSheetDialog!!.dismiss()
                showDialogFullscreen(
                    buyer_sku_code,
                    product_name,
                    brand,
                    desc,
                    name,
                    admin,
                    price,
                    selling_price,
                    fee,
                    laba,
                    nomortujuan
                )
            }

            // A new sheet is made for each call, with a transparent window background so the
            // layout's own shape shows.
            mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
            mBottomSheetDialog!!.setContentView(view)
            mBottomSheetDialog!!.show()
            if (mBottomSheetDialog!!.getWindow() != null) {
                mBottomSheetDialog!!.getWindow()!!
                    .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            mBottomSheetDialog!!.setOnDismissListener { dialog -> mBottomSheetDialog = null }
        }
    }

    /**
     * Admin sheet for one product: shows the h2h fee and lets the admin change this product's
     * laba.
     */
    fun showBottomSheetDialogEditProduk(
        kode_produk: String,
        namaproduk: String,
        laba: String,
        fee: String
    ) {
        @SuppressLint("InflateParams") val view: View =
            layoutInflater.inflate(R.layout.sheet_produk_edit_pasca, null)
        val formatter: NumberFormat = DecimalFormat("#,###")
        // fee must be a whole-number string, because toInt throws otherwise.
        var get_price: String = formatter.format(fee.toInt()).toString()
        view.findViewById<TextView>(R.id.titleproduk).text =
            "EDIT FEE - " + namaproduk + " (" + kode_produk + ")"
        view.findViewById<TextView>(R.id.feetext).text = "Fee h2h (Rp" + get_price + ")"
        val labanya: EditText = view.findViewById(R.id.laba)
        labanya.setText(laba)
        simpan = view.findViewById(R.id.simpan)

        // Each save sends the typed laba for this product code. The button is passed along, and
        // the touch listener set here restores its "Simpan" label when the field is touched again.
        simpan.setOnClickListener {
            val labaproduk: String = labanya.text.toString()
            // Returning false lets the EditText still handle the touch, so focus and the cursor
            // work as normal.
            labanya.setOnTouchListener(View.OnTouchListener { v, event ->
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                simpan.setText("Simpan")
                false
            })
            postDataMarkupLabaPerProdukPasca(
                baseContext,
                kode_produk,
                labaproduk,
                simpan
            )
        }

        // The sheet window gets a translucent status bar. The dismiss listener clears the
        // reference so a later call builds a new sheet.
        mBottomSheetDialogEdit = BottomSheetDialog(this)
        mBottomSheetDialogEdit!!.setContentView(view)
        val window: Window = mBottomSheetDialogEdit!!.window!!
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        mBottomSheetDialogEdit!!.show()
        mBottomSheetDialogEdit!!.setOnDismissListener { dialog -> mBottomSheetDialogEdit = null }
    }

    /**
     * Opens checkout with the bill data. selling_price is sent with the markup already added, and
     * the markup itself is also sent on its own. For example, 150000 and 500 give 150500.
     */
    private fun showDialogFullscreen(
        buyer_sku_code: String,
        product_name: String,
        brand: String,
        desc: String,
        name: String,
        admin: Int,
        price: Int,
        selling_price: Int,
        fee: Int,
        laba: Int,
        nomortujuan: String
    ) {
        startActivity(
            Intent(baseContext, CheckOutPasca::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("kodeproduk", buyer_sku_code)
                .putExtra("namaproduk", product_name)
                .putExtra("name", name)
                .putExtra("admin", admin)
                .putExtra("selling_price", selling_price+markupy!!)
                .putExtra("fee", fee)
                .putExtra("laba", laba)
                .putExtra("price", price)
                .putExtra("brand", brand)
                .putExtra("desc", desc)
                .putExtra("markupy", markupy!!)
                .putExtra("nomortujuan", nomortujuan)
        )
    }

    /**
     * The click of FormOrderProdukPpobPascaClickListener, which holds an order of the confirm sheet.
     * The clicked view tells what to do: the sheet's close button hides the sheet; any other view
     * confirms the order as the sheet's confirm button does, on to CheckOutPasca: biaya is the
     * admin, harga the price, total the bill, jumlah the fee, markup the product's laba, berita the
     * customer's name, nama_operator the brand.
     */
    fun handleClick(
        kode_produk: String,
        nomor_tujuan: String,
        nama_produk: String,
        kode_operator: String,
        nama_operator: String,
        harga: Int,
        jumlah: Int,
        markup: Int,
        biaya: Int,
        total: Int,
        berita: String,
        v: View
    ) {
        // The close button only hides the sheet and keeps it. Any other view dismisses it and
        // proceeds.
        if (v.id == R.id.bt_close) {
            mBottomSheetDialog?.hide()
            return
        }
        mBottomSheetDialog?.dismiss()
        showDialogFullscreen(
            kode_produk, nama_produk, nama_operator, berita, berita,
            biaya, harga, total, jumlah, markup, nomor_tujuan
        )
    }

    /**
     * The picker is limited to phone-number entries, so the returned URI points at a phone row.
     */
    private fun getContact() {
        // Start an activity for the user to pick a phone number from contacts
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(intent, PICK_CONTACT)
    }

    /**
     * When request code 11 is granted, the contact picker opens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            11 ->
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContact()
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 9999: voice search result from the search view
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                val searchWrd = results[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    searchView.setQuery(searchWrd, true);
                }
            }
            return
        }
        // After the voice case, this branches on resultCode: RESULT_OK reads a picked contact,
        // while 99 and 101 read a favorite number or the last scan result.
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            RESULT_OK -> {
                // Two queries on the picked URI: one projects only the number, the other reads all
                // columns for the display name. Both cursors are moved to their first row.
                val contactData: Uri = data!!.data!!
                val c: Cursor = contentResolver.query(
                    contactData,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                    null,
                    null,
                    null
                )!!
                val a: Cursor = contentResolver.query(contactData, null, null, null, null)!!
                c.moveToFirst()
                a.moveToFirst()
                val number: String =
                    c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) // Retrieve phone number from cursor
                val nameContact =
                    a.getString(a.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                // Normalizes the number. For example, "+62 812-3456" becomes "628123456", the
                // leading 62 is replaced by 0 to give "08123456", and a bare "8123456" also gets a
                // leading 0.
                var validateSpace = number.replace("+", "").replace(" ", "").replace("-", "")
                var dua_awal = validateSpace.substring(0, 2)
                if (dua_awal.equals("62")) {
                    var belakang: String = validateSpace.substring(2)
                    validateSpace = "0" + belakang
                }
                dua_awal = validateSpace.substring(0, 1)
                if (dua_awal.equals("8")) {
                    validateSpace = "0" + validateSpace
                }
                // The field ends up holding the normalized number, or stays empty when that number
                // is empty.
                nomortujuan.setText(validateSpace)
                nomortujuan.setText("")
                if (!TextUtils.isEmpty(validateSpace)) {
                    nomortujuan.append(validateSpace)
                }
            }
            // Takes the NOMOR extra from the returned data as the customer number.
            99 -> {
                val nomor: String? = data!!.getStringExtra("NOMOR")
                nomortujuan.setText(nomor)
            }
            // Takes the last entry of the stored result_list array as the customer number.
            101 -> {
                val myPreferences = AppPreference.getInstance(baseContext)!!
                val resultList = myPreferences.getStringArray("result_list")
                nomortujuan.setText(resultList.get(resultList.size - 1))
            }
        }
    }

    /**
     * Binds the search view to the action_search menu item, so that item opens the search.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.top_menu_pasca, menu)
        val item = menu.findItem(R.id.action_search)
        searchView.setMenuItem(item)
        return true
    }


    /**
     * History opens the postpaid transaction list. The super result is still returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.history) {
            startActivity(
                Intent(baseContext, HistoriTransaksiPasca::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "History transaksi postpaid")
            )
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back first reloads the list with the saved brand and query, then closes an open search;
     * otherwise it leaves the screen as usual.
     */
    override fun onBackPressed() {
        if (searchView.isSearchOpen()) {
            val savedBrand: String =
                SharedPreferencesUtility(baseContext).getValueString("brand")!!
            val savedQuery: String =
                SharedPreferencesUtility(baseContext).getValueString("search_query")!!
            dataProduk("sub_click", savedBrand, savedQuery)
            searchView.closeSearch()
        } else {
            super.onBackPressed()
        }
    }
}
