/*
 * Sorts an event into categories by matching keywords and maps each category to a string name.
 * getCategoriesForEvent always adds allEvents. It then adds party if any word of the name or
 * description is in partyWords, and foodAndCultural otherwise, so it never assigns the other
 * categories. The order of allCategories decides the order in which EAPIEvents builds and sorts
 * its per-category maps.
 */
package it.zalmelin.android.events001.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EAPIEventCategory {

    public enum categories {allEvents,
                            cultural,
                            food,
                            foodAndCultural,
                            party,
                            chicks,
                            alcohol }

    public static categories[] allCategories = {categories.allEvents,
                                                categories.foodAndCultural,
                                                categories.party,
                                                categories.cultural,
                                                categories.food,
                                                categories.chicks,
                                                categories.alcohol};

    /**
     * A keyword matches only as a whole lowercase token, so "party!" or "dj," in the text does not
     * count as a match.
     */
    static List<String> partyWords = Arrays.asList("party festa disco concerto concerti hip-hop hiphop reggat reggea reggae skrill rock dj swing".split(" "));

    /**
     * All seven enum values have a case, so the empty default is never returned for a non-null
     * category.
     */
    public static String EAPIEventCategoryName(categories category) {
        String name = "";
        switch (category) {
            case allEvents: name = "all"; break;
            case party: name = "party"; break;
            case cultural: name = "cultural"; break;
            case food: name = "food"; break;
            case foodAndCultural: name = "food-cultural"; break;
            case chicks: name = "chicks"; break;
            case alcohol: name = "alcohol"; break;
        }
        return name;
    }

    public static ArrayList<categories> getCategoriesForEvent(EAPIEvent event) {
        ArrayList<categories> cats = new ArrayList<>();
        // A null name or description joins the text as the word "null".
        String text = event.getName() + " " + event.getDescription();
        // The text is split only on single spaces, so "rock\nnight" stays one token and matches
        // nothing.
        String[] words = text.toLowerCase().split(" ");
        List<String> eventWords = Arrays.asList(words);
        cats.add(categories.allEvents);
        // Example: "Festa in piazza" gives the tokens festa, in and piazza; festa is in the list,
        // so the event gets party instead of foodAndCultural.
        if (!Collections.disjoint(eventWords, partyWords))
            cats.add(categories.party);
        else
            cats.add(categories.foodAndCultural);
        return cats;
    }

}
