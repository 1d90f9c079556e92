/*
 * Base for the Robolectric app tests. Before each test it starts a local events server, points the
 * client at it, and puts every static that MainActivity, EAPIEvents, the adapter and the map
 * helper share back to its start value, so tests cannot see each other's state. The helpers start
 * the main screen, read the names or one event from the filed lists, send a touch to a list row,
 * and look up analytics events logged through Answers.
 */
package it.zalmelin.android.events001.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import eventsserver.EventsServer;
import it.zalmelin.android.events001.Launcher;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEventCategory;
import it.zalmelin.android.events001.api.EAPIEvents;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the events server stand-in and starts each test from a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected EventsServer server;
    /**
     * Kept so tests can drive the main screen's lifecycle later, for example a pause and resume to
     * force a refetch.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServerAndResetApp() throws Exception {
        // Every test serves the same stub file, found by the client through the events.api.url
        // property.
        server = new EventsServer("stubs/events.json");
        System.setProperty("events.api.url", server.url());

        // The app's statics outlive an activity, as they would in one process: a new start begins clean.
        MainActivity.sorting = MainActivity.BY_DATE;
        MainActivity.lastSorting = MainActivity.BY_DISTANCE;
        MainActivity.latitude = MainActivity.longitude = null;
        MainActivity.locationName = MainActivity.searchTerms = null;
        MainActivity.locationRangeKm = 40d;
        MainActivity.defaultLat = 46.06904160412088;
        MainActivity.defaultLon = 11.12376461302176;
        MainActivity.needsFullRefreshOnNextAppearance = false;
        MainActivity.needsToSetupLocation = true;
        MainActivity.lastFullRefreshTime = 0;
        MainActivity.instance = null;
        // A page size of 200 exceeds the 23 stub events, so the first fetch normally gets them all
        // in one page.
        EAPIEvents.pagesizeFirst = EAPIEvents.pagesize = 200;
        EAPIEvents.organizedEvents = EAPIEvents.emptyOrganizedEvents();
        EAPIEvents.lastSelectedEvent = null;
        EAPIEventAdapter.waitingForNewPage = true;
        EAPIEventAdapter.lastIndexShownBeforePageReload = null;
        EventsMapHelper.needsFirstSetup = true;
        // Clearing the logged list lets lastLogged see only this test's analytics events.
        Answers.getInstance().logged.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher's way in: permission granted, a fix at Trento, and the first fetch done. */
    protected MainActivity startMain() throws Exception {
        controller = Launcher.startMain();
        return controller.get();
    }

    protected static List<String> listedNames(ListView listView) {
        List<String> names = new ArrayList<>();
        // Walks the adapter rather than the visible rows and skips null items, so only event rows
        // are named.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            EAPIEvent event = (EAPIEvent) listView.getAdapter().getItem(i);
            if (event != null) {
                names.add(event.getName());
            }
        }
        return names;
    }

    protected static EAPIEvent listedEvent(String name) {
        // Searches the all-events list sorted by distance, which the first fetch fills; the
        // AssertionError names a missing event so the test fails clearly.
        for (EAPIEvent event : EAPIEvents.organizedEvents.get(EAPIEventCategory.categories.allEvents).get(EAPIEvent.sections.eventsByDistance)) {
            if (event.getName().equals(name)) {
                return event;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** A finger that goes down on a row and lifts off after the given time and distance. */
    protected static void touch(View view, int position, float dx, long millis) {
        // Idles the main looper first so the list has laid out its rows before one is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = (ListView) view;
        // Child views are indexed from the first visible row, so the position must be on screen.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // x is fixed at 200 px and y is the row's vertical middle; the lift-off moves by dx after
        // millis, and FavoritesTest uses dx 0 over 50 ms as a tap.
        float x = 200, y = row.getTop() + row.getHeight() / 2f;
        long t = 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    protected static CustomEvent lastLogged(String name) {
        CustomEvent found = null;
        // Scans the whole list and keeps the last match, so the newest event of that name wins;
        // the result is null when none was logged.
        for (Object event : Answers.getInstance().logged) {
            if (event instanceof CustomEvent && ((CustomEvent) event).name.equals(name)) {
                found = (CustomEvent) event;
            }
        }
        return found;
    }

    protected static void assertLogged(String name, String attribute, String value) {
        // When no event of that name was logged, the lookup yields null and this line throws
        // before comparing.
        assertEquals(value, lastLogged(name).attributes.get(attribute));
    }
}
