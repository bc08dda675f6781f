/*
 * Shows a searchable grid of banks, read from a JSON array cached in shared preferences, and
 * drives a bank transfer from that grid. onCreate wires the account, amount and note fields, the
 * search view and the contact picker, and takes a markup from a cached markup list for the
 * category passed in the intent. Tapping a bank calls cekNamaAkunBank, which posts the account to
 * the server. A reply with a customer name is stored in preferences and shown in a bottom sheet
 * with fee and total, and confirming that sheet hands everything to CheckOutTransfer. The
 * "search_query" preference carries the current filter between the search callbacks, onResume and
 * back handling.
 */
package com.cylenor.amanah.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.R
import com.cylenor.amanah.SharedPreferencesUtility
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.customfonts.MyTextView_Roboto_Regular
import com.cylenor.amanah.model.DelayedTextWatcher
import com.cylenor.amanah.model.ListDataBank
import com.cylenor.amanah.util.CheckConnectivity
import com.cylenor.amanah.util.Tools
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.text.DecimalFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Views are held in nullable fields bound in onCreate, and most methods dereference them with !!,
 * so those methods may only run after onCreate has assigned them.
 */
class FormTransferBank : AppCompatActivity() {

    private var searchView: MaterialSearchView? = null
    fun getSearchView(): MaterialSearchView? {
        return searchView
    }

    fun setSearchView(searchView: MaterialSearchView?) {
        this.searchView = searchView
    }

    /**
     * Request code passed with the contact picker; onActivityResult sorts contact results by
     * result code rather than comparing against this value.
     */
    private val PICK_CONTACT = 1
    fun getPICK_CONTACT(): Int {
        return PICK_CONTACT
    }

    private var backButton: ImageView? = null
    fun getBackButton(): ImageView? {
        return backButton
    }

    fun setBackButton(backButton: ImageView?) {
        this.backButton = backButton
    }

    private var listView: RecyclerView? = null
    fun getListView(): RecyclerView? {
        return listView
    }

    fun setListView(listView: RecyclerView?) {
        this.listView = listView
    }

    /**
     * Created lazily by the requestQueue getter and stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null

    private var pDialog: ProgressDialog? = null

    private var txt: TextView? = null

    fun getTxt(): TextView? {
        return txt
    }

    fun setTxt(txt: TextView?) {
        this.txt = txt
    }

    private var nomortujuan: EditText? = null
    fun getNomortujuan(): EditText? {
        return nomortujuan
    }

    fun setNomortujuan(nomortujuan: EditText?) {
        this.nomortujuan = nomortujuan
    }

    private var jumlah: EditText? = null
    fun getJumlah(): EditText? {
        return jumlah
    }

    fun setJumlah(jumlah: EditText?) {
        this.jumlah = jumlah
    }

    private var berita: EditText? = null
    fun getBerita(): EditText? {
        return berita
    }

    fun setBerita(berita: EditText?) {
        this.berita = berita
    }

    /**
     * Markup added to each bank's fee in the grid, the confirm sheet totals and the checkout
     * extras; it starts at 0 and is replaced by markup() when a category row matches.
     */
    private var markupy: Int? = 0
    fun getMarkupy(): Int? {
        return markupy
    }

    fun setMarkupy(markupy: Int?) {
        this.markupy = markupy
    }

    /**
     * Filtered banks shown by the grid; dataBank refills this same list, and each new adapter
     * holds it by reference.
     */
    private val listDataBank: MutableList<ListDataBank> = ArrayList<ListDataBank>()
    /**
     * Tag put on each request sent through addToRequestQueue.
     */
    private val TAG = ""
    fun getTAG(): String {
        return TAG
    }

    /**
     * Confirm sheet; set in showConfirmDialog and cleared to null by its dismiss listener.
     */
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var scroller: Boolean? = false
    private var category = ""
    /**
     * Order matters here: the progress dialog must exist before any request, and searchView must
     * be assigned before onCreateOptionsMenu or the search icon listener use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_transfer_bank)
        initpDialog()
        val bottom_sheet = findViewById<View>(R.id.bottom_sheet) as FrameLayout
        nomortujuan = this.findViewById<View>(R.id.rekening) as EditText
        jumlah = this.findViewById<View>(R.id.jumlah) as EditText
        berita = this.findViewById<View>(R.id.berita) as EditText
        window.setSoftInputMode(268435456)
        val bank: FormTransferBank = this
        (findViewById<View>(R.id.tampilkansemua) as MyTextView_Roboto_Regular)
            .setOnClickListener(View.OnClickListener { view: View? ->
                SharedPreferencesUtility(baseContext).save("search_query", "")
                // Clearing the stored query before the reload keeps later reloads from the search
                // callbacks and the back key on the full list.
                bank.dataBank("")
            })
        (findViewById<View>(R.id.cari) as ImageView)
            .setOnClickListener(View.OnClickListener { view: View? ->
                searchView!!.showSearch()
            })
        val tb = findViewById<View>(R.id.toolbar) as Toolbar?
        txt = findViewById<View>(R.id.txt) as TextView
        // A missing titlebar extra makes getStringExtra return null, and toString on that null
        // gives the text "null".
        txt!!.text = intent.getStringExtra("titlebar").toString()
        setSupportActionBar(tb)
        // The tooltip on the search icon is built and shown on every creation; it closes on an
        // outside touch but not on a touch inside it.
        val builder = SimpleTooltip.Builder(bank)
        builder.anchorView(findViewById<View>(R.id.cari) as ImageView)
            .text("Cari data bank")
            .gravity(Gravity.TOP)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(false)
            .transparentOverlay(true)
            .build()
            .show()
        searchView = this.findViewById<View>(R.id.search_view) as MaterialSearchView
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            // Submitting stores the query, then filters the grid with it.
            override fun onQueryTextSubmit(query: String): Boolean {
                SharedPreferencesUtility(baseContext).save("search_query", query)
                bank.dataBank(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query does not reload, so clearing the text keeps the last filtered
                // list and the stored query until another path reloads.
                if (newText.length > 0) {
                    SharedPreferencesUtility(baseContext).save("search_query", newText)
                    bank.dataBank(newText)
                }
                return false
            }
        })
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            // While search is open the form card is hidden; both callbacks reload with the stored
            // query so the grid matches what was typed.
            override fun onSearchViewShown() {
                val card = findViewById<View>(R.id.box_form) as CardView
                card.visibility = View.GONE
                bank.dataBank(SharedPreferencesUtility(baseContext).getValueString("search_query")!!)
            }

            override fun onSearchViewClosed() {
                val card = findViewById<View>(R.id.box_form) as CardView
                card.visibility = View.VISIBLE
                bank.dataBank(SharedPreferencesUtility(baseContext).getValueString("search_query")!!)
            }
        })
        // A missing category extra becomes the text "null" here and in the lowercased copy below.
        category = intent.getStringExtra("category").toString()
        val cat = intent.getStringExtra("category").toString().lowercase(Locale.getDefault())
        // The lowercased category is used as a regex against each markup row, so "bank" matches a
        // row category "transfer bank".
        markup(cat)
        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener { view -> finish() }
        (findViewById<View>(R.id.getcontact) as ImageView)
            .setOnClickListener(View.OnClickListener { view: View? ->
                getContact()
            })
        nomortujuan!!.addTextChangedListener(object :
            DelayedTextWatcher(1100) {
            override fun afterTextChangedDelayed(s: Editable?) {
                // After the watcher's delay, an account number longer than four characters reloads
                // the full list with an empty filter, which builds a new adapter with the current
                // account text; shorter input leaves the grid as it is.
                if (s!!.length > 4) {
                    dataBank("")
                }
            }
        })
    }

    /**
     * The loading dialog cannot be cancelled by the user, so only hidepDialog closes it;
     * showpDialog and hidepDialog would throw if this had not run first.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The isShowing checks make repeated show calls no-ops; hidepDialog below does the same
        // for dismiss.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Called from a grid tap with that bank's row values. It needs both account and amount text,
     * otherwise it only warns. With a connection it posts the account check, and a non-empty
     * customer name in the reply's data object leads to the confirm sheet; every other outcome
     * hides the loading dialog and shows a warning.
     */
    fun cekNamaAkunBank(
        bank_code: String,
        namabank: String,
        fee: Int,
        queue: Int,
        status: String
    ) {
        if (nomortujuan!!.text.toString().length != 0 && jumlah!!.text.toString().length != 0) {
            showpDialog()
            // atas_nama is reset before each check.
            SharedPreferencesUtility(baseContext).save("atas_nama", "")
            val url: String = Constants.METHOD_GET_CEK_NAMA_AKUN_BANK
            if (CheckConnectivity(baseContext).isConnected) {
                val params = JSONObject()
                params.put("bank_code", bank_code)
                params.put("berita_transfer", berita!!.text.toString())
                params.put("account_number", nomortujuan!!.text.toString())
                // The amount goes out as an integer parsed from the field text, so "50000" is sent
                // as 50000.
                params.put("nominal", Integer.parseInt(jumlah!!.text.toString()))
                params.put(
                    "username",
                    SharedPreferencesUtility(baseContext).getValueString("username")
                )
                params.put(
                    "accesstoken",
                    SharedPreferencesUtility(baseContext).getValueString("accesstoken")
                )
                val jsonObjReq = JsonObjectRequest(
                    Request.Method.POST, url, params,
                    Response.Listener<JSONObject> { response: JSONObject ->
                        try {
                            // A reply without a data object or without nama_pelanggan throws
                            // JSONException and reaches the catch below; an empty name takes the
                            // else branch.
                            if (response.getJSONObject("data")
                                    .get("nama_pelanggan").toString().length > 0
                            ) {
                                hidepDialog()
                                val namajson = response.getJSONObject("data").get("nama_pelanggan")
                                val nama_bank = response.getJSONObject("data").get("nama_bank")
                                val kodebank = response.getJSONObject("data").get("kode_bank")
                                val nominal = response.getJSONObject("data").get("nominal")
                                val ref1 = response.getJSONObject("data").get("ref1")
                                val ref2 = response.getJSONObject("data").get("ref2")
                                // showConfirmDialog reads these stored values back: nama_bank and
                                // nama_pelanggan fill the sheet's labels.
                                SharedPreferencesUtility(baseContext).save(
                                    "nama_pelanggan",
                                    namajson.toString()
                                )
                                SharedPreferencesUtility(baseContext).save(
                                    "nama_bank",
                                    nama_bank.toString()
                                )
                                SharedPreferencesUtility(baseContext).save(
                                    "kode_bank",
                                    kodebank.toString()
                                )
                                SharedPreferencesUtility(baseContext).save(
                                    "nominal",
                                    nominal.toString()
                                )
                                SharedPreferencesUtility(baseContext).save("ref1", ref1.toString())
                                SharedPreferencesUtility(baseContext).save("ref2", ref2.toString())
                                showConfirmDialog(
                                    bank_code,
                                    namabank,
                                    fee,
                                    queue,
                                    status
                                )
                            } else {
                                hidepDialog()
                                Toasty.warning(
                                    baseContext,
                                    "Mohon Maaf Fitur Transfer Antar Bank Masih Dalam Pengembangan!!",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } catch (e: JSONException) {
                            hidepDialog()
                            Toasty.warning(
                                baseContext,
                                "Silahkan coba beberapa saat lagi!.",
                                Toast.LENGTH_LONG
                            ).show()
                            e.printStackTrace()
                        }
                    }, Response.ErrorListener { error: VolleyError? ->
                        hidepDialog()
                        Toasty.warning(
                            baseContext,
                            "Silahkan coba beberapa saat lagi!.",
                            Toast.LENGTH_LONG
                        ).show()
                    })
                // 30 second timeout and one retry; with multiplier 1 Volley doubles the timeout
                // for the retry, to 60 seconds.
                jsonObjReq.setRetryPolicy(DefaultRetryPolicy(30000, 1, 1f))
                this.addToRequestQueue(jsonObjReq)
            } else {
                hidepDialog()
                Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            }
        } else {
            Toasty.warning(
                baseContext,
                "Masukan nomor rekening dan jumlah yang mau di transfer!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        }
    }

    /**
     * Rebuilds the grid from the cached "data_bank_json" array, keeping rows whose name contains
     * the search text regardless of case. For example "MAN" keeps "Bank Mandiri", and an empty
     * search keeps every row, since every string contains the empty string.
     */
    fun dataBank(search: String) {
        try {
            val json = JSONArray(
                SharedPreferencesUtility(baseContext).getValueString("data_bank_json")
            ) //memanggil variable dari sharepreference
            // An empty stored array leaves the previous list and adapter untouched. A malformed
            // entry throws and stops the loop, leaving listDataBank partly filled without
            // rebuilding the view.
            if (json.length() > 0) {
                listDataBank.clear()
                for (i in 0 until json.length()) {
                    val row = json.getJSONObject(i)
                    val data_listBank =
                        ListDataBank(
                            row.getString("bank_code"),
                            row.getString("name"),
                            row.getInt("fee"),
                            row.getInt("queue"),
                            row.getString("status")
                        )
                    if (row.getString("name").lowercase(Locale.getDefault())
                            .contains(search.lowercase(Locale.getDefault()))
                    ) {
                        listDataBank.add(data_listBank)
                    }
                }
                // Each rebuild passes the current markup and account text into a fresh adapter.
                initview(markupy!!, nomortujuan!!.text.toString(), search)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Tags the request with TAG and queues it on the lazily created queue from the getter
        // below.
        req.setTag(TAG)
        if (requestQueue != null) requestQueue!!.add<T>(req)
    }

    /**
     * Built once from the application context and reused for every request until onDestroy stops
     * it.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    /**
     * Each return to the screen, including the first one after onCreate, clears the stored filter
     * and shows the full list.
     */
    override fun onResume() {
        super.onResume()
        SharedPreferencesUtility(baseContext).save("search_query", "")
        dataBank("")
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
        // The null-safe call stops the queue only if a request created it, without creating one
        // here.
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Lays the banks out in a vertical staggered grid of three columns and swaps in a new adapter
     * over listDataBank. The adapter copies markupy and the account text at this moment, so later
     * changes show only after another dataBank call.
     */
    private fun initview(markupy: Int, rekening: String, search: String) {
        listView = this.findViewById<View>(R.id.listView) as RecyclerView
        listView!!.setLayoutManager(StaggeredGridLayoutManager(3, LinearLayoutManager.VERTICAL))
        val adapter =
            CustomAdapter(
                this,
                markupy,
                rekening,
                listDataBank
            )
        listView!!.adapter = adapter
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
    }

    /**
     * Scans the cached "markup_json" array and sets markupy from price_markup for each row whose
     * category matches; with several matches the last one wins. No match leaves markupy at its
     * previous value. A parse error, including a non-integer price_markup, is caught and returns
     * null, and assignments made before it stay in place.
     */
    fun markup(search: String): String? {
        return try {
            val json = JSONArray(
                SharedPreferencesUtility(baseContext).getValueString("markup_json")
            ) //memanggil variable dari sharepreference
            val arrayListProduct = JSONArray()
            for (i in 0 until json.length()) {
                val row = json.getJSONObject(i)
                // The search text is a regular expression and is matched case-sensitively against
                // the category as stored, while the caller has lowercased the search.
                val matches = Regex(search).containsMatchIn(row.getString("category"))
                if (matches) {
                    markupy = row.getString("price_markup").toInt()
                }
            }
            arrayListProduct.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Fills the confirm sheet from preferences written by cekNamaAkunBank and from the form
     * fields. With fee 6500, markupy 1000 and amount 50000, the sheet shows a price of 7,500 and a
     * total of 57,500, with grouping separators taken from the default locale.
     */
    private fun showConfirmDialog(
        kodebank: String,
        namabank: String,
        fee: Int,
        queue: Int,
        status: String
    ) {
        val view = layoutInflater.inflate(R.layout.sheet_confirm_transfer, null)
        val name = view.findViewById<View>(R.id.namabank) as TextView?
        name!!.text = SharedPreferencesUtility(baseContext).getValueString("nama_bank")
        (view.findViewById<View>(R.id.price) as TextView)
            .setText("Rp " + DecimalFormat("#,###").format((fee + markupy!!)))
        (view.findViewById<View>(R.id.account_name) as TextView)
            .setText(SharedPreferencesUtility(baseContext).getValueString("nama_pelanggan"))
        (view.findViewById<View>(R.id.rekening) as TextView)
            .setText(nomortujuan!!.text.toString())
        (view.findViewById<View>(R.id.jumlahtrf) as TextView).setText(
            "Rp " + DecimalFormat("#,###").format(
                jumlah!!.text.toString().toInt()
            )
        )
        // The amount text is captured here, and the confirm button passes this value, not the
        // field text at tap time.
        val jum = jumlah!!.text.toString()
        (view.findViewById<View>(R.id.totalbayar) as TextView).setText(
            "Rp " + DecimalFormat("#,###").format(
                markupy!! + fee + jum.toInt()
            )
        )
        // The note line is filled only when a note was typed, and the note is placed inside
        // emphasis and bold tags.
        if (berita!!.text.toString().isNotEmpty()) {
            val berita_trf = view.findViewById<View>(R.id.berita_trf) as MyTextView_Roboto_Regular?
            berita_trf!!.text = Html.fromHtml("<em>Berita transfer Anda: <b>" + berita!!.text + "</b></em>")
        }
        // The logo URL comes from the bank code, lowercased with spaces turned into underscores
        // and colons and slashes removed, then ".png"; code "BCA Syariah" gives "bca_syariah.png"
        // after the base link.
        Tools.displayImageOriginal(
            baseContext,
            view.findViewById<View>(R.id.logoOperator) as ImageView,
            Constants.LINK_LOGO_BANK + kodebank.lowercase(
                Locale.getDefault()
            ).replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        )
        val bank: FormTransferBank = this
        // Close only hides the sheet; the dismiss listener runs only on dismiss, so hiding keeps
        // mBottomSheetDialog set.
        view.findViewById<View>(R.id.bt_close)
            .setOnClickListener(View.OnClickListener { _: View? ->
                bank.mBottomSheetDialog!!.hide()
            })
        // Confirm dismisses the sheet, which nulls mBottomSheetDialog through the listener, then
        // opens checkout with the captured amount and the note as it reads at tap time.
        view.findViewById<View>(R.id.confirm)
            .setOnClickListener(View.OnClickListener { _: View? ->
                mBottomSheetDialog!!.dismiss()
                val nominal = jum.toInt()
                showDialogFullscreen(
                    kodebank,
                    namabank,
                    fee,
                    queue,
                    status,
                    nominal,
                    berita!!.text.toString()
                )
            })
        mBottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        mBottomSheetDialog!!.setContentView(view)
        mBottomSheetDialog!!.show()
        mBottomSheetDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mBottomSheetDialog!!.setOnDismissListener { dialog: DialogInterface? ->
            mBottomSheetDialog = null
        }
    }

    /**
     * Starts CheckOutTransfer, rather than showing a dialog, with the row values, amount, note,
     * markup and account number as extras; the fee goes under "price" without the markup added.
     */
    private fun showDialogFullscreen(
        kodebank: String,
        namabank: String,
        fee: Int,
        queue: Int,
        status: String,
        jumlah: Int,
        berita: String
    ) {
        val intent = Intent(baseContext, CheckOutTransfer::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
            .putExtra("kodebank", kodebank)
            .putExtra("namabank", namabank)
            .putExtra("price", fee)
            .putExtra("jumlah", jumlah)
            .putExtra("queue", queue)
            .putExtra("status", status)
            .putExtra("berita", berita)
            .putExtra("markupy", markupy!!)
            .putExtra("nomortujuan", nomortujuan!!.text.toString())
        startActivity(intent)
    }

    private fun getContact() {
        // Create an intent to "pick" data from a specified (Data) URI.
        // This implicitly calls a built-in Contacts app in which to retrieve a contact.
        val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        pickContactIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE // Show user only contacts w/ phone numbers
        // The chosen contact comes back through onActivityResult.
        startActivityForResult(pickContactIntent, PICK_CONTACT)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Answers permission request code 11 only: a grant reopens the contact picker, and a
        // denial does nothing.
        if (requestCode == 11) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getContact()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 9999 with RESULT_OK carries speech recognition results; the first non-empty result
        // is put into the search view and submitted, which runs onQueryTextSubmit.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            var spokenText: String? = ""
            if (results != null && results.size > 0) {
                spokenText = results[0]
                if (!TextUtils.isEmpty(spokenText)) searchView!!.setQuery(spokenText, true)
            }
        } else {
            // Every other request code lands here, so any OK result is read as a picked contact,
            // and result code 99 as a number returned under "NOMOR".
            super.onActivityResult(requestCode, resultCode, data)
            if (resultCode == RESULT_OK) {
                val contactData = data!!.data
                // Two queries on the same contact URI: one for the phone number column, one with
                // all columns for the display name.
                val c = contentResolver.query(
                    contactData!!,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                    null,
                    null,
                    null
                )
                val d = contentResolver.query(
                    contactData,
                    null,
                    null,
                    null,
                    null
                )
                c!!.moveToFirst()
                d!!.moveToFirst()
                val num = c.getString(
                    c.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )
                )
                val names = d.getString(
                    d.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    )
                )
                c.close()
                d.close()
                // Strips plus signs, spaces and dashes, then rewrites to a leading 0: "+62
                // 812-345" becomes "62812345" and then "0812345". firstDigit is taken before that
                // rewrite, so only a number that already began with 8, such as "81234", becomes
                // "081234".
                var number = num.replace("+", "").replace(" ", "").replace("-", "")
                var prefix = number.substring(0, 2)
                val firstDigit = number.substring(0, 1)
                if ((prefix == "62")) {
                    val withoutCode = number.substring(2)
                    number = "0$withoutCode"
                }
                if ((firstDigit == "8")) {
                    number = "0$number"
                }
                // The field ends up holding the number with the cursor at its end; each of these
                // edits goes through the delayed watcher set in onCreate.
                nomortujuan!!.setText(number)
                nomortujuan!!.setText("")
                if (!TextUtils.isEmpty(number)) nomortujuan!!.append(number)
                super.onActivityResult(requestCode, resultCode, data)
            } else if (resultCode == 99) {
                // Result code 99 hands back a number under the "NOMOR" extra, which is written
                // into the account field as it is.
                val value = data!!.getStringExtra("NOMOR")
                nomortujuan!!.setText(value)
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.top_menu_trf_bank, menu)
        val item = menu.findItem(R.id.action_search)
        // searchView is already set by onCreate when the menu is built; binding it to
        // action_search lets that toolbar item open the search.
        searchView!!.setMenuItem(item)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The history item opens HistoriTransaksiBank, and the call still falls through to super
        // for every item.
        if (id == R.id.history) {
            startActivity(Intent(baseContext, HistoriTransaksiBank::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar", "Histori transfer bank"))
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onBackPressed() {
        // With search open, back reloads the stored filter and closes the search instead of
        // leaving; closing also triggers onSearchViewClosed, which reloads again and shows the
        // form card.
        if (searchView!!.isSearchOpen) {
            dataBank(SharedPreferencesUtility(baseContext).getValueString("search_query")!!)
            searchView!!.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Binds each bank to an item_bank view, showing the fee with markupy added: fee 6500 and
     * markup 1000 display "Fee ( 7,500 )". The item count follows the list shared with the
     * activity.
     */
    class CustomAdapter(
        var context: Context,
        val markupy: Int,
        val rekening: String,
        val listDataBank: List<ListDataBank>
    ) : RecyclerView.Adapter<CustomAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_bank, viewGroup, false)
            )
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.Tampilkan(listDataBank[position])
        }

        override fun getItemCount(): Int {
            return listDataBank.size
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Bank names are rendered as HTML, so tags inside a name are interpreted rather than
             * shown as text.
             */
            fun Tampilkan(produk: ListDataBank) {
                (itemView.findViewById<View>(R.id.product_name) as TextView)
                    .text = Html.fromHtml(produk.name)
                (itemView.findViewById<View>(R.id.price) as TextView).text =
                    "Fee ( " + DecimalFormat("#,###").format((produk.fee + markupy)) + " )"
                Tools.displayImageOriginal(
                    itemView.context,
                    itemView.findViewById<View>(R.id.logoOperator) as ImageView,
                    Constants.LINK_LOGO_BANK + produk.bank_code.lowercase(Locale.getDefault())
                        .replace(" ", "_")
                        .replace(":", "")
                        .replace("/", "") + ".png"
                )
                // A tap starts the account check only when the item's context is this activity,
                // and the row's values become cekNamaAkunBank's arguments.
                itemView.setOnClickListener(View.OnClickListener { view: View? ->
                    if (itemView.context is FormTransferBank) {
                        (itemView.context as FormTransferBank).cekNamaAkunBank(
                            produk.bank_code,
                            produk.name,
                            produk.fee,
                            produk.queue,
                            produk.status
                        )
                    }
                })
            }
        }
    }

}
