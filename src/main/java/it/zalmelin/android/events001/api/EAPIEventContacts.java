/*
 * Gson model for an event's contact block, binding the JSON "phone" and "mail" arrays to string
 * lists exposed through getters; a list stays null when its key is absent.
 */
package it.zalmelin.android.events001.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EAPIEventContacts {

    @Expose
    @SerializedName("phone")
    private List<String> phone;
    @Expose
    @SerializedName("mail")
    private List<String> mail;

    public List<String> getPhone() {
        return phone;
    }

    public List<String> getMail() {
        return mail;
    }

}
