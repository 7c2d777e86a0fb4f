package net.evsavo.util;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Utility static functions for Strings.
 */
public class StringUtil {
	/**
	 * Replaces all instances of pattern with replacement in s.
	 */
	public static String replaceAll(String s, final String pattern, final String replacement) {
		// Matches the literal pattern, not a regex, scanning left to right with no overlapping
		// matches: replaceAll("aaaa", "aa", "b") gives "bb", and "aaa" gives "ba".
		StringBuffer ret = new StringBuffer();
		int index = 0;
		while (index < s.length()) {
			if ((pattern.length() > 0) && s.substring(index).startsWith(pattern)) {
				ret.append(replacement);
				index += pattern.length();
			} else {
				ret.append(s.charAt(index));
				index += 1;
			}
		}
		return ret.toString();
	}  

	/**
	 * Returns true if this is a valid XML short ID (no $ or . in it).
	 * 
	 */
	public static boolean isIdentifier(String name) {
		if ((name == null) || (name.length() == 0))
			return (false);
		// The first character may not be a digit or '-'. Later characters may be letters, digits,
		// '-' or '_', so '$' and '.' are rejected anywhere.
		if (Character.isDigit(name.charAt(0)) || (name.charAt(0) == '-'))
			return (false);

		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!Character.isLetterOrDigit(ch) && (ch != '-') && (ch != '_'))
				return (false);
		}
		return (true);
	}

	/**
	 * Parses text as a number and if it can, it returns a Number object of the
     * appropriate type (Long or Double); returns null otherwise.
	 * 
	 * @param text   The text to check.
	 * @param locale The Locale to use.
	 * @return The parsed number or null if text is not a valid number.
	 */
	public static Number parseNumber(final String text, Locale locale)
	{
		if ((text == null) || (text.length() == 0))
			return null;

		// handle common numbers fast
		int decimals = 0;
		boolean stillNumber = true;
		// Fast path: an optional leading '-', then digits and at most one '.'. "42" gives a Long,
		// "-12.5" a Double. "-" alone or a value past the long range fails here and falls through
		// to the locale check.
		int i = ((text.charAt(0) == '-') ? 1 : 0);
		for (; i < text.length(); i++) {
			if (text.charAt(i) == '.') {
				if (++decimals > 1) {
					stillNumber = false;
					break;
				}
			} else if (!Character.isDigit(text.charAt(i))) {
				stillNumber = false;
				break;
			}
		}
		
		if (stillNumber) {
			try {
				if (decimals == 0)
					return (Long.valueOf(text));
				return (Double.valueOf(text));
			} catch (java.lang.NumberFormatException ex) {
			}
		}

		// need locales to parse numbers
        DecimalFormatSymbols sigma = new DecimalFormatSymbols(locale);
		char minus = sigma.getMinusSign();
		char separator = sigma.getGroupingSeparator();
		char decimal = sigma.getDecimalSeparator();

		// check again for common but with locale separators
		boolean fast = true, integer = true;
		// Second pass with the locale's symbols, where grouping separators may appear anywhere.
		// With '.' grouping and ',' decimal, "1.234,5" passes this check, fails Double.valueOf and
		// is parsed by NumberFormat.
		i = ((text.charAt(0) == minus) ? 1 : 0);
		for (; i < text.length(); i++) {
			if (text.charAt(i) == decimal) {
				if (!integer) {
					fast = false;
					break;
				}
				integer = false;
			} else if ((text.charAt(i) != separator) && !Character.isDigit(text.charAt(i))) {
				fast = false;
				break;
			}
		}
		if (fast) {
			// Long.valueOf fails on grouped text such as "1,234" or on overflow, so the locale
			// NumberFormat parse is tried next.
			if (integer) {
				try {
					return (Long.valueOf(text));
				} catch (NumberFormatException fef) {
					try {
						Number numx = NumberFormat.getNumberInstance(locale).parse(
								text, new net.evsavo.env.ParseCursor(0));
						if (numx instanceof Number)
							return ((Number)numx);
					} catch (Exception ef) {
					}
				}
		    }
			
			try {
				return (Double.valueOf(text));
			} catch (NumberFormatException fef) {
				try {
					return NumberFormat.getNumberInstance(locale).parse(
							text, new net.evsavo.env.ParseCursor(0));
				} catch (Exception ef) {
					return (null);
				}
			}
		}
		
		// Reached when the text has characters other than digits, separators and one decimal mark.
		return (null);
	}  
}
