package net.evsavo.env.iText;

import com.lowagie.text.pdf.hyphenation.Hyphenation;
import com.lowagie.text.pdf.hyphenation.Hyphenator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Library for using iText's hyphenation helpers.
 *
 */
public class HyphenationHelper {

    /** The Locale of the current Hyphenator.									*/
    private static Locale locale;

    /** The Hyphenator to be used.													*/
    private static Hyphenator hyphenator;

    /**
     * Map of locales we have already warned about - key: Locale
     */
    private static Map warnedLocales = new HashMap();

    /** logger object.																			*/
    private static Logger logger = Logger.getLogger(HyphenationHelper.class);

    /**
     * Given a String and a Locale, this method calculates the possible hyphenation points and returns them as an int array.
     * @param locale Locale to use for the hyphenator
     * @param word String containing a word
     * @return int[] with hyphenation points.
     */
    public static int[] hyphenationPoints(Locale locale, String word) {
        // check if we only have letters
        for (int i = 0; i < word.length(); i++) {
            // A word with any non-letter, such as a digit or apostrophe, gets no hyphenation
            // points.
            if (!Character.isLetter(word.charAt(i)))
                return new int[0];
        }

        // create hyphenator and switch if Locale has changed
        if (HyphenationHelper.locale == null || !HyphenationHelper.locale.equals(locale)) {
            // The hyphenator is cached in static fields shared by all callers and rebuilt only
            // when the locale changes.
            HyphenationHelper.locale = locale;
            // The two 2s are the minimum letters kept before and after a break.
            hyphenator = new Hyphenator(HyphenationHelper.locale.getLanguage(), HyphenationHelper.locale.getCountry(), 2, 2);
            // A null result, whether the tree is absent or the field cannot be read, disables
            // hyphenation for this locale.
            if (readField(hyphenator, "hyphenTree") == null) {
                // no hyphenation tree for that locale, so the hyphenator is not used
                hyphenator = null;
                if (!warnedLocales.containsKey(locale)) {
                    warnedLocales.put(locale, locale);
                    logger.warn("Could not find hyphenator for locale " + HyphenationHelper.locale);
                }
            }

        }

        // Repeat calls for an unsupported locale land here, since the null hyphenator stays
        // cached.
        if (hyphenator == null)
            return new int[0];

        // hyphenate word and return points
        Hyphenation hyph = hyphenator.hyphenate(word);
        if (hyph == null)
            return new int[0];
        return hyph.getHyphenationPoints();
    }

    /**
     * Reads a declared field (private ones too) by name. Returns null if there is no such field or it cannot be read.
     */
    public static Object readField(Object subject, String fieldName) {
        // Only the subject's own class is searched, not its superclasses.
        Field[] fields = subject.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fieldName.equals(fields[i].getName())) {
                try {
                    fields[i].setAccessible(true);
                    return fields[i].get(subject);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }


}
