/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here; a Google
 * service that can't run here anyway). Values are the in-app defaults that setDefaultsAsync reads from an
 * XML resource in Remote Config's format (<defaultsMap><entry><key/><value/></entry>...). There is no
 * server: what the Remote Config console would publish is handed over with publish() (nothing at first),
 * and fetchAndActivate() activates it at once (true when that changed the active values). An active
 * value wins over the default; a key without either reads as "", as in the real library.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> console = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Reads the defaults from the app's XML resource (the real library gets its context from FirebaseApp). */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser xml = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("key".equals(xml.getName())) key = xml.nextText();
                else if ("value".equals(xml.getName()) && key != null) read.put(key, xml.nextText());
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (console) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** The values the console publishes from now on, in place of those before (an empty map: none). */
    public static void publish(Map<String, String> values) {
        synchronized (console) {
            console.clear();
            console.putAll(values);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        synchronized (console) {
            boolean changed = !active.equals(console);
            active.clear();
            active.putAll(console);
            return Tasks.forResult(changed);
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        synchronized (console) {
            String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
            return new FirebaseRemoteConfigValue(value == null ? "" : value);
        }
    }
}
