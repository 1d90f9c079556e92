/*
 * Fills a GoogleMap with one marker per event of the selected category and date section, each
 * marker carrying its event as its tag. The camera is positioned only on the first load in the
 * process, using the current location and a zoom picked from the search range. A second tap in a
 * row on the same marker opens the event details screen through MainActivity.instance.
 */
package it.zalmelin.android.events001.home;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalmelin.android.events001.EventDetailsActivity;
import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEvents;

import java.util.ArrayList;

public class EventsMapHelper {

    /**
     * Static, so after the first load, later loads leave the user's camera position as it is.
     */
    static boolean needsFirstSetup = true;

    static ArrayList<EAPIEvent> filteredEvents;

    public static void loadEvents(GoogleMap mMap) {

        mMap.clear();

        // Any exception during the nested lookup gives an empty list, so the map is only cleared.
        try {
            EAPIEvent.sections section = MainActivity.instance.currentDateFilterSelection;
            filteredEvents = EAPIEvents.organizedEvents.get(MainActivity.instance.selectedCategory).get(section);
        } catch (Exception e) {
            filteredEvents = new ArrayList<>();
        }

        for (EAPIEvent event: filteredEvents) {

            LatLng latlon = new LatLng(event.getLatitude(), event.getLongitude());

            MarkerOptions options = new MarkerOptions()
                    .position(latlon)
                    .title(event.getName())
                    .snippet(MainActivity.instance.getResources().getString(R.string.marker_snippet_tap_for_info));

            Marker marker = mMap.addMarker(options);
            marker.setTag(event);
        }

        if (needsFirstSetup) {
            needsFirstSetup = false;
            LatLng center = new LatLng(MainActivity.getCurrentLat(), MainActivity.getCurrentLon());

            int zoom;

            // Example: a range of 40 km is not below 10 but is below 80, so the zoom is 10.
            if (MainActivity.locationRangeKm < 10) {
                zoom = 14;
            } else if (MainActivity.locationRangeKm < 80) {
                zoom = 10;
            } else {
                zoom = 7;
            }

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
        }

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            // Remembered per listener; each loadEvents installs a new listener, so this memory
            // resets on every reload.
            Marker lastMarker;

            @Override
            public boolean onMarkerClick(Marker marker) {
                // A second tap in a row on the same marker opens details and returns true to
                // consume the tap; a first tap returns false so the map keeps its default
                // handling.
                if (marker.equals(lastMarker)) {
                    EAPIEvent event = (EAPIEvent) marker.getTag();
                    EAPIEvents.lastSelectedEvent = event;
                    if (EAPIEvents.lastSelectedEvent != null) {
                        MainActivity.instance.activityChangeRequested = true;
                        Intent intent = new Intent(MainActivity.instance, EventDetailsActivity.class);
                        MainActivity.instance.startActivity(intent);
                    }
                    return true;
                } else {
                    lastMarker = marker;
                    return false;
                }
            }
        });

    }

}
