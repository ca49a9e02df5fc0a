/*
 * Turns incoming push messages into a notification. onMessageReceived logs an analytics event and
 * drops messages whose city_id differs from the app's city. It copies every data field into extras
 * for MainActivity and posts one notification on the admin channel, with optional Play Store and
 * web-link buttons. notificationManager is assigned inside onMessageReceived before
 * createAdminChannel uses it, and onNewToken stores each refreshed token in AppSettings.
 */
package ua.in.citybus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Used both when the channel is created on Android O and later and by the builder on all
     * versions.
     */
    private static final String CHANNEL_ADMIN = "admin_channel";
    /**
     * Serves as the notification id and as the request code of the dismiss and button intents, so
     * each new message replaces the previous notification.
     */
    private static final int REQUEST_CODE = 1206;
    private NotificationManager notificationManager;

    /**
     * Sends a broadcast to NotificationDismissedReceiver when the user removes the notification;
     * notificationId becomes the request code.
     */
    private PendingIntent createDismissIntent(Context context, int notificationId)
    {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Created on every message; the platform accepts a repeat call with the same channel id.
     */
    private void createAdminChannel()
    {
        CharSequence adminChannelName = getString(R.string.notifications_admin_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);

        NotificationChannel adminChannel = new NotificationChannel(CHANNEL_ADMIN, adminChannelName, NotificationManager.IMPORTANCE_LOW);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (notificationManager != null)
        {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        FirebaseAnalytics.getInstance(this).logEvent("notification_received", null);
        Map<String, String> messageData = remoteMessage.getData();
        String cityId = messageData.get("city_id");
        // Messages without city_id reach every city. A present value must parse as a long, or
        // parseLong throws NumberFormatException.
        if (cityId != null)
        {
            long cityIdLong = Long.parseLong(cityId);
            long appCityId = AppSettings.getCityId();
            if (appCityId != cityIdLong)
            {
                return;
            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which then receives the
        // extras through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle newBundle = new Bundle();
        Set<String> keySet = messageData.keySet();
        // Every data field, including title and message, becomes a string extra.
        for (String key : keySet)
        {
            newBundle.putString(key, messageData.get(key));
        }
        intent.putExtras(newBundle);
        // UPDATE_CURRENT replaces the extras of an earlier pending intent with request code 0;
        // ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createAdminChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ADMIN)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(messageData.get("title"))
                .setContentText(messageData.get("message"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createDismissIntent(this, REQUEST_CODE));
        // Only the exact string "true" adds the Play Store button.
        if ("true".equals(messageData.get("play_button")))
        {
            // Both buttons share REQUEST_CODE but have different data URIs, so they remain
            // separate pending intents.
            PendingIntent playMarketPendingIntent = PendingIntent.getActivity(this, REQUEST_CODE,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CityBusApplication.getInstance().getPackageName())), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_google_play_notification, getString(R.string.notifications_google_play_button), playMarketPendingIntent);
        }
        // The link button needs both a label and a URL.
        if (messageData.get("button_name") != null && messageData.get("button_url") != null)
        {
            PendingIntent pendingIntentOpenWebPage = PendingIntent.getActivity(this, REQUEST_CODE,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(messageData.get("button_url"))), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_open_in_new, messageData.get("button_name"), pendingIntentOpenWebPage);
        }
        notificationManager.notify(REQUEST_CODE /* ID of notification */, builder.build());
    }

    @Override
    public void onNewToken(String refreshedToken)
    {
        // The token is stored before the superclass is called.
        AppSettings.setToken(refreshedToken);
        super.onNewToken(refreshedToken);
    }
}
