package net.evsavo.env;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

import net.evsavo.document.RgbColor;
import net.evsavo.util.Fraction;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Formats numbers and dates using Excel format patterns.
 */
public class ExcelNumberFormat {
	private static Logger log = Logger.getLogger(ExcelNumberFormat.class);

	private ExcelNumberFormat() {
		// no ability to instantiate this, all static
	}

	/** Parse a string into a number.
	 * @param parse non-null value to parse.
	 * @return parsed value.
	 * @throws java.text.ParseException if could not parse.
	 */
	public static Number parseNumber(String parse) throws ParseException {
		// Uses the JVM default locale, not the locale passed to the formatting methods.
		NumberFormat nf = NumberFormat.getInstance();	// use default locale
		return nf.parse(parse);
	}

	/**
	 * Given an Excel number format pattern and a data value, return a formatted string.
	 *
	 * @param pattern        Excel format pattern.
	 * @param value          value which we are to output formatted.
	 * @param locale format to use.
	 * @return formatted string. Note we do not check the output. If there was a bug, the output could be bad.
	 */
	public static NumberFormatter.Display format(String pattern, Object value, Locale locale) {
		// An empty or "General" pattern becomes the locale default for numbers and dates. Any
		// other value prints through toString, so a null value throws here.
		if (pattern == null || pattern.length() == 0 || pattern.equals("General")) {
			if (value instanceof Number)
				pattern = EvsavoReports.getFormatNumber(locale);
			else if (value instanceof Date || value instanceof Calendar)
				pattern = EvsavoReports.getFormatDate(locale);
			else
				return new NumberFormatter.Display(value.toString());
		}

		String[] pats = new String[4];
		// Sections are positive;negative;zero;text. An empty section keeps its slot, so
		// "0.00;;0" yields three sections, and the negative section is empty.
		String[] secs = pattern.split(";", -1);
		int pcs = 0;
		while (pcs < secs.length && pcs < 4)
			pats[pcs] = secs[pcs++];

		// Missing negative and zero sections fall back to the first section; a missing text
		// section is "General".
		for (int i = 0; i < 4; i++) {
			if (pats[i] == null)
				pats[i] = (i == 1 || i == 2) ? pats[0] : "General";
		}

		if (value instanceof Calendar)
			value = ((Calendar) value).getTime();

		if ((value instanceof Date) && pcs > 0)
			return new NumberFormatter.Display(formatDate(pats[0], (Date) value, locale));
		// Text values need all four sections, otherwise they print as toString. In the text
		// section '@' is the value, and '_' or '*' print one space and swallow the following
		// character.
		if (!(value instanceof Number)) {
			if (pcs < 4)
				return new NumberFormatter.Display(value.toString());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pats[3].length(); i++) {
				switch (pats[3].charAt(i)) {
					case '@':
						sb.append(value);
						break;
					case '_':
					case '*':
						sb.append(' ');
						i++;
						break;
					default:
						sb.append(pats[3].charAt(i));
				}
			}
			return new NumberFormatter.Display(sb.toString());
		}

		Number curVal = (Number) value;
		String pat;
		if (curVal.doubleValue() == 0.0) {
			if (pcs >= 3)
				pat = pats[2];
			else
				pat = pats[0];
		} else if (curVal.doubleValue() < 0.0) {
			// The negative section supplies its own sign, so the value is negated: -5 with "0;(0)"
			// gives "(5)". A Long stays Long; every other type becomes Double.
			if (pcs >= 2) {
				pat = pats[1];
				if (curVal instanceof Long)
					curVal = -curVal.longValue();
				else
					curVal = -curVal.doubleValue();
			} else
				pat = pats[0];
		} else
			pat = pats[0];

		return formatNumber(pat, curVal, locale);
	}

	/** Used to clean up patterns to get them closer to Java formats. */
	public static String normalizePattern(String pat) {
		pat = pat.replace('"', '\'');
		pat = pat.replace("E+", "E");
		pat = pat.replace("e+", "e");
		pat = pat.replace("AM/PM", "a");

		// before the first h, m means month, which Java writes as M
		int firstH = pat.indexOf('h');
		if (firstH != -1) {
			Checks.trap();
			String firstPart = pat.substring(0, firstH);
			firstPart = firstPart.replace('m', 'M');
			pat = firstPart + pat.substring(firstH);
		}

		// Bracketed sections are removed; an unclosed '[' ends the loop and stays in the pattern.
		int startPos = pat.indexOf('[');
		while (startPos != -1) {
			Checks.trap();
			int endPos = pat.indexOf(']', startPos);
			if (endPos == -1)
				break;
			pat = pat.substring(0, startPos) + pat.substring(endPos + 1);

			startPos = pat.indexOf('[');
		}
		return pat;
	}

	/**
	 * Formats a non-date value, given the pattern.
	 *
	 * @param pat     number pattern to use. Not null and not empty.
	 * @param curVal  the value to use. Not null.
	 * @param locale non-null format to use.
	 */
	public static NumberFormatter.Display formatNumber(String pat, Number curVal, Locale locale) {
		RgbColor fg = null;

		// Counts runs of digit-pattern characters outside quotes and brackets. sigCnt reaches 3
		// only when a second run follows a separator, as in "000-00-0000".
		int sigCnt = 0;
		boolean skip = false;
		boolean inBracket = false;
		for (int i = 0; i < pat.length(); i++) {
			char ch = pat.charAt(i);
			boolean sig = (ch == '0' || ch == '#' || ch == '.' || ch == ',' || ch == 'E' || ch == '+');

			if (!skip) {
				if (ch == '[')
					inBracket = true;
				if (inBracket && ch == ']') {
					inBracket = false;
					continue;
				}
				if (inBracket)
					continue;
			}

			if (skip) {
				if (ch == '"')
					skip = false;
			} else
			if (ch == '"')
				skip = true;
			else if (!skip) {
				if (sigCnt == 0 && !sig)
					continue;

				if (sigCnt == 0 && sig) {
					sigCnt++;
					continue;
				}
				if (sigCnt == 1 && sig)
					continue;
				if (sigCnt == 1 && !sig) {
					sigCnt++;
					continue;
				}
				if (sigCnt == 2 && !sig)
					continue;

				sigCnt++;
				break;
			}
		}

		// special case
		if (sigCnt == 3) {
			// Digits of the truncated long fill '0' and '#' from the right. '0' pads with 0, '#'
			// prints nothing once digits run out, and extra leading digits are dropped: 1234567890
			// with "000-00-0000" gives "234-56-7890". Bracket colors are not applied.
			String digits = Long.toString(curVal.longValue());
			int di = digits.length() - 1;
			StringBuffer sb = new StringBuffer();
			for (int i = pat.length() - 1; i >= 0; i--) {
				switch (pat.charAt(i)) {
					case '0':
						sb.insert(0, (di >= 0) ? digits.charAt(di) : '0');
						di--;
						break;
					case '#':
						if (di >= 0)
							sb.insert(0, digits.charAt(di));
						di--;
						break;
					default:
						sb.insert(0, pat.charAt(i));
				}
			}
			return new NumberFormatter.Display(sb.toString(), null);
		}

		StringBuffer result = new StringBuffer();
		StringBuffer numberPart = new StringBuffer();
		StringBuffer datePart = new StringBuffer();
		boolean isFraction = (pat.indexOf('/') != -1);
		// set after a '/' in the number part, so the divisor digits stay in it
		boolean afterSlash = false;
		skip = false;
		boolean isDate = false;
		for (int i = 0; i < pat.length(); i++) {
			char ch = pat.charAt(i);
			char nextCh = (i < pat.length() - 1) ? pat.charAt(i + 1) : 0;

			if (skip) {
				if (ch == '"') {
					skip = !skip;
					datePart.append('\'');
					continue;        // the quote itself is not output
				}
				result.append(ch);
				datePart.append(ch);
				continue;
			}

			if (!isDate) {
				boolean scientificNotion = (ch == 'e' || ch == 'E') && (nextCh == '-' || nextCh == '+');
				// ',' '.' '%' '/' and an exponent join the number run only after a digit
				// placeholder has started it. A literal digit joins only as a divisor after '/'.
				if (ch == '0' || ch == '#' || ch == '?'
						|| (afterSlash && Character.isDigit(ch))
						|| (numberPart.length() > 0 && (ch == ',' || ch == '.' || ch == '%' || ch == '/' || scientificNotion))) {
					numberPart.append(ch);
					if (ch == '/')
						afterSlash = true;
					if (scientificNotion) {
						numberPart.append(nextCh);		// will put the +/- on the pattern too
						i++;
					}
					continue;
				}
				afterSlash = false;
				// In a fraction pattern, runs flushed before the end get the value truncated
				// toward zero. "# ?/?" with 2.5 prints "2", then "1/2" from the final run, giving
				// "2 1/2".
				if (numberPart.length() > 0) {
					Number rounded;
					if (isFraction && !(curVal instanceof Long)) {
						if (curVal.doubleValue() >= 0)
							rounded = new Double(Math.floor(curVal.doubleValue()));
						else
							rounded = new Double(Math.ceil(curVal.doubleValue()));
					} else
						rounded = curVal;
					result.append(formatDecimal(numberPart.toString(), rounded, locale));
					numberPart.delete(0, numberPart.length());
				}
			}

			if (ch == '"') {
				skip = !skip;
				datePart.append('\'');
			} else if (ch == '@') {
				// '@' prints the value and, like '*' and '_', consumes the following character; a
				// backslash prints that character literally.
				result.append(curVal.toString());
				i++;
			} else if (ch == '\\') {
				result.append(nextCh);
				datePart.append(nextCh);
				i++;
			} else if (ch == '*') {
				result.append(' ');
				datePart.append(' ');
				i++;
			} else if (ch == '_') {
				result.append(' ');
				datePart.append(' ');
				i++;
			} else if (ch == '$') {
				result.append(CurrencySymbols.getSymbol(locale));
			} else {
				if (ch == '[') {
					// A bracketed name found in NumberFormatter.colorNames sets the foreground
					// color; unknown names are dropped, and an unclosed '[' prints literally.
					int pos = pat.indexOf(']', i);
					if (pos != -1) {
						String col = pat.substring(i + 1, pos);
						for (int j = 0; j < NumberFormatter.colorNames.length; j++)
							if (col.equals(NumberFormatter.colorNames[j])) {
								fg = NumberFormatter.colorValues[j];
								break;
							}
						i = pos;
						continue;
					}
					Checks.trap();
				}
				// After the first date letter every remaining character goes only to datePart, and
				// the date rendering below replaces result wholesale.
				if (ch != 'm' && ch != 'd' && ch != 'y' && ch != 'h' && ch != 's' && !isDate) {
					result.append(ch);
					datePart.append(ch);
				} else {
					datePart.append(ch);
					// once a date character is seen, the rest is a date pattern
					isDate = true;
				}
			}
		}

		// A pending number run takes precedence over a date pattern.
		if (numberPart.length() > 0) {
			result.append(formatDecimal(numberPart.toString(), curVal, locale));
		} else if (isDate) {
			result = new StringBuffer(formatDateSerial(datePart.toString(), curVal, locale));
		}

		return new NumberFormatter.Display(result.toString(), fg);
	}

	/**
	 * 1900 counts as non-leap, and every fourth later year adds a day. 2000-01-01 gives 36500 + 24
	 * + 1 + 1 = 36526, and 1900-03-01 gives 61. Time becomes the fraction of a day.
	 */
	public static double dateToSerial(Date d) {
		Calendar c = new GregorianCalendar();
		c.setTime(d);
		int yr = c.get(Calendar.YEAR);
		return (yr - 1900) * 365 + ((yr - 1) - 1900) / 4 + c.get(Calendar.DAY_OF_YEAR) + 1 +
				(c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / (24.0 * 60 * 60);
	}

	public static Date serialToDate(Number serial) {
		// Inverse of dateToSerial: 2 is 1900-01-01 and 36526 is 2000-01-01. Fractional seconds are
		// rounded to the nearest second, and the calendar uses the default time zone.
		Calendar c = new GregorianCalendar(1900, 0, 1);
		c.add(Calendar.DAY_OF_MONTH, serial.intValue() - 2);

		double dFracSeconds = (serial.doubleValue() - serial.intValue()) * 24.0 * 60.0 * 60.0;
		c.add(Calendar.SECOND, (int) Math.round(dFracSeconds));
		return c.getTime();
	}

	public static String formatDateSerial(String pattern, Number serial, Locale locale) {
		// Serials above 3650000 print as "#NUM!" instead of a date.
		if (serial.longValue() > 3650000)
			return "#NUM!";
		Date d = serialToDate(serial);
		return formatDate(pattern, d, locale);
	}

	/**
	 * Formats a date given a pattern.
	 *
	 * @param pattern     date pattern to use. Not null. Empty or "General" uses the locale's short format.
	 * @param curVal      the value to use. Not null.
	 * @param locale format to use.
	 * @return never null.
	 */
	public static String formatDate(String pattern, Date curVal, Locale locale) {
		// After stripping brackets, 'm' outside single quotes, before the first 'h' or 'H' and not
		// followed by seconds becomes month 'M', so "mm/dd/yy hh:mm" becomes "MM/dd/yy hh:mm".
		pattern = stripBrackets(pattern.replace("[hh]", "hh").replace("[h]", "h")).replace('"', '\'');
		// before the first h, m means month unless seconds follow; Java writes month as M
		StringBuffer javaPat = new StringBuffer(pattern);
		boolean quoted = false;
		for (int i = 0; i < javaPat.length(); i++) {
			char ch = javaPat.charAt(i);
			if (ch == 'h' || ch == 'H')
				break;
			if (ch == '\'') {
				quoted = !quoted;
				continue;
			}

			if (!quoted && ch == 'm' && !beforeSeconds(javaPat, i))
				javaPat.setCharAt(i, 'M');
		}
		// java expects AM/PM differently.
		int pos = javaPat.toString().indexOf("AM/PM");
		if (pos != -1) {
			javaPat.delete(pos, pos + 5);
			javaPat.insert(pos, 'a');
		} else if (javaPat.indexOf("a") == -1 && javaPat.indexOf("tt") == -1) {
			// without a marker, hours run 0-23
			quoted = false;
			for (int i = 0; i < javaPat.length(); i++) {
				char ch = javaPat.charAt(i);
				if (ch == '\'')
					quoted = !quoted;
				else if (!quoted && ch == 'h')
					javaPat.setCharAt(i, 'H');
			}
		}
		DateFormat df = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		// An empty or "General" pattern keeps the locale's short date and time format; "tt" also
		// maps to 'a'.
		if (javaPat != null && javaPat.length() > 0 && !javaPat.toString().equals("General")) {
			((SimpleDateFormat) df).applyPattern(StringUtil.replace(StringUtil.replace(StringUtil.replace(javaPat.toString(), "tt", "a"), "dddd", "EEEE"), "ddd", "EEE"));
		}

		return df.format(curVal);
	}

	/** True if the next letter after the 'm' run at i is 's'. */
	private static boolean beforeSeconds(CharSequence pat, int i) {
		int j = i + 1;
		while (j < pat.length() && (pat.charAt(j) == 'm' || !Character.isLetter(pat.charAt(j))))
			j++;
		return j < pat.length() && pat.charAt(j) == 's';
	}

	/** Removes every [...] section from the pattern. */
	public static String stripBrackets(String pat) {
		// Each pass uses only the first '[' and first ']', and recursion continues until one is
		// absent.
		int bb = pat.indexOf('[');
		int eb = pat.indexOf(']');
		if (bb == -1 || eb == -1)
			return pat;
		if (bb == 0)
			return stripBrackets(pat.substring(eb + 1));
		if (eb >= pat.length() - 1)
			return stripBrackets(pat.substring(0, bb));
		return stripBrackets(pat.substring(0, bb) + pat.substring(eb + 1));
	}

	/** Formats a number based on the pattern, including scientific and fraction patterns. */
	public static String formatDecimal(String pattern, Number number, Locale locale) {
		// Any exception is logged and the number's toString is returned.
		try {
			int max_00s = 0;
			int max_questions = 0;
			int min_decimals = 0;
			int max_decQuestions = 0;
			int max_decimals = 0;
			int max_grouped = 0;
			int scaleFactor = 1;
			int percent = 1;
			String scientificInd = "";
			int max_Es = 0;
			boolean wasDecimalSymbol = false;
			boolean wasThousandsSymbol = false;
			boolean wasPercentSymbol = false;
			boolean wasScientificNotion = false;
			boolean wasFraction = false;
			Locale lc = locale;
			// true while before the decimal point
			wasDecimalSymbol = true;
			// '0' before the point counts toward max_00s, after it toward min_decimals. Any '0',
			// '#' or '?' after the point or '/' counts toward max_decimals. ',' before the point
			// marks grouping, after it divides by 1000, and each '%' multiplies by 100.
			for (int i = 0; i < pattern.length(); i++) {
				char c = pattern.charAt(i);
				switch (c) {
					case '#':
						max_grouped += ((wasDecimalSymbol && wasThousandsSymbol) ? 1 : 0);
						max_decimals += (wasDecimalSymbol ? 0 : 1);
						break;
					case '%':
						wasPercentSymbol = true;
						percent = percent * 100;
						break;
					case '+':
					case '-':
						if (wasScientificNotion)
							scientificInd = scientificInd + (pattern.charAt(i));
						break;
					case ',':
						if (wasDecimalSymbol) {
							wasThousandsSymbol = true;
							break;
						}
						scaleFactor = scaleFactor * 1000;
						break;
					case '.':    //POINT_CHARACTER
						wasDecimalSymbol = false;
						break;
					case '/':    //FORWARDSLASH_CHARACTER:
						wasDecimalSymbol = false;
						wasFraction = true;
						break;
					case '0':
						if (wasScientificNotion) {
							max_Es++;
							break;
						}
						max_00s += (wasDecimalSymbol ? 1 : 0);
						min_decimals += (wasDecimalSymbol ? 0 : 1);
						max_grouped += ((wasDecimalSymbol && wasThousandsSymbol) ? 1 : 0);
						max_decimals += (wasDecimalSymbol ? 0 : 1);
						break;
					case '?':
						max_questions += (wasDecimalSymbol ? 1 : 0);
						max_decQuestions += (wasDecimalSymbol ? 0 : 1);
						max_decimals += (wasDecimalSymbol ? 0 : 1);
						max_grouped += ((wasDecimalSymbol && wasThousandsSymbol) ? 1 : 0);
						break;
					case 'E':
					case 'e':
						scientificInd = scientificInd + (pattern.charAt(i));
						wasScientificNotion = true;
						break;
					default:
						break;
				} //Switch
			} // For
			if (wasScientificNotion || wasFraction) {
				if (wasScientificNotion) {
					DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(lc);
					// if more digits than asked for, or fewer than required, then reformat the mantissa
					StringBuffer sb = new StringBuffer(pattern);
					// The '+' after the exponent marker is removed for DecimalFormat and restored
					// below for positive exponents: "0.00E+00" with 12345 gives "1.23E04", then
					// "1.23E+04".
					int pos = sb.toString().indexOf("E+");
					if (pos != -1)
						sb.deleteCharAt(pos + 1);		// remove the + that is in the format
					pos = sb.toString().indexOf("e+");
					if (pos != -1)
						sb.deleteCharAt(pos + 1);		// remove the + that is in the format
					df.applyPattern(sb.toString());
					StringBuffer res = new StringBuffer(df.format(number));
					pos = res.toString().indexOf('E');
					int pos2 = res.toString().indexOf('.');
					if (pos != -1 && pos2 != -1 && pos2 < pos) {
						int mantissaLen = pos - pos2 - 1;		// digits in mantissa
						// A mantissa length outside min_decimals..max_decimals is reformatted with
						// exactly max_decimals digits and spliced before the original exponent.
						if (mantissaLen > max_decimals || mantissaLen < min_decimals) {
							// we need a mantissa length of max_decimals
							sb.delete(0, sb.length());
							for (int i=0; i<pos2; i++)			// ###.
								sb.append('0');
							sb.append('.');
							for (int i=0; i<max_decimals; i++)	// .########
								sb.append('0');
							sb.append("E0");
							df.applyPattern(sb.toString());
							StringBuffer mantissa = new StringBuffer(df.format(number));

							// now copy the mantissa to the old result
							Checks.trap(mantissa.toString().indexOf('.') != res.toString().indexOf('.'));
							mantissa.deleteCharAt(mantissa.toString().indexOf('.'));
							mantissa.insert(res.toString().indexOf('.'), '.');
							res.delete(0, res.toString().indexOf('E'));
							res.insert(0, mantissa.substring(0, mantissa.toString().indexOf('E')));
						}
					}
					// show a + before a positive exponent
					pos2 = res.toString().indexOf('E');
					if (pos2 != -1 && pos2 < res.length() - 1 && Character.isDigit(res.charAt(pos2 + 1)))
						res.insert(pos2+1, '+');
					return res.toString();
				}
				// Percent and trailing-comma scaling are applied by hand only on the fraction
				// path.
				if (percent != 1) {
					if (number instanceof Long)
						number = new Long(number.longValue() * percent);
					else
						number = new Double(number.doubleValue() * percent);
				}
				if (scaleFactor != 1) {
					if (number instanceof Long)
						number = new Long(number.longValue() / scaleFactor);
					else
						number = new Double(number.doubleValue() / scaleFactor);
				}

				double fracPart = Math.abs(number.doubleValue()) - Math.floor(Math.abs(number.doubleValue()));
				// A whole number prints as "0/0".
				if (fracPart == 0.0)
					return "0/0";

				String divisorStr = pattern.substring(pattern.indexOf('/')+1);
				// A fixed divisor such as "?/8" rounds to it: 0.3 gives round(2.4) = 2, so "2/8".
				// Otherwise the placeholder count after '/' limits the approximation, so "?/?"
				// passes 1. A pattern ending in '/' throws here and reaches the catch.
				if (Character.isDigit(divisorStr.charAt(0))) {
					int divisor = Integer.parseInt(divisorStr);
					int dividend = (int) Math.round(fracPart*divisor);
					return Integer.toString(dividend) + '/' + Integer.toString(divisor);
				}

				Fraction fract = Fraction.approximate(fracPart, max_decimals);
				return Integer.toString(fract.getNumerator()) + '/' + Integer.toString(fract.getDenominator());
			}
			DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(lc);
			df.applyPattern(pattern);
			String result = df.format(number);
			// For zero, a '#' just before the point, or as the last character when there is no
			// point, shows nothing, so a leading "0" is dropped.
			if (number.doubleValue()==0) {
				int pos = pattern.indexOf('.');
				Checks.trap(pos==0);
				boolean discardLeading0 = false;
				if (pos == -1)
					discardLeading0 = pattern.charAt(pattern.length()-1) =='#';	// last digit is 0, but displays nothing
				else if (pos != 0)
					discardLeading0 = pattern.charAt(pos-1)=='#';			// digit before decimal is 0 but displays nothing
				if (discardLeading0 && result.startsWith("0"))
					result = result.substring(1);
			}
			return result;
		} catch (Exception e) {
			ExcelNumberFormat.log.warn ("Could not format with pattern: " + pattern + ", number: " + number + ", locale: " + locale, e);
			return number.toString();
		}
	}
}
