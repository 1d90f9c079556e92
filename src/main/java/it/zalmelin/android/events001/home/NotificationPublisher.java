/*
 * Broadcast receiver that turns an alarm's intent into a posted notification, taking both the
 * notification and its id from the intent extras.
 */
package it.zalmelin.android.events001.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the reminder that Favorites.scheduleNotification hands to the alarm, under its
 * notification_id.
 */
public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra("notification");
        // A missing id defaults to 0; posting again under the same id replaces the earlier
        // notification instead of adding one.
        int id = intent.getIntExtra("notification_id", 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

}
