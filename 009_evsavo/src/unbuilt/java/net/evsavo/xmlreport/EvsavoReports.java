package net.evsavo.xmlreport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;

import org.apache.log4j.Logger;

/**
 * This sets locale and settings defaults for XML Reports.<P>
 */
public abstract class EvsavoReports {
    /**
     * Standard dpi used for screen formatting.
     */
    public static final int DEFAULT_DPI = 96;
    
    /**
     * Standard dpi used for printing/pdfs.
     */
    public static final int PRINT_DPI = 300;
	private static Logger log = Logger.getLogger(EvsavoReports.class);

	/**
     * Initialize our localized stuff. Done at first use.
     */
    private static void initLocales() {
        // defaultLocale serves as the done marker. The properties are read only once per class
        // load, and later property changes are not seen.
        if (defaultLocale != null)
            return;

        String loc = getProperty("report.locale");
        // A value shorter than two characters is ignored in favour of the JVM default. loadLocale
        // rereads the property and throws IllegalArgumentException unless it is 2 or 5 characters
        // long. Because defaultLocale is still null then, every getter retries and throws again,
        // e.g. for "eng".
        if (loc != null && loc.length() >= 2) {
            defaultLocale = loadLocale("report.locale");
            if (defaultLocale == null) {
                defaultLocale = Locale.getDefault();
                log.warn( "Cannot create locale for " + loc + ", setting to " + defaultLocale.getLanguage() + '_' + defaultLocale.getCountry());
            }
        } else
            defaultLocale = Locale.getDefault();

        loc = getProperty("report.locale_asian");
        if (loc != null && loc.length() >= 2) {
            defaultAsianLocale = loadLocale("report.locale_asian");
            if (defaultAsianLocale == null) {
                defaultAsianLocale = Locale.getDefault();
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultAsianLocale.getLanguage() + '_' + defaultAsianLocale.getCountry());
            }
        } else
            defaultAsianLocale = Locale.getDefault();


        loc = getProperty("report.locale_bidi");
        if (loc != null && loc.length() >= 2) {
            defaultBidiLocale = loadLocale("report.locale_bidi");
            if (defaultBidiLocale == null) {
                // Locale lowercases the language code, so this is ar_SA.
                defaultBidiLocale = new Locale("AR", "sa");
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultBidiLocale.getLanguage() + '_' + defaultBidiLocale.getCountry());
            }
        } else
            defaultBidiLocale = new Locale("AR", "sa");

        // this is how the date and number formats can be overridden.
        formatNumber = getProperty("format.number");
        // Either value stays null when unset, which makes getFormatDate and getFormatNumber fall
        // back to locale patterns.
        formatDate = getProperty("format.date");
    }

    /**
     * Return the short date format for this locale. If the year has 2 digits at the end,
     * it is extended to 4 digits.
     *
     * @param locale locale to get default patten for.
     * @return Date format pattern, in Java style (dd, MM, yy, yyyy).
     */
    private static String defaultDatePattern(Locale locale) {
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String pat = format.toPattern();

        // Example: "M/d/yy" becomes "M/d/yyyy". A pattern already ending in "yyyy" has 'y' three
        // characters from the end and is left as is.
        if (pat.length() > 2 && pat.endsWith("yy")) {
            // make it yyyy
            if (pat.charAt(pat.length() - 3) != 'y')
                pat = pat + "yy";
        }

        return pat;
    }

    /**
     * Return the localized number format for this locale
     * ([format];[format for negative numbers]).
     *
     * @param locale locale to get default patten for.
     * @return formatting (pos;neg)
     */
    private static String defaultNumberPattern(Locale locale) {
    	Diagnostics.trap();

    	// The localized pattern uses the locale's own symbols. In English "#,##0.###" becomes
    	// "#,##0.###;-#,##0.###"; in German the separators are swapped.
    	DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        DecimalFormatSymbols dfs = format.getDecimalFormatSymbols();
        String pattern = format.toLocalizedPattern();
        pattern = pattern + ";" + dfs.getMinusSign() + pattern;
        return pattern;
    }

    /**
     * base locale (default locale or the setting 'report.locale').
     */
    private static Locale defaultLocale;

    /**
     * asian locale (default locale or the setting 'report.locale_asian').
     */
    private static Locale defaultAsianLocale;

    /**
     * bidi locale (ar_SA or the setting 'report.locale_bidi').
     */
    private static Locale defaultBidiLocale;

    /**
     * format for dates (null or the setting 'format.date').
     */
    private static String formatDate;

    /**
     * format for numbers (null or the setting 'format.number').
     */
    private static String formatNumber;

    /**
     * Load a locale base on a property of the form Language[_Country].
     *
     * @param loc The name of the property (its value can be Language (2 characters) or Language_Country (5 characters))
     * @return Locale instance corresponding to the property, null if the property is not set.
     */
    public static Locale loadLocale(String loc) {
        // The property is read again here, trimmed when it comes from EvsavoWrapper.
        String loc1 = getProperty(loc);
        if (loc1 == null)
            return null;

        // Locale is specified using language and optional country code. Format is: en or en_US.
        if (loc1.length() != 2 && loc1.length() != 5)
            throw new IllegalArgumentException("system.locale must be of the form en or en_US. was set to" + loc1);

        // "en" gives Locale("en"), and "en_US" gives language "en" with country "US". The third
        // character is skipped without a check, so "en-US" is accepted too.
        if (loc1.length() == 2)
            return new Locale(loc1);
        else
            return new Locale(loc1.substring(0, 2), loc1.substring(3));
    }

    /**
     * Returns the base locale (the setting report.locale, or default).
     *
     * @return base locale.
     */
    public static Locale getDefaultLocale() {
        initLocales();
        return defaultLocale;
    }

    /**
     * Returns the asian locale (the setting report.locale_asian, or default).
     *
     * @return asian locale.
     */
    public static Locale getDefaultAsianLocale() {
        initLocales();
        return defaultAsianLocale;
    }

    /**
     * Returns the bidi locale (the setting report.locale_bidi, or ar_SA).
     *
     * @return bidi locale.
     */
    public static Locale getDefaultBidiLocale() {
        initLocales();
        return defaultBidiLocale;
    }

    /**
     * Returns a string from the resource bundle.
     *
     * @return the resource string.
     */
        public static String getResource(String name) {
        return SystemWrapper.getResourceFromBundle(name);
    }

    /**
     * Returns a string from the resource bundle, formatted with the given arguments.
     *
     * @return the formatted resource string.
     */
    public static String getResource(String name, Object[] objs) {
        // MessageFormat treats a single quote as an escape, so resource text needs '' for a
        // literal apostrophe. Arguments fill {0}, {1} and so on.
        return MessageFormat.format(getResource(name), objs);
    }

    /**
     * Returns a string from the resource bundle, formatted with the given argument.
     *
     * @return the formatted resource string.
     */
    public static String getResource(String name, String p1) {
        return MessageFormat.format(getResource(name), p1);
    }

        /**
     * Return a property value. Uses the EvsavoWrapper value (trimmed) if one exists. Otherwise it uses
     * the regular System.getProperty.
     *
     * @param name Name of property to find the value for.
     * @return value for the property, null if not found.
     */
    public static String getProperty(String name) {
        // Only the EvsavoWrapper value is trimmed; a system property is returned with any
        // surrounding spaces.
        String prop = EvsavoWrapper.getProperty(name);
        if (prop != null)
            return prop.trim();
        return System.getProperty(name);
    }

    /**
     * Return a property value (defaulting if not found). Uses the EvsavoWrapper value (trimmed) if one exists. Otherwise it uses
     * the regular System.getProperty.
     *
     * @param name Name of property to find the value for.
     * @param def Value to use if the property does not exist.
     * @return value for the property (the default if not found).
     */
    public static String getProperty(String name, String def) {
        String prop = EvsavoWrapper.getProperty(name);
        if (prop != null)
            return prop.trim();
        // def applies only when neither source has the property. An empty wrapper value is
        // returned as "", not as def.
        return System.getProperty(name, def);
    }

    /**
     * Returns the date format for the locale.
     *
     * @return the 'format.date' setting if set, else the default date pattern for the locale.
     */
    public static String getFormatDate(Locale locale) {
        initLocales();
        // A configured format.date applies to every locale; the locale argument matters only when
        // it is unset.
        if (formatDate != null)
            return formatDate;
        return defaultDatePattern(locale);
    }

    /**
     * Returns the number format, in Java style ([format];[format for negative numbers]).
     * Uses the 'format.number' setting if set, else the pattern of the default locale.
     */
    public static String getFormatNumber(Locale locale) {
        initLocales();
        if (formatNumber != null)
            return formatNumber;
        
        // The pattern comes from the JVM default locale, not the locale argument, and uses
        // non-localized symbols. In English this gives "#,##0.###;-#,##0.###".
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance();
        DecimalFormatSymbols dfs = format.getDecimalFormatSymbols();
        String pattern = format.toPattern();
        pattern = pattern + ";" + dfs.getMinusSign() + pattern;
        return pattern;
    }

    /**
     * Return true if the property pdf.useOldPageObjectBordersWrite is set to true.
     *
     * @return the setting, false if not set.
     */
    public static boolean useOldPageObjectBordersWrite() {
        return getBooleanProperty("pdf.useOldPageObjectBordersWrite", false);
    }

    /**
     * Return a boolean property value; true, 1, yes and on (any case) are true. Returns def if not set.
     */
    protected static boolean getBooleanProperty(String key, boolean def) {
        String prop = getProperty(key);
        // An empty value counts as unset and gives def. Any other unrecognised text, such as
        // "false" or "maybe", gives false even when def is true.
        if (prop == null || prop.length() == 0)
            return def;
        prop = prop.trim();
        prop = prop.toLowerCase();
        // Case and surrounding spaces are ignored, so " YES " is true.
        return (prop.equals("true") || prop.equals("1") || prop.equals("yes") || prop.equals("on"));
    }
}
