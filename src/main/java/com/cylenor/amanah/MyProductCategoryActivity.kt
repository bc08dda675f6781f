/*
 * Lists product categories with the markup ("laba") the user has set for each. dataListCategory
 * posts the session body and refills the shared list in place. It runs on every onResume and on
 * each pull-to-refresh. The adapter is created once in onCreate over that same list, so after each
 * load only a notifyDataSetChanged is needed. A reported error shows the backend's "keterangan",
 * and a network failure shows a generic toast.
 */
package com.cylenor.amanah

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.adapter.MyProductCategoryAdapter
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.sessionBody
import com.cylenor.amanah.model.MyProductCategoryModel
import com.cylenor.amanah.util.titleBar
import es.dmoral.toasty.Toasty
import org.json.JSONException

/** Lists the product categories with the markup the user adds for downlines; a row tap edits it. */
class MyProductCategoryActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private val listCategory = ArrayList<MyProductCategoryModel>()
    /**
     * Nullable, and accessed with ?. throughout, even though onCreate assigns it before any load.
     */
    var swiperefresh: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_product_category)
        titleBar(intent.getStringExtra("titlebar"))
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter holds a reference to listCategory itself, so refills of that list show up
        // after notifyDataSetChanged.
        recyclerView.adapter = MyProductCategoryAdapter(this, listCategory)
        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh?.setOnRefreshListener { dataListCategory() }
    }

    /**
     * Loading in onResume rather than onCreate also covers the first display, and it refreshes the
     * list each time the user comes back, for example after editing a markup.
     */
    override fun onResume() {
        super.onResume()
        dataListCategory()
    }

    /**
     * Each call builds a new request queue. Overlapping calls, such as a pull during the onResume
     * load, each clear and refill the same list.
     */
    fun dataListCategory() {
        val request = JsonObjectRequest(Request.Method.POST, Constants.METHOD_GET_DATA_EDIT_MARKUP, sessionBody(baseContext), { response ->
            swiperefresh?.isRefreshing = false
            try {
                // The error flag is compared as text. Any other value shows the backend's message
                // and keeps the old rows.
                if (response.getString("error") == "false") {
                    val array = response.getJSONArray("data")
                    listCategory.clear()
                    for (i in 0 until array.length()) {
                        val row = array.getJSONObject(i)
                        // The markup is kept as the string the backend sent.
                        listCategory.add(MyProductCategoryModel(row.getString("category"), row.getString("laba")))
                    }
                    // ?. is used because the adapter was set in onCreate; the whole list is
                    // redrawn, not individual rows.
                    recyclerView.adapter?.notifyDataSetChanged()
                } else {
                    Toasty.warning(baseContext, response.getString("keterangan"), Toast.LENGTH_LONG, true).show()
                }
            } catch (e: JSONException) {
                // A parse error only logs. Rows added before the failing one stay in the list but
                // are not redrawn until the next notify.
                e.printStackTrace()
            }
        }, {
            swiperefresh?.isRefreshing = false
            Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
        })
        Volley.newRequestQueue(applicationContext).add(request)
    }
}
