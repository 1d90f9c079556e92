/*
 * Robolectric tests for the map view of events. The first test filters the main screen by category
 * and date and opens the map. It then checks that the markers match the filed events of that
 * category and section, that the camera is centred once, and that a second tap on a marker opens
 * the details. The second test calls the map helper directly to check how the first zoom depends
 * on the range.
 */
package it.zalmelin.android.events001.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import it.zalmelin.android.events001.EventDetailsActivity;
import it.zalmelin.android.events001.Launcher;
import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEventCategory;
import it.zalmelin.android.events001.api.EAPIEventSection;
import it.zalmelin.android.events001.api.EAPIEvents;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventsMapHelperTest extends AppTestBase {

    @Test
    public void theMapMarksTheSelectedEventsCentresOnceAndOpensDetailsOnASecondTap() throws Exception {
        MainActivity activity = startMain();
        // The section of a known event is used as the date filter, so the filtered map is never
        // empty; the expected list is the party list of that section, which category button 3 must
        // select.
        EAPIEvent.sections day = listedEvent("Festa della birra artigianale").section;
        activity.findViewById(R.id.btnCategory3).performClick();
        activity.dateFilterButtons[EAPIEventSection.indexForSection(day)].performClick();
        activity.findViewById(R.id.btnMap).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlMap).getVisibility());

        GoogleMap map = ((MapView) activity.findViewById(R.id.mapView)).map;
        List<String> expected = new ArrayList<>(), marked = new ArrayList<>();
        for (EAPIEvent event : EAPIEvents.organizedEvents.get(EAPIEventCategory.categories.party).get(day)) {
            expected.add(event.getName());
        }
        for (Marker marker : map.markers) {
            marked.add(marker.title);
        }
        // Markers keep the list's order and use each event's name as their title.
        assertEquals(expected, marked);
        // The first setup centres on the fix of the launcher's start at zoom 10, the level for the
        // base range of 40 km.
        assertEquals(Launcher.LAT, map.camera.target.latitude, 1e-6);
        assertEquals(Launcher.LON, map.camera.target.longitude, 1e-6);
        assertEquals(10, map.camera.zoom, 0);

        Marker marker = map.markers.get(0);
        // The first tap on a marker returns false and starts nothing; a second tap on the same
        // marker opens the details, with the marker's tag as the selected event.
        assertFalse(map.tap(marker));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(map.tap(marker));
        assertEquals(EventDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(marker.getTag(), EAPIEvents.lastSelectedEvent);

        activity.findViewById(R.id.btnMapClose).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rlMap).getVisibility());
        // With the camera cleared, reopening the map leaves it null, so the map is centred only on
        // its first setup.
        map.camera = null;
        activity.findViewById(R.id.btnMap).performClick();
        assertNull(map.camera);
    }

    @Test
    public void theFirstZoomFollowsTheRange() {
        // Ranges and zooms pair by index: 5 km gives 14, 79 km gives 10 and 80 km gives 7, so the
        // zoom drops to 7 at 80 km.
        double[] ranges = {5, 79, 80};
        float[] zooms = {14, 10, 7};
        MainActivity.latitude = Launcher.LAT;
        MainActivity.longitude = Launcher.LON;
        for (int i = 0; i < ranges.length; i++) {
            // needsFirstSetup is reset on each round because loadEvents places the camera only on
            // a first setup.
            EventsMapHelper.needsFirstSetup = true;
            MainActivity.locationRangeKm = ranges[i];
            GoogleMap map = new GoogleMap();
            EventsMapHelper.loadEvents(map);
            assertEquals(zooms[i], map.camera.zoom, 0);
        }
    }
}
