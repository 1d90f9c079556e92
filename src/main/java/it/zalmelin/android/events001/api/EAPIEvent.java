/*
 * Holds one event as decoded from the server's JSON, plus values derived from it on demand and
 * cached in fields: parsed start and end calendars, a formatted start label, the distance from the
 * current position and the category list. loadSections files the event into the shared
 * EAPIEvents.organizedEvents lists by category and by how many days away it starts, and
 * getSectionName then reads the bucket it chose. htmlStringForEventDetails assembles a full
 * details page from smaller builders for date and place, description, participant counts, contacts
 * and directions. Equality, ordering and hashing all rest on the id.
 */
package it.zalmelin.android.events001.api;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.home.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EAPIEvent implements Comparable<EAPIEvent> {

    /**
     * Each field is filled from the JSON key named in its annotation; keys absent from the
     * response leave the field null.
     */
    @Expose
    @SerializedName("__v")
    private Integer v;
    @Expose
    @SerializedName("_id")
    private String id;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("about")
    private String about;
    @Expose
    @SerializedName("category")
    private Object category;
    @Expose
    @SerializedName("coverPicture")
    private String coverPicture;
    @Expose
    @SerializedName("contacts")
    private EAPIEventContacts contacts;
    @Expose
    @SerializedName("stats")
    private EAPIEventStats stats;
    @Expose
    @SerializedName("endTime")
    private String endTime;
    @Expose
    @SerializedName("startTime")
    private String startTime;
    @Expose
    @SerializedName("images")
    private List<Object> images = null;
    @Expose
    @SerializedName("place")
    private EAPIEventPlace place;
    @Expose
    @SerializedName("coordinates")
    private List<Object> coordinates = null;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("facebookid")
    private String facebookid;

    /**
     * Delegates to the overload below, so two events are equal when their ids are equal; hashCode
     * uses the same id, which keeps both consistent.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof EAPIEvent && equals((EAPIEvent) obj);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFacebookid() {
        return facebookid;
    }

    public void setFacebookid(String facebookid) {
        this.facebookid = facebookid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getV() {
        return v;
    }

    public void setV(Integer v) {
        this.v = v;
    }

    public Object getCategory() {
        return category;
    }

    public void setCategory(Object category) {
        this.category = category;
    }

    public String getCoverPicture() {
        return coverPicture;
    }

    public void setCoverPicture(String coverPicture) {
        this.coverPicture = coverPicture;
    }

    public EAPIEventStats getStats() {
        return stats;
    }

    public EAPIEventContacts getContacts() {
        return contacts;
    }

    public void setStats(EAPIEventStats stats) {
        this.stats = stats;
    }

    public void setContacts(EAPIEventContacts contacts) {
        this.contacts = contacts;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public List<Object> getImages() {
        return images;
    }

    public void setImages(List<Object> images) {
        this.images = images;
    }

    public EAPIEventPlace getPlace() {
        return place;
    }

    public List<Object> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Object> coordinates) {
        this.coordinates = coordinates;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Cached after the first successful parse; a failed parse leaves it null, so the next call
     * tries again and callers meanwhile get null.
     */
    private Calendar startDate;

    public Calendar getStartDate() {
        if (startDate == null) {
            try {
                // The "T" separator becomes a space and the trailing "Z" is dropped to match
                // dateFormat; a null startTime or unset dateFormat throws here, since only
                // ParseException is caught.
                Date d = EAPIClient.dateFormat.parse(startTime.replace("T", " ").replace("Z", ""));
                startDate = Calendar.getInstance();
                startDate.setTime(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return startDate;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    private Calendar endDate;

    public Calendar getEndDate() {
        if (endDate == null) {
            try {
                // Unlike the start, a null endTime or unset formatter is caught below as well.
                Date d = EAPIClient.dateFormat.parse(endTime.replace("T", " ").replace("Z", ""));
                endDate = Calendar.getInstance();
                endDate.setTime(d);
            } catch (ParseException | NullPointerException e) {
                // A missing or unreadable end falls back to four hours after the start, on a copy so
                // the start date stays untouched
                endDate = (Calendar) getStartDate().clone();
                // Example: a start at 20:00 gives an end at 00:00 the next day.
                endDate.add(Calendar.HOUR, 4);
            }
        }
        return endDate;
    }

    /**
     * Cached once, so the first Locale wins: later calls with another locale return the first
     * string.
     */
    private String formattedString = null;

    public String getFormattedStartDate(Locale l) {
        if (formattedString == null) {
            Date t = getStartDate().getTime();
            // Full weekday name, day of month, then hour and minute, all upper-cased below.
            SimpleDateFormat sdfCompleteDate = new SimpleDateFormat("EEEE dd, HH:mm", l);
            String completeDate = sdfCompleteDate.format(t);

            formattedString = completeDate.toUpperCase();
        }
        return formattedString;
    }

    private Double distance = null;
    private Double centerLat = null;
    private Double centerLon = null;

    /**
     * Recomputes only when no distance is cached yet or the center returned by MainActivity is not
     * the one stored from the last computation; otherwise the cached km value is returned.
     */
    public Double getDistance() {
        Double newCenterLat = MainActivity.getCurrentLat();
        Double newCenterLon = MainActivity.getCurrentLon();
        if (distance == null || centerLat != newCenterLat || centerLon != newCenterLon) {
            centerLat = MainActivity.getCurrentLat();
            centerLon = MainActivity.getCurrentLon();
            // An event without a place location is measured as sitting at 0.0, 0.0, through
            // getLatitude and getLongitude.
            distance = EarthDistance.distanceInKmBetweenEarthCoordinates(getLatitude(), getLongitude(), centerLat, centerLon);
        }
        return distance;
    }

    public String getPlaceName() {
        String placeName;
        // Any failure, such as a missing place, falls back to the event's own name.
        try {
            placeName = getPlace().getName();
        } catch (Exception e) {
            placeName = getName();
        }
        return placeName;
    }

    public Double getLatitude() {
        // Stays 0.0 when place or location is missing, since the exception is ignored.
        Double lat = 0.0;
        try {
            lat = getPlace().getLocation().getLatitude();
        } catch (Exception e) {
        }
        return lat;
    }

    public Double getLongitude() {
        Double lng = 0.0;
        try {
            lng = getPlace().getLocation().getLongitude();
        } catch (Exception e) {
        }
        return lng;
    }

    /**
     * day0 to day9 are buckets by days until the start; loadSections also adds every event to
     * eventsByDistance whatever its day.
     */
    public enum sections {
        day0,
        day1,
        day2,
        day3,
        day4,
        day5,
        day6,
        day7,
        day8,
        day9,
        allAfterTomorrow,
        eventsByDistance
    }

    /**
     * Set by loadSections; getSectionName switches on it, and switching on null throws
     * NullPointerException, so loadSections must run first.
     */
    public sections section;

    /**
     * Day sections map to "+n" labels and eventsByDistance to "by-distance"; allAfterTomorrow has
     * no case and yields the empty string.
     */
    public String getSectionName() {
        String s = "";

        switch (section) {
            case day0:
                s = "+0";
                break;
            case day1:
                s = "+1";
                break;
            case day2:
                s = "+2";
                break;
            case day3:
                s = "+3";
                break;
            case day4:
                s = "+4";
                break;
            case day5:
                s = "+5";
                break;
            case day6:
                s = "+6";
                break;
            case day7:
                s = "+7";
                break;
            case day8:
                s = "+8";
                break;
            case day9:
                s = "+9";
                break;
            case eventsByDistance:
                s = "by-distance";
                break;
        }

        return s;
    }

    /**
     * The ten day buckets only; allAllSections adds eventsByDistance, and byDistanceSections holds
     * just that one.
     */
    public static sections[] allSections = {
            sections.day0,
            sections.day1,
            sections.day2,
            sections.day3,
            sections.day4,
            sections.day5,
            sections.day6,
            sections.day7,
            sections.day8,
            sections.day9,
    };

    public static sections[] allAllSections = {
            sections.day0,
            sections.day1,
            sections.day2,
            sections.day3,
            sections.day4,
            sections.day5,
            sections.day6,
            sections.day7,
            sections.day8,
            sections.day9,
            sections.eventsByDistance
    };

    public static sections[] byDistanceSections = {
            sections.eventsByDistance
    };

    /**
     * Any value outside 0 to 8, whether negative or 9 and beyond, lands in day9.
     */
    public sections sectionForDeltaDays(int deltaDays) {
        sections section;
        switch (deltaDays) {
            case 0:
                section = sections.day0;
                break;
            case 1:
                section = sections.day1;
                break;
            case 2:
                section = sections.day2;
                break;
            case 3:
                section = sections.day3;
                break;
            case 4:
                section = sections.day4;
                break;
            case 5:
                section = sections.day5;
                break;
            case 6:
                section = sections.day6;
                break;
            case 7:
                section = sections.day7;
                break;
            case 8:
                section = sections.day8;
                break;
            default:
                section = sections.day9;
                break;
        }
        return section;
    }

    public void loadSections(long time) {
        // The millisecond difference is divided as a long, so it truncates toward zero before
        // Math.floor sees it: a start 30 hours after time gives 108000000 / 86400000 = 1, day1,
        // while a start 5 hours before gives 0, day0.
        int ddays = (int) Math.floor((this.getStartDate().getTimeInMillis() - time) / (1000 * 60 * 60 * 24));

        section = sectionForDeltaDays(ddays);
        // Expects organizedEvents to already hold, for each category, a list for this section and
        // one for eventsByDistance; an event in two categories goes into both, and a second call
        // adds it again.
        for (EAPIEventCategory.categories category : this.getCategories()) {
            EAPIEvents.organizedEvents.get(category).get(section).add(this);
            EAPIEvents.organizedEvents.get(category).get(sections.eventsByDistance).add(this);
        }
    }

    private ArrayList<EAPIEventCategory.categories> categories = null;

    /**
     * Computed once by EAPIEventCategory and kept, so a later setCategory does not refresh it.
     */
    public ArrayList<EAPIEventCategory.categories> getCategories() {
        if (categories == null) {
            categories = EAPIEventCategory.getCategoriesForEvent(this);
        }
        return categories;
    }

    /**
     * Orders events lexicographically by their id strings.
     */
    @Override
    public int compareTo(@NonNull EAPIEvent other) {
        return id.compareTo(other.id);
    }

    public String getFacebookURL() {
        return "https://www.facebook.com/events/" + getFacebookid();
    }

    /**
     * Takes only the first phone number and removes any "+39" or "+0039", brackets, dashes and
     * spaces: " +39 (055) 123-456" becomes "055123456". Missing contacts or an empty list are
     * swallowed and give null, which hides the phone link.
     */
    public String getPhone() {
        String number = null;
        try {
            number = getContacts().getPhone().get(0);
            number = number.trim();
            number = number.replace("+39","");
            number = number.replace("+0039","");
            number = number.replace("(","");
            number = number.replace(")","");
            number = number.replace("-","");
            number = number.replace(" ","");
        } catch (Exception e) {}
        return number;
    }

    /**
     * Works like getPhone on the first mail address, removing brackets and spaces; gives null when
     * none is available.
     */
    public String getEmail() {
        String mail = null;
        try {
            mail = getContacts().getMail().get(0);
            mail = mail.trim();
            mail = mail.replace("(","");
            mail = mail.replace(")","");
            mail = mail.replace(" ","");
        } catch (Exception e) {}
        return mail;
    }

    /**
     * Builds the whole details page as one string: inline styles, title and cover image, then the
     * section builders below in a fixed order, with fonts and icons loaded from external
     * stylesheets at the end. Dates use Locale.ITALY whatever the device locale.
     */
    public String htmlStringForEventDetails(Context c) {
        Locale l = Locale.ITALY;

        Point size = new Point();
        assert c.getSystemService(Context.WINDOW_SERVICE) != null;
        ((WindowManager) (c.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getSize(size);
        int textWidth = size.x;

        String html = "";

        html += "<html>";
        html += "  <head>";

        html += "    <style>";

        html += "      .rowSpacing8pt  { height:  8pt !important; }";
        html += "      .rowSpacing16pt { height: 16pt !important; }";
        html += "      .rowSpacing24pt { height: 24pt !important; }";
        html += "      .rowSpacing32pt { height: 32pt !important; }";
        html += "      .rowSpacing40pt { height: 40pt !important; }";
        html += "      .rowSpacing48pt { height: 48pt !important; }";

        html += "      * {";
        html += "        font-family: 'Open Sans', sans-serif;";
        html += "        margin: 0 auto;";
        html += "        word-wrap: break-word;";
        html += "        color: rgba(0, 0, 0, 0.87);";
        html += "      }";

        html += "      h1 {";
        html += "        font-size: 22pt;";
        html += "        font-family: 'Lobster Two', cursive;";
        html += "        margin-left: 20pt;";
        html += "        margin-right: 20pt;";
        html += "        margin-top: 12pt;";
        html += "        margin-bottom: 12pt;";
        html += "      }";

        html += "      .legal {";
        html += "        font-size: 8pt;";
        html += "        font-weight: light;";
        html += "        text-align: center;";
        html += "      }";

        html += "      div {";
        html += "        font-size: 13pt;";
        html += "        font-weight: regular;";
        html += "        margin-left: 20pt;";
        html += "        margin-right: 20pt;";
        html += "      }";

        html += "      .mainImage {";
        html += "        display: block;";
        html += "        width: 100%;";
        html += "        height: auto;";
        html += "      }";

        html += "      .partecipantsTitle, .directionsTitle, .dateHourLocationLabel {";
        html += "        font-weight: bold;";
        html += "        font-size: 14pt;";
        html += "      }";

        html += "      .partecipantsLabel, .partecipantsValueInvited, .partecipantsValueAttending, .partecipantsValueMaybe {";
        html += "        font-size: 10pt;";
        html += "        font-weight: lighter;";
        html += "        text-align: center;";
        html += "      }";

        html += "      .partecipantsValueInvited, .partecipantsValueAttending, .partecipantsValueMaybe {";
        html += "        font-size: 12pt;";
        html += "        font-weight: normal;";
        html += "        text-align: center;";
        html += "      }";

        html += "      .contacts {";
        html += "        text-decoration: none;";
        html += "        color: black;";
        html += "        text-align: center;";
        html += "      }";

        html += "      .directionsLink, .phoneLink, .mailLink {";
        html += "        text-decoration: none;";
        html += "        color: rgb(255, 0, 128);";
        html += "        font-weight: bold;";
        html += "      }";

        html += "      .contactsSymbol {";
        html += "        font-size: 18pt;";
        html += "        height: 22pt;";
        html += "      }";

        html += "      .contactsLabel {";
        html += "        height: 14pt;";
        html += "        font-weight: lighter;";
        html += "        font-size: 9pt;";
        html += "      }";

        html += "      .locationLabel, .startDateLabel {";
        html += "        font-weight: bold;";
        html += "        font-size: 14pt;";
        html += "        text-align: center;";
        html += "        color: rgba(0, 0, 0, 0.87) !important;";
        html += "      }";

        html += "      .locationLabel > * {";
        html += "        color: rgba(0, 0, 0, 0.87) !important;";
        html += "      }";

        html += "    </style>";

        html += "  </head>";
        html += "  <body>";

        // The name and cover URL are escaped so markup characters in event data cannot break the
        // page.
        html += "    <h1>" + escapeHtml(getName()) + "</h1>";

        html += "    <img class='mainImage' src='" + escapeHtml(getCoverPicture()) + "'/>";

        html += dateHourPlaceHTML(c, l);

        html += getDescriptionHTML();

        html += partecipantsHTML(c);

        html += contactsHTML(c);

        html += "    <div class='rowSpacing48pt'></div>";

        // This resource string is inserted unescaped, so it can carry its own markup.
        html += "    " + c.getString(R.string.this_event_is_from_facebook_html);
        html += "    <div class='rowSpacing48pt'></div>";

        html += "    <div>&nbsp</div>";

        html += "  </body>";

        html += "  <link href='https://fonts.googleapis.com/css?family=Lobster+Two' rel='stylesheet'/>";
        html += "  <link href='https://fonts.googleapis.com/css?family=Open+Sans' rel='stylesheet'/>";
        html += "  <link href='https://maxcdn.bootstrapcdn.com/font-awesome/4.7.0/css/font-awesome.min.css' rel='stylesheet' integrity='sha384-wvfXpqpZZVQGK6TAh5PVlGOfQNHSoD2xbE+QkPxCAFlNEevoEH3Sl0sibVcOQVnN' crossorigin='anonymous'>";

        html += "</html>";
        return html;
    }

    /**
     * Phone and mail links appear only when getPhone or getEmail finds a value; the directions
     * link is always added.
     */
    String contactsHTML(Context c) {
        String html = "";

        html += "<div class='rowSpacing32pt'></div>";

        if(getPhone() != null) {
            String phone = "tel:" + getPhone();
            String phoneTitle = c.getString(R.string.event_details_phone);

            html += "<div class='rowSpacing8pt'></div>";
            html += "<div class='phoneButton'>";
            String phoneIcon = "<i class='fa fa-phone' aria-hidden='true'></i>";
            phoneTitle = phoneIcon + " " + phoneTitle;
            // The escaped URI sits inside single quotes, which htmlEncode also encodes.
            html += "  <a class='phoneLink' href='" + escapeHtml(phone) + "'>" + phoneTitle + "</a>";
            html += "</div>";
        }

        if(getEmail() != null) {

            String mail = "mailto:" + getEmail();
            String mailTitle = c.getString(R.string.event_details_mail);

            html += "<div class='rowSpacing8pt'></div>";
            html += "<div class='mailButton'>";
            String mailIcon = "<i class='fa fa-envelope-o' aria-hidden='true'></i>";
            mailTitle = mailIcon + " " + mailTitle;
            html += "  <a class='mailLink' href='" + escapeHtml(mail) + "'>" + mailTitle + "</a>";
            html += "</div>";
        }

        String directionsTitle = c.getString(R.string.directions_title);

        html += "<div class='rowSpacing8pt'></div>";
        html += "<div class='directionsButton'>" + directionsLinkWithTitle(directionsTitle) + "</div>";

        return html;
    }

    /**
     * Builds a geo: URI from the coordinates and place name, e.g. "geo:45.1,9.2?q=Teatro". The
     * title is inserted as given, so callers pass markup-safe text; dateHourPlaceHTML escapes the
     * place name before calling.
     */
    String directionsLinkWithTitle(String title) {
        Double lat = getLatitude();
        Double lon = getLongitude();
        String placeName = getPlaceName();

        String mapLink = "geo:" + lat + "," + lon + "?q=" + placeName;
        String directionsIcon = "<i class='fa fa-location-arrow' aria-hidden='true'></i>";
        String directionsTitle = directionsIcon + " " + title;
        return "<a class='directionsLink' href='" + escapeHtml(mapLink) + "'>" + directionsTitle + "</a>";
    }

    /**
     * Null passes through as null rather than becoming an empty string.
     */
    private static String escapeHtml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * invited is noreply plus maybe plus attending, e.g. 10 + 3 + 5 = 18. Missing stats or a null
     * count throws inside the try and leaves invited at 0, which drops the whole block.
     */
    String partecipantsHTML(Context c) {
        Integer maybe = 0;
        Integer attending = 0;
        Integer invited = 0;

        try {
            maybe = getStats().getMaybe();
            attending = getStats().getAttending();
            invited = getStats().getNoreply() + maybe + attending;
        } catch(Exception e)  { }

        if(invited == 0)
            return "";

        String html = "";

        html += "<div class='rowSpacing32pt'></div>";
        html += "<div class='partecipantsTitle'>" + c.getString(R.string.event_details_partecipants_title) + "</div>";
        html += "<div class='rowSpacing8pt'></div>";
        html += "<table height='36pt' width='100%'>";
        html += "  <tr height='14pt'>";
        html += "    <td width='33.3%'><div class='partecipantsLabel'>"+c.getString(R.string.event_details_partecipants_invited)+"</div></td>";
        html += "    <td width='33.3%'><div class='partecipantsLabel'>"+c.getString(R.string.event_details_partecipants_attending)+"</div></td>";
        html += "    <td width='33.3%'><div class='partecipantsLabel'>"+c.getString(R.string.event_details_partecipants_maybe) +"</div></td>";
        html += "  </tr>";
        html += "  <tr height='22pt'>";
        html += "    <td width='33.3%'><div class='partecipantsValueInvited'>"+invited+"</div></td>";
        html += "    <td width='33.3%'><div class='partecipantsValueAttending'>"+attending+"</div></td>";
        html += "    <td width='33.3%'><div class='partecipantsValueMaybe'>"+maybe+"</div></td>";
        html += "  </tr>";
        html += "</table>";

        return html;
    }

    /**
     * One table row: the clock icon and formatted start on the left, and the place name linking to
     * directions on the right.
     */
    String dateHourPlaceHTML(Context c, Locale l) {

        String clockIcon = "<i class='fa fa-clock-o' aria-hidden='true'></i>";
        String startDateLabel = getFormattedStartDate(l);
        String locationLabel = directionsLinkWithTitle(escapeHtml(getPlaceName()));

        String html = "";

        html += "<div class='rowSpacing16pt'></div>";

        html += "<table height='24pt' width='100%'>";

        html += "  <tr>";

        html += "    <td><div class='startDateLabel'>" + clockIcon + " " + startDateLabel +  "</div></td>";
        html += "    <td>";
        html += "      <div class='locationLabel'>" + locationLabel + "</div>";
        html += "    </td>";

        html += "  </tr>";

        html += "</table>";

        return html;
    }

    /**
     * Text is escaped before newlines become <br/>, so the added breaks survive while markup in
     * the text is encoded; a null about or description adds nothing.
     */
    public String getDescriptionHTML() {
        String a;

        a = getAbout();
        a = a == null ? "" : "<br/><div>" + escapeHtml(a) + "</div><div class='rowSpacing16pt'></div>";
        a = a.replace("\n", "<br/>");

        String des = getDescription();
        des = des == null ? "" : "<br/><div>" + escapeHtml(des) + "</div>";
        des = des.replace("\n", "<br/>");

        return a + des;
    }

    /**
     * Prefers about, falling back to description when about is null or empty, and cuts to at most
     * 100 characters; with neither present it returns "".
     */
    public String getSnippetForMarker() {
        String a = getAbout();

        if (a == null || a.isEmpty())
            a = getDescription();

        return a != null ? a.substring(0, Math.min(100, a.length())) : "";
    }

    /**
     * Equality is the id alone; every other field is ignored.
     */
    public boolean equals(EAPIEvent e) {
        return getId().equals(e.getId());
    }

    /**
     * Sums the character codes of the id: "ab" gives 97 + 98 = 195, and ids with the same
     * characters in another order give the same number.
     */
    public int getIntId() {
        int v = 0;
        for (char ch: getId().toCharArray()) {
            v += ch;
        }
        return v;
    }
}
