/*
 * Gson model for where an event takes place: a city name plus boxed latitude and longitude, which
 * stay null rather than zero when the JSON omits them.
 */
package it.zalmelin.android.events001.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EAPIEventLocation {

    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("latitude")
    private Double latitude;
    @Expose
    @SerializedName("longitude")
    private Double longitude;

    public String getCity() {
        return city;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

}
