// The app's start (README): runs the events server stand-in on a free local port and opens
// MainActivity in its host, Robolectric, with the location permission granted and a last known fix
// near the data; once the first pages are in it prints what the list shows, then exits. Run with
// -Dtest=Launcher; the test run leaves it out.
package it.zalmelin.android.events001;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import eventsserver.EventsServer;
import it.zalmelin.android.events001.home.EAPIEventAdapter;
import it.zalmelin.android.events001.home.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A JUnit test run by Robolectric's runner, so the activity below lives in Robolectric's simulated
 * Android.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Piazza Duomo, Trento: the centre of the stand-in's data. */
    public static final double LAT = 46.0679, LON = 11.1211;

    @Test
    public void start() throws Exception {
        EventsServer server = new EventsServer("stubs/events.json");
        System.setProperty("events.api.url", server.url());
        // finally stops the server even when starting the activity or printing throws.
        try {
            MainActivity activity = startMain().get();
            EAPIEventAdapter adapter = (EAPIEventAdapter) activity.listView.getAdapter();
            // Only event rows and day headers print; other rows without an item, such as the
            // reload row, are skipped. A header prints as a blank line and "== title - dates", an
            // event as "title | date | location".
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) != null || adapter.dayPositions.contains(i)) {
                    View row = adapter.getView(i, null, activity.listView);
                    System.out.println(adapter.getItem(i) == null
                            ? "\n== " + text(row, R.id.txvTitle) + " - " + text(row, R.id.txvDates)
                            : "   " + text(row, R.id.txvTitle) + " | " + text(row, R.id.txvDate) + " | " + text(row, R.id.txvLocation));
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The id must name a TextView inside row, or the cast or the lookup fails.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Grants the location permission, leaves a last known fix at LAT/LON and starts the app. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        // Granting before building keeps the activity from asking for the permission, and the GPS
        // last known fix at LAT/LON is set before setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The controller comes out through a list because the anonymous Runnable cannot assign a
        // local; building inside awaitFetches joins the fetches that setup starts.
        final List<ActivityController<MainActivity>> started = new ArrayList<>();
        awaitFetches(new Runnable() {
            @Override
            public void run() {
                started.add(Robolectric.buildActivity(MainActivity.class).setup());
            }
        });
        return started.get(0);
    }

    /**
     * Runs the action, waits for the fetch threads that it started (EAPIEvents names none, so they
     * are "Thread-N") and then runs what they posted to the main thread, with the layout and the
     * animations that follow.
     */
    public static void awaitFetches(Runnable action) throws InterruptedException {
        // Threads alive before the action are remembered so only those it starts are joined; of
        // those, only ones with the default Thread-N names count, leaving other threads alone.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Each fetch thread gets up to 10 seconds; one still running after that fails the
                // run.
                thread.join(10000);
                if (thread.isAlive()) {
                    throw new AssertionError("the fetch of events never ended");
                }
            }
        }
        // idleFor runs the main looper's queued tasks and those that fall due within the next
        // second of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
