/*
 * Stateless receiver: every delivered intent logs one analytics event that has no parameters.
 */
package ua.in.citybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Receives the delete intent of a push notification and logs the dismissal.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent and its extras are never read, so every dismissal is counted the same.
        FirebaseAnalytics.getInstance(context).logEvent("notification_dismissed", null);
    }
}
