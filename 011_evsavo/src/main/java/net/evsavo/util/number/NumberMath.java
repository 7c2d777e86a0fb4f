package net.evsavo.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Comparator;

/**
 * Arithmetic over mixed Number types for the macro functions, with the decimal mode passed in by
 * the caller (the report's "use.decimal" property) instead of read from the global setting as
 * NumberUtil does. Operands are coerced to a common type first: BigDecimal if decimal mode is on
 * or either operand is BigDecimal or BigInteger, else double if either operand is Double or
 * Float, else the operands stay as given.
 */
public class NumberMath {

	public static Number abs(Number number, boolean useDecimal) {
		number = coerce(number, number, useDecimal);
		if (number instanceof BigDecimal)
			return ((BigDecimal) number).abs();
		if (NumberUtil.isIntegral(number))
			return Math.abs(number.longValue());
		return Math.abs(number.doubleValue());
	}

	public static Number add(Number num1, Number num2, boolean useDecimal) {
		num1 = coerce(num1, num2, useDecimal);
		num2 = coerce(num2, num1, useDecimal);
		if (NumberUtil.isIntegral(num1))
			return num1.longValue() + num2.longValue();
		if (NumberUtil.isFloating(num1))
			return num1.doubleValue() + num2.doubleValue();
		return ((BigDecimal) num1).add((BigDecimal) num2);
	}

	public static Number subtract(Number num1, Number num2, boolean useDecimal) {
		num1 = coerce(num1, num2, useDecimal);
		num2 = coerce(num2, num1, useDecimal);
		if (NumberUtil.isIntegral(num1))
			return num1.longValue() - num2.longValue();
		if (NumberUtil.isFloating(num1))
			return num1.doubleValue() - num2.doubleValue();
		return ((BigDecimal) num1).subtract((BigDecimal) num2);
	}

	public static Number multiply(Number num1, Number num2, boolean useDecimal) {
		num1 = coerce(num1, num2, useDecimal);
		num2 = coerce(num2, num1, useDecimal);
		if (NumberUtil.isIntegral(num1))
			return num1.longValue() * num2.longValue();
		if (NumberUtil.isFloating(num1))
			return num1.doubleValue() * num2.doubleValue();
		return ((BigDecimal) num1).multiply((BigDecimal) num2);
	}

	/**
	 * Integers that divide evenly stay integral (4 / 2 is 2); otherwise the result is a double (5 /
	 * 2 is 2.5). BigDecimal results are rounded half even to DECIMAL128 precision, as in
	 * NumberUtil.divide.
	 */
	public static Number divide(Number numerator, Number denominator, boolean useDecimal) {
		numerator = coerce(numerator, denominator, useDecimal);
		denominator = coerce(denominator, numerator, useDecimal);
		if (NumberUtil.isIntegral(numerator)) {
			if ((numerator.longValue() % denominator.longValue()) == 0)
				return numerator.longValue() / denominator.longValue();
			return numerator.doubleValue() / denominator.doubleValue();
		}
		if (NumberUtil.isFloating(numerator))
			return numerator.doubleValue() / denominator.doubleValue();
		return ((BigDecimal) numerator).divide((BigDecimal) denominator, MathContext.DECIMAL128);
	}

	/**
	 * The remainder of numerator / denominator; its sign follows the numerator.
	 */
	public static Number modulo(Number numerator, Number denominator, boolean useDecimal) {
		numerator = coerce(numerator, denominator, useDecimal);
		denominator = coerce(denominator, numerator, useDecimal);
		if (NumberUtil.isIntegral(numerator))
			return numerator.longValue() % denominator.longValue();
		if (NumberUtil.isFloating(numerator))
			return numerator.doubleValue() % denominator.doubleValue();
		return ((BigDecimal) numerator).remainder((BigDecimal) denominator);
	}

	/**
	 * The exponent is not coerced; on the BigDecimal path a whole non-negative exponent is applied
	 * exactly, any other goes through Math.pow.
	 */
	public static Number power(Number number, Number power, boolean useDecimal) {
		number = coerce(number, power, useDecimal);
		if ((number instanceof BigDecimal) && (power.doubleValue() == power.intValue()) && (power.intValue() >= 0))
			return ((BigDecimal) number).pow(power.intValue());
		if (number instanceof BigDecimal)
			return new BigDecimal(Math.pow(number.doubleValue(), power.doubleValue()));
		return Math.pow(number.doubleValue(), power.doubleValue());
	}

	public static Number sqrt(Number number, boolean useDecimal) {
		number = coerce(number, number, useDecimal);
		if (number instanceof BigDecimal)
			return new BigDecimal(Math.sqrt(number.doubleValue()));
		return Math.sqrt(number.doubleValue());
	}

	/**
	 * Rounds up to a whole number: a BigDecimal with scale 0, else a long.
	 */
	public static Number ceiling(Number number, boolean useDecimal) {
		number = coerce(number, number, useDecimal);
		if (number instanceof BigDecimal)
			return ((BigDecimal) number).setScale(0, RoundingMode.CEILING);
		if (NumberUtil.isIntegral(number))
			return number.longValue();
		return (long) Math.ceil(number.doubleValue());
	}

	/**
	 * Rounds down to a whole number: a BigDecimal with scale 0, else a long.
	 */
	public static Number floor(Number number, boolean useDecimal) {
		number = coerce(number, number, useDecimal);
		if (number instanceof BigDecimal)
			return ((BigDecimal) number).setScale(0, RoundingMode.FLOOR);
		if (NumberUtil.isIntegral(number))
			return number.longValue();
		return (long) Math.floor(number.doubleValue());
	}

	public static int compare(Number num1, Number num2, boolean useDecimal) {
		num1 = coerce(num1, num2, useDecimal);
		num2 = coerce(num2, num1, useDecimal);
		if (NumberUtil.isIntegral(num1))
			return Long.compare(num1.longValue(), num2.longValue());
		if (NumberUtil.isFloating(num1))
			return Double.compare(num1.doubleValue(), num2.doubleValue());
		return ((BigDecimal) num1).compareTo((BigDecimal) num2);
	}

	/**
	 * The number as the type of the decimal mode: a BigDecimal when it is on, else unchanged.
	 */
	public static Number normalize(Number number, boolean useDecimal) {
		return coerce(number, number, useDecimal);
	}

	/**
	 * A BigDecimal in decimal mode; else a Long for text without '.', a Double otherwise.
	 */
	public static Number parse(String strNumber, boolean useDecimal) {
		if (useDecimal)
			return new BigDecimal(strNumber);
		if (strNumber.indexOf('.') == -1)
			return Long.valueOf(strNumber);
		return Double.valueOf(strNumber);
	}

	private static Number coerce(Number convertMe, Number matchMe, boolean useDecimal) {
		if (useDecimal || NumberUtil.isBigNumber(convertMe) || NumberUtil.isBigNumber(matchMe)) {
			if (convertMe instanceof BigDecimal)
				return convertMe;
			if (convertMe instanceof BigInteger)
				return new BigDecimal((BigInteger) convertMe);
			if (NumberUtil.isIntegral(convertMe))
				return new BigDecimal(convertMe.longValue());
			return BigDecimal.valueOf(convertMe.doubleValue());
		}
		// floating trumps integral
		if (NumberUtil.isIntegral(convertMe) && NumberUtil.isFloating(matchMe))
			return (double) convertMe.longValue();
		return convertMe;
	}

	/**
	 * Orders numbers by value under the given decimal mode.
	 */
	public static class NumberComparator implements Comparator<Number> {
		private final boolean useDecimal;

		public NumberComparator(boolean useDecimal) {
			this.useDecimal = useDecimal;
		}

		@Override
		public int compare(Number o1, Number o2) {
			return NumberMath.compare(o1, o2, useDecimal);
		}
	}
}
