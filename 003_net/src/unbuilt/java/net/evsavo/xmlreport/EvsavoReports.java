package net.evsavo.xmlreport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.evsavo.env.DebugTrace;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;

import org.apache.log4j.Logger;

/**
 * This loads values from the config or the system properties.
 */
public abstract class EvsavoReports
	{
	/**
	 * These fields are filled lazily by initLocales. Read them through the getters, not directly.
	 */
	private static Locale defaultLocale;
	private static Locale asianLocale;
	private static Locale bidiLocale;

	/** Pattern for dates. */
	private static String dateFormat;

	/** Pattern for numbers. */
	private static String numberFormat;
	private static boolean customDateFormat;
	private static boolean customNumberFormat;

	private static Logger log = Logger.getLogger(EvsavoReports.class);


	/**
	 * Runs its body once. A non-null defaultLocale marks every field below as set, so
	 * defaultLocale must stay the last field assigned.
	 */
	private static synchronized void initLocales()
		{
		if (defaultLocale != null)
			return;

		Locale locale;
		String s = getProperty("report.locale");
		// A value shorter than 2 characters is treated as unset. A set value of bad length makes
		// loadLocale throw IllegalArgumentException.
		if (s == null || s.length() < 2)
			locale = Locale.getDefault();
		else
			{
			locale = loadLocale("report.locale");
			if (locale == null)
				{
				locale = Locale.getDefault();
				log.warn("Cannot create locale for " + s + ", setting to " + locale.getLanguage() + '_' + locale.getCountry());
				}
			}
		s = getProperty("report.locale_asian");
		if (s == null || s.length() < 2)
			asianLocale = Locale.getDefault();
		else
			{
			asianLocale = loadLocale("report.locale_asian");
			if (asianLocale == null)
				{
				asianLocale = Locale.getDefault();
				log.warn("Cannot create locale for " + s + ", setting to " + asianLocale.getLanguage() + '_' + asianLocale.getCountry());
				}
			}
		s = getProperty("report.locale_bidi");
		// Without a property, bidi defaults to Arabic, Saudi Arabia. Locale normalises the case to
		// ar_SA.
		if (s == null || s.length() < 2)
			bidiLocale = new Locale("AR", "sa");
		else
			{
			bidiLocale = loadLocale("report.locale_bidi");
			if (bidiLocale == null)
				{
				bidiLocale = new Locale("AR", "sa");
				log.warn("Cannot create locale for " + s + ", setting to " + bidiLocale.getLanguage() + '_' + bidiLocale.getCountry());
				}
			}

		numberFormat = getProperty("format.number");
		// A configured pattern marks the format as custom, so getFormatNumber returns it for every
		// locale.
		if (numberFormat != null && numberFormat.length() > 0)
			customNumberFormat = true;
		else
			{
			customNumberFormat = false;
			numberFormat = numberPattern(locale);
			}
		dateFormat = getProperty("format.date");
		if (dateFormat != null && dateFormat.length() > 0)
			customDateFormat = true;
		else
			{
			customDateFormat = false;
			dateFormat = datePattern(locale);
			}
		defaultLocale = locale;
		}

	private static String datePattern(Locale locale)
		{
		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
		String pattern = sdf.toLocalizedPattern();
		// a two-digit year is extended to a four-digit year
		if (pattern.length() > 2 && pattern.endsWith("yy") && pattern.charAt(pattern.length() - 3) != 'y')
			pattern += "yy";
		return pattern;
		}

	private static String numberPattern(Locale locale)
		{
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		String pattern = df.toLocalizedPattern();
		// An explicit negative subpattern, e.g. "#,##0.###" becomes "#,##0.###;-#,##0.###".
		return pattern + ";" + dfs.getMinusSign() + pattern;
		}

	/**
	 * Get the locale set in the given property (if set, else null).
	 * 
	 * @param name the property to load. Must be of the form en or en_US.
	 * @return the locale set in the given property (if set, else null).
	 */
	public static Locale loadLocale(String name)
		{
		String s = getProperty(name);
		if (s == null)
			return null;
		else if (s.length() != 2 && s.length() != 5)
			throw new IllegalArgumentException("system.locale must be of the form en or en_US. was set to" + s);

		// "en" gives en_US. A five-character value is split around index 2, so "fr_CA" gives
		// fr_CA, whatever the separator character is.
		if (s.length() == 2)
			return new Locale(s, "US");
		else
			return new Locale(s.substring(0, 2), s.substring(3));
		}

	/**
	 * Get the default locale for number format and reporting text.
	 * 
	 * @return the default locale for number format and reporting text.
	 */
	public static Locale getDefaultLocale()
		{
		initLocales();
		return defaultLocale;
		}

	/**
	 * Get the default locale to use if the system uses an asian language.
	 * 
	 * @return the default locale to use if the system uses an asian language.
	 */
	public static Locale getDefaultAsianLocale()
		{
		initLocales();
		return asianLocale;
		}

	/**
	 * Get the default locale to use if the system uses a bi-directional language.
	 * 
	 * @return the default locale to use if the system uses a bi-directional language.
	 */
	public static Locale getDefaultBidiLocale()
		{
		initLocales();
		return bidiLocale;
		}

	/** use a resource file. */
	public static String getResource(String rStr)
		{
		return SystemWrapper.getResourceFromBundle(rStr);
		}

	/** use a resource file. */
	public static String getResource(String rStr, Object[] args)
		{
		return MessageFormat.format(getResource(rStr), args);
		}

	/** use a resource file. */
	public static String getResource(String rStr, String arg)
		{
		return MessageFormat.format(getResource(rStr), arg);
		}

	/**
	 * get a property from the report - config overrides system).
	 * 
	 * @param property the name of the property to get
	 * @return the property value, or null if not set
	 */
	public static String getProperty(String property)
		{
		// The config value wins and is trimmed. A system property is returned untrimmed.
		String ret = EvsavoWrapper.getProperty(property);
		if (ret != null)
			return ret.trim();

		ret = System.getProperty(property);
		return ret;
		}

	/** Get a property - if not there, return the default.
	 * @param key	The name of the property to get.
	 * @param defaultValue	The default value to return if property not found.
	 * @return the value for the property.
	 */
	public static String getProperty(String key, String defaultValue)
		{
		String ret = EvsavoWrapper.getProperty(key);
		if (ret != null)
			return ret.trim();

		// The default is used only when neither the config nor the system property holds the key.
		return System.getProperty(key, defaultValue);
		}

	public static String getFormatDate(Locale locale)
		{
		initLocales();

		// Null, a custom pattern or the default locale all return the cached pattern. Other
		// locales compute a fresh pattern on every call.
		if (locale == null ||  customDateFormat || locale.equals((defaultLocale)))
			return dateFormat;

		DebugTrace.trace();
		return datePattern(locale);
		}

	public static String getFormatNumber(Locale locale)
		{
		initLocales();

		if (locale == null ||  customNumberFormat || locale.equals((defaultLocale)))
			return numberFormat;

		return numberPattern(locale);
		}

	/** default dpi for images. */
	public static final int DEFAULT_DPI = 96;
	/** default dpi for charts. */
	public static final int DEFAULT_CHART_DPI = 300;
	}
