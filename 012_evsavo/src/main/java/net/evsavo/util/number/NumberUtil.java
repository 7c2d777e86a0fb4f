/*
 * Performs arithmetic and comparison on mixed boxed numbers by first bringing both operands to one
 * representation with coerce, then branching on the first operand's kind: long for Byte, Short,
 * Integer and Long, double for Double and Float, BigDecimal when an operand is big. Decimal mode
 * is a property read on each coerce call. It pushes every arithmetic call onto BigDecimal, while
 * compare ignores it. A BigInteger or BigDecimal operand forces BigDecimal either way. Parsing
 * helpers turn strings into the same kinds, with a locale-aware path backed by a bounded cache of
 * format symbols.
 */
package net.evsavo.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.Checks;
import net.evsavo.env.MyParsePosition;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtil;

public class NumberUtil {

	public static Number abs(Number number) {
		// Coercing a number against itself only matters in decimal mode or for a BigInteger,
		// either of which becomes BigDecimal here.
		number = coerce(number, number, true);
		if (number instanceof BigDecimal)
			return ((BigDecimal) number).abs();
		if (isIntegral(number))
			return Math.abs(number.longValue());
		return Math.abs(number.doubleValue());
	}

	// helpers for arithmetic operations
	public static Number add(Number num1, Number num2) {
		// Order matters: num1 is matched against the raw num2, then num2 against the result. So
		// Long 2 plus Double 0.5 turns the Long into 2.0, and the sum, 2.5, is a Double.
		num1 = coerce(num1, num2, true);
		num2 = coerce(num2, num1, true);

		if (isIntegral(num1))
			return num1.longValue() + num2.longValue();
		if (isFloating(num1))
			return num1.doubleValue() + num2.doubleValue();
		return ((BigDecimal) num1).add((BigDecimal) num2);
    }

	
	public static Number ceil(Number number) {
		number = coerce(number, number, true);
		if (number instanceof BigDecimal)
			return ((BigDecimal) number).setScale(0, RoundingMode.CEILING);
		if (isIntegral(number))
			return Math.ceil(number.longValue());
		return (long) Math.ceil(number.doubleValue());
	}

	// helpers for comparisons
	public static int compare(Number num1, Number num2) {
		// forceDecimal is false, so decimal mode alone never moves a comparison to BigDecimal;
		// only a big operand does.
		num1 = coerce(num1, num2, false);
		num2 = coerce(num2, num1, false);
		if (isIntegral(num1)) {
			return (num1.longValue() < num2.longValue() ? -1 : (num1.longValue() == num2.longValue() ? 0 : 1));
		}
		if (isFloating(num1)) {
			// A NaN on either side makes both tests false, so the result is 1.
			return (num1.doubleValue() < num2.doubleValue() ? -1 : (num1.doubleValue() == num2.doubleValue() ? 0 : 1));
		}
		// compareTo ignores scale, so 2.0 and 2.00 compare as 0.
		return ((BigDecimal) num1).compareTo((BigDecimal) num2);
	}

	/**
	 * On the integral path the result type depends on the values: 6 / 3 gives Long 2, while 7 / 2
	 * gives Double 3.5. A zero integral denominator throws ArithmeticException from the % test,
	 * while on the double path 1.0 / 0 gives Infinity.
	 */
	public static Number divide(Number numerator, Number denominator) {
		numerator = coerce(numerator, denominator, true);
		denominator = coerce(denominator, numerator, true);

		if (isIntegral(numerator)) {
			// need to handle 4 / 2 -> integer
			// and 5 / 2 -> real
			if ((numerator.longValue() % denominator.longValue()) == 0)
				return numerator.longValue() / denominator.longValue();
			return numerator.doubleValue() / denominator.doubleValue();
		}

		if (isFloating(numerator)) {
			return numerator.doubleValue() / denominator.doubleValue();
		}

		// Rounded half even to DECIMAL128 precision: 7 / 2 gives 3.5 and 1 / 3 gives 0.333... to 34 digits.
		return ((BigDecimal) numerator).divide((BigDecimal) denominator, MathContext.DECIMAL128);
	}

	public static Number floor(Number number) {
		number = coerce(number, number, true);
		if (number instanceof BigDecimal)
			return ((BigDecimal) number).setScale(0, RoundingMode.FLOOR);
		if (isIntegral(number))
			return Math.floor(number.longValue());
		return (long) Math.floor(number.doubleValue());
	}

	public static boolean isBigNumber(Number number) {
		return (number instanceof BigDecimal) || (number instanceof BigInteger);
	}

	public static boolean isFloating(Number number) {
		return (number instanceof Double) || (number instanceof Float);
	}

	public static boolean isIntegerValued(BigDecimal bd) {
		// Zero is accepted first, then a non-positive scale such as 1E+2. Otherwise trailing zeros
		// are stripped, so 3.00 counts as whole and 2.50 does not.
		return bd.signum() == 0 || bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0;
	}

	public static boolean isInfinite(Number number) {
		// Integral and big values cannot be infinite; only the remaining kinds, such as Double and
		// Float, are tested through doubleValue.
		if (isIntegral(number))
			return false;
		if (!isBigNumber(number))
			return Double.isInfinite(number.doubleValue());
		return false;
	}

	public static boolean isNaN(Number number) {
		// Same split as isInfinite: only non-integral, non-big kinds are checked.
		if (isIntegral(number))
			return false;
		if (!isBigNumber(number))
			return Double.isNaN(number.doubleValue());
		return false;
	}

	public static boolean isDecimalMode() {
		return EvsavoWrapper.getBooleanProperty("use.decimal");
	}

	public static boolean isIntegral(Number number) {
		return (number instanceof Long) || (number instanceof Integer) ||
				(number instanceof Short) || (number instanceof Byte);
	}

	public static BigDecimal toBigDecimal(Number number) {
		if (number instanceof BigDecimal)
			return (BigDecimal) number;
		if (number instanceof BigInteger)
			return new BigDecimal((BigInteger) number);
		// Going through toString keeps a Double 0.1 as exactly 0.1. NaN or Infinity text makes the
		// BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(number.toString());
	}

	public static Number remainder(Number numerator, Number denominator) {
		numerator = coerce(numerator, denominator, true);
		denominator = coerce(denominator, numerator, true);

		// Java % and BigDecimal.remainder keep the dividend's sign, so -7 rem 3 is -1 on every
		// path.
		if (isIntegral(numerator))
			return numerator.longValue() % denominator.longValue();
		if (isFloating(numerator))
			return numerator.doubleValue() % denominator.doubleValue();
		return ((BigDecimal) numerator).remainder((BigDecimal) denominator);
	}

	// helpers for arithmetic operations
	public static Number multiply(Number num1, Number num2) {
		num1 = coerce(num1, num2, true);
		num2 = coerce(num2, num1, true);

		if (isIntegral(num1))
			return num1.longValue() * num2.longValue();
		if (isFloating(num1))
			return num1.doubleValue() * num2.doubleValue();
		return ((BigDecimal) num1).multiply((BigDecimal) num2);
	}

	/**
	 * The exponent is never coerced. On the BigDecimal path a whole non-negative exponent is
	 * applied exactly; any other goes through Math.pow and carries only double precision.
	 */
	public static Number power(Number number, Number power) {
		// The base is coerced against the exponent, so a BigDecimal exponent moves a Long base
		// onto the BigDecimal path. On the long and double paths the result is always a Double, so
		// 2 to the 3 gives 8.0.
		number = coerce(number, power, true);

		if (isIntegral(number) || isFloating(number))
			return Math.pow(number.doubleValue(), power.doubleValue());

		// doubleValue equal to intValue means the exponent is whole and within int range: 2.0
		// passes, while 0.5 and 2.5 do not.
		if ((power.doubleValue() == power.intValue()) && (power.intValue() >= 0))
			return ((BigDecimal) number).pow(power.intValue());
		return new BigDecimal(Math.pow(number.doubleValue(), power.doubleValue()));
	}

	public static Number sqrt(Number number) {
		number = coerce(number, number, true);

		if (isIntegral(number) || isFloating(number))
			return Math.sqrt(number.doubleValue());

		// This path has only double precision. A negative input gives NaN from Math.sqrt, and new
		// BigDecimal then throws NumberFormatException, where the double path would return NaN.
		return new BigDecimal(Math.sqrt(number.doubleValue()));
	}

	public static Number subtract(Number num1, Number num2) {
		num1 = coerce(num1, num2, true);
		num2 = coerce(num2, num1, true);

		if (isIntegral(num1))
			return num1.longValue() - num2.longValue();
		if (isFloating(num1))
			return num1.doubleValue() - num2.doubleValue();
		return ((BigDecimal) num1).subtract((BigDecimal) num2);
	}

	public static Number normalize(Number number) {
		// Decimal mode or a BigInteger yields BigDecimal; any other value comes back unchanged.
		return coerce(number, number, true);
	}

	public static Number parse(String strNumber) {
		// In decimal mode any string goes to BigDecimal. Otherwise only a '.' selects Double, so
		// "1e5" reaches Long.valueOf and throws NumberFormatException.
		if (isDecimalMode())
			return new BigDecimal(strNumber);

		if (strNumber.indexOf('.') == -1)
			return Long.valueOf(strNumber);
		return new Double(strNumber);
	}

	/**
	 * An access-ordered LinkedHashMap acting as an LRU cache: each get moves the locale to the
	 * newest end, and a put that takes the size past 100 evicts the least recently used entry.
	 */
	private static Map<Locale, DecimalFormatSymbols> formatSymbolsCache = new LinkedHashMap<Locale, DecimalFormatSymbols>(101, .75f, true) {
		@Override
		public boolean removeEldestEntry(java.util.Map.Entry eldest) {
			return size() > 100;
		}
	};

	/**
	 * With forceDecimal false, decimal mode is ignored and only big operands force BigDecimal.
	 * BigDecimal.valueOf(double) goes through Double.toString, so 0.1 stays 0.1.
	 */
	private static Number coerce(Number convertMe, Number matchMe, boolean forceDecimal) {
		if ((forceDecimal && isDecimalMode()) || NumberUtil.isBigNumber(convertMe) || NumberUtil.isBigNumber(matchMe)) {
			if (convertMe instanceof BigDecimal)
				return convertMe;
			if (isIntegral(convertMe))
				return new BigDecimal(convertMe.longValue());
			// Float goes through its double widening, so 0.1f becomes 0.10000000149011612, not
			// 0.1.
			if (isFloating(convertMe))
				return BigDecimal.valueOf(convertMe.doubleValue());
			if (convertMe instanceof BigInteger)
				return new BigDecimal((BigInteger) convertMe);
			Checks.check();  // should not get here.
			return new BigDecimal(convertMe.longValue());
		}

		// floating trumps integral
		if (isIntegral(convertMe) && isFloating(matchMe))
			return (double) (convertMe.longValue());

		// Anything already as wide as its partner, such as a Double against a Long, is left as it
		// is; the partner is widened on its own coerce call.
		return convertMe;
	}

	/*
	 * Checks whether the {@code String} is a plain decimal number,
	 * optionally signed and with an exponent.
	 *
	 * <p>{@code Null} and empty String will return
	 * {@code false}.</p>
	 *
	 * @param str  the {@code String} to check
	 * @return {@code true} if str is such a number
	 */
	public static boolean isNumeric(String str) {
		if (StringUtil.isNullOrEmpty(str))
			return false;
		// The regex needs at least one digit after any point, so ".5" and "-1e3" match but "1."
		// and "1,000" do not.
		return str.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");
	}

	public static Number parseLocalized(String num, Locale l) {
		if (StringUtil.isNullOrEmpty(num))
			return null;

		if (l == null)
			l = Locale.getDefault();

		DecimalFormatSymbols sym = formatSymbolsCache.get(l);
		if (sym == null) {
			sym = new DecimalFormatSymbols(l);
			formatSymbolsCache.put(l, sym); // OK to toss as takes time
		}
		
        // The fast path runs only for the default locale. Where the separator is a comma, "1.5"
        // passes isNumeric but fails Long.valueOf, and the catch lets it fall through to the
        // format parsers.
        if (l.equals(Locale.getDefault()) && isNumeric(num))
            try {
                if (num.indexOf(sym.getDecimalSeparator()) == -1)
                    return Long.valueOf(num);
                else
                    return Double.valueOf(num);
            } catch (NumberFormatException n) {
                ; // not a number, but might still work
            }
		
	   	// Strings without the locale's decimal separator are tried with an integer-only format
	   	// first. The result is kept only when pos.isError(num) is false.
	   	if (num.indexOf(sym.getDecimalSeparator()) == -1)
			try {
				NumberFormat numFmt = NumberFormat.getIntegerInstance(l);
				MyParsePosition pos = new MyParsePosition(0);
				Number rtn = numFmt.parse(num, pos);
				if (!pos.isError(num))
					return rtn;
			} catch (Exception ex) {
				;
			}

		try {
			NumberFormat numFmt = NumberFormat.getNumberInstance(l);
			MyParsePosition pos = new MyParsePosition(0);
			// NumberFormat.parse gives a Long when the value fits and a Double otherwise.
			Number rtn = numFmt.parse(num, pos);
			if (!pos.isError(num))
				return rtn;
		} catch (Exception ex) {
			;
		}

		// fall back to plain Java number parsing
		try {
			return Long.valueOf(num);
		} catch (NumberFormatException n) {
			// try as a double next
		}

		try {
			return Double.valueOf(num);
		} catch (NumberFormatException n) {
			// null, not an exception, signals that every parser rejected the string.
			return null;
		}
	}

	/**
	 * A raw Comparator over Numbers: a non-Number argument fails with ClassCastException. Mixed
	 * kinds are ordered by value through NumberUtil.compare, so decimal mode does not affect
	 * sorting.
	 */
	public static class NumberComparator implements Comparator {
		public int compareNumbers(Number o1, Number o2) {
			return NumberUtil.compare(o1, o2);
		}

		@Override
		public int compare(Object o, Object o1) {
			return compareNumbers((Number) o, (Number) o1);
		}
	}

} // class NumberUtil
