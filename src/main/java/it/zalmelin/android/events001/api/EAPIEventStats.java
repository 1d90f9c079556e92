/*
 * Holds the four reply counts of an event as Gson reads them from the JSON keys attending,
 * declined, maybe and noreply. The accessors only read and write the fields; nothing checks the
 * counts or totals them.
 */
package it.zalmelin.android.events001.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EAPIEventStats {

    /**
     * The counts are Integer, not int, so a key missing from the JSON leaves its field null. A
     * caller that unboxes the value must handle that case.
     */
    @Expose
    @SerializedName("attending")
    private Integer attending;
    @Expose
    @SerializedName("declined")
    private Integer declined;
    @Expose
    @SerializedName("maybe")
    private Integer maybe;
    @Expose
    @SerializedName("noreply")
    private Integer noreply;

    /**
     * 
     * @return
     *     The attending
     */
    public Integer getAttending() {
        return attending;
    }

    /**
     * 
     * @param attending
     *     The attending
     */
    public void setAttending(Integer attending) {
        this.attending = attending;
    }

    /**
     * 
     * @return
     *     The declined
     */
    public Integer getDeclined() {
        return declined;
    }

    /**
     * 
     * @param declined
     *     The declined
     */
    public void setDeclined(Integer declined) {
        this.declined = declined;
    }

    /**
     * 
     * @return
     *     The maybe
     */
    public Integer getMaybe() {
        return maybe;
    }

    /**
     * 
     * @param maybe
     *     The maybe
     */
    public void setMaybe(Integer maybe) {
        this.maybe = maybe;
    }

    /**
     * 
     * @return
     *     The noreply
     */
    public Integer getNoreply() {
        return noreply;
    }

    /**
     * 
     * @param noreply
     *     The noreply
     */
    public void setNoreply(Integer noreply) {
        this.noreply = noreply;
    }

}
