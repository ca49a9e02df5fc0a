// Stand-in for Firebase's FirebaseApp (firebase-common; no registry serves it): holds the
// application context that the other Firebase stand-ins need, taken from the process's current
// application.
package com.google.firebase;

import android.app.Application;
import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * A new application context (a new process, or a new test) gets a new app, so state kept by
     * the stand-ins never outlives the application it belongs to.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new FirebaseApp(applicationContext);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        // Firebase's getInstance throws unless the default app was already initialized, but this
        // stub first initializes itself from the process's current application.
        final Application current = currentApplication();
        if (current != null) {
            initializeApp(current);
        }
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
