/*
 * Resolves the report's default, Asian and bidi locales and its date and number format patterns
 * from properties, and wraps resource-bundle message lookup. The locale and pattern state is
 * filled lazily and once by initLocales, which getLocale, getDatePattern and getNumberPattern each
 * call first. Property reads go through getProperty, which checks the Evsavo properties before the
 * JVM system properties. The pattern getters return the cached pattern for the default locale or
 * when a property override is set. For any other locale they build a fresh pattern on every call.
 */
package net.evsavo.xmlreport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.evsavo.env.DebugTrap;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;

/**
 * The LocaleUtil class is a helper class for locales, format patterns, resources and properties.
 */
public abstract class LocaleUtil {
    /**
     * Static state shared by all callers; a null defaultLocale means initLocales has not yet
     * completed its first step.
     */
    private static Locale defaultLocale, asianLocale, bidiLocale;
    private static String datePatternValue, numberPatternValue;
    private static boolean usesDateProperty, usesNumberProperty;

    /**
     * Reads the locales and the number and date patterns once.
     */
    private static synchronized void initLocales() {
        // The method is synchronized, so concurrent first callers wait here and the later ones
        // return at once.
        if (defaultLocale != null)
            return;

        // parseLocale reads the same key again itself. This local value only decides whether the
        // property counts as set.
        String locale = getProperty("report.locale");
        // Values shorter than two characters, including an empty string, fall back to the JVM
        // default locale.
        if (locale == null || locale.length() < 2)
            defaultLocale = Locale.getDefault();
        else {
            // this throws an exception if the locale is illegal
            defaultLocale = parseLocale("report.locale");
        }

        // default for Asian is the system locale
        locale = getProperty("report.locale_asian");
        if (locale == null || locale.length() < 2)
            asianLocale = Locale.getDefault();
        else {
            // this throws an exception if the locale is illegal
            asianLocale = parseLocale("report.locale_asian");
        }

        // default for bidi is SaudiArabia
        locale = getProperty("report.locale_bidi");
        // Locale normalizes case, so this default becomes language "ar" with country "SA".
        if (locale == null || locale.length() < 2)
            bidiLocale = new Locale("AR", "sa");
        else {
            // this throws an exception if the locale is illegal
            bidiLocale = parseLocale("report.locale_bidi");
        }

        // use the property if set, else the pattern of the default locale
        numberPatternValue = getProperty("format.number");
        // A non-empty property overrides the pattern for every locale, because getNumberPattern
        // then never derives one per locale.
        if (numberPatternValue != null  &&  numberPatternValue.length() > 0  )
            usesNumberProperty = true;
        else {
            usesNumberProperty = false;
            // Without an override, the default locale's pattern is cached here.
            numberPatternValue = numberPattern(defaultLocale);
        }

        datePatternValue = getProperty("format.date");
        if (datePatternValue != null  &&  datePatternValue.length() > 0  )
            usesDateProperty = true;
        else {
            usesDateProperty = false;
            // The date pattern follows the same rule as the number pattern: a non-empty property
            // wins, otherwise the pattern comes from the default locale.
            datePatternValue = datePattern(defaultLocale);
        }
    }

    private static String datePattern(Locale locale) {
        // The cast assumes the JDK returns a SimpleDateFormat for this locale. The localized
        // pattern uses the locale's own pattern letters, for example "M/d/yy" for a US short date.
        SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return formatter.toLocalizedPattern();
    }

    private static String numberPattern(Locale locale) {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        String pattern = formatter.toPattern();
        // Adds an explicit negative subpattern with the locale's minus sign. For example,
        // "#,##0.###" becomes "#,##0.###;-#,##0.###".
        return pattern + ";" + symbols.getMinusSign() + pattern;
    }


    /**
     * Parses the value of a property key into a java.util.Locale object.
     * If the key is not found a null is returned.  If the value is not in a valid format an
     * IllegalArgumentException exception is thrown.
     *
     * @param key the key used to look up a value
     * @return java.util.Locale the parsed locale
     *         locale, e.g. en or en_US
     * @throws IllegalArgumentException Thrown on failure to parse.
     */
    public static Locale parseLocale(String key)
            throws IllegalArgumentException {
        String lang = getProperty(key);
        if (lang == null) {
            return null;
        }
        // Only lengths 2 and 5 are accepted. The separator character at index 2 of a
        // five-character value is never checked.
        if (lang.length() != 2 && lang.length() != 5) {
            throw new IllegalArgumentException("system.locale must be of the form en or en_US. was set to" + lang);
        }
        // A bare language gets country "US", so "fr" becomes fr_US. A five-character value such as
        // "de_DE" splits into "de" and "DE".
        if (lang.length() == 2)
            return new Locale(lang, "US");
        else
            return new Locale(lang.substring(0, 2), lang.substring(3));
    }

    /**
     * Get default locale.
     *
     * @return the default Locale.
     */
    public static Locale getLocale() {
        initLocales();
        return defaultLocale;
    }

    /**
     * Get a system resource message from the resource bundle.
     *
     * @param key the lookup key in the resource.
     * @return The message.
     */
    public static String getResource(String key) {
        return SystemWrapper.getResourceFromBundle(key);
    }

    /**
     * Get a system resource message from the resource bundle, resolving embedded arguments. For example, if the
     * resource file contains a key "Example" mapping to "The word is {0}." and args containing {"cat"} it will
     * translate to "The word is cat".
     *
     * @param key  the lookup key in the resource.
     * @param args The substitution arguments.
     * @return The message.
     */
    public static String formatMessage(String key, Object[] args) {
        return MessageFormat.format(getResource(key), args);
    }

    /**
     * Get a system resource message from the resource bundle, resolving an embedded argument. For example, if the
     * resource file contains a key "Example" mapping to "The word is {0}." and the argument "cat" it will
     * translate to "The word is cat".
     *
     * @param key      the lookup key in the resource.
     * @param argument The substitution argument.
     * @return The message.
     */
    public static String formatMessageWithArg(String key, String argument) {
        return MessageFormat.format(getResource(key), argument);
    }

    /**
     * Get a property. The Evsavo properties are checked first (trimmed), then the system properties.
     *
     * @param key the property key.
     * @return the property value, or null if not set.
     */
    public static String getProperty(String key) {
        // An Evsavo value is trimmed and returned even when it is empty. A system property value
        // is returned untrimmed.
        String rc = EvsavoWrapper.getProperty(key);
        if (rc != null)
            return rc.trim();

        return System.getProperty(key);
    }

    /**
     * Get a property.  If the value doesn't exist return the defaultValue which can be null.
     *
     * @param key the property key.
     * @param defaultValue the value to return if the property is not set.
     * @return the property value, or defaultValue if not set.
     */
    public static String getPropertyOrDefault(String key, String defaultValue) {
        String rc = EvsavoWrapper.getProperty(key);
        if (rc != null)
            return rc.trim();

        // The default applies only when neither the Evsavo properties nor the system properties
        // hold the key.
        return System.getProperty(key, defaultValue);
    }

    /**
     * Get the date format to use (a java SimpleDateFormatter pattern).
     *
     * @param locale The locale to use. null means use the default.
     * @return The date pattern to use.
     */
    public static String getDatePattern(Locale locale) {
        initLocales();
        // The cached pattern is used for a null locale, for the default locale, or whenever the
        // property override is set. Only other locales reach the per-call computation below.
        if (locale == null || usesDateProperty || locale.equals(defaultLocale))
            return datePatternValue;

        // set your breakpoint here
        DebugTrap.check();

        return datePattern(locale);
    }

    /**
     * Get the number format to use (a java DecimalFormatter pattern).
     *
     * @param locale The locale to use. null means use the default.
     * @return The number pattern to use.
     */
    public static String getNumberPattern(Locale locale) {
        initLocales();
        // Same selection as getDatePattern: a locale-specific pattern is computed, and not cached,
        // only when there is no override and the locale differs from the default.
        if (locale == null || usesNumberProperty || locale.equals(defaultLocale))
            return numberPatternValue;

        // set your breakpoint here
        DebugTrap.check();

        return numberPattern(locale);
    }
};
