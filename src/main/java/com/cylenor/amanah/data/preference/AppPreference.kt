/*
 * Wraps the private "app_preference" file as one shared instance built on the application context.
 * Booleans and ints are stored as they are, and string lists are stored as one JSON array string.
 * Writes use apply(), so this instance reads them back at once while the disk write finishes
 * later.
 */
package com.cylenor.amanah.data.preference

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Scanner settings (flash, focus, camera) and the list of scanned codes. */
class AppPreference private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_preference", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun setInteger(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /** An empty list when nothing was saved under key. */
    fun getStringArray(key: String): MutableList<String> {
        // The "[]" default makes an unsaved key an empty list. A stored value that is not a JSON
        // array makes the JSONArray constructor throw JSONException.
        val array = JSONArray(prefs.getString(key, "[]"))
        return MutableList(array.length()) { array.getString(it) }
    }

    fun setStringArray(key: String, list: MutableList<String>) {
        prefs.edit().putString(key, JSONArray(list).toString()).apply()
    }

    companion object {
        private var instance: AppPreference? = null

        fun getInstance(context: Context): AppPreference? {
            // The application context is kept rather than the caller's, so the singleton never
            // holds on to an activity.
            if (instance == null) instance = AppPreference(context.applicationContext)
            return instance
        }
    }
}
