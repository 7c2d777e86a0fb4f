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
 * A globals class.
 */
public abstract class EvsavoReports {
    /**
     * Our DPI when rendering to the screen.
     */
    public static final int SCREEN_DPI = 96;

    /**
     * Our DPI when rendering to the printer.
     */
    public static final int PRINT_DPI = 300;

    /**
     * Default locale.
     */
    private static Locale defaultLocale;

    /**
     * Default locale for large character sets such as Chinese and Japanese.
     */
    private static Locale defaultAsianLocale;

    /**
     * Default locale for bi-directional languages such as Arabic and Hebrew.
     */
    private static Locale defaultBidiLocale;

    /**
     * Date format pattern we should use - null means we do it via the default locale.
     */
    private static String dateFormatPattern;

    /**
     * Number format pattern we should use - null means we do it via the default locale.
     */
    private static String numberFormatPattern;

    /**
     * Logger to use.
     */
    private static Logger logger = Logger.getLogger(EvsavoReports.class);

    /**
     * Load the default, asian and bidi locales and the date and number format settings. Format settings that do not exist are null.
     */
    private static synchronized void initLocales() {
        String loc;
        Locale locale;

        // Locales and formats are loaded on the first call only; a non-null defaultLocale means
        // everything has been read.
        if (defaultLocale != null)
            return;

        loc = getProperty("report.locale");
        // Unset, empty or one-character values fall back to the machine locale without a warning.
        if ((loc == null) || (loc.length() < 2))
            locale = Locale.getDefault();
        else {
            // loadLocale reads the property again and throws IllegalArgumentException for any
            // length other than 2 or 5. That exception propagates out of initLocales and the
            // public getters.
            locale = loadLocale("report.locale");
            if (locale == null) {
                locale = Locale.getDefault();
                logger.warn("Cannot create locale for " + loc + ", setting to " + locale.getLanguage() + '_' + locale.getCountry());
            }
        }

        loc = getProperty("report.locale_asian");
        if ((loc == null) || (loc.length() < 2))
            defaultAsianLocale = Locale.getDefault();
        else {
            defaultAsianLocale = loadLocale("report.locale_asian");
            if (defaultAsianLocale == null) {
                defaultAsianLocale = Locale.getDefault();
                logger.warn("Cannot create locale for " + loc + ", setting to " + defaultAsianLocale.getLanguage() + '_' + defaultAsianLocale.getCountry());
            }
        }

        loc = getProperty("report.locale_bidi");
        // Locale normalizes the case, so this is language "ar" with country "SA".
        if ((loc == null) || (loc.length() < 2))
            defaultBidiLocale = new Locale("AR", "sa");
        else {
            defaultBidiLocale = loadLocale("report.locale_bidi");
            if (defaultBidiLocale == null) {
                defaultBidiLocale = new Locale("AR", "sa");
                logger.warn("Cannot create locale for " + loc + ", setting to " + defaultBidiLocale.getLanguage() + '_' + defaultBidiLocale.getCountry());
            }
        }

        // Both patterns stay null when unset, which makes getFormatNumber and getFormatDate build
        // a pattern from the locale instead.
        numberFormatPattern = getProperty("format.number");

        dateFormatPattern = getProperty("format.date");
        // set last: a non-null defaultLocale marks every field above as read
        defaultLocale = locale;
    }

    /**
     * Default date format.
     *
     * @param locale The Locale.
     * @return The date pattern.
     */
    private static String defaultDatePattern(Locale locale) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // The SHORT pattern's two-digit year is widened to four, e.g. "M/d/yy" becomes "M/d/yyyy".
        // A pattern already ending in three or more y's is left alone, and the length check keeps
        // charAt(length - 3) in range.
        String format = sdf.toPattern();

        // make a two digit year a four digit year
        if ((format.length() > 2) && format.endsWith("yy") && (format.charAt(format.length() - 3) != 'y'))
            format += "yy";
        return format;
    }

    /**
     * Default number format.
     *
     * @param locale The Locale.
     * @return The number pattern.
     */
    private static String defaultNumberPattern(Locale locale) {
        DecimalFormat decFmt;
        DecimalFormatSymbols sym;
        String format;

        Checks.trap();

        decFmt = (DecimalFormat) NumberFormat.getNumberInstance(locale);

        sym = decFmt.getDecimalFormatSymbols();
        format = decFmt.toPattern();
        // Appends an explicit negative subpattern built from the locale's own symbols, e.g.
        // "#,##0.###" becomes "#,##0.###;-#,##0.###".
        format += ";" + sym.getMinusSign() + format;

        return format;
    }

    /**
     * Loads a locale based on the key.
     *
     * @param key System property to read locale from.
     * @return The locale requested, or null if the property doesn't exist.
     */
    public static Locale loadLocale(String key) {
        String value;

        value = getProperty(key);
        if (value == null)
            return null;

        // Only "xx" or "xx_YY" shapes are accepted, e.g. "en" or "en_US".
        if ((value.length() != 2) && (value.length() != 5))
            throw new IllegalArgumentException("system.locale must be of the form en or en_US. was set to" + value);

        if (value.length() == 2)
            return new Locale(value);
        // The character at index 2 is taken as the separator and is not checked; "en_US" gives
        // language "en" and country "US".
        return new Locale(value.substring(0, 2), value.substring(3));
    }

    /**
     * Getter for property defaultLocale.
     *
     * @return Value of property defaultLocale.
     */
    public static Locale getDefaultLocale() {
        initLocales();
        return defaultLocale;
    }

    /**
     * Getter for property defaultAsianLocale. This is the locale set in report.locale_asian, or the machine locale if not set.
     *
     * @return Value of property defaultAsianLocale.
     */
    public static Locale getDefaultAsianLocale() {
        initLocales();
        return defaultAsianLocale;
    }

    /**
     * Getter for property defaultBidiLocale. This is the locale set in report.locale_bidi, or Arabic (Saudi Arabia) if not set.
     *
     * @return Value of property defaultBidiLocale.
     */
    public static Locale getDefaultBidiLocale() {
        initLocales();
        return defaultBidiLocale;
    }

    /**
     * Gets a string from the resource bundle.
     *
     * @param key name of string to load.
     * @return The string requested.
     */
    public static String getResource(String key) {
        return SystemWrapper.getResourceFromBundle(key);
    }

    /**
     * Gets a string from the resource bundle and insert the given values into it.
     *
     * @param key   name of string to load.
     * @param value values to insert.
     * @return The string requested.
     */
    public static String getResource(String key, Object[] value) {
        // MessageFormat treats apostrophes in the resource string as quote characters and fills
        // {0}, {1} and so on from value.
        return MessageFormat.format(getResource(key), value);
    }

    /**
     * Gets a string from the resource bundle and insert the given values into it.
     *
     * @param key   name of string to load.
     * @param value values to insert.
     * @return The string requested.
     */
    public static String getResource(String key, String value) {
        // The single string becomes argument {0}.
        return MessageFormat.format(getResource(key), value);
    }

    /**
     * Get the given property. Checks EvsavoWrapper first, then the system properties.
     *
     * @param name Property to get value for.
     * @return Value of property (trimmed if from EvsavoWrapper), or null if not set.
     */
    public static String getProperty(String name) {
        // A EvsavoWrapper value always wins, even an empty one, and it is trimmed. A system
        // property is returned untrimmed.
        String rtn = EvsavoWrapper.getProperty(name);
        if (rtn != null)
            return rtn.trim();
        return System.getProperty(name);
    }

    /**
     * Get the given property. Checks EvsavoWrapper first, then the system properties.
     *
     * @param name Property to get value for.
     * @param def  Default value to return if property does not exist.
     * @return Value of property (trimmed if from EvsavoWrapper), or def if not set.
     */
    public static String getProperty(String name, String def) {
        String rtn = EvsavoWrapper.getProperty(name);
        if (rtn != null)
            return rtn.trim();
        // def is used only when neither source has the property.
        return System.getProperty(name, def);
    }

    /**
     * Gets the format mask used for formating dates. This is the property "format.date", or if that does not exist the mask for DateFormat.SHORT using the given locale.
     *
     * @param locale Locale to use if built-in date format used.
     * @return The format to use (ala YYYY/MM/DD).
     */
    public static String getFormatDate(Locale locale) {
        initLocales();
        if (dateFormatPattern != null)
            return dateFormatPattern;

        return defaultDatePattern(locale);
    }

    /**
     * Gets the format mask used for formating numbers. This is the property "format.number", or if that does not exist the mask for NumberFormat.getNumberInstance() with a negative subpattern added.
     *
     * @param locale Locale of the report.
     * @return The format to use (ala ###,##0.##).
     */
    public static String getFormatNumber(Locale locale) {
        DecimalFormat decFmt;
        DecimalFormatSymbols sym;
        String format;

        initLocales();
        if (numberFormatPattern != null)
            return numberFormatPattern;

        decFmt = (DecimalFormat) NumberFormat.getNumberInstance();
        sym = decFmt.getDecimalFormatSymbols();
        format = decFmt.toPattern();
        format += ";" + sym.getMinusSign() + format;

        return format;
    }

    /**
     * <i>pdf.useOldPageObjectBordersWrite</i> - use the older technique for writing page object borders.
     *
     * @return true if the property is set to true.
     */
    public static boolean useOldPageObjectBordersWrite() {
        // Defaults to false when unset.
        return getBooleanProperty("pdf.useOldPageObjectBordersWrite", false);
    }

    /**
     * Reads a boolean property.
     *
     * @param propertyName The property to check.
     * @param defaultValue Value to return if the property is not set or empty.
     * @return true if the property is true or 1 or yes or on, case-insensitive.
     */
    protected static boolean getBooleanProperty(String propertyName, boolean defaultValue) {

        String propertyValue = EvsavoReports.getProperty(propertyName);

        // Null or empty gives the default. A value of only whitespace is not empty here, so after
        // trimming it yields false rather than the default.
        if (propertyValue == null || propertyValue.length() == 0) {
            return defaultValue;
        }

        propertyValue = propertyValue.trim().toLowerCase();

        // Any other value, e.g. "false", "no" or "2", yields false.
        return propertyValue.equals("true") ||
                propertyValue.equals("1") ||
                propertyValue.equals("yes") ||
                propertyValue.equals("on");
    }
}
