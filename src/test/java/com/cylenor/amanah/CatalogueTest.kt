package com.cylenor.amanah

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import com.android.volley.toolbox.Volley
import com.cylenor.amanah.app.LoadDataBank
import com.cylenor.amanah.app.LoadDataMarkupProduk
import com.cylenor.amanah.app.LoadDataPrefix
import com.cylenor.amanah.app.LoadDataPriceProdukLainnya
import com.cylenor.amanah.app.LoadDataPriceProdukPasca
import com.cylenor.amanah.app.LoadDataPriceProdukPrepaid
import com.cylenor.amanah.app.LoadDataPromo
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesUtility(context)

    @Before
    fun setUp() {
        Backend.url
        Backend.reset()
        // Loaders and getItems send the signed-in session, so prefs must hold it before they run.
        signIn()
    }

    @Test
    fun getItemsListsTheEndpointsArray() {
        // A bare Activity is enough: getItems only needs a Context, a Volley queue and the list it
        // fills.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = ListView(activity)
        getItems(activity, Volley.newRequestQueue(activity), list)
        Backend.idleUntil { list.adapter != null }
        val expected = Backend.state().getJSONArray("todo")
        assertEquals(expected.length(), list.adapter.count)
        assertEquals(expected.get(0).toString(), list.adapter.getItem(0))
    }

    @Test
    fun theDashboardRefreshSavesEachCatalogue() {
        LoadDataPriceProdukPrepaid(context)
        LoadDataPriceProdukPasca(context)
        LoadDataPriceProdukLainnya(context)
        LoadDataMarkupProduk(context)
        LoadDataPrefix(context)
        LoadDataBank(context)
        LoadDataPromo(context)
        // Each preference key maps to a field every row of that catalogue carries; row 0 having it
        // shows the saved JSON is the right catalogue and not empty.
        val keys = mapOf(
            "price_json_prepaid" to "buyer_sku_code", "price_json_pasca" to "admin",
            "price_json_produk_lainnya" to "buyer_sku_code", "markup_json" to "price_markup",
            "prefix" to "operator", "data_bank_json" to "bank_code", "promo" to "price"
        )
        // The seven loaders answer in any order, so the wait holds until all keys are present.
        Backend.idleUntil { keys.keys.all { prefs.getValueString(it) != null } }
        for ((pref, key) in keys) {
            val rows = JSONArray(prefs.getValueString(pref))
            assertTrue(pref, rows.length() > 0 && rows.getJSONObject(0).has(key))
        }
        val prepaid = JSONArray(prefs.getValueString("price_json_prepaid")).getJSONObject(0)
        // The booleans and numbers must survive as JSON booleans and numbers, not strings.
        assertTrue(prepaid.get("buyer_product_status") is Boolean)
        assertTrue(JSONArray(prefs.getValueString("data_bank_json")).getJSONObject(0).get("fee") is Int)
    }

    @Test
    fun theNewsAlarmBroadcastsNews() {
        val intent = Intent(context, MyIntentService::class.java).setAction(MyIntentService.ACTION_SEND_TEST_MESSAGE)
        // handleIntent runs onHandleIntent synchronously on the test thread.
        Robolectric.buildIntentService(MyIntentService::class.java, intent).handleIntent()
        // single() fails both when the broadcast is missing and when it is sent more than once.
        val sent = shadowOf(context).broadcastIntents.single { it.action == "com.cylenor.amanah.DISPLAY_MESSAGE" }
        assertEquals("news", sent.getStringExtra("message"))
    }
}
