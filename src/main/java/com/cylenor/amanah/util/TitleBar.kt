package com.cylenor.amanah.util

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.cylenor.amanah.R

/** Fills a title bar (txt, backButton, as include_toolbar has them): the title; back ends the screen. */
fun Activity.titleBar(title: String?) {
    findViewById<TextView>(R.id.txt).text = title ?: ""
    findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
}
