// Stand-in for Play services' place picker. Its screen is Play services' own and is not rebuilt:
// the intent built here asks for it, and the picker's result intent carries the picked place as
// the extras "name", "latitude" and "longitude".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static class IntentBuilder {
        /**
         * Declares no checked exceptions here; Play services' build throws
         * GooglePlayServicesRepairableException and GooglePlayServicesNotAvailableException.
         */
        public Intent build(Activity activity) {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        return new Place(intent.getStringExtra("name"),
                new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)));
    }
}
