package net.evsavo.xmlreport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.evsavo.env.Checks;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;

import org.apache.log4j.Logger;

/**
 * Environment settings: properties, resources, default locales and default formats.
 */
public abstract class EvsavoReports {

    public static final int DEFAULT_DPI = 96;
    public static final int DEFAULT_CHART_DPI = 300;

    private static Locale defaultLocale;
    private static Locale defaultAsianLocale;
    private static Locale defaultBidiLocale;
    private static String dateFormat;//format.date
    private static String numberFormat;//format.number
    private static boolean dateFromProperty;//true if set from the format.date property
    private static boolean numberFromProperty;//true if set from the format.number property
    private static Logger logger = Logger.getLogger(EvsavoReports.class);

    // initialize the locales and formats from properties, once
    private static void initLocales() {
        // defaultLocale doubles as the initialized flag. It is set before the formats, which are
        // derived from it.
        if (defaultLocale != null)
            return;// already initialized
        String sl = getProperty("report.locale");
        // A value shorter than two characters falls back to the JVM default locale. A value that
        // is not 2 or 5 characters makes loadLocale throw IllegalArgumentException.
        if (sl != null && sl.length() >= 2) {
            defaultLocale = loadLocale("report.locale");
            if (defaultLocale == null) {
                defaultLocale = Locale.getDefault();
                logger.warn("Cannot create locale for " + sl + ", setting to " + defaultLocale.getLanguage() + '_' + defaultLocale.getCountry());
            }
        } else
            defaultLocale = Locale.getDefault();

        String alt = getProperty("report.locale_asian");
        if (alt != null && alt.length() >= 2) {
            defaultAsianLocale = loadLocale("report.locale_asian");
            if (defaultAsianLocale == null) {
                defaultAsianLocale = Locale.getDefault();
                logger.warn("Cannot create locale for " + alt + ", setting to " + defaultAsianLocale.getLanguage() + '_' + defaultAsianLocale.getCountry());
            }
        } else
            defaultAsianLocale = Locale.getDefault();

        alt = getProperty("report.locale_bidi");
        if (alt != null && alt.length() >= 2) {
            defaultBidiLocale = loadLocale("report.locale_bidi");
            if (defaultBidiLocale == null) {
                // java.util.Locale normalizes these arguments, so this locale reads as ar_SA.
                defaultBidiLocale = new Locale("AR", "sa");
                logger.warn("Cannot create locale for " + alt + ", setting to " + defaultBidiLocale.getLanguage() + '_' + defaultBidiLocale.getCountry());
            }
        } else
            defaultBidiLocale = new Locale("AR", "sa");

        numberFormat = getProperty("format.number");
        // An explicit format.number is used for every locale. Otherwise the pattern comes from the
        // default locale.
        if (numberFormat != null && numberFormat.length() > 0)
            numberFromProperty = true;
        else {
            numberFromProperty = false;
            numberFormat = numberPattern(defaultLocale);
        }

        dateFormat = getProperty("format.date");
        // An explicit format.date is used for every locale. Otherwise the pattern comes from the
        // default locale.
        if (dateFormat != null && dateFormat.length() > 0)
            dateFromProperty = true;
        else {
            dateFromProperty = false;
            dateFormat = defaultDatePattern(defaultLocale);
        }
    }

    private static String defaultDatePattern(Locale locale)
    {
        String sRet = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toLocalizedPattern();
        // Example: "M/d/yy" becomes "M/d/yyyy", while "dd.MM.yyyy" is left as is because the
        // character before the last two is 'y'. The length check keeps charAt in range.
        if (sRet.length() > 2 && sRet.endsWith("yy") && sRet.charAt(sRet.length() - 3) != 'y') {
            // widen a two-digit year to four digits
            sRet += "yy";
        }
        return sRet;
    }

    private static String numberPattern(Locale locale)
    {
        DecimalFormatSymbols dfs;
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        dfs = df.getDecimalFormatSymbols();

        // positive pattern, then the same pattern prefixed with the locale's minus sign
        String sRet = df.toLocalizedPattern();
        // Example for en_US: "#,##0.###;-#,##0.###". The negative subpattern uses the locale's own
        // minus sign.
        return sRet + ";" + dfs.getMinusSign() + sRet;
    }

    /**
     * Load a locale.
     *
     * @param name name of the property specifying the locale.
     * @return the locale or null if the property is not set.
     * @throws IllegalArgumentException if the property is not of the form en or en_US.
     */
    public static Locale loadLocale(final String name) {
        final String localeProp = getProperty(name);
        if (localeProp == null) return null;
        if (localeProp.length() != 2 && localeProp.length() != 5)
            throw new IllegalArgumentException("system.locale must be of the form en or en_US. was set to" + localeProp);
        // A two-letter value gets country US, so "de" gives de_US. For five letters, "en_GB" gives
        // en and GB, and the character at index 2 is skipped whatever it is.
        if (localeProp.length() == 2)
            return new Locale(localeProp, "US");
        else
            return new Locale(localeProp.substring(0, 2), localeProp.substring(3));
    }

    /**
     * Get the default locale.
     *
     * @return the default locale.
     */
    public static Locale getDefaultLocale() {
        initLocales();
        return defaultLocale;
    }

    public static Locale getDefaultAsianLocale() {
        initLocales();
        return defaultAsianLocale;
    }

    public static Locale getDefaultBidiLocale() {
        initLocales();
        return defaultBidiLocale;
    }

    /**
     * Get a resource string.
     *
     * @param key The resource identifier.
     * @return the string.
     */
    public static String getResource(String key) {
        return SystemWrapper.getResourceFromBundle(key);
    }

    /**
     * Get a resource string.
     *
     * @param key  The resource identifier.
     * @param args Format arguments.
     * @return the string.
     */
    public static String getResource(String key, Object[] args) {
        // Arguments follow MessageFormat rules: {0}-style placeholders, and single quotes escape
        // text.
        return MessageFormat.format(getResource(key), args);
    }

    /**
     * Get a resource string.
     *
     * @param key The resource identifier.
     * @param arg Format parameters.
     * @return the string.
     */
    public static String getResource(String key, String arg) {
        return MessageFormat.format(getResource(key), arg);
    }

    public static String getProperty(String key) {
        // A value from EvsavoWrapper wins and is trimmed. A system property value is returned
        // untrimmed.
        String val = EvsavoWrapper.getProperty(key);
        if (val != null)
            return val.trim();
        return System.getProperty(key);
    }

    public static String getProperty(String key, String def) {
        String val = EvsavoWrapper.getProperty(key);
        if (val != null)
            return val.trim();
        // def is returned only when neither EvsavoWrapper nor the system properties hold the
        // key.
        return System.getProperty(key, def);
    }

    /**
     * Get the date format string for the given locale.
     *
     * @param loc The locale; null for the default.
     * @return the date format string.
     */
    public static String getFormatDate(Locale loc) {
        initLocales();
        // The cached pattern serves null, the default locale, and any locale when format.date was
        // set. Other locales get a pattern computed on each call.
        if (loc == null || dateFromProperty || loc.equals(defaultLocale))
            return dateFormat;

        // else get the default pattern for the given locale
        Checks.verify();
        return defaultDatePattern(loc);
    }

    /**
     * Get the number format string for the given locale.
     *
     * @param loc The locale; null for the default.
     * @return the number format string.
     */
    public static String getFormatNumber(Locale loc) {
        initLocales();
        // The cached pattern serves null, the default locale, and any locale when format.number
        // was set. Other locales get a pattern computed on each call.
        if (loc == null || numberFromProperty || loc.equals(defaultLocale))
            return numberFormat;
        return numberPattern(loc);
    }

}
