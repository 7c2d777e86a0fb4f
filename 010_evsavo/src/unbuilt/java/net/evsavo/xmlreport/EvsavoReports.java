package net.evsavo.xmlreport;

import com.google.zxing.WriterException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.IllformedLocaleException;
import java.util.Locale;

import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.TextUtils;

/**
 * Various one-liners and helper functions that quite a few classes need.
 */
public abstract class EvsavoReports {
    /**
     * Current screen DPI for pixel images.
     */
    public static final int SCREEN_DPI = 96;
    /**
     * Default print DPI for pixel images.
     */
    public static final int PRINT_DPI = 300;
    /**
     * All five locale and format fields are filled together by initLocales() on the first getter
     * call. A non-null defaultLocale marks that this has happened.
     */
    private static Locale defaultLocale; // really only set once, so doesn't need to be final
    // really only set once, so doesn't need to be final
    private static Locale defaultAsianLocale;
    // really only set once, so doesn't need to be final
    private static Locale defaultBidiLocale;
    // really only set once, so doesn't need to be final
    private static String formatDate;
    // really only set once, so doesn't need to be final
    private static String formatNumber;
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(EvsavoReports.class);

    /**
     * A locale value shorter than two characters falls back to the JVM default, or to Arabic/Saudi
     * Arabia for bidi. format.number and format.date stay null unless those properties are set.
     */
    private static void initLocales() {
        if (defaultLocale != null)
            return;

        ReportProperties properties = new ReportProperties();
        String loc = properties.get("report.locale").asString();
        if ((loc == null) || (loc.length() < 2)) {
            defaultLocale = Locale.getDefault();
        } else {
            defaultLocale = loadLocale(loc);
            if (defaultLocale == null) {
                defaultLocale = Locale.getDefault();
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultLocale.getLanguage() + '_' +
                        defaultLocale.getCountry());
            }
        }
        loc = properties.getString("report.locale_asian");
        if ((loc == null) || (loc.length() < 2)) {
            defaultAsianLocale = Locale.getDefault();
        } else {
            defaultAsianLocale = loadLocale(loc);
            if (defaultAsianLocale == null) {
                defaultAsianLocale = Locale.getDefault();
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultAsianLocale.getLanguage() + '_' +
                        defaultAsianLocale.getCountry());
            }
        }
        loc = properties.getString("report.locale_bidi");
        if ((loc == null) || (loc.length() < 2)) {
            // Locale normalizes case, so this is the ar_SA locale.
            defaultBidiLocale = new Locale("AR", "sa");
        } else {
            defaultBidiLocale = loadLocale(loc);
            if (defaultBidiLocale == null) {
                defaultBidiLocale = new Locale("AR", "sa");
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultBidiLocale.getLanguage() + '_' +
                        defaultBidiLocale.getCountry());
            }
        }

        if (properties.isSet("format.number")) {
            formatNumber = properties.get("format.number").asString();
        }
        if (properties.isSet("format.date")) {
            formatDate = properties.get("format.date").asString();
        }
    }

    /**
     * Loads a locale ID. Keeps the string parsing code in one place.
     * @param str the locale id (en_US for example).
     * @return null if null or empty.
     */
    @SuppressWarnings("WeakerAccess")
    public static Locale loadLocale(String str) {
        // Null and "" return null; every other input either yields a Locale or throws.
        if (TextUtils.isNullOrEmpty(str))
            return null;

        Locale locale = null;
        try {
            // Locale.Builder accepts only well-formed BCP 47 tags. "en-US" parses here, while
            // "en_US" throws and falls through to the legacy split below.
            locale = new Locale.Builder().setLanguageTag(str).build();
        } catch (IllformedLocaleException ile) {
            // not a valid language tag, use old style processing
        }
        if (locale != null) {
            Assertions.trap();
            return locale; // worked
        }

        // A string that is neither a valid tag nor 2 or 5 characters long throws. initLocales()
        // does not catch this, so it reaches the getter's caller.
        if (str.length() != 2 && str.length() != 5)
            throw new IllegalArgumentException("Locale string must be of the form en or en_US. Was set to " + str);

        if (str.length() == 2)
            return new Locale(str);

        // "en_US" splits into "en" and "US". The character at index 2 is skipped whatever it is.
        return new Locale(str.substring(0, 2), str.substring(3));
    }

    /**
     * Get the locale for non-asian and non-complex-scripts (i.e. no Arabic or Hebrew) on this system. As no way to tell User settings from System default.
     * @return the default locale for no-asian, no-complex-scripts on this system.
     */
    public static Locale getDefaultLocale() {
        initLocales();
        return defaultLocale;
    }

    /**
     * Get the locale for Asian entries on this system. As no way to tell User settings from System default.
     * @return the default locale for Asian entries on this system.
     */
    @SuppressWarnings("unused")
    public static Locale getDefaultAsianLocale() {
        initLocales();
        return defaultAsianLocale;
    }

    /**
     * Get the locale for complex scripts (i.e. Arabic and Hebrew) on this system. As no way to tell User settings from System default.
     * @return the default locale for Arabic and Hebrew on this system.
     */
    @SuppressWarnings("unused")
    public static Locale getDefaultBidiLocale() {
        initLocales();
        return defaultBidiLocale;
    }

    /**
     * Load a String resource from the message bundle.
     * @param key The name of the resource value to retrieve. This is the name of the key in the properties file.
     * @return the resource value.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getResource(String key) {
        return SystemWrapper.getResourceFromBundle(key);
    }

    /**
     * Load a String resource from the message bundle.
     * @param key The name of the resource value to retrieve. This is the name of the key in the properties file.
     * @param vars The parameters to insert into the error message (if any).
     *    Note: If one of these MUST have a comma (or open curly), then enclose it in single quotes.
     * @return the formatted resource value.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getResource(String key, Object[] vars) {
        // MessageFormat treats a single quote in the resource text as an escape, so a literal
        // apostrophe must be written as two.
        return MessageFormat.format(getResource(key), vars);
    }

    /**
     * Load a String resource from the message bundle.
     * @param key The name of the resource value to retrieve. This is the name of the key in the properties file.
     * @param var A parameters to insert into the error message.
     * @return the formatted resource value.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getResource(String key, String var) {
        return MessageFormat.format(getResource(key), var);
    }

    /**
     * Get a property from the current plugin properties, else from the system properties.
     * @param name The key to retrieve.
     * @deprecated
     * @return the value of the property.
     */
    @Deprecated
    public static String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * Get a property from the current plugin properties, else from the system properties.
     * @param name The key to retrieve.
     * @param def The default value if the key is NOT found. Note ""
     * is a valid, non-null value.
     * @deprecated
     * @return the value of the property.
     */
    @Deprecated
    public static String getProperty(String name, String def) {
        // A plugin value wins even when it is empty, and it is trimmed. The system property or def
        // is returned untrimmed.
        String rtn = EvsavoWrapper.getProperty(name);
        if (rtn != null)
            return rtn.trim();

        return System.getProperty(name, def);
    }

    /**
     * Get the format for dates set in the properties.
     * @param locale the locale (country) the report is generated for. Not used.
     * @return the format for dates, null if not set.
     */
    public static String getFormatDate(Locale locale) {
        // The locale argument is ignored. The result is only the format.date property, or null.
        initLocales();
        if (formatDate != null)
            return formatDate;

        return null;
    }

    /**
     * Get the format for numbers. This is the format from the properties, else the STANDARD (from the JDK) format.
     * @param locale the locale (country) the report is generated for. Not used.
     * @return the format for numbers.
     */
    @SuppressWarnings("unused")
    public static String getFormatNumber(Locale locale) {
        initLocales();
        if (formatNumber != null)
            return formatNumber;

        // Uses the JVM default locale, not the argument and not getDefaultLocale().
        DecimalFormat decFmt = (DecimalFormat) NumberFormat.getNumberInstance();
        DecimalFormatSymbols sym = decFmt.getDecimalFormatSymbols();
        String format = decFmt.toPattern();
        // Adds an explicit negative subpattern. For example, "#,##0.###" with minus sign '-'
        // becomes "#,##0.###;-#,##0.###".
        format = format + ";" + sym.getMinusSign() + format;
        return format;
    }

    /**
     * Get the standard font size for the Word runs.
     * @return the standard font size.
     */
    public static int getDefFontSize() {
        return getDefFontSize(-1);
    }

    /**
     * Get the standard font size for the Word runs.
     * @param version Word version.
     * @return the standard font size.
     */
    @SuppressWarnings("WeakerAccess")
    public static int getDefFontSize(int version) {
        // -1 means no version was given, so the word.version property decides.
        if (version == -1)
            version = new ReportProperties().get("word.version").asInt();
        switch (version) {
        // Any version not listed below, including newer ones, gets 22.
        default:
            return 22;

        case 2007:
        case 2010:
            return 20;

        case 2000:
        case 2002:
        case 2003:
            return 24;
        }
    }

    /**
     * Creates a barcode with the specified value, of the specified format, in the specified width in twips
     * at the specified DPI.
     *
     * @param dpi the DPI of the generated barcode image.
     * @param barcodeFormat the format of the barcode.
     * @param value the value of the barcode.
     * @param widthTwips the width in twips of the barcode.
     * @param heightTwips the height in twips of the barcode.
     * @return the barcode image.
     */
    @SuppressWarnings("SameParameterValue")
    public static byte[] createBarcode(int dpi, String barcodeFormat, String value, int widthTwips, int heightTwips) throws
            IOException {
        // Both checked exceptions become one IOException with the original kept as the cause, so
        // callers handle a single type.
        try {
            return ReportProcessor.generateBarcode(dpi, barcodeFormat, value, widthTwips, heightTwips);
        } catch (WriterException e) {
            throw new IOException("createBarcode() error " + e.getMessage(), e);
        } catch (DataSourceException e) {
            throw new IOException("createBarcode() error " + e.getMessage(), e);
        }
    }
}
