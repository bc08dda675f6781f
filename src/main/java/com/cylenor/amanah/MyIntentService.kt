/*
 * On ACTION_SEND_TEST_MESSAGE, broadcasts an intent for the DISPLAY_MESSAGE action with a fixed
 * message extra; null intents and other actions do nothing.
 */
package com.cylenor.amanah

import android.app.IntentService
import android.content.Intent

class MyIntentService : IntentService("MyIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            when (intent.action) {
                ACTION_SEND_TEST_MESSAGE -> {

                    // Implicit broadcast, received by whatever registers for this action.
                    val notification = Intent("com.cylenor.amanah.DISPLAY_MESSAGE")
                    notification.putExtra("message", "news")
                    baseContext.sendBroadcast(notification)
                }
            }
        }
    }
    companion object {
        const val ACTION_SEND_TEST_MESSAGE = "ACTION_SEND_TEST_MESSAGE"
        const val EXTRA_MINUTES = "EXTRA_MINUTES"
    }
}
