package net.evsavo.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Comparator;

import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;

/**
 * methods for supporting numbers in a variety of ways.
 */
public class NumberUtils
{
	/**
	 * comparator method for numbers.
	 */
	public static class NumberComparator implements Comparator
	{
		/**
		 * compare two Number's.
		 *
		 * @param n1 first Number to compare.
		 * @param n2 second Number to compare.
		 * @return 1 if n1 > n2; -1 if n1 < n2; 0 if n1 == n2.
		 */
		public int compareNumbers(Number n1, Number n2)
		{
			// Delegates to compare2, so mixed types are ordered after the same coercion.
			return compare2(n1, n2);
		}


		/**
		 * comparator method for objects.  Assumes they really are numbers.
		 *
		 * @param n1 first Number to compare.
		 * @param n2 second Number to compare.
		 * @return 1 if n1 > n2; -1 if n1 < n2; 0 if n1 == n2.
		 */
		@Override
		public int compare(Object n1, Object n2)
		{
			// A non-Number argument throws ClassCastException.
			return compareNumbers((Number) n1, (Number) n2);
		}
	}

	/**
	 * return a value for the absolute value of this number.
	 *
	 * @return -number is number less than zero else number.
	 */
	public static Number abs2(Number num)
	{
		// Coercing against itself only converts. BigInteger always becomes BigDecimal, and in
		// decimal mode every type does.
		num = coerce(num, num, true);

		// Math.abs(Long.MIN_VALUE) returns Long.MIN_VALUE, since its negation does not fit in a
		// long.
		if (num instanceof BigDecimal)
			return ((BigDecimal) num).abs();
		else if (isInteger(num))
			return Math.abs(num.longValue());
		else
			return Math.abs(num.doubleValue());
	}

	/**
	 * add two numbers (n1 + n2).
	 *
	 * @param n1 first number
	 * @param n2 second number
	 * @return number result of add
	 */
	public static Number add2(Number n1, Number n2)
	{
		// Order matters. n2 is matched against the already coerced n1, so once either side is big,
		// both become BigDecimal. An integral side paired with a Double or Float becomes Double.
		// The type of n1 then picks the branch.
		n1 = coerce(n1, n2, true);
		n2 = coerce(n2, n1, true);

		if (isInteger(n1))
			return n1.longValue() + n2.longValue();
		else if (isFloating(n1))
			return n1.doubleValue() + n2.doubleValue();
		else
			return ((BigDecimal) n1).add((BigDecimal) n2);
	}

	/**
	 * return the smallest value that is greater than or equal to this value and is a mathematical integer.
	 *
	 * @return the ceiling of this value.
	 */
	public static Number ceil(Number num)
	{
		num = coerce(num, num, true);

		// Return types differ by path: an integral input gives a Double from Math.ceil, a floating
		// input gives a Long, e.g. 5L gives 5.0 and 2.3 gives 3L.
		if (num instanceof BigDecimal)
			return ((BigDecimal) num).setScale(0, RoundingMode.CEILING);
		else if (isInteger(num))
			return Math.ceil(num.longValue());
		else
			return (long) Math.ceil(num.doubleValue());
	}


	/**
	 * comparator method for numbers.
	 *
	 * @param n1 first Number to compare.
	 * @param n2 second Number to compare.
	 * @return 1 if n1 > n2; -1 if n1 < n2; 0 if n1 == n2.
	 */
	public static int compare2(Number n1, Number n2)
	{
		// forceDecimal is false, so decimal mode alone does not convert; only a big operand makes
		// both sides BigDecimal.
		n1 = coerce(n1, n2, false);
		n2 = coerce(n2, n1, false);

		// With doubles, a NaN on either side is neither less nor equal and returns 1. BigDecimal
		// compareTo ignores scale, so 2.0 and 2.00 compare equal.
		if (isInteger(n1))
			return (n1.longValue() < n2.longValue() ? -1 : (n1.longValue() == n2.longValue() ? 0 : 1));
		else if (isFloating(n1))
			return (n1.doubleValue() < n2.doubleValue() ? -1 : (n1.doubleValue() == n2.doubleValue() ? 0 : 1));
		else
			return ((BigDecimal) n1).compareTo((BigDecimal) n2);
	}

	/**
	 * divide two numbers (n1 / n2).
	 *
	 * @param n1 numerator
	 * @param n2 denominator
	 * @return number result of divide
	 */
	public static Number divide3(Number n1, Number n2)
	{
		n1 = coerce(n1, n2, true);
		n2 = coerce(n2, n1, true);

		if (isInteger(n1))
		{
			// Integral division stays a Long only when exact: 6 / 3 gives 2, 7 / 2 gives Double
			// 3.5. A zero divisor throws ArithmeticException from the %.
			if ((n1.longValue() % n2.longValue()) == 0.0)
				return n1.longValue() / n2.longValue();
			else
				return n1.doubleValue() / n2.doubleValue();
		}
		else if (isFloating(n1))
			return n1.doubleValue() / n2.doubleValue();
		else
		{
			BigDecimal bd1 = (BigDecimal) n1;
			BigDecimal bd2 = (BigDecimal) n2;
			// The quotient is rounded half-even to DECIMAL128 precision, so 7 / 2 gives 3.5 and
			// 1 / 3 gives 0.333... to 34 digits.
			return bd1.divide(bd2, MathContext.DECIMAL128);
		}
	}

	/**
	 * return the largest value that is smaller than or equal to this value and is a mathematical integer.
	 *
	 * @return The floor of this value.
	 */
	public static Number floor(Number num)
	{
		num = coerce(num, num, true);

		// Same type split as ceil: 5L gives 5.0 and -2.3 gives -3L.
		if (num instanceof BigDecimal)
			return ((BigDecimal) num).setScale(0, RoundingMode.FLOOR);
		else if (isInteger(num))
			return Math.floor(num.longValue());
		else
			return (long) Math.floor(num.doubleValue());
	}

	/**
	 * test for a large object, either BigDecimal or BigInteger.
	 *
	 * @param o object to test
	 * @return true = yes, this is a BigDecimal or BigInteger.
	 */
	public static boolean isBig(Number o)
	{
		return (o instanceof BigDecimal) || (o instanceof BigInteger);
	}

	/**
	 * test for a floating point number, either Double or Float.
	 *
	 * @param o object to test
	 * @return true = yes, this is a Double or Float.
	 */
	public static boolean isFloating(Number o)
	{
		return (o instanceof Double) || (o instanceof Float);
	}

	/**
	 * on input BigDecimal expected to be any number (not just an integer).  Returns true if the number represents an integer (ie, .01 and 0.00000001
	 * will not pass this test, but 3.00000 and 0.00000 will).
	 *
	 * @param bd input BigDecimal
	 * @return true if this is an integer, false otherwise.
	 */
	public static boolean isWhole(BigDecimal bd)
	{
		// Zero is whole at any scale, and a scale of zero or below has no fraction digits.
		// Otherwise trailing zeros are stripped first, e.g. 3.000 has scale 3 but strips to 3.
		if ((bd.signum() == 0) || (bd.scale() <= 0) || (bd.stripTrailingZeros().scale() <= 0))
			return true;
		else
			return false;
	}

	/**
	 * test for infinite results from Double or Float.  Other calculations always returns false.
	 *
	 * @param num object to test
	 * @return true = yes, this is a Double or Float and the value is infinite.
	 */
	public static boolean isInfinite(Number num)
	{
		// Non-integral, non-big values, including other Number subclasses, are tested through
		// doubleValue.
		if (isInteger(num))
			return false;
		else if (!isBig(num))
			return Double.isInfinite(num.doubleValue());
		else
			return false;
	}

	/**
	 * test for not a number results from Double or Float.  Other calculations always returns false.
	 *
	 * @param num object to test
	 * @return true = yes, this is a Double or Float and the results of the calc are not a number.
	 */
	public static boolean isNaN(Number num)
	{
		if (isInteger(num))
			return false;
		else if (!isBig(num))
			return Double.isNaN(num.doubleValue());
		else
			return false;
	}

	/**
	 * @return true for decimal mode (all numbers kept and returned as Decimal), else false.
	 */
	public static boolean isDecimalMode()
	{
		// Read on every call, so the property switches all the arithmetic here at once.
		return EvsavoWrapper.getBooleanProperty("use.decimal");
	}

	/**
	 * test for an integer object, either Long, Integer, Short or Byte.
	 *
	 * @param o object to test
	 * @return true = yes, this is a Long, Integer, Short or Byte.
	 */
	public static boolean isInteger(Number o)
	{
		return((o instanceof Long) || (o instanceof Integer) || (o instanceof Short) || (o instanceof Byte));
	}

	/**
	 * Utility to convert any Number object into a java.math.BigDecimal object.
	 *
	 * @param num input number
	 * @return BigDecimal version of the input Number.
	 */
	public static BigDecimal toBigDecimal(Number num)
	{
		// Going through toString keeps a double's short form, so 0.1 stays 0.1. A NaN or infinite
		// Double throws NumberFormatException.
		if (num instanceof BigDecimal)
			return (BigDecimal) num;
		else if (num instanceof BigInteger)
			return new BigDecimal((BigInteger) num);
		else
			return new BigDecimal(num.toString());
	}

	/**
	 * modulo of two numbers (n1 % n2).
	 *
	 * @param n1 numerator
	 * @param n2 denominator
	 * @return number result of modulo
	 */
	public static Number remainder2(Number n1, Number n2)
	{
		n1 = coerce(n1, n2, true);
		n2 = coerce(n2, n1, true);

		if (isInteger(n1))
			return n1.longValue() % n2.longValue();
		else if (isFloating(n1))
			return n1.doubleValue() % n2.doubleValue();
		else
			return ((BigDecimal) n1).remainder((BigDecimal) n2);
	}

	/**
	 * multiply two numbers (n1 * n2).
	 *
	 * @param n1 first number
	 * @param n2 second number
	 * @return number result of multiply
	 */
	public static Number multiply2(Number n1, Number n2)
	{
		n1 = coerce(n1, n2, true);
		n2 = coerce(n2, n1, true);

		if (isInteger(n1))
			return n1.longValue() * n2.longValue();
		else if (isFloating(n1))
			return n1.doubleValue() * n2.doubleValue();
		else
			return ((BigDecimal) n1).multiply((BigDecimal) n2);
	}

	/**
	 * power of two numbers (n1 ^ n2).
	 *
	 * @param n1    base
	 * @param power power
	 * @return number result of power
	 */
	public static Number power(Number n1, Number power)
	{
		n1 = coerce(n1, power, true);

		// Integral and floating bases always return a Double, e.g. 2 ^ 3 gives 8.0. The power is
		// never coerced. For a BigDecimal base a whole non-negative power is applied exactly; any
		// other power goes through Math.pow and carries only double precision.
		if (isInteger(n1) || isFloating(n1))
			return Math.pow(n1.doubleValue(), power.doubleValue());
		else if ((power.doubleValue() == power.intValue()) && (power.intValue() >= 0))
			return ((BigDecimal) n1).pow(power.intValue());
		else
			return new BigDecimal(Math.pow(n1.doubleValue(), power.doubleValue()));
	}

	/**
	 * square root of a number (sqrt(n1)).
	 *
	 * @param num number
	 * @return number result of square root
	 */
	public static Number sqrt(Number num)
	{
		num = coerce(num, num, true);

		// The BigDecimal result comes from a double square root and carries only double precision.
		if (isInteger(num) || isFloating(num))
			return Math.sqrt(num.doubleValue());
		else
			return new BigDecimal(Math.sqrt(num.doubleValue()));
	}

	/**
	 * subtract two number (n1 - n2).
	 *
	 * @param n1 first number
	 * @param n2 second number
	 * @return number result of subtract
	 */
	public static Number subtract2(Number n1, Number n2)
	{
		n1 = coerce(n1, n2, true);
		n2 = coerce(n2, n1, true);

		if (isInteger(n1))
			return n1.longValue() - n2.longValue();
		else if (isFloating(n1))
			return n1.doubleValue() - n2.doubleValue();
		else
			return ((BigDecimal) n1).subtract((BigDecimal) n2);
	}

	/**
	 * change the default number to match the current environment (ie, decimal).
	 *
	 * @param num input number
	 * @return input, possibly changed to match our rules for numbers (ie, decimal).
	 */
	public static Number normalize(Number num)
	{
		return coerce(num, num, true);
	}

	/**
	 * parse the given string and return an appropriate Java numeric object.
	 *
	 * @param strNumber the input number to be parsed.
	 * @return the appropriate Java numeric object
	 */
	public static Number parse(String strNumber)
	{
		Number num;

		// Outside decimal mode, a string with no '.' must parse as a long, so "1E5" throws
		// NumberFormatException.
		if (isDecimalMode())
			num = new BigDecimal(strNumber);
		else if (strNumber.indexOf('.') == -1)
			num = Long.valueOf(strNumber);
		else
			num = new Double(strNumber);

		return coerce(num, num, true);
	}

	/**
	 * convert to appropriate number type to match the given number.
	 *
	 * @param convertMe    input object that may need to be converted.
	 * @param matchMe      reference object that drives the conversion to figure out what type this number
	 *                     needs to be.
	 * @param  forceDecimal if true, convert to BigDecimal when decimal mode is on.
	 * @return the appropriate form of this number.
	 */
	private static Number coerce(Number convertMe, Number matchMe, boolean forceDecimal)
	{
		// decimal if either are big
		if (( forceDecimal && isDecimalMode()) ||
			isBig(convertMe) || isBig(matchMe))
		{
			// An integral value converts exactly. A floating value goes through
			// BigDecimal.valueOf(double), so 0.1 stays 0.1.
			if (convertMe instanceof BigDecimal)
				;
			else if (isInteger(convertMe))
				convertMe = new BigDecimal(convertMe.longValue());
			else if (isFloating(convertMe))
				convertMe = BigDecimal.valueOf(convertMe.doubleValue());
			else if (convertMe instanceof BigInteger)
				convertMe = new BigDecimal((BigInteger) convertMe);
			else
			{
				Checks.trap();
				convertMe = new BigDecimal(convertMe.longValue());
			}
		}
		else if (isInteger(convertMe) && isFloating(matchMe))
			convertMe = convertMe.doubleValue();

		// Outside the big case, only an integral value paired with a floating one changes,
		// becoming Double.
		return convertMe;
	}
}
