package it.zalmelin.android.events001.api;

import static org.junit.Assert.assertEquals;

import eventsserver.EventsServer;
import it.zalmelin.android.events001.home.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
            EAPIEventSection.initDates(RuntimeEnvironment.getApplication());
            MainActivity.latitude = 46.0679;
            MainActivity.longitude = 11.1211;
            EAPIEvents.nextPageToFetch = 0;
            EAPIEvents.fetchEventsPage(46.0679, 11.1211, 40d, true, null);

            List<String> names = new ArrayList<>();
            for (EAPIEvent event : EAPIEvents.organizedEvents.get(EAPIEventCategory.categories.allEvents).get(EAPIEvent.sections.eventsByDistance)) {
                names.add(event.getName());
            }
            assertEquals(Arrays.asList("Completo"), names);
            assertEquals(true, EAPIEvents.lastEventsPageWasLast);
        } finally {
            server.stop();
            MainActivity.latitude = MainActivity.longitude = null;
        }
    }
}
