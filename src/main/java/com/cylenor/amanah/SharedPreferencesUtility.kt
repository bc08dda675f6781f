package com.cylenor.amanah

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own key-value store (session, balance, cached catalogues). It is a file of its own, so
 * clearing it leaves the "PREFERENCE" file (isFirstRun) as it is.
 */
class SharedPreferencesUtility(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /** null when the key was never saved. */
    fun getValueString(key: String): String? = prefs.getString(key, null)

    fun getValueInt(key: String): Int = prefs.getInt(key, 0)

    fun clearSharedPreference() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val PREFS_NAME = "amanah"
    }
}
