/*
 * Robolectric tests for favorites. The first test taps the heart on a list row to store the event
 * under a favorite- key, schedule a reminder alarm and switch the icon. It then fires the alarm so
 * NotificationPublisher posts the reminder, and taps again to undo the key, the alarm and the
 * notification. The second test saves one current favorite and one that has already ended, and
 * checks that the favorites screen lists only the current one and opens its details on a tap.
 */
package it.zalmelin.android.events001.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import it.zalmelin.android.events001.EventDetailsActivity;
import it.zalmelin.android.events001.FavoritesActivity;
import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEvents;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class FavoritesTest extends AppTestBase {

    @Test
    public void theHeartSavesTheEventAndItsReminderAndASecondTapRemovesBoth() throws Exception {
        MainActivity activity = startMain();
        // Position 1 holds an event; its heart comes from a newly built row view for that
        // position.
        EAPIEvent event = (EAPIEvent) activity.listView.getItemAtPosition(1);
        View heart = activity.listView.getAdapter().getView(1, null, activity.listView).findViewById(R.id.btnFavoriteToggle);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        heart.performClick();
        // Each favorite is stored as JSON under "favorite-" plus the event id, so the saved string
        // contains the event's name.
        assertTrue(preferences.getString("favorite-" + event.getId(), "").contains(event.getName()));
        assertEquals(R.drawable.ic_heart_selected, shadowOf(heart.getBackground()).getCreatedFromResId());
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // The reminder fires two hours before the start: 2 × 60 × 60 × 1000 = 7,200,000 ms
        // earlier.
        assertEquals(event.getStartDate().getTimeInMillis() - 2 * 60 * 60 * 1000, reminder.triggerAtTime);
        assertEquals("favorite-add", lastLogged("favorite-add").name);

        // Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper
        // runs onReceive, which posts under the event's int id.
        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(event.getIntId());
        assertEquals(event.getName(), posted.extras.getString(Notification.EXTRA_TITLE));

        // A second tap clears the stored favorite, the pending alarm and the posted notification,
        // and switches the icon back.
        heart.performClick();
        assertFalse(preferences.contains("favorite-" + event.getId()));
        assertEquals(R.drawable.ic_heart_selectable, shadowOf(heart.getBackground()).getCreatedFromResId());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("favorite-remove", lastLogged("favorite-remove").name);
    }

    @Test
    public void theFavoritesScreenListsTheSavedEventsStillToComeAndOpensTheirDetails() throws Exception {
        MainActivity main = startMain();
        EAPIEvent event = listedEvent("Festa della birra artigianale");
        // toggle is called directly with a throwaway view, then a favorite that has already ended
        // is written straight into the preferences as JSON.
        Favorites.toggle(event, main, new View(main));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("favorite-old",
                "{\"_id\":\"old\",\"name\":\"Finito\",\"startTime\":\"2020-01-01T20:00:00.000Z\",\"endTime\":\"2020-01-01T23:00:00.000Z\"}").commit();

        main.findViewById(R.id.btnFavorites).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
        // Only the event still to come is listed; the ended one is left out.
        assertEquals(Arrays.asList(event.getName()), listedNames(favorites.favoritesView));
        assertTrue(Favorites.getFavorites(main).contains(event));

        // A still touch of 50 ms on row 0 counts as a tap, opening that favorite's details and
        // logging its name.
        touch(favorites.favoritesView, 0, 0, 50);
        assertEquals(EventDetailsActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
        assertEquals(event.getId(), EAPIEvents.lastSelectedEvent.getId());
        assertEquals(event.getName(), lastLogged("favorite-event-details").attributes.get("name"));

        favorites.closeTapped(null);
        assertTrue(favorites.isFinishing());
    }
}
