/*
 * Static text helper that capitalises words for display.
 */
package it.zalmelin.android.events001.api;

public class TextUtils {

    /**
     * Upper-cases the first letter of every space-separated word, e.g. "martedì 16 dicembre"
     * becomes "Martedì 16 Dicembre".
     */
    public static String toTitleCase(String text) {
        StringBuilder titleCase = new StringBuilder(text.length());
        boolean nextTitleCase = true;
        for (char c : text.toCharArray()) {
            titleCase.append(nextTitleCase ? Character.toTitleCase(c) : c);
            // Only a space character re-arms the capital, so letters after hyphens, apostrophes or
            // tabs stay as given; the very first character is always title-cased, and a null text
            // throws.
            nextTitleCase = Character.isSpaceChar(c);
        }
        return titleCase.toString();
    }

}
