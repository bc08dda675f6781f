/*
 * Fetches a JSON array by GET from a configurable endpoint and shows each element's text as a row
 * of a ListView. A network error shows the error text in a toast.
 */
package com.cylenor.amanah

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.cylenor.amanah.config.Config

import java.util.ArrayList

val ENDPOINT = System.getProperty("amanah.todo", Config.BACKEND_URL + "todo")
fun getItems(activity: Activity, queue: RequestQueue, listView: ListView) {
    val request = JsonArrayRequest(
        Request.Method.GET, ENDPOINT, null,
        Response.Listener { jsonArray ->
            var items: MutableList<String> = ArrayList<String>()

            for(i in 0 until jsonArray!!.length()) {
                // Each element becomes its toString(), so nested objects show as JSON text.
                items.add(jsonArray[i]!!.toString())
            }

            var adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items)
            // Each response installs a new adapter, replacing the previous rows.
            listView.adapter = adapter
        },
        Response.ErrorListener { error ->
            Toast.makeText(activity.applicationContext, error.toString(), Toast.LENGTH_SHORT).show()
        }
    )
    queue.add(request)
}
