package net.evsavo.format.pdf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.lowagie.text.pdf.hyphenation.Hyphenator;

import org.apache.log4j.Logger;

/**
 * Handle hyphenation points.
 */
public class Hyphenation {

    /**
     * The hyphenator is kept only for the last locale used; a call with another locale rebuilds
     * it.
     */
    private static Locale currentLocale;
    private static Hyphenator hyphenator;

    private static Map missingLocales = new HashMap(); // which locales we did not find, we remember to avoid duplicate messages
    private static Logger log = Logger.getLogger(Hyphenation.class);

    /**
     * Return an array of the locations in a word where it can be hyphenated. The value of each
     * entry is the number of character that appear before the hyphenation. The array will be
     * length zero if there is no valid hyphenation. English example:
     * <br>
     * hy&lt;break&gt;phen&lt;break&gt;ation = { 2, 6 }
     * @param locale For which country.
     * @param word Word to hyphenate.
     * @return Break points.
     */
    public static int[] hyphenate(Locale locale, String word) {
        // Any non-letter, such as a space, digit or hyphen, disables hyphenation for the whole
        // word.
        for (int ii = 0; ii < word.length(); ii++) {
            if (!Character.isLetter(word.charAt(ii)))
                return new int[0]; // brakes on spaces, numbers, etc.
        }

        // A locale without patterns leaves hyphenator null until a different locale is requested.
        if (currentLocale == null || !currentLocale.equals(locale)) {
            currentLocale = locale;
            // 2 & 2 are min hyphenation size for left and right
            hyphenator = new Hyphenator(currentLocale.getLanguage(), currentLocale.getCountry(), 2, 2);
            // A null hyphenTree means no patterns were loaded for this locale.
            Object tree = getFieldValue(hyphenator,"hyphenTree");
            if (tree == null) {
                hyphenator = null;
                // Warned once per locale for the life of the process.
                if (!missingLocales.containsKey(locale)) {
                    missingLocales.put(locale, locale);
                    log.warn("Could not find hyphenator for locale " + currentLocale);
                }
            }
        }

        if (hyphenator == null)
            return new int[0];

        com.lowagie.text.pdf.hyphenation.Hyphenation pattern = hyphenator.hyphenate(word);
        if (pattern == null)
            return new int[0];

        return pattern.getHyphenationPoints();
    }

    /**
     * Reflectively reads a field declared on the object's own class; inherited fields are not
     * searched. Returns null when the field is absent or cannot be read.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        Field[] fields = obj.getClass().getDeclaredFields();
        for (int ii = 0; ii < fields.length; ii++) {
            if (fieldName.equals(fields[ii].getName())) {
                try {
                    fields[ii].setAccessible(true);
                    return fields[ii].get(obj);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

}
