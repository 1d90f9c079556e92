/*
 * Sends user-interaction analytics to Crashlytics Answers. Each static method builds one
 * CustomEvent, or a SearchEvent for searches, and logs it through the shared Answers instance. The
 * event-detail methods derive their attributes from an EAPIEvent, including whether it has already
 * started. The filter, category and footer methods turn their arguments into string attributes. No
 * state is kept between calls.
 */
package it.zalmelin.android.events001.tracking;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;

import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEventCategory;
import it.zalmelin.android.events001.home.MainActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *
 * This class acts as a collection entry point for all tracking requests.
 *
 * Crashlytics is used for its library 'Answers'.
 * From Answers we track Custom Events and searches, each with
 * its own custom attributes.
 *
 */
public class EAPITracking {

    public static void didSee(EAPIEvent event) {

        //Calculate some values:
        Calendar today = new GregorianCalendar();
        // The flag is "true" only when the start date is strictly before the moment of the call:
        // an event that began an hour ago counts as started, while one starting later today does
        // not.
        String wasPastEvent = event.getStartDate().before(today) ? "true" : "false";

        // The event must have a place with a location, since the city is read through that chain;
        // "featured" is always sent as "false" here.
        Answers.getInstance().logCustom(new CustomEvent("event-details")
                .putCustomAttribute("name", event.getName())
                .putCustomAttribute("facebookid", event.getFacebookid())
                .putCustomAttribute("section", event.getSectionName())
                .putCustomAttribute("already-started", wasPastEvent)
                .putCustomAttribute("city", event.getPlace().getLocation().getCity())
                .putCustomAttribute("featured", "false")
        );
    }

    public static void didSeeFavorite(EAPIEvent event) {

        //Calculate some values:
        Calendar today = new GregorianCalendar();
        // Identical attributes to didSee; only the event name differs, so views from the favorites
        // list are counted apart from other views.
        String wasPastEvent = event.getStartDate().before(today) ? "true" : "false";

        Answers.getInstance().logCustom(new CustomEvent("favorite-event-details")
                .putCustomAttribute("name", event.getName())
                .putCustomAttribute("facebookid", event.getFacebookid())
                .putCustomAttribute("section", event.getSectionName())
                .putCustomAttribute("already-started", wasPastEvent)
                .putCustomAttribute("city", event.getPlace().getLocation().getCity())
                .putCustomAttribute("featured", "false")
        );
    }

    public static void didEnterFavorites() {
        Answers.getInstance().logCustom(new CustomEvent("favorites"));
    }

    public static void didAddFavorite(EAPIEvent event) {
        Answers.getInstance().logCustom(new CustomEvent("favorite-add"));
    }

    public static void didRemoveFavorite(EAPIEvent event) {
        Answers.getInstance().logCustom(new CustomEvent("favorite-remove"));
    }

    public static void didSelect(EAPIEventCategory.categories category) {
        // The attribute holds the text returned by EAPIEventCategoryName, not the enum constant
        // itself.
        Answers.getInstance().logCustom(new CustomEvent("changed-category")
                        .putCustomAttribute("category", EAPIEventCategory.EAPIEventCategoryName(category))
        );
    }

    public static void didFilter(Double km, Double lat, Double lon, Integer sorting) {
        // km is truncated, so 2.9 is sent as "2", while lat and lon keep their full Double text;
        // any sorting value other than BY_DATE is reported as "distance".
        Answers.getInstance().logCustom(new CustomEvent("filter")
                .putCustomAttribute("km", "" + km.intValue())
                .putCustomAttribute("lat", "" + lat)
                .putCustomAttribute("lon", "" + lon)
                .putCustomAttribute("sorting", sorting == MainActivity.BY_DATE ? "date" : "distance")
        );

    }

    public static void didShare(EAPIEvent event) {
        Answers.getInstance().logCustom(new CustomEvent("share"));
    }

    public static void didSearch(String terms) {
        // Searches use Answers' dedicated SearchEvent, with the raw terms as the query.
        Answers.getInstance().logSearch(new SearchEvent()
                .putQuery(terms)
        );
    }

    public static void didFacebook(EAPIEvent event) {
        Answers.getInstance().logCustom(new CustomEvent("facebook"));
    }

    /**
     * Tracks a press on a navigation option of the footer.
     * All options share one event; the chosen option is sent
     * as the "destination" attribute.
     *
     * E.g. didSelectFooterOption("today");
     */
    public static void didSelectFooterOption(String option) {
        Answers.getInstance().logCustom(new CustomEvent("footer-interaction")
                .putCustomAttribute("destination", option));
    }

    /**
     * These shortcuts keep the fixed destination strings "today", "tomorrow" and "later-on" inside
     * this class rather than with each caller.
     */
    public static void didSelectToday() {
        didSelectFooterOption("today");
    }

    public static void didSelectTomorrow() {
        didSelectFooterOption("tomorrow");
    }

    public static void didSelectLaterOn() {
        didSelectFooterOption("later-on");
    }

}
