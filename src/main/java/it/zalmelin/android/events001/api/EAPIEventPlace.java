/*
 * Gson model for an event's venue, pairing the place name with a nested EAPIEventLocation that
 * Gson fills from the "location" object.
 */
package it.zalmelin.android.events001.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EAPIEventPlace {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("location")
    private EAPIEventLocation location;

    public String getName() {
        return name;
    }

    public EAPIEventLocation getLocation() {
        return location;
    }

}
