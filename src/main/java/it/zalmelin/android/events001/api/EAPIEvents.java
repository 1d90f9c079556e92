/*
 * Fetches events from the /events endpoint page by page on a background thread, checks each one,
 * and passes those it accepts to loadSections. It then sorts every list in the static
 * organizedEvents map, the distance list by distance and the section lists by start date.
 * fetchAllEvents loops over fetchEventsPage and calls the listener after each page and once at the
 * end. The loop stops when a page comes back short, when the last fetched start date passes ten
 * days from now, or when page 10 fails. The accept filter reads nearestDateAllowed and
 * fartherDateAllowed, which EAPIEventSection.initDates must set beforehand.
 */
package it.zalmelin.android.events001.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class EAPIEvents  {

    /**
     * A page that returns fewer items than the size requested is taken as the last one.
     */
    public static int pagesizeFirst = 200;
    public static int pagesize = 200;
    /**
     * The page index starts at zero. fetchAllEvents resets it to 0 when it starts, and a short
     * page resets it too.
     */
    public static int nextPageToFetch = 0;

    /**
     * Holds the start time, in epoch milliseconds, of the last event on the latest page. The fetch
     * loop ends once this value passes now plus ten days.
     */
    public static long lastEventDate = 0;

    public static boolean lastEventsPageWasLast = false;
    public static boolean apiCallInProgress = false;
    public static boolean lastApiCallFailed = false;
    public static Calendar lastCallDate = new GregorianCalendar();

    public static GregorianCalendar fartherDateAllowed = null;
    public static GregorianCalendar nearestDateAllowed = null;

    @Expose
    @SerializedName("events")
    private ArrayList<EAPIEvent> events = null;

    /**
     * Maps category to section to list. Every category in allCategories and every section in
     * allAllSections gets an empty list up front, so the get calls made while sorting find a list.
     */
    public static HashMap<EAPIEventCategory.categories, HashMap<EAPIEvent.sections, ArrayList<EAPIEvent>>> organizedEvents = emptyOrganizedEvents();
    public static EAPIEvent lastSelectedEvent;

    /**
     * 
     * @return
     *     The events
     */
    public ArrayList<EAPIEvent> getEvents() {
        return events;
    }

    /**
     * 
     * @param events
     *     The events
     */
    public void setEvents(ArrayList<EAPIEvent> events) {
        this.events = events;
    }

    public interface EventsFetchListener {
        void didFetchEventsPage();
        void didFetchAllEvents();
    }

    /**
     * The method returns at once and the work runs on a new thread. Both listener callbacks
     * therefore arrive on that thread, not on the caller's thread.
     */
    public static void fetchAllEvents(final EventsFetchListener listener, final Double lat, final Double lon, final Double km, final boolean byTime, final String searchTerms) {
        lastEventDate = 0;
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    nextPageToFetch = 0;

                    // Ten days is 864,000,000 ms, which is below the int maximum of 2,147,483,647,
                    // so the int product does not overflow.
                    Date finalDate = new Date((new Date()).getTime()+10*24*60*60*1000);

                    while (lastEventDate < finalDate.getTime()) {

                        try {
                            fetchEventsPage(lat, lon, km, byTime, searchTerms);
                            System.out.println("EAPIEvents /events/didFetchEventsPage");
                            listener.didFetchEventsPage();
                            if (lastEventsPageWasLast) {
                                break;
                            }
                        } catch (Exception e) {
                            System.out.println("EAPIEvents /events/page fetch failed");
                            e.printStackTrace();
                            apiCallInProgress = false;
                            lastApiCallFailed = true;
                            // A failed call does not advance nextPageToFetch, so the same page is
                            // retried after one second. The loop gives up only when the failing
                            // page is 10, and retries a failing earlier page with no limit.
                            if (nextPageToFetch == 10) {
                                lastEventsPageWasLast = true;
                                break;
                            } else {
                                try { Thread.sleep(1000); } catch (Exception ex) { }
                            }
                        }

                    }
                    System.out.println("EAPIEvents /events/didFetchAllEvents");
                    // This is also set when the loop ends on the date limit, so callers see the
                    // fetch as finished in every exit case.
                    lastEventsPageWasLast = true;
                    listener.didFetchAllEvents();
                }
            });
            t.start();
        } catch (Exception e) {}
    }

    /**
     * The call runs synchronously. An HTTP or parse error propagates and leaves apiCallInProgress
     * true; fetchAllEvents clears it in its catch.
     */
    public static void fetchEventsPage(Double lat, Double lon, Double km, boolean byTime, String searchTerms) throws IOException, RestServiceError {

        apiCallInProgress = true;
        lastCallDate = new GregorianCalendar();
        // The first page uses pagesizeFirst, and each later page uses pagesize.
        int pageSize = (nextPageToFetch == 0 ? pagesizeFirst : pagesize);

        // %f follows the default locale. Under an Italian locale, 45.5 formats as "45,500000", so
        // the comma is replaced to give "45.500000".
        String args = "?pagesize=" + String.format("%d", pageSize) +
                "&page=" + String.format("%d", nextPageToFetch) +
                "&lat=" + String.format("%f", lat).replace(",", ".") +
                "&lon=" + String.format("%f", lon).replace(",", ".") +
                "&km=" + String.format("%.2f", km).replace(",", ".") +
                "&bytime=" + (byTime ? "1" : "0");
        if (searchTerms != null && !searchTerms.isEmpty())
            args += "&text=" + URLEncoder.encode(searchTerms, "UTF-8");
        Reader response = EAPIClient.httpGet("/events" + args);

        List<EAPIEvent> newEvents =
                Arrays.asList(EAPIClient.sGson.fromJson(response, EAPIEvent[].class));

        System.out.println("Fetched stuff, /events count: " + newEvents.size());

        // The first page discards earlier results, and each later page adds to the existing lists.
        if (nextPageToFetch == 0)
            organizedEvents = emptyOrganizedEvents();

        // Gives 23:59:00 UTC of the previous day. Example: a call at 10:00 UTC on day D yields
        // 23:59 on D-1, which is then passed to loadSections.
        Calendar today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 0);
        today.add(Calendar.DAY_OF_YEAR, -1);
        long todayInMillis = today.getTimeInMillis();

        for (EAPIEvent event : newEvents) {
            try {
                // An event is accepted only if it has both dates, starts inside the allowed
                // window, has not ended by this call, and has a place, location, city and cover
                // picture. An exception from one event is swallowed, so the rest of the page is
                // still processed.
                if (event.getStartDate() != null &&
                        event.getEndDate() != null &&
                        event.getStartDate().before(EAPIEvents.fartherDateAllowed) &&
                        event.getStartDate().after(EAPIEvents.nearestDateAllowed) &&
                        event.getEndDate().after(lastCallDate) &&
                        event.getPlace() != null &&
                        event.getPlace().getLocation() != null &&
                        event.getPlace().getLocation().getCity() != null &&
                        event.getCoverPicture() != null) {
                    event.loadSections(todayInMillis);
                }
            } catch (Exception e) {}
        }

        // Each pass sorts the whole list built up so far, including events from earlier pages, by
        // ascending distance.
        for (EAPIEventCategory.categories category : EAPIEventCategory.allCategories) {
            ArrayList<EAPIEvent> currentEvents = organizedEvents.get(category).get(EAPIEvent.sections.eventsByDistance);
            Collections.sort(currentEvents, new Comparator<EAPIEvent>() {
                @Override
                public int compare(EAPIEvent t1, EAPIEvent t2) {
                    Double d1 = t1.getDistance();
                    Double d2 = t2.getDistance();
                    return d1 < d2 ? -1 : d1.equals(d2) ? 0 : 1;
                }
            });
            organizedEvents.get(category).put(EAPIEvent.sections.eventsByDistance, currentEvents);
            // Each section list in allSections is sorted by ascending start date.
            for (EAPIEvent.sections section : EAPIEvent.allSections) {
                currentEvents = organizedEvents.get(category).get(section);
                Collections.sort(currentEvents, new Comparator<EAPIEvent>() {
                    @Override
                    public int compare(EAPIEvent t1, EAPIEvent t2) {
                        return t1.getStartDate().compareTo(t2.getStartDate());
                    }
                });
                organizedEvents.get(category).put(section, currentEvents);
            }
        }

        // Example: with a page size of 200, a page of 150 marks the end and resets the index to 0,
        // while a page of 200 moves on to the next page.
        if (newEvents.size() < pageSize) {
            lastEventsPageWasLast = true;
            nextPageToFetch = 0;
        } else {
            lastEventsPageWasLast = false;
            nextPageToFetch++;
        }

        apiCallInProgress = false;
        try {
            // The last item of the response, accepted or not, sets lastEventDate. An empty page
            // throws here, the exception is swallowed, and the previous value stays.
            lastEventDate = newEvents.get(newEvents.size() - 1).getStartDate().getTime().getTime();
        } catch (Exception e) {}
    }

    /**
     * Each call builds a new, independent map; fetchEventsPage uses it to clear results on page 0.
     */
    public static HashMap<EAPIEventCategory.categories, HashMap<EAPIEvent.sections, ArrayList<EAPIEvent>>> emptyOrganizedEvents() {
        HashMap<EAPIEventCategory.categories, HashMap<EAPIEvent.sections, ArrayList<EAPIEvent>>> emptyData =
                new HashMap<>();
        for (EAPIEventCategory.categories category : EAPIEventCategory.allCategories) {
            HashMap<EAPIEvent.sections, ArrayList<EAPIEvent>> categoryValue = new HashMap<>();
            for (EAPIEvent.sections section : EAPIEvent.allAllSections)
                categoryValue.put(section, new ArrayList<EAPIEvent>());
            emptyData.put(category, categoryValue);
        }
        return emptyData;
    }

}
