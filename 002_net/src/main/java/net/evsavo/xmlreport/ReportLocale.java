package net.evsavo.xmlreport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.TraceException;

import org.apache.log4j.Logger;

/**
 * Holds the report, asian and bidi locales and the date and number patterns. They are read from
 * properties on the first call that needs them and then shared by every caller in the JVM.
 */
public abstract class ReportLocale {
    private static Locale reportLocale;
    private static Locale asianLocale;
    private static Locale bidiLocale;
    private static String datePattern;
    private static String numberPattern;
    private static boolean customDatePattern;
    private static boolean customNumberPattern;
    private static Logger log = Logger.getLogger(ReportLocale.class);

    // Loads the locales and patterns once from the properties
    private static synchronized void initLocales() {
        // Check if it's already initialized
        if (reportLocale != null) return;

        // Setup the report locale
        String report = getProperty("report.locale");
        // A value shorter than two characters counts as unset and falls back to the JVM default
        // locale. Lengths 3 and 4 reach localeFromProperty and throw.
        if (report == null || report.length() < 2) {
            reportLocale = Locale.getDefault();
        } else {
            reportLocale = localeFromProperty("report.locale");
            if (reportLocale == null) {
                reportLocale = Locale.getDefault();
                log.warn("Cannot create locale for " + report + ", setting to " + reportLocale.getLanguage() + '_' + reportLocale.getCountry());
            }
        }

        // Setup the asian locale
        String asian = getProperty("report.locale_asian");
        if (asian == null || asian.length() < 2) {
            asianLocale = Locale.getDefault();
        } else {
            asianLocale = localeFromProperty("report.locale_asian");
            if (asianLocale == null) {
                asianLocale = Locale.getDefault();
                log.warn("Cannot create locale for " + asian + ", setting to " + asianLocale.getLanguage() + '_' + asianLocale.getCountry());
            }
        }

        // Setup the bidi locale
        String bidi = getProperty("report.locale_bidi");
        if (bidi == null || bidi.length() < 2) {
            // The bidi fallback is Arabic, Saudi Arabia. Locale lowercases the language and
            // uppercases the country, so this is ar_SA.
            bidiLocale = new Locale("AR", "sa");
        } else {
            bidiLocale = localeFromProperty("report.locale_bidi");
            if (bidiLocale == null) {
                bidiLocale = new Locale("AR", "sa");
                log.warn("Cannot create locale for " + bidi + ", setting to " + bidiLocale.getLanguage() + '_' + bidiLocale.getCountry());
            }
        }

        // Setup date and number patterns
        numberPattern = getProperty("format.number");
        // Without format.number the pattern is built from the report locale, and the flag stays
        // false so that other locales get their own pattern.
        if (numberPattern == null || numberPattern.length() <= 0) {
            customNumberPattern = false;
            numberPattern = numberPatternFor(reportLocale);
        } else
            customNumberPattern = true;

        datePattern = getProperty("format.date");
        if (datePattern == null || datePattern.length() <= 0) {
            customDatePattern = false;
            datePattern = datePatternFor(reportLocale);
        } else
            customDatePattern = true;
    }

    /**
     * Short date pattern for the locale, with a two-digit year widened to four digits.
     */
    private static String datePatternFor(Locale locale) {
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String pattern = df.toLocalizedPattern();
        // Example: "M/d/yy" becomes "M/d/yyyy". A pattern that already ends in "yyyy" is left
        // alone because its third-last character is a 'y'.
        if (pattern.length() > 2 && pattern.endsWith("yy") && pattern.charAt(pattern.length() - 3) != 'y')
            return pattern + "yy";
        return pattern;
    }

    /**
     * Number pattern for the locale with an explicit negative subpattern using the locale's minus sign.
     */
    private static String numberPatternFor(Locale locale) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        String pattern = df.toPattern();
        // Example: "#,##0.###" becomes "#,##0.###;-#,##0.###", with the minus sign taken from the
        // locale's symbols.
        return pattern + ";" + dfs.getMinusSign() + pattern;
    }

    /**
     * Creates a new locale based on the given system property.
     *
     * @param property a String containing the system property needed to build the locale
     * @return the Locale, or null if the property is not set
     */
    public static Locale localeFromProperty(String property) {

        String lang = getProperty(property);
        if (lang == null)
            return null;
        // Only two forms are accepted. "en" becomes en_US, and "en_GB" splits into en and GB; the
        // separator character is not checked.
        if (lang.length() != 2 && lang.length() != 5)
            throw new IllegalArgumentException(
                    "system.locale must be of the form en or en_US. was set to" + lang);

        if (lang.length() == 2)
            return new Locale(lang, "US");
        else
            return new Locale(lang.substring(0, 2), lang.substring(3));
    }

    /**
     * Get the locale the report should be using for formatting dates, times, numbers, etc.
     *
     * @return A <code>Locale</code> representing the report locale.
     */
    public static Locale getLocale() {
        initLocales();
        return reportLocale;
    }

    /**
     * Get a String resource from the resource bundle.
     *
     * @param key unique name of resource
     * @return Resource String.
     */
    public static String getResource(String key) {
        return SystemWrapper.getResourceFromBundle(key);
    }

    /**
     * Format a resource to a String. The substitution parameters (if any) will be filled with the parameters given in
     * the <code>params</code> array.
     *
     * @param key    unique name of resource
     * @param params to be substituted into the given resource's substitution holders.
     * @return The formatted resource String.
     */
    public static String formatResource(String key, Object[] params) {
        // The resource text uses MessageFormat placeholders such as {0}, and params fill them by
        // index.
        return MessageFormat.format(getResource(key), params);
    }

    /**
     * Format a resource to a String. The substitution parameter will be filled with <code>param</code>.
     *
     * @param key   unique name of resource
     * @param param to be substituted into the given resource's substitution holders.
     * @return The formatted resource String.
     */
    public static String formatResource(String key, String param) {
        return MessageFormat.format(getResource(key), param);
    }

    /**
     * Get the value of a property, from EvsavoWrapper if set there, else from the system properties.
     *
     * @param key of the system property.
     * @return the system property
     */
    public static String getProperty(String key) {
        // A EvsavoWrapper value wins and is trimmed. A system property value is returned
        // untrimmed.
        String val = EvsavoWrapper.getProperty(key);
        if (val != null)
            return val.trim();
        return System.getProperty(key);
    }

    /**
     * Get the value of a property, from EvsavoWrapper if set there, else from the system properties.
     *
     * @param key of the system property.
     * @param def value returned if the system property is not set.
     * @return the system property
     */
    public static String getPropertyOrDefault(String key, String def) {
        String val = EvsavoWrapper.getProperty(key);
        if (val != null)
            return val.trim();
        return System.getProperty(key, def);
    }

    /**
     * Get the String which will be used to parse values to Date (in SimpleDateFormat's pattern form)
     *
     * @param locale the localized version for the current report. Always use report locale (getLocale).
     * @return the date format
     */
    public static String getDatePattern(Locale locale) {
        initLocales();
        // A custom format.date pattern applies to every locale. Otherwise only the report locale
        // uses the cached pattern, and any other locale gets a freshly built one on each call.
        if (locale == null || customDatePattern || locale.equals(reportLocale))
            return datePattern;
        TraceException.trace();
        return datePatternFor(locale);
    }

    /**
     * Get the String which will be used to parse values to Numbers (in DecimalFormat's pattern form)
     *
     * @param locale the localized version for the current report. Always use report locale (getLocale).
     * @return the pattern for formatting numbers
     */
    public static String getNumberPattern(Locale locale) {
        initLocales();
        // Same rule as for dates: the cached pattern is used for a custom pattern, a null locale
        // or the report locale.
        if (locale == null || customNumberPattern || locale.equals(reportLocale))
            return numberPattern;
        TraceException.trace();
        return numberPatternFor(locale);
    }
}
