/*
 * Handles two actions on the IntentService worker thread. For ACTION_SEND_TEST_MESSAGE it makes
 * sure the notification channel exists, posts an ongoing reminder that opens MainActivity with a
 * fromnotif extra, then cancels the alarm and reschedules it through MyAlarmManager 15 minutes
 * ahead, so each run leads to the next. For ACTION_LOCK_APP it cancels the alarm and copies the
 * set_status_lock_app preference into status_lock_app as yes or no.
 */
package com.cylenor.amanah

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle

import androidx.core.app.NotificationCompat

import java.util.Calendar

class MyIntentServiceNotifBar : IntentService("MyIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            when (intent.action) {

                ACTION_SEND_TEST_MESSAGE -> {

                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Channels exist only from API 26; repeated calls with the same id reuse the
                    // existing channel.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        val name:CharSequence = "Android Notif Channel APP BMedia"
                        val mChannel = NotificationChannel("channel_androidnotif_active_app_bmp", name, NotificationManager.IMPORTANCE_HIGH)
                        notificationManager.createNotificationChannel(mChannel);
                    }
                    // Set the notification contents
                    val i = Intent(baseContext, MainActivity::class.java)
                    var mBundle = Bundle()
                    mBundle.putString("fromnotif","notif")
                    i.putExtras(mBundle)
                    // Request code 0 plus FLAG_UPDATE_CURRENT makes every post reuse one
                    // PendingIntent and refresh its extras.
                    val pi = PendingIntent.getActivity(baseContext, 0, i, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    // The channel id must match the one created above, or the post is dropped on
                    // API 26 and later; the reminder is ongoing, so the user cannot swipe it away.
                    val notificationBuilder = NotificationCompat.Builder(baseContext, "channel_androidnotif_active_app_bmp")
                            .setContentIntent(pi)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                            .setTicker("notif starting")
                            .setOngoing(true)
                            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                            .setLights(Color.RED, 3000, 3000)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentTitle(SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan"))
                    notificationBuilder.setContentText("Hi ${SharedPreferencesUtility(baseContext).getValueString("fullname")}, Ayo tingkatkan lagi transaksi Anda.")

                    // A fixed id means each post replaces the previous reminder instead of adding
                    // another.
                    notificationManager.notify(25987000, notificationBuilder.build())

                    MyAlarmManager.cancelAlarm(baseContext)
                    // The next trigger is now plus 15 minutes, so a run at 10:00 schedules 10:15.
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.MINUTE, 15)
                    MyAlarmManager.setAlarmNotifBar(baseContext, calendar.timeInMillis, 15)
                }

                ACTION_LOCK_APP -> {

                    MyAlarmManager.cancelAlarm(baseContext)

                    // A missing value compares false, so status_lock_app becomes no.
                    if(SharedPreferencesUtility(baseContext).getValueString("set_status_lock_app").equals("yes")){
                        SharedPreferencesUtility(baseContext).save("status_lock_app","yes")
                    } else {
                        SharedPreferencesUtility(baseContext).save("status_lock_app","no")
                    }
                }
            }
        }
    }
    companion object {
        const val ACTION_SEND_TEST_MESSAGE = "ACTION_SEND_TEST_MESSAGE"
        const val ACTION_LOCK_APP = "ACTION_LOCK_APP"
        const val EXTRA_MINUTES = "EXTRA_MINUTES"
    }
}
