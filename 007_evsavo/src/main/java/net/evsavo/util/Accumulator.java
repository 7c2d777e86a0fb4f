package net.evsavo.util;

import java.math.BigDecimal;

/**
 * used to sum or multiply a number of numbers.  works with decimal, longs, doubles, etc.
 * Will automatically converts values to large enough data type.
 */
public class Accumulator
{
	/**
	 * For use with Accumulator.
	 */
	public static final int SUM = 0;
	/**
	 * For use with Accumulator.
	 */
	public static final int PRODUCT = 1;

	// if decimalResult non null and result is decimal
	// else if doubleResult != 0.0 result is double (long + double)
	// else result is long (longResult)
	private long longResult;
	// accumulated Double and Float values.
	private double doubleResult;
	// accumulated BigDecimal and BigInteger values; null if none were accumulated.
	private BigDecimal decimalResult;

	/**
	 * create & init new accumulator for the given op.
	 *
	 * @param operator Accumulator.SUM or Accumulator.PRODUCT.
	 */
	public Accumulator(int operator)
	{
		switch (operator)
		{
			// product operator
			case Accumulator.PRODUCT:
				// Product starts both the long and the double part at the identity 1.
				// decimalResult stays null so that the first big value becomes the start value.
				longResult = 1;
				doubleResult = 1;
				decimalResult = null;
				break;
			// sum operator
			default:
				longResult = 0;
				doubleResult = 0.0;
				decimalResult = null;
				break;
		}
	}

	/**
	 * add number to our list of adds.  handles switch to decimal etc without loosing accuracy.
	 *
	 * @param num number to be added.
	 */
	public void add(Number num)
	{
		// Integral values accumulate in a long, which wraps silently if the running total leaves
		// long range.
		if (NumberUtils.isInteger(num))
			longResult += num.longValue();
		else if (NumberUtils.isFloating(num))
			doubleResult += num.doubleValue();
		else
		{
			BigDecimal numdec = NumberUtils.toBigDecimal(num);
			decimalResult = ((decimalResult == null) ? numdec : decimalResult.add(numdec));
		}
	}

	/**
	 * multiply number to the list of numbers we've got.  handles switch to decimal etc without loosing accuracy.
	 *
	 * @param num number to be multiplied.
	 */
	public void multiply(Number num)
	{
		if (NumberUtils.isInteger(num))
			longResult *= num.longValue();
		else if (NumberUtils.isFloating(num))
			doubleResult *= num.doubleValue();
		else
		{
			BigDecimal numdec = NumberUtils.toBigDecimal(num);
			decimalResult = ((decimalResult == null) ? numdec : decimalResult.multiply(numdec));
		}
	}

	/**
	 * get the "sum" result Number object.
	 *
	 * @return the "sum" result Number object.
	 */
	public Number sum()
	{
		// In decimal mode, or once any big value was seen, the long and double parts are folded
		// into the decimal result.
		if (NumberUtils.isDecimalMode() || (decimalResult != null))
		{
			BigDecimal result = (decimalResult == null) ? new BigDecimal(0) : decimalResult;
			result = result.add((doubleResult == 0.0) ? BigDecimal.ZERO : BigDecimal.valueOf(doubleResult));
			result = result.add(new BigDecimal(longResult));
			return result;
		}
		else
		{
			// A double part of exactly 0.0 reads as no doubles, e.g. adding 1.5, -1.5 and 3
			// returns Long 3.
			if (doubleResult != 0.0)
				return doubleResult + longResult;
			else
				return longResult;
		}
	}

	/**
	 * get the "product" result Number object.
	 *
	 * @return the "product" result Number object.
	 */
	public Number product()
	{
		if (NumberUtils.isDecimalMode() || (decimalResult != null))
		{
			BigDecimal result = (decimalResult == null) ? new BigDecimal(1) : decimalResult;
			result = result.multiply((doubleResult == 1.0) ? BigDecimal.ONE : BigDecimal.valueOf(doubleResult));
			result = result.multiply(new BigDecimal(longResult));
			return result;
		}
		else
		{
			// A double part of exactly 1.0 likewise reads as none, e.g. multiplying 2.0, 0.5 and 3
			// returns Long 3.
			if (doubleResult != 1.0)
				return doubleResult * longResult;
			else
				return longResult;
		}
	}
}
