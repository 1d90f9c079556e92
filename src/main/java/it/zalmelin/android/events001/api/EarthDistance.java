/*
 * Static helper returning the distance in kilometres between two latitude/longitude pairs given in
 * degrees.
 */
package it.zalmelin.android.events001.api;

/**
 * Great-circle distances on a spherical Earth (haversine formula).
 */
public class EarthDistance {

    private static final double EARTH_RADIUS_KM = 6371;

    public static double distanceInKmBetweenEarthCoordinates(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        // a is the haversine of the central angle; atan2 turns it back into the angle in radians.
        // For (0,0) to (0,180), a = 0 + 1·1·1 = 1, the angle is π, and 6371 × π ≈ 20015.1 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

}
