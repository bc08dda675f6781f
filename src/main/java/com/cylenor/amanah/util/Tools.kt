package com.cylenor.amanah.util

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Tools {
    /** Loads the image at url into img, fetched anew each time. */
    @JvmStatic
    fun displayImageOriginal(ctx: Context, img: ImageView?, url: String) {
        if (img == null) return
        Glide.with(ctx).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(img)
    }

    /** Loads the image at url into img, from the cache when it holds it. */
    @JvmStatic
    fun displayImageOriginalCache(ctx: Context, img: ImageView?, url: String) {
        if (img == null) return
        Glide.with(ctx).load(url).into(img)
    }

    /**
     * Google Play's in-app update check. Play's update service can't be had here, and the app tells of a newer
     * version itself (the backend's versiapp and the update sheet of MainActivity), so this finds nothing to do.
     */
    @JvmStatic
    fun checkGooglePlayUpdate(activity: Activity) {
    }

    /** e.g. 17 Dec 2026 */
    @JvmStatic
    fun getFormattedDateSimple(dateTime: Long?): String =
        SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(dateTime ?: 0L))
}
