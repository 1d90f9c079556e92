/*
 * Drives MainActivity under Robolectric against the events data and checks what its list, footer,
 * category tabs, search and location handling show. Most tests start the activity through the
 * inherited startMain, then read the EAPIEventAdapter behind listView, where dayPositions holds
 * each day's position and rows without an event give null items. Every step that may start a fetch
 * is wrapped in Launcher.awaitFetches, which joins the fetch threads it starts and then idles the
 * main looper, so the assertions after it see the new list. The tests steer fetching by setting
 * static state directly: MainActivity.lastFullRefreshTime and needsFullRefreshOnNextAppearance,
 * the EAPIEvents page sizes and flags, and EAPIEventAdapter.waitingForNewPage. Helpers such as
 * listedNames, listedEvent, touch, assertLogged and controller are inherited from AppTestBase.
 */
package it.zalmelin.android.events001.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import it.zalmelin.android.events001.EventDetailsActivity;
import it.zalmelin.android.events001.Launcher;
import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEvents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startListsTheEventsNearTheFixByDayWithTheFootersTenDays() throws Exception {
        MainActivity activity = startMain();

        List<String> names = listedNames(activity.listView);
        // 23 is the number of events listed around the starting fix; the Rome and Bolzano events
        // are out of its range, and the Bolzano one is listed only after the move in
        // aFixFetchesFirstThenOnlyAfterAMoveOfMoreThanFiveKmAndIsSavedAsDefault.
        assertEquals(23, names.size());
        assertTrue(names.contains("Mercatino di Natale"));
        assertFalse(names.contains("Festa in centro a Roma"));
        assertFalse(names.contains("Mercatino di Natale di Bolzano"));

        EAPIEventAdapter adapter = (EAPIEventAdapter) activity.listView.getAdapter();
        View header = adapter.getView(0, null, activity.listView);
        assertEquals("Oggi", ((TextView) header.findViewById(R.id.txvTitle)).getText().toString());
        // dayPositions.get(9) is the position recorded for the tenth day; its header title is
        // three words, a capitalised one, two digits and another capitalised one, instead of a
        // word such as Oggi.
        View lastHeader = adapter.getView(adapter.dayPositions.get(9), null, activity.listView);
        assertTrue(((TextView) lastHeader.findViewById(R.id.txvTitle)).getText().toString().matches("[A-Z]\\S+ \\d\\d [A-Z]\\S+"));
        // Position 1 is the first row under today's header: its location text ends with the city
        // in capitals, and its date text starts with the upper-cased Italian weekday of the
        // event's start.
        View row = adapter.getView(1, null, activity.listView);
        assertEquals("Mercatino di Natale", ((TextView) row.findViewById(R.id.txvTitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txvLocation)).getText().toString().endsWith("TRENTO"));
        String weekday = new SimpleDateFormat("EEEE", Locale.ITALY).format(listedEvent("Mercatino di Natale").getStartDate().getTime());
        assertTrue(((TextView) row.findViewById(R.id.txvDate)).getText().toString().startsWith(weekday.toUpperCase()));
        // headers, then the reload row and the bottom spacer
        assertEquals(names.size() + 2, adapter.getCount() - adapter.dayPositions.stream().filter(p -> p < 10000).count());

        // The ten footer buttons cover today and the nine days after it: button i shows the
        // two-digit day of today plus i days, and its dateFilterMonths label is compared with that
        // day's upper-cased Italian weekday.
        Calendar day = new GregorianCalendar();
        for (int i = 0; i < 10; i++, day.add(Calendar.DATE, 1)) {
            assertEquals(new SimpleDateFormat("dd", Locale.ITALY).format(day.getTime()), activity.dateFilterDays[i].getText().toString());
            assertEquals(new SimpleDateFormat("EEEE", Locale.ITALY).format(day.getTime()).toUpperCase(), activity.dateFilterMonths[i].getText().toString());
        }
    }

    @Test
    public void deniedLocationShowsTheAlertAndOkClosesTheApp() {
        // No permission is granted here, unlike in startMain, so setup asks for it with request
        // code 1001.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The denial is delivered by hand with the same request code, which raises the alert read
        // below.
        activity.onRequestPermissionsResult(1001, new String[] {"android.permission.ACCESS_FINE_LOCATION"},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.location_needed_title), shadowOf(alert).getTitle().toString());
        // Idling the main looper after the click lets the work it queued run before isFinishing is
        // read.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFixFetchesFirstThenOnlyAfterAMoveOfMoreThanFiveKmAndIsSavedAsDefault() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a no-op action no thread is new, so this only idles the main looper for a second,
        // letting what setup posted run.
        Launcher.awaitFetches(() -> { });

        // lastFullRefreshTime is zeroed before a fix so that a fetch shows up as a non-zero value.
        MainActivity.lastFullRefreshTime = 0;
        fix(activity, 46.0679, 11.1211);
        assertNotEquals(0, MainActivity.lastFullRefreshTime);

        MainActivity.lastFullRefreshTime = 0;
        // This fix is about 2.6 km from the first (0.0329° of longitude at 46° N is about 2.5 km,
        // plus 0.3 km of latitude), under five km, so the time stays 0.
        fix(activity, 46.0650, 11.1540);
        assertEquals(0, MainActivity.lastFullRefreshTime);

        // This fix is about 51 km from the first (0.43° of latitude is about 48 km, 0.23° of
        // longitude about 18 km), so it fetches and the Bolzano event appears.
        fix(activity, 46.4983, 11.3548);
        assertTrue(listedNames(activity.listView).contains("Mercatino di Natale di Bolzano"));
        // The fix is saved as floats under def-location-lat and def-location-lon, hence the 1e-4
        // tolerance.
        assertEquals(46.4983, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("def-location-lat", 0), 1e-4);
        assertEquals(11.3548, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("def-location-lon", 0), 1e-4);
    }

    private static void fix(MainActivity activity, double lat, double lon) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix goes straight to the activity's location listener inside awaitFetches, so a
        // fetch it starts is joined before the caller checks.
        Launcher.awaitFetches(() -> activity.mLocationListener.onLocationChanged(fix));
    }

    @Test
    public void tabsAndSwipesSwitchTheCategory() throws Exception {
        final MainActivity activity = startMain();

        // btnCategory3 is the category logged as party; its list keeps the beer festival and drops
        // the museum visit.
        activity.findViewById(R.id.btnCategory3).performClick();
        List<String> party = listedNames(activity.listView);
        assertTrue(party.contains("Festa della birra artigianale"));
        assertFalse(party.contains("Visita guidata al museo"));
        assertLogged("changed-category", "category", "party");

        // Touches on row 1 step through the categories: the -300 one leaves party unchanged, and
        // each +300 one moves on, first to food-cultural and then to the full list of 23.
        touch(activity.listView, 1, -300, 50);
        assertEquals(party, listedNames(activity.listView));

        touch(activity.listView, 1, 300, 50);
        List<String> food = listedNames(activity.listView);
        assertTrue(food.contains("Visita guidata al museo"));
        assertFalse(food.contains("Festa della birra artigianale"));
        assertLogged("changed-category", "category", "food-cultural");

        touch(activity.listView, 1, 300, 50);
        assertEquals(23, listedNames(activity.listView).size());
    }

    @Test
    public void footerDaysJumpToTheirHeaderAreTrackedAndFollowTheList() throws Exception {
        MainActivity activity = startMain();
        EAPIEventAdapter adapter = (EAPIEventAdapter) activity.listView.getAdapter();

        // btnDateFilter3 brings the fourth day's header to the top and is logged as later-on;
        // buttons 1 and 0 are logged as tomorrow and today.
        activity.findViewById(R.id.btnDateFilter3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((int) adapter.dayPositions.get(3), activity.listView.getFirstVisiblePosition());
        assertLogged("footer-interaction", "destination", "later-on");
        activity.findViewById(R.id.btnDateFilter1).performClick();
        assertLogged("footer-interaction", "destination", "tomorrow");
        activity.findViewById(R.id.btnDateFilter0).performClick();
        assertLogged("footer-interaction", "destination", "today");

        // After the jump to the sixth day's position and a layout pass, the idle scroll state is
        // handed by hand to the listener held in ListView's private mOnScrollListener field, so
        // the activity reacts as at the end of a scroll.
        activity.listView.setSelection(adapter.dayPositions.get(5));
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView.OnScrollListener scroller = ReflectionHelpers.getField(activity.listView, "mOnScrollListener");
        scroller.onScrollStateChanged(activity.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The expected selection is the last day whose position is at or above the last visible
        // row: with days 5 and 6 on screen and day 7 below, day 6, mapped to the
        // EAPIEvent.sections constant with that ordinal.
        int lastVisibleDay = 0;
        for (int day = 0; day < 10; day++) {
            if (adapter.dayPositions.get(day) <= activity.listView.getLastVisiblePosition()) {
                lastVisibleDay = day;
            }
        }
        assertEquals(EAPIEvent.sections.values()[lastVisibleDay], activity.currentDateFilterSelection);
    }

    @Test
    public void searchFetchesMatchingEventsByDistanceAndClosingRestoresTheList() throws Exception {
        final MainActivity activity = startMain();

        // The retry button is hidden while the search is closed; opening the search view hides the
        // tabs and shows it.
        assertEquals(View.GONE, activity.btnSearchRetry.getVisibility());
        activity.searchView.setIconified(false);
        assertEquals(View.GONE, activity.llTabs.getVisibility());
        assertEquals(View.VISIBLE, activity.btnSearchRetry.getVisibility());
        // Submitting the query fetches, so it runs inside awaitFetches.
        Launcher.awaitFetches(() -> activity.searchView.setQuery("festa", true));
        List<String> found = listedNames(activity.listView);
        assertEquals(2, found.size());
        double lastDistance = 0;
        // Positions without an event give null and are skipped; every event must hold festa in its
        // name or description, ignoring case, and distances must never decrease, starting from 0.
        for (int i = 0; i < activity.listView.getCount(); i++) {
            EAPIEvent event = (EAPIEvent) activity.listView.getItemAtPosition(i);
            if (event != null) {
                assertTrue((event.getName() + event.getDescription()).toLowerCase().contains("festa"));
                assertTrue(event.getDistance() >= lastDistance);
                lastDistance = event.getDistance();
            }
        }
        // The last entry the Answers stub recorded is the SearchEvent for this query.
        assertEquals("festa", ((SearchEvent) Answers.getInstance().logged.get(Answers.getInstance().logged.size() - 1)).query);

        // A blank submit leaves the list empty; the retry button then brings back the same two
        // festa results.
        activity.searchView.setQuery("   ", true);
        assertEquals(0, activity.listView.getCount());

        Launcher.awaitFetches(() -> activity.btnSearchRetry.performClick());
        assertEquals(found, listedNames(activity.listView));

        // Clearing the query without submitting and then closing the search brings the tabs back,
        // hides retry, sets sorting back to BY_DATE and lists all 23 events again.
        activity.searchView.setQuery("", false);
        Launcher.awaitFetches(() -> activity.searchView.setIconified(true));
        assertEquals(View.VISIBLE, activity.llTabs.getVisibility());
        assertEquals(View.GONE, activity.btnSearchRetry.getVisibility());
        assertEquals(MainActivity.BY_DATE, MainActivity.sorting);
        assertEquals(23, listedNames(activity.listView).size());
        // fetched by date: the page ends with the latest event
        assertEquals(listedEvent("Serata reggae").getStartDate().getTimeInMillis(), EAPIEvents.lastEventDate);
    }

    @Test
    public void aQuickTapOnAnEventOpensItsDetailsWhileHeadersAndSwipesOpenNothing() throws Exception {
        MainActivity activity = startMain();

        // Three touches that open nothing: one on the header at position 0, and two on row 1 with
        // the values 200 and 500. getNextStartedActivity takes the next started intent off the
        // queue, so null means none of them started an activity.
        touch(activity.listView, 0, 0, 50);
        touch(activity.listView, 1, 200, 50);
        touch(activity.listView, 1, 0, 500);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A touch on row 1 with 0 and 50 is the quick tap: it starts EventDetailsActivity and
        // leaves the tapped event in EAPIEvents.lastSelectedEvent.
        touch(activity.listView, 1, 0, 50);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Mercatino di Natale", EAPIEvents.lastSelectedEvent.getName());
    }

    @Test
    public void theReloadRowAsksForTheNextPageUntilAllPagesAreFetched() throws Exception {
        // Pages of 5 split the 23 nearby events into five pages (5, 5, 5, 5, 3); once the list has
        // been taken to its last row, all of them are listed.
        EAPIEvents.pagesizeFirst = EAPIEvents.pagesize = 5;
        MainActivity activity = startMain();
        activity.listView.setSelection(activity.listView.getCount() - 1);
        Launcher.awaitFetches(() -> { });
        assertEquals(23, listedNames(activity.listView).size());

        EAPIEventAdapter adapter = (EAPIEventAdapter) activity.listView.getAdapter();
        // The flag is cleared first, so the check below shows that building the reload row after
        // the last page keeps it false and the progress hidden.
        EAPIEventAdapter.waitingForNewPage = false;
        View reload = adapter.getView(adapter.reloadItemPosition, null, activity.listView);
        assertEquals(View.INVISIBLE, reload.findViewById(R.id.progress).getVisibility());
        assertFalse(EAPIEventAdapter.waitingForNewPage);

        // Clearing lastEventsPageWasLast and reloading gives a list that still expects pages; its
        // adapter is new, so the reload row position is read again.
        EAPIEvents.lastEventsPageWasLast = false;
        activity.loadFilteredEvents();
        int reloadRow = ((EAPIEventAdapter) activity.listView.getAdapter()).reloadItemPosition;
        activity.listView.setSelection(reloadRow);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the laid-out reload row sits at
        // reloadRow minus that position; showing it makes the progress visible and sets
        // waitingForNewPage.
        reload = activity.listView.getChildAt(reloadRow - activity.listView.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, reload.findViewById(R.id.progress).getVisibility());
        assertTrue(EAPIEventAdapter.waitingForNewPage);

        // the next page arrives: the list stays at the row that asked for it
        EAPIEvents.lastEventsPageWasLast = true;
        activity.didFetchEventsPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.listView.getLastVisiblePosition() >= reloadRow - 1);
    }

    @Test
    public void resumingFetchesAgainAfterThirtyMinutesOrChangedFilters() throws Exception {
        startMain();
        long firstFetch = MainActivity.lastFullRefreshTime;

        // An immediate pause and resume keeps the stored time, so nothing was fetched.
        controller.pause().resume();
        assertEquals(firstFetch, MainActivity.lastFullRefreshTime);

        // Back-dating by 31 minutes, one past the thirty-minute limit, makes the resume fetch and
        // store a time no earlier than the first.
        MainActivity.lastFullRefreshTime = firstFetch - 31 * 60 * 1000;
        Launcher.awaitFetches(() -> controller.pause().resume());
        assertTrue(MainActivity.lastFullRefreshTime >= firstFetch);

        MainActivity.lastFullRefreshTime = 1;
        // needsFullRefreshOnNextAppearance is used up by the refresh it leads to and is false
        // afterwards.
        MainActivity.needsFullRefreshOnNextAppearance = true;
        Launcher.awaitFetches(() -> controller.pause().resume());
        assertNotEquals(1, MainActivity.lastFullRefreshTime);
        assertFalse(MainActivity.needsFullRefreshOnNextAppearance);

        // recreated soon after a refresh: no fetch on resume, but a search still fetches
        final MainActivity recreated = controller.recreate().get();
        // recreate gives a new activity; opening the search and submitting festa on it still
        // fetches and finds the two events.
        recreated.searchView.setIconified(false);
        Launcher.awaitFetches(() -> recreated.searchView.setQuery("festa", true));
        assertEquals(2, listedNames(recreated.listView).size());
    }
}
