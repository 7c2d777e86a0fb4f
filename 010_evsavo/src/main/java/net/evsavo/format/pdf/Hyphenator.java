/*
 * Finds the hyphenation break points of a single word for a locale, using an iText hyphenator.
 * Only the hyphenator for the most recently requested locale is kept in static fields, and it is
 * rebuilt whenever the locale changes. Reflection on the hyphenator's internal pattern tree tells
 * whether patterns were found for that locale.
 */
package net.evsavo.format.pdf;

import java.lang.reflect.Field;


public class Hyphenator {

    /**
     * The locale hyphenTree was built for; a call with a different locale rebuilds it.
     */
    private static java.util.Locale locale;
    private static com.lowagie.text.pdf.hyphenation.Hyphenator hyphenTree;

    /**
     * A list of locales for which this system could not find a hyphenator.
     */
    private static java.util.Map missingLocales = new java.util.HashMap();

    private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(Hyphenator.class);

    public static int[] hyphenate(java.util.Locale locale, String word) {

        // Any non-letter, as in "co-op" or "abc1", yields no break points; an empty word passes
        // this check.
        for (int ind = 0; ind < word.length(); ind++)
            if (!Character.isLetter(word.charAt(ind))) {
                return new int[0];
            }

        if (Hyphenator.locale == null || !Hyphenator.locale.equals(locale)) {
            Hyphenator.locale = locale;
            hyphenTree =
                    new com.lowagie.text.pdf.hyphenation.Hyphenator(Hyphenator.locale.getLanguage(), Hyphenator.locale.getCountry(), 2, 2);
            // A null internal tree means no patterns were loaded for this language and country, so
            // the hyphenator is dropped.
            Object treeValue = getFieldValue(hyphenTree, "hyphenTree");
            if (treeValue == null) {
                hyphenTree = null;
                // The map makes the warning appear only once for each locale.
                if (!missingLocales.containsKey(locale)) {
                    missingLocales.put(locale, locale);
                    log.warn("Could not find hyphenator for locale " + Hyphenator.locale);
                }
            }
        }

        // The locale field was still updated above, so later calls with a missing locale return
        // here without trying to load it again.
        if (hyphenTree == null) {
            return new int[0];
        }

        com.lowagie.text.pdf.hyphenation.Hyphenation hyp = hyphenTree.hyphenate(word);
        if (hyp == null) {
            return new int[0];
        }

        return hyp.getHyphenationPoints();
    }

    /**
     * Only fields declared by the object's own class are searched, not inherited ones; a missing
     * field or a refused access gives null.
     */
    public static Object getFieldValue(Object o, String fieldName) {
        Field[] fields = o.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fieldName.equals(fields[i].getName())) {
                try {
                    fields[i].setAccessible(true);
                    return fields[i].get(o);
                } catch (IllegalAccessException ex) {
                    return null;
                }
            }
        }

        return null;
    }
}
