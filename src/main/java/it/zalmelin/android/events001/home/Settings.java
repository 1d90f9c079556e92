/*
 * Moves the location, search range and sorting between the default SharedPreferences and
 * MainActivity's static fields, plus a separately stored default location. Coordinates and range
 * are stored as floats, so the values read back are narrowed copies of what was saved. Every
 * method swallows exceptions, so a failed save or load is silent.
 */
package it.zalmelin.android.events001.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    /**
     * Copies the saved location, range and sorting into MainActivity's statics. An exception part
     * way leaves the remaining fields unchanged.
     */
    public static void loadLastPreferences(Context context) {

        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            // Missing keys fall back to an empty name, zero coordinates, a 40 km range and date
            // sorting.
            String locationName = settings.getString("location-name", "");
            Double lat = (double)settings.getFloat("location-lat", 0);
            Double lon = (double)settings.getFloat("location-lon", 0);

            Double defLat = (double)settings.getFloat("def-location-lat", 0);
            Double defLon = (double)settings.getFloat("def-location-lon", 0);

            Double locationRangeKm = (double) settings.getFloat("range", 40);

            Integer sorting = settings.getInt("sorting", MainActivity.BY_DATE);

            // A location counts as unset when the name is empty or either coordinate is exactly 0;
            // then all three are cleared to null together.
            if (locationName.isEmpty() || lat == 0 || lon == 0) {
                locationName = null;
                lat = null;
                lon = null;
            }

            MainActivity.locationRangeKm = locationRangeKm;
            MainActivity.sorting = sorting;
            MainActivity.locationName = locationName;
            MainActivity.latitude = lat;
            MainActivity.longitude = lon;

            // The default location is applied only when both coordinates are nonzero; otherwise
            // MainActivity keeps its current defaults.
            if (defLat != null && defLon != null && defLat != 0 && defLon != 0) {
                MainActivity.defaultLat = defLat;
                MainActivity.defaultLon = defLon;
            }

        } catch (Exception e) {}

    }

    public static void saveCurrentPreferences(Context context) {

        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            // A null or empty value removes its key, so the next load falls back to its default,
            // for example 40 km for a removed range.
            if (MainActivity.locationName != null && !MainActivity.locationName.isEmpty()) {
                editor.putString("location-name", MainActivity.locationName);
            } else {
                editor.remove("location-name");
            }

            if (MainActivity.latitude != null) {
                editor.putFloat("location-lat", (float) (double)MainActivity.latitude);
            } else {
                editor.remove("location-lat");
            }

            if (MainActivity.longitude != null) {
                editor.putFloat("location-lon", (float) (double)MainActivity.longitude);
            } else {
                editor.remove("location-lon");
            }

            if (MainActivity.locationRangeKm != null) {
                editor.putFloat("range", MainActivity.locationRangeKm.floatValue());
            } else {
                editor.remove("range");
            }

            // sorting is written without a null check; commit writes synchronously and its result
            // is ignored.
            editor.putInt("sorting", MainActivity.sorting);

            editor.commit();

        } catch (Exception e) {}

    }

    public static void saveDefaultLocation(Context context) {

        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            // Saved under separate def- keys, which loadLastPreferences reads into
            // MainActivity.defaultLat and defaultLon.
            if (MainActivity.getCurrentLat() != null) {
                float value = (float) (double)MainActivity.getCurrentLat();
                editor.putFloat("def-location-lat", value);
            } else {
                editor.remove("def-location-lat");
            }

            if (MainActivity.getCurrentLon() != null) {
                float value = (float) (double)MainActivity.getCurrentLon();
                editor.putFloat("def-location-lon", value);
            } else {
                editor.remove("def-location-lon");
            }

            editor.commit();

        } catch (Exception e) {}

    }

}
