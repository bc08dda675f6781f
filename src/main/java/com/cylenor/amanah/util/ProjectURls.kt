package com.cylenor.amanah.util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/** The application: keeps its context, so that code without one can reach the platform's preference files. */
class ProjectURls : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        private lateinit var context: Context

        fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            context.getSharedPreferences(name, mode)
    }
}
