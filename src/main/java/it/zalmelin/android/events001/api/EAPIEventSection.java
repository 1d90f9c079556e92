/*
 * Computes day boundaries and a date window as static state, and converts between section values
 * and integer indexes. initDates must run first: until it does, the boundary fields are null.
 * isToday and isTomorrow read those boundaries. EAPIEvents filters against nearestDateAllowed and
 * fartherDateAllowed, which initDates also sets, along with the UTC date format on EAPIClient.
 */
package it.zalmelin.android.events001.api;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class EAPIEventSection {

    /**
     * todayStart is local midnight, todayEnd is 24 hours later and tomorrowEnd is 48 hours later.
     * All three are replaced on each initDates call.
     */
    public static Calendar todayStart, todayEnd, tomorrowEnd;

    public static boolean initDates(Context ctx) {

        todayStart = new GregorianCalendar(Locale.ITALY);
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayEnd = (Calendar) todayStart.clone();
        todayEnd.add(Calendar.HOUR, 24);
        tomorrowEnd = (Calendar) todayEnd.clone();
        tomorrowEnd.add(Calendar.HOUR, 24);

        // The pattern carries no zone, so date text is parsed and formatted as UTC.
        EAPIClient.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        EAPIClient.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The accepted start window runs from two hours before this call to ten days after it.
        EAPIEvents.nearestDateAllowed = new GregorianCalendar();
        EAPIEvents.nearestDateAllowed.add(Calendar.HOUR, -2);
        EAPIEvents.fartherDateAllowed = new GregorianCalendar();
        EAPIEvents.fartherDateAllowed.add(Calendar.DATE, 10);

        return true;
    }

    /**
     * Indexes 0 to 9 map to day0 to day9. Any other value, negative ones included, falls back to
     * day0, and a null Integer throws when it is unboxed for the switch.
     */
    public static EAPIEvent.sections sectionForIndex(Integer selection) {
        EAPIEvent.sections section;
        switch (selection) {
            case 0: section = EAPIEvent.sections.day0; break;
            case 1: section = EAPIEvent.sections.day1; break;
            case 2: section = EAPIEvent.sections.day2; break;
            case 3: section = EAPIEvent.sections.day3; break;
            case 4: section = EAPIEvent.sections.day4; break;
            case 5: section = EAPIEvent.sections.day5; break;
            case 6: section = EAPIEvent.sections.day6; break;
            case 7: section = EAPIEvent.sections.day7; break;
            case 8: section = EAPIEvent.sections.day8; break;
            case 9: section = EAPIEvent.sections.day9; break;
            default: section = EAPIEvent.sections.day0;
        }
        return section;
    }

    public static Integer indexForSection(EAPIEvent.sections section) {
        Integer index = 0;
        switch (section) {
            // eventsByDistance shares index 0 with day0, so converting it to an index and back
            // gives day0.
            case eventsByDistance: index = 0; break;
            case day0: index = 0; break;
            case day1: index = 1; break;
            case day2: index = 2; break;
            case day3: index = 3; break;
            case day4: index = 4; break;
            case day5: index = 5; break;
            case day6: index = 6; break;
            case day7: index = 7; break;
            case day8: index = 8; break;
            case day9: index = 9; break;
            default: index = 0;
        }
        return index;
    }

    public static boolean isToday(EAPIEvent event) {
        // Both comparisons are strict. An event starting exactly at todayEnd is neither today nor
        // tomorrow, and one starting exactly at todayStart is not today.
        return event.getStartDate().after(todayStart) && event.getStartDate().before(todayEnd);
    }

    public static boolean isTomorrow(EAPIEvent event) {
        return event.getStartDate().after(todayEnd) && event.getStartDate().before(tomorrowEnd);
    }

}
