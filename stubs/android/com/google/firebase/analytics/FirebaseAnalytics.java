// Stand-in for Firebase Analytics (firebase-analytics; no registry serves it): nothing is sent
// anywhere; events are kept in memory so that tests can read them back.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    /**
     * This stub has only a few event and parameter names; Firebase Analytics defines many more.
     */
    public static class Event {
        public static final String APP_OPEN = "app_open";
        public static final String SEARCH = "search";
    }

    public static class Param {
        public static final String DESTINATION = "destination";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ORIGIN = "origin";
        public static final String SEARCH_TERM = "search_term";
    }

    private static FirebaseAnalytics instance;

    private final Context applicationContext;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * One instance per application: a new application (a new test) starts with no events.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new FirebaseAnalytics(applicationContext);
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    /**
     * This stub ignores the property, whereas Firebase Analytics records it for the user.
     */
    public synchronized void setUserProperty(String name, String value) {
    }

    /**
     * Test access: the events logged in the current application, oldest first (name, params).
     */
    public static synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        if (instance == null) return new ArrayList<>();
        synchronized (instance) {
            return new ArrayList<>(instance.events);
        }
    }
}
