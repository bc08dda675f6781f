package com.cylenor.amanah.util

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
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
     * Google Play's in-app update check: when Play has an update that may be installed as an immediate update,
     * Play's update flow starts from activity. Where Play can't be reached, the request fails and nothing is shown.
     */
    @JvmStatic
    fun checkGooglePlayUpdate(activity: Activity) {
        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                appUpdateManager.startUpdateFlowForResult(info, activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), UPDATE_REQUEST_CODE)
            }
        }
    }

    private const val UPDATE_REQUEST_CODE = 530

    /** e.g. 17 Dec 2026 */
    @JvmStatic
    fun getFormattedDateSimple(dateTime: Long?): String =
        SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(dateTime ?: 0L))
}
