/*
 * Keeps favorite events in the default SharedPreferences, each under "favorite-" plus the event id
 * as Gson JSON, and ties a reminder alarm to each one. toggle flips the stored state, animates the
 * tapped view, schedules or cancels the reminder and updates the heart background, while
 * isFavorite only checks for the key. getFavorites rebuilds events from the stored JSON and keeps
 * those inside the date window held in EAPIEvents. The alarm's request code and the notification
 * id are both the event's int id, which is how cancelNotification finds them.
 */
package it.zalmelin.android.events001.home;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.api.EAPIClient;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEvents;
import it.zalmelin.android.events001.tracking.EAPITracking;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Favorites {

    /**
     * Scans every preference key and skips those without the prefix; an entry that is not a string
     * or fails to parse is silently left out.
     */
    public static ArrayList<EAPIEvent> getFavorites(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, Object> all = (HashMap<String, Object>) settings.getAll();
        ArrayList<EAPIEvent> events = new ArrayList<>();

        GregorianCalendar now = new GregorianCalendar();
        for (String key : all.keySet()) {
            if (key.startsWith("favorite-")) {
                try {
                    String bundle = (String) all.get(key);
                    EAPIEvent event = EAPIClient.sGson.fromJson(bundle, EAPIEvent.class);

                    // An event qualifies only with both dates set, a start strictly between
                    // nearestDateAllowed and fartherDateAllowed, and an end after lastCallDate;
                    // entries that fail stay stored but are not returned.
                    boolean eventQualifies = (
                            event.getStartDate() != null &&
                            event.getEndDate() != null &&
                            event.getStartDate().before(EAPIEvents.fartherDateAllowed) &&
                            event.getStartDate().after(EAPIEvents.nearestDateAllowed) &&
                            event.getEndDate().after(EAPIEvents.lastCallDate)
                    );

                    if (eventQualifies) {
                        events.add(event);
                    }

                } catch (Exception e) { }
            }
        }

        return events;
    }

    /**
     * Returns true only when the event was just added. The state is read once before writing, so
     * the notification, icon and tracking branches all act on the old state; any exception makes
     * it return false.
     */
    public static boolean toggle(EAPIEvent event, Context context, View view) {

        boolean addedToFavorites = false;

        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            String key = "favorite-"+event.getId();
            boolean currentlyFavorite = isFavorite(event, context);

            if (currentlyFavorite) {
                editor.remove(key);
            } else {
                editor.putString(key, EAPIClient.sGson.toJson(event));
            }

            // commit writes synchronously, so a following isFavorite already sees the new state.
            editor.commit();
            Favorites.doAnimation(context, view);

            if (!currentlyFavorite) {
                scheduleNotification(context, event);
            } else {
                cancelNotification(context, event);
            }

            // The old state picks the opposite icon: an event that was a favorite gets the
            // selectable heart, a newly added one the selected heart.
            int heartIcon = currentlyFavorite ? R.drawable.ic_heart_selectable : R.drawable.ic_heart_selected;
            view.setBackground(context.getDrawable(heartIcon));

            if (view != null) {
                if (currentlyFavorite) {
                    EAPITracking.didRemoveFavorite(event);
                } else {
                    EAPITracking.didAddFavorite(event);
                }
            }

            addedToFavorites = !currentlyFavorite;

        } catch (Exception e) {}

        return addedToFavorites;

    }

    /**
     * Grows the view to 1.6 times its size over 200 ms, then, through a 200 ms start delay,
     * shrinks it back over the next 100 ms, for a 300 ms pulse. Both sets start at once and rely
     * on that delay for their order.
     */
    public static void doAnimation(Context context, View view) {

        Animator scaleUpX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.6f);
        Animator scaleUpY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.6f);

        AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
        scaleUp.playTogether(scaleUpX, scaleUpY);
        scaleUp.start();

        Animator scaleDownX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f);
        Animator scaleDownY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f);

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.setStartDelay(200);
        scaleDown.setDuration(100).setInterpolator(new AccelerateDecelerateInterpolator());
        scaleDown.playTogether(scaleDownX, scaleDownY);
        scaleDown.start();

    }

    /**
     * Only checks that a string is stored under the event's key; it neither parses it nor applies
     * the date window used by getFavorites. Any exception yields false.
     */
    public static boolean isFavorite(EAPIEvent event, Context context) {
        boolean isFavorite = false;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String key = "favorite-"+event.getId();
            String bundle = settings.getString(key, null);
            isFavorite = (bundle != null);
        } catch (Exception e) {}
        return isFavorite;
    }

    public static void scheduleNotification(Context context, EAPIEvent event) {

        String title = event.getName();
        String body = context.getString(R.string.event_local_notification_hour_body);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
             .setSmallIcon(R.mipmap.ic_launcher)
             .setContentTitle(title)
             .setContentText(body);

        Notification notification = notificationBuilder.build();

        // The publisher receives the built notification along with its id and the event id as
        // extras.
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra("notification_id", event.getIntId());
        notificationIntent.putExtra("record_id", event.getId());
        notificationIntent.putExtra("notification", notification);

        // FLAG_CANCEL_CURRENT replaces an earlier pending broadcast with the same request code, so
        // adding an event again keeps one alarm with fresh extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                event.getIntId(),
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Two hours before the event starts
        long millis = event.getStartDate().getTimeInMillis();
        // 120 × 60 × 1000 = 7,200,000 ms.
        long futureInMillis = millis - (120 * 60 * 1000);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; a trigger time already past fires
        // right away, as happens for an event starting within two hours.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);

    }

    public static void cancelNotification(Context context, EAPIEvent event) {
        // Android ignores extras when matching pending intents, so the same component and request
        // code find the alarm set by scheduleNotification. A notification already shown with this
        // id is also removed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                event.getIntId(),
                new Intent(context, NotificationPublisher.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(event.getIntId());
    }

}
