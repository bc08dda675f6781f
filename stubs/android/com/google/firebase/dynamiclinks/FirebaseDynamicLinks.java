/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), a Google service that
 * can't run here: the link is the data of the Intent that opened the screen (as when the link itself is
 * opened), and a Task that has already succeeded hands it over; with no data the result is null, as the
 * real library answers when there is no link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()));
    }
}
