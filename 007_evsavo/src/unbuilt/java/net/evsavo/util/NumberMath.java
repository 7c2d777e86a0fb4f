package net.evsavo.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.evsavo.env.Diagnostics;

/**
 * math ops on java numbers.
 */
public class NumberMath
{
	/**
	 * Bounds are kept as BigInteger so add3 can range-check a sum exactly, before it could wrap.
	 */
	private static final BigInteger INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);
	private static final BigInteger INT_MIN = BigInteger.valueOf(Integer.MIN_VALUE);
	private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
	private static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);

	/**
	 * divide two numbers (n1 / n2).
	 *
	 * @param n1 numerator
	 * @param n2 denominator
	 * @return number result of divide
	 */
	public static Number divide2(Number n1, Number n2)
	{
		// decimal if either are BigDecimal or BigInteger
		if ((n1 instanceof BigDecimal) || (n2 instanceof BigDecimal) || (n1 instanceof BigInteger) || (n2 instanceof BigInteger))
		{
			Diagnostics.trap();

			// make both decimal
			if (!(n1 instanceof BigDecimal))
			{
				// Integral types convert exactly through longValue. Double and Float use
				// BigDecimal.valueOf(double), so 0.1 stays 0.1.
				if (n1 instanceof BigInteger)
					n1 = new BigDecimal((BigInteger) n1);
				else if ((n1 instanceof Double) || (n1 instanceof Float))
					n1 = BigDecimal.valueOf(n1.doubleValue());
				else if ((n1 instanceof Long) || (n1 instanceof Integer) || (n1 instanceof Short) || (n1 instanceof Byte))
					n1 = new BigDecimal(n1.longValue());
				else
					n1 = new BigDecimal(n1.doubleValue());
			}
			if (!(n2 instanceof BigDecimal))
			{
				if (n2 instanceof BigInteger)
					n2 = new BigDecimal((BigInteger) n2);
				else if ((n2 instanceof Double) || (n2 instanceof Float))
					n2 = BigDecimal.valueOf(n2.doubleValue());
				else if ((n2 instanceof Long) || (n2 instanceof Integer) || (n2 instanceof Short) || (n2 instanceof Byte))
					n2 = new BigDecimal(n2.longValue());
				else
					n2 = new BigDecimal(n2.doubleValue());
			}

			// BigDecimal.divide without a MathContext throws ArithmeticException on a
			// non-terminating quotient, e.g. 1 / 3, and on a zero divisor.
			return ((BigDecimal) n1).divide((BigDecimal) n2);
		}

		// Any Double or Float operand gives a Double quotient; Float is widened, not divided in
		// float.
		if ((n1 instanceof Double) || (n2 instanceof Double))
			return n1.doubleValue() / n2.doubleValue();
		// After Float, integral operands divide in long and truncate toward zero, e.g. 7 / 2 gives
		// Long 3; a zero divisor throws ArithmeticException.
		if ((n1 instanceof Float) || (n2 instanceof Float))
			return n1.doubleValue() / n2.doubleValue();
		else if ((n1 instanceof Long) || (n2 instanceof Long))
			return n1.longValue() / n2.longValue();
		else if ((n1 instanceof Integer) || (n2 instanceof Integer))
			return n1.longValue() / n2.longValue();
		else if ((n1 instanceof Short) || (n2 instanceof Short))
			return n1.longValue() / n2.longValue();
		else if ((n1 instanceof Byte) || (n2 instanceof Byte))
			return n1.longValue() / n2.longValue();
		else
		{
			// Only Number subclasses outside the boxed and big types reach here; they divide as
			// doubles.
			Diagnostics.trap();
			return n1.doubleValue() / n2.doubleValue();
		}
	}

	/**
	 * add two numbers (n1 + n2).
	 *
	 * @param n1 first number
	 * @param n2 second number
	 * @return number result of add
	 */
	public static Number add3(Number n1, Number n2)
	{
		// decimal if either are decimal
		if ((n1 instanceof BigDecimal) || (n2 instanceof BigDecimal))
		{
			if (!(n1 instanceof BigDecimal))
				n1 = toBigDecimal(n1);
			if (!(n2 instanceof BigDecimal))
				n2 = toBigDecimal(n2);
			// The exact decimal sum is returned as a BigDecimal.
			return ((BigDecimal) n1).add((BigDecimal) n2);
		}

		if ((n1 instanceof Double) || (n2 instanceof Double))
			return n1.doubleValue() + n2.doubleValue();
		Diagnostics.trapIf((n1 instanceof Float) || (n2 instanceof Float));
		// A Float with no Double sums in float precision and returns a Float.
		if ((n1 instanceof Float) || (n2 instanceof Float))
			return n1.floatValue() + n2.floatValue();
		else if ((n1 instanceof BigInteger) || (n2 instanceof BigInteger))
		{
			// convert to BigInteger objects, do the add
			Diagnostics.trap();
			if (!(n1 instanceof BigInteger))
			{
				Diagnostics.trap();
				n1 = BigInteger.valueOf(n1.longValue());
			}
			if (!(n2 instanceof BigInteger))
			{
				Diagnostics.trap();
				n2 = BigInteger.valueOf(n2.longValue());
			}

			// The BigInteger sum is exact and cannot overflow.
			BigInteger bi = ((BigInteger) n1).add((BigInteger) n2);
			if ((INT_MIN.compareTo(bi) == 1) && (bi.compareTo(INT_MAX) == 1))
			{
				Diagnostics.trap();
				return bi.intValue();
			}
			else
			{
				Diagnostics.trap();
				return bi;
			}
		}
		else if ((n1 instanceof Long) || (n2 instanceof Long))
		{
			Diagnostics.trap();
			// The sum is formed in BigInteger first so that leaving long range can be detected
			// instead of wrapping.
			BigInteger bi = BigInteger.valueOf(n1.longValue()).add(BigInteger.valueOf(n2.longValue()));
			boolean overflow = !((LONG_MIN.compareTo(bi) <= 0) && (bi.compareTo(LONG_MAX) <= 0));
			if (!overflow)
			{
				Diagnostics.trap();
				return n1.longValue() + n2.longValue();
			}
			else
			{
				Diagnostics.trap();
				return bi;
			}
		}
		else if ((n1 instanceof Integer) || (n2 instanceof Integer))
		{
			// The bounds are strict, so a sum equal to Integer.MAX_VALUE or Integer.MIN_VALUE
			// comes back as a Long.
			long result = n1.longValue() + n2.longValue();
			if ((Integer.MIN_VALUE < result) && (result < Integer.MAX_VALUE))
				return (int) result;
			Diagnostics.trap();
			return result;
		}
		else if ((n1 instanceof Short) || (n2 instanceof Short))
		{
			// A sum strictly inside short range returns a Short, otherwise an Integer, e.g. 30000
			// + 30000 gives Integer 60000.
			int result = n1.intValue() + n2.intValue();
			if ((Short.MIN_VALUE < result) && (result < Short.MAX_VALUE))
				return (short) result;
			else
				return result;
		}
		else if ((n1 instanceof Byte) && (n2 instanceof Byte))
		{
			// Both operands must be Byte here. A sum outside the strict byte range widens to
			// Short, e.g. 100 + 100 gives Short 200.
			int result = n1.intValue() + n2.intValue();
			if ((Byte.MIN_VALUE < result) && (result < Byte.MAX_VALUE))
				return (byte) result;
			else
			{
				Diagnostics.trap();
				return (short) result;
			}
		}
		else
		{
			// Other Number types count as whole when their float value equals their long value.
			// Whole pairs add in long, others in double.
			if (((n1.floatValue() - n1.longValue()) == 0) && ((n2.floatValue() - n2.longValue()) == 0))
			{
				// both are integers
				Diagnostics.trap();
				return n1.longValue() + n2.longValue();
			}
			else
				return n1.doubleValue() + n2.doubleValue();
		}
	}

	/**
	 * Utility to convert any Number object into a java.math.BigDecimal object.
	 *
	 * @param num input number
	 * @return BigDecimal version of the input Number.
	 */
	private static BigDecimal toBigDecimal(Number num)
	{
		// BigDecimal.valueOf(double) goes through Double.toString, so 0.1 stays 0.1.
		if (num instanceof BigInteger)
			return new BigDecimal((BigInteger) num);
		else if ((num instanceof Long) || (num instanceof Integer) || (num instanceof Short) || (num instanceof Byte))
			return BigDecimal.valueOf(num.longValue());
		else
			return BigDecimal.valueOf(num.doubleValue());
	}
}
