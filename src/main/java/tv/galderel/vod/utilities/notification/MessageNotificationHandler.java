/*
 * Posts text notifications through the system NotificationManager from one shared instance.
 * getInstance creates that instance on the first call and keeps the application context rather
 * than the caller's. showNotification makes sure the channel exists on Android O and later, builds
 * the notification, and attaches a tap action that launches the app. Posting again with the same
 * id replaces the earlier notification.
 */
package tv.galderel.vod.utilities.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Shows plain text notifications (programme reminders) while the app is in the background. */
public class MessageNotificationHandler {
    private static final String CHANNEL_ID = "reminders";
    private static final String CHANNEL_NAME = "Reminders";
    private static MessageNotificationHandler instance;
    private final Context context;

    private MessageNotificationHandler(Context context) {
        // Falls back to the given context only when it returns no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MessageNotificationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new MessageNotificationHandler(context);
        }
        return instance;
    }

    /** Shows (or replaces) the notification with the given id; tapping it opens the app. */
    public void showNotification(int id, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; the system does not create a second channel for an id it already
            // has.
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Uses the platform's reminder drawable when the app entry has no icon, since a small icon
        // is required.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_popup_reminder;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The request code is the notification id, so FLAG_UPDATE_CURRENT refreshes the intent
            // of the matching notification; FLAG_IMMUTABLE is added from API 23, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, flags));
        }
        manager.notify(id, builder.build());
    }
}
