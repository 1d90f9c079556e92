/*
 * Robolectric tests for paging and filing events. The tests point the client at a local server,
 * set the section dates and a user position, then fetch. The first test fetches a single page of
 * incomplete stub events and checks which are filed. The second fetches everything in pages of 3,
 * makes the third page fail by setting the page size to 0, and restores the size so the failed
 * page is fetched again. It then checks that every stub event is filed exactly once. Statics are
 * restored afterwards because other tests share them.
 */
package it.zalmelin.android.events001.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eventsserver.EventsServer;
import it.zalmelin.android.events001.home.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EAPIEventsTest {

    @Test
    public void aPageKeepsOnlyCompleteEventsThatStartWithinTheWindow() throws Exception {
        EventsServer server = new EventsServer("src/test/resources/incomplete-events.json");
        System.setProperty("events.api.url", server.url());
        try {
            // The section dates must exist before fetching, because filing places each event by
            // its start time.
            EAPIEventSection.initDates(RuntimeEnvironment.getApplication());
            MainActivity.latitude = 46.0679;
            MainActivity.longitude = 11.1211;
            // nextPageToFetch is static and other tests advance it, so the fetch restarts from
            // page 0.
            EAPIEvents.nextPageToFetch = 0;
            EAPIEvents.fetchEventsPage(46.0679, 11.1211, 40d, true, null);

            List<String> names = new ArrayList<>();
            for (EAPIEvent event : EAPIEvents.organizedEvents.get(EAPIEventCategory.categories.allEvents).get(EAPIEvent.sections.eventsByDistance)) {
                names.add(event.getName());
            }
            // Of the incomplete stub events only these two are kept, in this order; the one named
            // "Senza fine" shows that an event without an end is still kept.
            assertEquals(Arrays.asList("Completo", "Senza fine"), names);
            assertEquals(true, EAPIEvents.lastEventsPageWasLast);
        } finally {
            server.stop();
            MainActivity.latitude = MainActivity.longitude = null;
        }
    }

    @Test
    public void aFailedPageIsFetchedAgainAndThePageBeforeItIsFiledOnce() throws Exception {
        EventsServer server = new EventsServer("stubs/events.json");
        System.setProperty("events.api.url", server.url());
        final CountDownLatch allFetched = new CountDownLatch(1);
        try {
            EAPIEventSection.initDates(RuntimeEnvironment.getApplication());
            MainActivity.latitude = 46.0679;
            MainActivity.longitude = 11.1211;
            // Pages of 3 spread the stub over many pages, so a failure can be injected partway
            // through.
            EAPIEvents.pagesizeFirst = EAPIEvents.pagesize = 3;
            EAPIEvents.lastApiCallFailed = false;
            // fetchAllEvents works in the background, so the test polls a flag and waits on a
            // latch; the listener reports each page and the end.
            EAPIEvents.fetchAllEvents(new EAPIEvents.EventsFetchListener() {
                int pages = 0;
                public void didFetchEventsPage() {
                    if (++pages == 2) {
                        // the server refuses a page of size 0: the third page fails
                        EAPIEvents.pagesize = 0;
                    }
                }
                public void didFetchAllEvents() {
                    allFetched.countDown();
                }
            }, 46.0679, 11.1211, 40d, true, null);
            // Polls for up to about 5 s (500 × 10 ms) until the failure flag is set; restoring the
            // page size then lets the repeated page succeed.
            for (int i = 0; i < 500 && !EAPIEvents.lastApiCallFailed; i++) {
                Thread.sleep(10);
            }
            assertTrue(EAPIEvents.lastApiCallFailed);
            EAPIEvents.pagesize = 3;
            assertTrue(allFetched.await(20, TimeUnit.SECONDS));

            List<String> ids = new ArrayList<>();
            for (EAPIEvent event : EAPIEvents.organizedEvents.get(EAPIEventCategory.categories.allEvents).get(EAPIEvent.sections.eventsByDistance)) {
                ids.add(event.getId());
            }
            // All 23 stub events arrive exactly once, so the page before the failure is not filed
            // a second time when fetching resumes.
            assertEquals(23, ids.size());
            assertEquals(ids.size(), new HashSet<>(ids).size());
        } finally {
            server.stop();
            MainActivity.latitude = MainActivity.longitude = null;
            EAPIEvents.pagesizeFirst = EAPIEvents.pagesize = 200;
        }
    }
}
