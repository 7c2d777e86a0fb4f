/*
 * Finds hyphenation points for a single word with iText's Hyphenator, keeping one hyphenator
 * cached for the last locale used. hyphenate rebuilds the cache only when the locale changes, and
 * it reads the hyphenator's private tree through getFieldValue to tell whether patterns loaded. A
 * locale without patterns is logged once. Every case that cannot be hyphenated yields an empty
 * array.
 */
package pdf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class HyphenationUtil {
	/**
	 * The locale and hyphenator are replaced together whenever a different locale arrives.
	 */
	private static Locale locale = null;
	private static com.lowagie.text.pdf.hyphenation.Hyphenator hyphenator = null;

	private static Map warnedLocales = new HashMap();  // used to warn only once per locale
	private static Logger logger = Logger.getLogger(HyphenationUtil.class);

	public static int[] hyphenate(Locale langTag, String input) {
		// A word such as "e-mail" or "abc1" returns no points before the locale is looked at; an
		// empty string passes this check.
		for (int j = 0; j < input.length(); j++)
			if (!Character.isLetter(input.charAt(j)))
				return new int[0]; // tokens that contain non-letters are not hyphenated

		if ((locale == null) || (!locale.equals(langTag))) {
			locale = langTag;
			// The two 2 arguments are the minimum letters kept before and after a break.
			hyphenator = new com.lowagie.text.pdf.hyphenation.Hyphenator(locale.getLanguage(), locale.getCountry(), 2, 2);

			// no hyphenation tree was loaded for this locale
			if (getFieldValue(hyphenator, "hyphenTree") == null) {
				// The null stays cached with this locale, so later calls for the same locale
				// return empty without retrying the load.
				hyphenator = null;
				
				// Used as a set: the key and the value are the same locale.
				if (!warnedLocales.containsKey(langTag)) {
					warnedLocales.put(langTag, langTag);
					logger.warn("Could not find hyphenator for locale " + locale);
				}
			}
		}

		if (hyphenator == null)
			return new int[0];

        com.lowagie.text.pdf.hyphenation.Hyphenation hyphenation = hyphenator.hyphenate(input);

        if (hyphenation == null)
            return new int[0];

		return hyphenation.getHyphenationPoints();
	}

    /**
     * Searches only fields declared by the object's own class, not inherited ones; no match or
     * refused access both give null, like a field holding null.
     */
    public static Object getFieldValue(Object object, String columnName) {
        Field[] fields = object.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
            if (columnName.equals(fields[i].getName())) {
                try {
                    fields[i].setAccessible(true);
                    return fields[i].get(object);
                } catch (IllegalAccessException ex) {
                    return null;
                }
            }

        return null;
    }
}
