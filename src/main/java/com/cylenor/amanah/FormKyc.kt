/*
 * Runs a form screen that gathers store and identity details plus a four-level region choice
 * (provinsi, kabupaten, kecamatan, kelurahan), then hands every value to postDataKyc when the edit
 * button is pressed. Each region spinner is filled by a Volley GET of a JSON array of id/nama
 * objects, and picking an entry loads the next level's file named by that entry's id. This makes a
 * cascade in which each selection replaces the list below it. Parallel Id/Name lists keep spinner
 * positions and ids in step, and one shared request queue serves every load until onDestroy stops
 * it.
 */
package com.cylenor.amanah

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.app.postDataKyc
import com.cylenor.amanah.config.Config
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity behind activity_form_kyc; it keeps the chosen region names and ids in fields so the
 * submit handler can read them.
 */
@Suppress("NAME_SHADOWING")
class FormKyc : AppCompatActivity() {

    /**
     * First-level list address, built from REGIONS when the activity is constructed; onCreate
     * loads it once.
     */
    var URL = REGIONS + "provinsi.json"
    /**
     * Each Id list runs parallel to its Name list: index 0 is the placeholder pair ("0", "Pilih
     * …"), and index i+1 holds the i-th JSON entry, so a spinner position indexes both lists
     * directly.
     */
    var ProvinsiId : ArrayList<String>? = null
    var ProvinsiName : ArrayList<String>? = null
    var KabupatenId : ArrayList<String>? = null
    var KabupatenName : ArrayList<String>? = null
    var KecamatanId : ArrayList<String>? = null
    var KecamatanName : ArrayList<String>? = null
    var KelurahanId : ArrayList<String>? = null
    var KelurahanName : ArrayList<String>? = null

    /**
     * Ids of the current selections; each one names the JSON file loaded for the next level down.
     */
    var id_provinsinya : String? = null
    var id_kabupatennya : String? = null
    var id_kecamatan : String? = null
    var id_kelurahan : String? = null

    var provinsi : Spinner? = null
    var kabupaten : Spinner? = null
    var kecamatan : Spinner? = null
    var kelurahan : Spinner? = null
    var namatoko : AppCompatEditText? = null
    var namaktp : AppCompatEditText? = null
    var ibukandung : AppCompatEditText? = null
    var alamatktp : AppCompatEditText? = null
    var tgllahir : AppCompatEditText? = null
    var jeniskelaminnya : String? = null

    /**
     * Display names of the current selections; these, not the ids, are what the submit handler
     * sends.
     */
    var provinsinya : String? = null
    var kabupatennya : String? = null
    var kecamatannya : String? = null
    var kelurahannya : String? = null

    /**
     * Set to the activity itself at the start of onCreate and later passed to postDataKyc.
     */
    private lateinit var context : Context
    private lateinit var pDialog: ProgressDialog
    /** One queue for every region list this form loads, made on the first load and stopped at destroy. */
    private var mRequestQueue: RequestQueue? = null

    var txt: TextView? = null
    var backButton: ImageView? = null

    /**
     * dateFormatterview renders the picked birth date into tgllahir; that rendered text is what
     * gets submitted.
     */
    private lateinit var dateFormatter: SimpleDateFormat
    private lateinit var dateFormatterview: SimpleDateFormat


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_kyc)

        this.context = this

        this.namatoko = findViewById<View>(R.id.namatoko) as AppCompatEditText
        this.namaktp = findViewById<View>(R.id.namaktp) as AppCompatEditText
        this.ibukandung = findViewById<View>(R.id.ibukandung) as AppCompatEditText

        // The region lists are created before any response can arrive, because the load callbacks
        // dereference them with !! and would throw if they were null.
        this.ProvinsiId = ArrayList()
        this.ProvinsiName = ArrayList()
        this.provinsi = findViewById<View>(R.id.provinsi) as Spinner

        // The four loads run asynchronously; their callbacks are delivered on the main thread
        // after onCreate returns, so every list and spinner assigned below already exists by then.
        this.loadSpinnerDataProvinsi(URL)
        // The lower levels start from blank.json, so they hold only their placeholder until a
        // parent is picked.
        this.loadSpinnerDataKabupaten(REGIONS + "blank.json")
        this.loadSpinnerDataKecamatan(REGIONS + "blank.json")
        this.loadSpinnerDataKelurahan(REGIONS + "blank.json")

        // Picking a province stores its name and id and reloads the kabupaten list; choosing the
        // placeholder at position 0 gives id "0" and so requests kabupaten/0.json.
        provinsi!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                provinsinya = provinsi!!.getItemAtPosition(provinsi!!.selectedItemPosition).toString()
                // The position lines up with ProvinsiId because both lists carry the same leading
                // placeholder. For example, a response of two provinces gives ids ["0", a, b], and
                // position 2 yields b.
                this@FormKyc.id_provinsinya = ProvinsiId!![position]

                this@FormKyc.loadSpinnerDataKabupaten(REGIONS + "kabupaten/${this@FormKyc.id_provinsinya}.json");
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        this.KabupatenId = ArrayList()
        this.KabupatenName = ArrayList()
        this.kabupaten = findViewById<View>(R.id.kabupaten) as Spinner

        // Same pattern as the province spinner, one level down: the selection fills the kabupaten
        // fields and reloads the kecamatan list.
        kabupaten!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                kabupatennya = kabupaten!!.getItemAtPosition(kabupaten!!.selectedItemPosition).toString()
                this@FormKyc.id_kabupatennya = KabupatenId!![position]

                this@FormKyc.loadSpinnerDataKecamatan(REGIONS + "kecamatan/${this@FormKyc.id_kabupatennya}.json");
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        this.KecamatanId = ArrayList()
        this.KecamatanName = ArrayList()
        this.kecamatan = findViewById<View>(R.id.kecamatan) as Spinner

        // A kecamatan choice stores its name and id and reloads the kelurahan list from that id's
        // file.
        kecamatan!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                kecamatannya = kecamatan!!.getItemAtPosition(kecamatan!!.selectedItemPosition).toString()
                this@FormKyc.id_kecamatan = KecamatanId!![position]

                this@FormKyc.loadSpinnerDataKelurahan(REGIONS + "kelurahan/${this@FormKyc.id_kecamatan}.json");
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        this.KelurahanId = ArrayList()
        this.KelurahanName = ArrayList()
        this.kelurahan = findViewById<View>(R.id.kelurahan) as Spinner

        // The kelurahan is the last level, so selecting one only records its name and id and loads
        // nothing further.
        kelurahan!!.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                kelurahannya = kelurahan!!.getItemAtPosition(kelurahan!!.selectedItemPosition).toString()
                this@FormKyc.id_kelurahan = KelurahanId!![position]

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        alamatktp = findViewById<View>(R.id.alamatktp) as AppCompatEditText

        tgllahir = findViewById<View>(R.id.tgllahir) as AppCompatEditText

        dateFormatter = SimpleDateFormat("yyyy-MM-dd",Locale.US)
        dateFormatterview = SimpleDateFormat("dd MMM yyyy",Locale.US)

        // Tapping the birth-date field opens the date picker rather than relying on typed input.
        tgllahir!!.setOnClickListener { showTanggal() }

        val jeniskelaminArray = resources.getStringArray(R.array.jeniskelamin)

        val spinner =  findViewById<Spinner>(R.id.jeniskelamin)
        // The gender spinner is wired only if the layout contains it; otherwise jeniskelaminnya
        // stays null.
        if (spinner != null) {
            val adapter_jeniskelamin = ArrayAdapter(this,R.layout.spiner_item_jeniskelamin, jeniskelaminArray)
            spinner.adapter = adapter_jeniskelamin

            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The chosen label is read from the same resource array that backs the
                    // adapter, so position maps straight to the text.
                    jeniskelaminnya = jeniskelaminArray[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        initToolbar()
        initpDialog()

        (findViewById<View>(R.id.edit) as Button).setOnClickListener{
            showpDialog()

            // Every value goes through toString(), so a selection never made is sent as the text
            // "null"; the three leading "null" arguments are passed as literal strings.
            postDataKyc(this.context,this.pDialog,"null","null","null",namatoko!!.text.toString(),namaktp!!.text.toString(),ibukandung!!.text.toString(),provinsinya.toString(),kabupatennya.toString(),kecamatannya.toString(),kelurahannya.toString(),alamatktp!!.text.toString(),tgllahir!!.text.toString(),jeniskelaminnya.toString())

        }



    }

    /**
     * Rebuilds the province list from the response: placeholder first, then each id/nama pair in
     * array order, then a new adapter over the list.
     */
    private fun loadSpinnerDataProvinsi(url : String){
        // Reuses the shared queue, or creates it and stores it on the first call; the other three
        // loaders share this line's logic.
        val queue : RequestQueue = mRequestQueue ?: Volley.newRequestQueue(applicationContext).also { mRequestQueue = it }
        val stringRequest = StringRequest(
                Request.Method.GET, url,
                { response ->

                    try {

                        // The list is cleared before anything is added, so a repeat load replaces
                        // the entries rather than appending to them.
                        this@FormKyc.ProvinsiId!!.clear()
                        this@FormKyc.ProvinsiName!!.clear()

                        this@FormKyc.ProvinsiId!!.add("0")
                        this@FormKyc.ProvinsiName!!.add("Pilih Provinsi")

                        // JSONArray throws JSONException if the body is not an array, and
                        // getString throws if an entry lacks "id" or "nama"; both cases land in
                        // the catch below, skipping the adapter assignment.
                        val jsonArray = JSONArray(response)

                        for (index in 0 until  jsonArray.length()){
                            val jsonObject : JSONObject = jsonArray.getJSONObject(index)

                            val id = jsonObject.getString("id")
                            val nama = jsonObject.getString("nama")

                            this@FormKyc.ProvinsiId!!.add(id)
                            this@FormKyc.ProvinsiName!!.add(nama)

                        }

                        // Inside the listener lambda, this still refers to the activity, so it
                        // serves as the adapter's context.
                        provinsi!!.adapter  = ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,this@FormKyc.ProvinsiName!!)

                    } catch (e: JSONException) {
                        // Parse failures are only printed; network errors are likewise only
                        // printed by the error listener, and the user sees no message.
                        e.printStackTrace()
                    }


                }, { error -> error.printStackTrace() })

        // Allows 30 seconds per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Mirrors loadSpinnerDataProvinsi for the kabupaten level, with its own placeholder and lists.
     */
    private fun loadSpinnerDataKabupaten(url : String){
        val queue : RequestQueue = mRequestQueue ?: Volley.newRequestQueue(applicationContext).also { mRequestQueue = it }
        val stringRequest = StringRequest(
                Request.Method.GET, url,
                { response ->

                    try {

                        this@FormKyc.KabupatenId!!.clear()
                        this@FormKyc.KabupatenName!!.clear()

                        this@FormKyc.KabupatenId!!.add("0")
                        this@FormKyc.KabupatenName!!.add("Pilih Kabupaten")

                        val jsonArray = JSONArray(response)

                        for (index in 0 until  jsonArray.length()){
                            val jsonObject : JSONObject = jsonArray.getJSONObject(index)

                            val id = jsonObject.getString("id")
                            val nama = jsonObject.getString("nama")

                            this@FormKyc.KabupatenId!!.add(id)
                            this@FormKyc.KabupatenName!!.add(nama)

                        }

                        kabupaten!!.adapter  = ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,this@FormKyc.KabupatenName!!)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                }, { error -> error.printStackTrace() })

        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Same as the kabupaten loader, except that names are uppercased before display.
     */
    private fun loadSpinnerDataKecamatan(url : String){
        val queue : RequestQueue = mRequestQueue ?: Volley.newRequestQueue(applicationContext).also { mRequestQueue = it }
        val stringRequest = StringRequest(
                Request.Method.GET, url,
                { response ->

                    try {

                        this@FormKyc.KecamatanId!!.clear()
                        this@FormKyc.KecamatanName!!.clear()

                        this@FormKyc.KecamatanId!!.add("0")
                        this@FormKyc.KecamatanName!!.add("Pilih Kecamatan")

                        val jsonArray = JSONArray(response)

                        for (index in 0 until  jsonArray.length()){
                            val jsonObject : JSONObject = jsonArray.getJSONObject(index)

                            val id = jsonObject.getString("id")
                            val nama = jsonObject.getString("nama")

                            this@FormKyc.KecamatanId!!.add(id)
                            // Locale.ROOT keeps the uppercasing independent of the device
                            // language, so letter mappings do not shift with locale.
                            this@FormKyc.KecamatanName!!.add(nama.uppercase(Locale.ROOT))

                        }

                        kecamatan!!.adapter  = ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,this@FormKyc.KecamatanName!!)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                }, { error -> error.printStackTrace() })

        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Last level of the cascade; it uppercases names like the kecamatan loader and triggers no
     * further load.
     */
    private fun loadSpinnerDataKelurahan(url : String){
        val queue : RequestQueue = mRequestQueue ?: Volley.newRequestQueue(applicationContext).also { mRequestQueue = it }
        val stringRequest = StringRequest(
                Request.Method.GET, url,
                { response ->

                    try {

                        this@FormKyc.KelurahanId!!.clear()
                        this@FormKyc.KelurahanName!!.clear()

                        this@FormKyc.KelurahanId!!.add("0")
                        this@FormKyc.KelurahanName!!.add("Pilih Kelurahan")

                        val jsonArray = JSONArray(response)

                        for (index in 0 until  jsonArray.length()){
                            val jsonObject : JSONObject = jsonArray.getJSONObject(index)

                            val id = jsonObject.getString("id")
                            val nama = jsonObject.getString("nama")

                            this@FormKyc.KelurahanId!!.add(id)
                            this@FormKyc.KelurahanName!!.add(nama.uppercase(Locale.ROOT))

                        }

                        kelurahan!!.adapter  = ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,this@FormKyc.KelurahanName!!)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                }, { error -> error.printStackTrace() })

        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Opens a date picker, builds a Calendar from the chosen day, and writes it into tgllahir in
     * "dd MMM yyyy" form.
     */
    private fun showTanggal(){
        val dpd = DatePickerDialog.newInstance { view, year, monthOfYear, dayOfMonth ->
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = year
            // monthOfYear is zero-based, as Calendar.MONTH expects, so 0 is January and prints as
            // "Jan".
            calendar[Calendar.MONTH] = monthOfYear
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            val selectedDate = calendar.timeInMillis
            // The Calendar keeps the current time of day, but the pattern shows only day, month
            // and year. For example, day 5 of month 0 prints as "05 Jan" followed by the year.
            tgllahir!!.setText(dateFormatterview.format(selectedDate))
        }
        dpd.setThemeDark(false)
        dpd.accentColor = resources.getColor(R.color.colorPrimaryDark)
        dpd.show(supportFragmentManager, "Datepickerdialog")
    }

    /**
     * Builds the non-cancelable loading dialog used during submit; it must run before showpDialog,
     * since pDialog is lateinit.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this,R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        pDialog.setCancelable(false)
    }

    /**
     * The isShowing guards make showing and hiding idempotent, so repeated calls do not stack or
     * fail.
     */
    protected fun showpDialog() {
        if (!pDialog.isShowing) pDialog.show()
    }

    protected fun hidepDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

    /**
     * Sets the header text and makes the custom back image close the activity.
     */
    private fun initToolbar() {
        txt = findViewById(R.id.txt)
        txt!!.text = "Form Upgrade"
        backButton = findViewById<View>(R.id.backButton) as ImageView

        backButton!!.setOnClickListener {
            this@FormKyc.finish()
        }
    }

    companion object {
        /** The region lists' folder: a setting (system property amanah.regions), by default on the backend. */
        val REGIONS: String = System.getProperty("amanah.regions", Config.BACKEND_URL + "api/v3/data_indonesia_json/")
    }

    /**
     * Inflates menu_done and returns true, so the menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_done, menu)
        return true
    }

    /**
     * The home item closes the screen, and any other item just toasts its title; in both cases the
     * result of the superclass handler is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle presses on the action bar menu items.
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT)
                    .show()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Stopping the shared queue halts its dispatchers, so queued region loads do not run after
        // the screen is gone.
        mRequestQueue?.stop()
        super.onDestroy()
    }

}
