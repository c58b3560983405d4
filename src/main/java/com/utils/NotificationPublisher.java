/*
 * A broadcast receiver that shows the Notification carried in the intent's "notification" extra.
 * The "notification-id" string is read but only passed to logging, and every notification is
 * posted under id 0, so each one replaces the one shown before it.
 */
package com.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    private final boolean mDebugMode = false;

    public NotificationPublisher() {
    }

    /**
     * Has an empty body, yet callers still build their message strings, so intent.toUri and
     * notification.toString run on every broadcast.
     */
    private void _log(String string) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        String notification_id = intent.getStringExtra(NOTIFICATION_ID);

        _log("showLocalNotification intent=" + intent.toUri(0));
        _log("showLocalNotification id=" + notification_id + " data = " + notification.toString());

        // A fixed id of 0 means only the latest notification from this receiver stays visible.
        notificationManager.notify(0, notification);

    }

}
