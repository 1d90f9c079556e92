/*
 * Robolectric tests for the filters screen, reached from the main screen's floating button. One
 * test simulates the place picker through activity results, saves a range and sorting, checks that
 * the choices land in SharedPreferences and the static MainActivity fields, and that the next
 * resume refetches with them. It also checks that closing without saving discards changes. The
 * other test saves the statics, clears them and lets a new MainActivity read them back.
 */
package it.zalmelin.android.events001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import it.zalmelin.android.events001.home.AppTestBase;
import it.zalmelin.android.events001.home.MainActivity;
import it.zalmelin.android.events001.home.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LocationActivityTest extends AppTestBase {

    /**
     * The started intent is replayed into the builder, so the filters screen starts exactly as the
     * system would start it.
     */
    private LocationActivity open(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        return Robolectric.buildActivity(LocationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Tapping the pick option must start the place picker for a result; answering RESULT_OK with
     * name, latitude and longitude extras simulates a chosen place.
     */
    private static void pick(LocationActivity activity, String name, double lat, double lon) {
        activity.findViewById(R.id.rdbLocationPick).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("name", name).putExtra("latitude", lat).putExtra("longitude", lon));
    }

    @Test
    public void theFiltersScreenShowsPicksSavesAndTheMainScreenFetchesWithThem() throws Exception {
        MainActivity main = startMain();
        LocationActivity activity = open(main);
        TextView position = activity.findViewById(R.id.txvPosition);
        // After the base reset, the defaults are the medium range, the GPS position and sorting by
        // date.
        assertTrue(((RadioButton) activity.findViewById(R.id.rdbLocationRangeMedium)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.rdbLocationGPS)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.rdbSortDate)).isChecked());

        pick(activity, "Verona", 45.4384, 10.9916);
        assertEquals("Verona", position.getText().toString());
        activity.findViewById(R.id.rdbLocationGPS).performClick();
        // Switching back to GPS replaces the picked name with the location_center label.
        assertEquals(activity.getString(R.string.location_center), position.getText().toString());

        // a cancelled pick goes back to GPS, and the picker opens again on the next tap
        activity.findViewById(R.id.rdbLocationPick).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(((RadioButton) activity.findViewById(R.id.rdbLocationGPS)).isChecked());
        pick(activity, "Verona", 45.4384, 10.9916);
        activity.findViewById(R.id.rdbLocationRangeSmall).performClick();
        activity.findViewById(R.id.rdbSortDistance).performClick();
        // Saving finishes the screen, logs the range and sorting, and writes them to the default
        // SharedPreferences; the small range is stored as 5 km.
        activity.saveAndBackTapped(null);
        assertTrue(activity.isFinishing());
        assertLogged("filter", "km", "5");
        assertLogged("filter", "sorting", "distance");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Verona", preferences.getString("location-name", null));
        assertEquals(5f, preferences.getFloat("range", 0), 0);

        // Pausing and resuming the main screen triggers a refetch with the saved filters;
        // awaitFetches blocks until it ends, and within 5 km of the picked point only one stub
        // event remains.
        Launcher.awaitFetches(() -> controller.pause().resume());
        assertEquals(Arrays.asList("Opera all'Arena"), listedNames(main.listView));
        assertEquals(MainActivity.BY_DISTANCE, MainActivity.sorting);

        // Tapping Large and then closing leaves the shared range at the saved 5 km, so only saving
        // publishes a choice.
        LocationActivity discarded = open(main);
        discarded.findViewById(R.id.rdbLocationRangeLarge).performClick();
        discarded.closeTapped(null);
        assertEquals(5, MainActivity.locationRangeKm, 0);

        // The about button starts AboutActivity.
        discarded.aboutTapped(null);
        assertEquals(AboutActivity.class.getName(), shadowOf(discarded).getNextStartedActivity().getComponent().getClassName());

        // A new filters screen shows the saved place, and saving a new range alone keeps the
        // picked name and coordinates.
        LocationActivity kept = open(main);
        assertEquals("Verona", ((TextView) kept.findViewById(R.id.txvPosition)).getText().toString());
        kept.findViewById(R.id.rdbLocationRangeLarge).performClick();
        kept.saveAndBackTapped(null);
        assertEquals("Verona", MainActivity.locationName);
        assertEquals(45.4384, MainActivity.latitude, 1e-4);
    }

    @Test
    public void savedPreferencesAreReadBackAtTheNextStart() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        MainActivity.locationRangeKm = 200d;
        MainActivity.locationName = "Verona";
        MainActivity.latitude = 45.4384;
        MainActivity.longitude = 10.9916;
        MainActivity.sorting = MainActivity.BY_DISTANCE;
        Settings.saveCurrentPreferences(RuntimeEnvironment.getApplication());
        // The default location is written straight into the preferences, and a later create reads
        // it into defaultLat.
        preferences.edit().putFloat("def-location-lat", 46.4983f).putFloat("def-location-lon", 11.3548f).commit();

        MainActivity.locationRangeKm = null;
        MainActivity.locationName = null;
        MainActivity.latitude = MainActivity.longitude = null;
        // Only create is needed: it reads everything saved back into the cleared statics.
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(200, MainActivity.locationRangeKm, 0);
        assertEquals("Verona", MainActivity.locationName);
        assertEquals(45.4384, MainActivity.latitude, 1e-4);
        assertEquals(10.9916, MainActivity.longitude, 1e-4);
        assertEquals(MainActivity.BY_DISTANCE, MainActivity.sorting);
        assertEquals(46.4983, MainActivity.defaultLat, 1e-4);

        // An empty saved name counts as no picked place, so both the name and the coordinates come
        // back null.
        preferences.edit().putString("location-name", "").commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertNull(MainActivity.locationName);
        assertNull(MainActivity.latitude);
    }
}
