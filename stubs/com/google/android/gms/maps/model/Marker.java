// Stand-in for Google Maps' Marker (Play services): a marker that the map stand-in keeps.
package com.google.android.gms.maps.model;

public class Marker {

    public final LatLng position;
    public final String title;
    public final String snippet;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
