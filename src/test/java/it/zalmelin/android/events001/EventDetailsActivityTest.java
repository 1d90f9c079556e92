/*
 * Robolectric tests for the event details screen. Each test first starts the main screen so the
 * stub fetch fills the event lists, then passes one event through the static
 * EAPIEvents.lastSelectedEvent before building the details activity. The tests then check the HTML
 * the web view receives, the share and Facebook buttons with and without a resolving app, and what
 * happens when no event was handed over.
 */
package it.zalmelin.android.events001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.zalmelin.android.events001.api.EAPIEvents;
import it.zalmelin.android.events001.home.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EventDetailsActivityTest extends AppTestBase {

    /**
     * The details screen receives its event only through the static lastSelectedEvent, so it must
     * be set before the activity is built.
     */
    private EventDetailsActivity open(String name) throws Exception {
        startMain();
        EAPIEvents.lastSelectedEvent = listedEvent(name);
        return Robolectric.buildActivity(EventDetailsActivity.class).setup().get();
    }

    @Test
    public void theDetailsPageShowsTheEventWithItsContactsAndParticipants() throws Exception {
        EventDetailsActivity activity = open("Festa della birra artigianale");

        String html = shadowOf(activity.webview).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Festa della birra artigianale</h1>"));
        assertTrue(html.contains("src='https://covers.example/39536b3216fdaeeb975729fa.jpg'"));
        assertTrue(html.contains("href='geo:46.0714,11.127?q=Castello del Buonconsiglio'"));
        // The ampersand shows the description is HTML-escaped, and its line break becomes a br
        // tag; the geo link carries the place's coordinates and name.
        assertTrue(html.contains("Birrifici locali &amp; musica dal vivo.<br/>Ingresso libero."));
        // Participant counts sit in a three-column table, each cell a third of the width.
        assertTrue(html.contains("<td width='33.3%'><div class='partecipantsValueInvited'>243</div></td>"));
        assertTrue(html.contains("href='tel:0461764878'"));
        assertTrue(html.contains("href='mailto:info@trento.example'"));
        assertTrue(html.contains("Indicazioni"));
        assertLogged("event-details", "name", "Festa della birra artigianale");
    }

    @Test
    public void anEventWithoutContactsOrParticipantsShowsNeither() throws Exception {
        // This stub event has no contacts and no participant counts, so those blocks vanish while
        // the map link stays.
        EventDetailsActivity activity = open("Visita guidata al museo");

        String html = shadowOf(activity.webview).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Visita con guida del museo."));
        assertFalse(html.contains("tel:"));
        assertFalse(html.contains("mailto:"));
        assertFalse(html.contains("Partecipanti"));
        assertTrue(html.contains("href='geo:46.0625,11.113?q=MUSE'"));
    }

    @Test
    public void aScreenRestoredWithoutItsEventCloses() {
        // The base class clears lastSelectedEvent, so this is the restored-without-event case: the
        // screen finishes at once instead of rendering.
        assertTrue(Robolectric.buildActivity(EventDetailsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void shareFacebookAndClose() throws Exception {
        EventDetailsActivity activity = open("Visita guidata al museo");
        String url = "https://www.facebook.com/events/500215625542034";

        activity.shareTapped(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Sharing sends the event's Facebook URL as the chooser's text and logs a share event.
        assertEquals("share", lastLogged("share").name);

        // With activity checking on, nothing resolves the Facebook URL, so the tap starts nothing
        // and logs nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.facebookTapped(null);
        assertNull(lastLogged("facebook"));

        // With checking off, the tap starts an activity whose data is the event URL, and only then
        // is the facebook event logged.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        activity.facebookTapped(null);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("facebook", lastLogged("facebook").name);

        activity.closeTapped(null);
        assertTrue(activity.isFinishing());
    }
}
