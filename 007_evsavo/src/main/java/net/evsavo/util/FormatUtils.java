package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import net.evsavo.env.Checks;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * functions supporting formatting values.
 */
public class FormatUtils
{
	/**
	 * Class used to hold the pattern and type of a format specifier.
	 */
	public static class FormatSpec
	{
		// NUMBER, DATE, or the type passed in
		private String type;
		// the format pattern
		private String pattern;

		/**
		 * Private so that specs are only built by createFormat.
		 */
		private FormatSpec(String type, String pattern)
		{
			this.type = type;
			this.pattern = pattern;
		}

		/**
		 * get the type of the spec.
		 *
		 * @return type value.
		 */
		public String getType()
		{
			return type;
		}

		/**
		 * get the format pattern.
		 *
		 * @return pattern value.
		 */
		public String getPattern()
		{
			return pattern;
		}
	}

	// optional default patterns read from the report properties; null if not set.
	private static String currencyPattern = null;
	private static String numberPattern = null;
	private static String percentPattern = null;

	/**
	 * Read once at class load, so later property changes are not seen. An empty value counts as
	 * unset.
	 */
	static
	{
		String str = EvsavoReports.getProperty("format.currency");
		if (str != null && str.length() > 0)
			currencyPattern = str;
		str = EvsavoReports.getProperty("format.number");
		if (str != null && str.length() > 0)
			numberPattern = str;
		str = EvsavoReports.getProperty("format.percent");
		if (str != null && str.length() > 0)
			percentPattern = str;
	}

	// only static methods in this class
	private FormatUtils()   { }

	/**
	 * cell type & format.  turns shortcuts into canonical forms.
	 *
	 * @param type the cell type (CURRENCY, DATE, etc).
	 * @param pattern the format for the type.
	 * @return the type & format.
	 */
	public static FormatSpec createFormat(String type, String pattern)
	{
		// With no type, a given pattern is only translated to .NET form.
		if (type == null)
		{
			if (pattern ==  null)
				return new FormatSpec(null, null);
			else
				return new FormatSpec(null, toDotNetPattern(pattern));
		}
		else if (!type.equals("NUMBER") && !type.equals("CURRENCY") && !type.equals("PERCENT") &&
				!type.equals("DATE") && !type.equals("TIME") && !type.equals("BOTH"))
			return new FormatSpec(type, pattern);
		else if (pattern != null && pattern.length() > 0 && !pattern.equals("SHORT") && !pattern.equals("MEDIUM") && !pattern.equals("LONG") &&
				!pattern.equals("FULL"))
		{
			// An explicit pattern for a known type gets a canonical type: NUMBER, CURRENCY and
			// PERCENT become NUMBER, and the date types become DATE. An empty pattern or a style
			// name falls through to the defaults below.
			if (type.equals("NUMBER") || type.equals("CURRENCY") || type.equals("PERCENT"))
				return new FormatSpec("NUMBER", toDotNetPattern(pattern));
			else
				// DATE, TIME & BOTH are treated as the same
				return new FormatSpec("DATE", toDotNetPattern(pattern));
		}
		else
		{
			if (type.equals("NUMBER"))
			{
				// use the Java default pattern for the locale and translate that to a .NET one.
				DecimalFormat numFmt = (DecimalFormat)NumberFormat.getNumberInstance(EvsavoReports.getDefaultLocale());
				// A configured pattern replaces the locale default before translation; currency
				// and percent below work the same way.
				if (numberPattern != null)
					numFmt.applyPattern(numberPattern);

				return new FormatSpec("NUMBER", toDotNetPattern(numFmt.toPattern()));
			}
			else if (type.equals("CURRENCY"))
			{
				// use the Java default pattern for the locale and translate that to a .NET one.
				DecimalFormat numFmt = (DecimalFormat)NumberFormat.getCurrencyInstance(EvsavoReports.getDefaultLocale());
				if (currencyPattern != null)
					numFmt.applyPattern(currencyPattern);

				return new FormatSpec("NUMBER", toDotNetPattern(numFmt.toPattern()));
			}
			else if (type.equals("PERCENT"))
			{
				// use the Java default pattern for the locale and translate that to a .NET one.
				DecimalFormat numFmt = (DecimalFormat)NumberFormat.getPercentInstance(EvsavoReports.getDefaultLocale());
				if (percentPattern != null)
					numFmt.applyPattern(percentPattern);

				return new FormatSpec("NUMBER", toDotNetPattern(numFmt.toPattern()));
			}
			else
			{
				// -1 means no style was named, and defaultDateFormat then uses MEDIUM. A style
				// name given with NUMBER, CURRENCY or PERCENT is ignored above.
				int typ = -1;
				if (pattern != null)
				{
					if (pattern.equals("SHORT"))
						typ = DateFormat.SHORT;
					else if (pattern.equals("MEDIUM"))
						typ = DateFormat.MEDIUM;
					else if (pattern.equals("LONG"))
						typ = DateFormat.LONG;
					else if (pattern.equals("FULL"))
						typ = DateFormat.FULL;
				}
				// use the Java default pattern for the locale and translate that to a .NET one.
				SimpleDateFormat dateFmt = (SimpleDateFormat) defaultDateFormat(typ, type);
				return new FormatSpec("DATE", toDotNetPattern(dateFmt.toPattern()));
			}
		}
	}

	/**
	 * default date format.  handles DATE and TIME and BOTH, using the given override styles.
	 *
	 * @param typ style to use for everything.
	 * @param textType cell text type format.
	 * @return DateFormat object with default values.
	 */
	private static DateFormat defaultDateFormat(int typ, String textType)
	{
		DateFormat dateFmt;
		// Any type other than DATE or TIME, in practice BOTH, gets a date-and-time format with the
		// same style for both parts.
		if (textType.equals("DATE"))
			dateFmt = ((typ == -1) ? DateFormat.getDateInstance(DateFormat.MEDIUM, EvsavoReports.getDefaultLocale()) : DateFormat.getDateInstance(typ, EvsavoReports.getDefaultLocale()));
		else if (textType.equals("TIME"))
			dateFmt = ((typ == -1) ? DateFormat.getTimeInstance(DateFormat.MEDIUM, EvsavoReports.getDefaultLocale()) : DateFormat.getTimeInstance(typ, EvsavoReports.getDefaultLocale()));
		else
			// DATE & TIME
			dateFmt = ((typ == -1) ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, EvsavoReports.getDefaultLocale()) :
					DateFormat.getDateTimeInstance(typ, typ, EvsavoReports.getDefaultLocale()));

		return dateFmt;
	}

	/**
	 * utility to turn a Java format pattern into a .NET pattern.
	 * mostly handles the difference between minuets & months.
	 *
	 * @param format the Java pattern to be turned into a .NET pattern.
	 * @return the .NET pattern.
	 */
	public static String toDotNetPattern(String format)
	{
		// turn Java EEEE & EEE into .NET dddd & ddd.
		// lowercase each run of M's that is not preceded or followed by another letter (other than m before it).
		format = format.replaceAll("EEEE", "dddd").replaceAll("EEE", "ddd");
		// EEEE must be replaced before EEE, or EEEE would become dddE. For the M pass,
		// "dd/MM/yyyy" becomes "dd/mm/yyyy" and "yyyyMMdd" is left unchanged.
		if (format.indexOf('M') == -1)
			return format;
		else
		{
			StringBuffer buf = new StringBuffer(format);
			for (int ind = 0; ind < buf.length(); ind++)
				if (buf.charAt(ind) == 'M')
				{
					boolean beforeOk = ((ind == 0) || (buf.charAt(ind - 1) == 'm') || !Character.isLetter(buf.charAt(ind - 1)));
					boolean afterOk = ((ind == (buf.length() - 1)) || (buf.charAt(ind + 1) == 'M') || !Character.isLetter(buf.charAt(ind + 1)));
					// Only the first M of a run is tested; the whole run is then lowered. The
					// loop's ind++ then skips the non-M char after the run, which needs no change.
					if (beforeOk && afterOk)
						while ((ind < buf.length()) && (buf.charAt(ind) == 'M'))
							buf.setCharAt(ind++, 'm');
				}

			format = buf.toString();
		}

		return format;
	}

	/**
	 * utility to turn a .NET pattern into a Java pattern.
	 * mostly handles the difference between minuets & months.
	 *
	 * @param format the .NET pattern to be turned into a Java pattern.
	 * @return the Java pattern.
	 */
	public static String toJavaPattern(String format)
	{
		// Turn .NET dddd & ddd into Java EEEE & EEE
		// runs of m's not next to hours or seconds are months.
		format = format.replaceAll("dddd", "EEEE").replaceAll("ddd", "EEE");
		Checks.trapIf(format.indexOf("nn") != -1);

		// Each m run is decided at the next letter other than s, m, h or H: minutes if an h, H or s was
		// counted since the last reset, else months. Non-letters such as ':' or '/' leave the
		// counts running, so "mm/dd/yyyy" becomes "MM/dd/yyyy" while "hh:mm:ss" is unchanged.
		if (format.indexOf("m") == -1)
			return format;
		else
		{
			int numHour = 0;
			int numMinOrMonth = 0;
			int numSec = 0;
			int offsetM = -1;
			StringBuffer buf = new StringBuffer(format);
			for (int ind = 0; ind < buf.length(); ind++)
			{
				char ch = buf.charAt(ind);
				switch(ch)
				{
					case 's':
						numSec++;
						break;

					case 'm':
						numMinOrMonth++;
						if (offsetM == -1)
							offsetM = ind;
						break;

					case 'H':
					case 'h':
						numHour++;
						break;

					default:
						if (numMinOrMonth > 0)
							if ((numHour > 0) || (numSec > 0))
							{
								// next to hours or seconds, must be minute, not month!
								numSec = 0;
								numMinOrMonth = 0;
								numHour = 0;
								offsetM = -1;
							}
							else if (Character.isLetter(ch))
							{
								// turn m's into M's to put us into a month mode.
								for (int flip = offsetM; flip < (offsetM + numMinOrMonth); flip++)
									buf.setCharAt(flip, 'M');
								numSec = 0;
								numMinOrMonth = 0;
								numHour = 0;
								offsetM = -1;
							}
				}
			}

			// if the string finishes in month mode but no hours or seconds, convert to month.
			if ((numMinOrMonth > 0) && (numHour == 0) && (numSec == 0))
			{
				// Trailing m's with no h or s counted since the last reset become months, e.g.
				// "yyyy-mm" gives "yyyy-MM".
				Checks.trap();
				for (int flip = offsetM; flip < (offsetM + numMinOrMonth); flip++)
					buf.setCharAt(flip, 'M');
			}

			format = buf.toString();
		}

		return format;
	}

	/**
	 * Utility to turn spreadsheet-style pattern strings in to a more normal format.
	 *
	 * @param pattern the format string in spreadsheet style.
	 * @return standard pattern string.
	 */
	public static String cleanPattern(String pattern)
	{
		// Double quotes become Java's single-quote literals, the explicit + after an exponent is
		// dropped, and AM/PM becomes the marker letter a.
		String format = pattern.replace('\"', '\'').replace("E+", "E").replace("e+", "e").replace("AM/PM", "a");

		// m's before the first hour are months.
		int posHour = format.indexOf('h');
		if (posHour != -1)
		{
			Checks.trap();
			// Later m's stay minutes, e.g. "m/d/yy h:mm" becomes "M/d/yy h:mm".
			format = format.substring(0, posHour).replace('m', 'M') + format.substring(posHour);
		}

		// remove all the [Red] or [Blue] formatting stuff from the format string.
		int startColor = format.indexOf('[');
		while (startColor != -1)
		{
			Checks.trap();
			// An unmatched '[' ends the loop and stays in the result. Each pass rescans from the
			// start because the string has shrunk.
			int endColor = format.indexOf(']', startColor);
			if (endColor == -1)
				break;
			format = format.substring(0, startColor) + format.substring(endColor + 1);
			startColor = format.indexOf('[');
		}

		return format;
	}
}
