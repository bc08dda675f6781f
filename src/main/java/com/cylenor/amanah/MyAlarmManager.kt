package com.cylenor.amanah

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The app's alarms, each starting one of its services at the given time: the news pop-up (MyIntentService), the
 * reminder notification and the app lock (MyIntentServiceNotifBar). Setting one again replaces it.
 */
object MyAlarmManager {

    /** The news pop-up: MyIntentService broadcasts "news" to MainActivity. */
    fun setAlarm(context: Context, triggerAtMillis: Long, minutes: Int) =
        set(context, triggerAtMillis, news(context, minutes))

    /** The reminder notification; it sets itself again each time it is shown. */
    fun setAlarmNotifBar(context: Context, triggerAtMillis: Long, minutes: Int) =
        set(context, triggerAtMillis, notifBar(context, MyIntentServiceNotifBar.ACTION_SEND_TEST_MESSAGE, minutes))

    /** Locks the app (when the user has the lock on) a while after it was left. */
    fun setLockApp(context: Context, triggerAtMillis: Long, seconds: Int) =
        set(context, triggerAtMillis, notifBar(context, MyIntentServiceNotifBar.ACTION_LOCK_APP, seconds))

    /**
     * Cancels the one-shot alarms, the news pop-up and the lock. The reminder runs on until it is set again
     * (each pause of the dashboard sets it), so the lock firing does not stop it.
     */
    fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(news(context, 0))
        alarmManager.cancel(notifBar(context, MyIntentServiceNotifBar.ACTION_LOCK_APP, 0))
    }

    private fun set(context: Context, triggerAtMillis: Long, operation: PendingIntent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
    }

    private fun news(context: Context, minutes: Int) = PendingIntent.getService(context, 1,
        Intent(context, MyIntentService::class.java).setAction(MyIntentService.ACTION_SEND_TEST_MESSAGE)
            .putExtra(MyIntentService.EXTRA_MINUTES, minutes),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun notifBar(context: Context, action: String, value: Int) = PendingIntent.getService(context, 2,
        Intent(context, MyIntentServiceNotifBar::class.java).setAction(action)
            .putExtra(MyIntentServiceNotifBar.EXTRA_MINUTES, value),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
