/*
 * Adds two boxed numbers and picks the result type by a fixed ranking of the operand types:
 * BigDecimal, then Double, Float, BigInteger, Long, Integer, Short and Byte. The first rank that
 * either operand matches decides how the sum is formed, and the other operand is converted to that
 * type. The integer branches do the sum in a wider type, then return the narrow type when the
 * result fits and the wider type when it does not. Other Number types go to a last branch that
 * returns a Long or a Double.
 */
package net.evsavo.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.evsavo.env.DebugTrace;

/**
 * Handles arithmetic - BigDecimal, etc.
 */

public class NumberArithmetic {
    static private final BigInteger MAXINT_BI = BigInteger.valueOf(Integer.MAX_VALUE);
    static private final BigInteger MININT_BI = BigInteger.valueOf(Integer.MIN_VALUE);
    static private final BigInteger MAXLONG_BI = BigInteger.valueOf(Long.MAX_VALUE);
    static private final BigInteger MINLONG_BI = BigInteger.valueOf(Long.MIN_VALUE);

    /**
     * Adds two numbers.
     *
     * @param n1
     * @param n2
     * @return n1 + n2;
     */
    static public Number sum(Number n1, Number n2) {
        // BigDecimal outranks every other type, so 1.5 (Double) plus BigDecimal 2 gives BigDecimal
        // 3.5, not a Double.
        if ((n1 instanceof BigDecimal) || (n2 instanceof BigDecimal)) {
			if (! (n1 instanceof BigDecimal))
				n1 = toBigDecimal(n1);
			if (! (n2 instanceof BigDecimal))
				n2 = toBigDecimal(n2);
            // The BigDecimal sum is exact and is returned as a BigDecimal.
            return ((BigDecimal)n1).add((BigDecimal)n2);
        }

        if ((n1 instanceof Double) || (n2 instanceof Double))
            return new Double(n1.doubleValue() + n2.doubleValue());
        DebugTrace.traceIf((n1 instanceof Float) || (n2 instanceof Float));

        if ((n1 instanceof Float) || (n2 instanceof Float))
            return new Float(n1.floatValue() + n2.floatValue());

        // Operands that are not BigInteger reach here only as integral or other Number types, so
        // longValue() keeps their value.
        if ((n1 instanceof BigInteger) || (n2 instanceof BigInteger)) {
            DebugTrace.trace();
            if (!(n1 instanceof BigInteger)) {
                DebugTrace.trace();
                n1 = BigInteger.valueOf(n1.longValue());
            }
            if (!(n2 instanceof BigInteger)) {
                DebugTrace.trace();
                n2 = BigInteger.valueOf(n2.longValue());
            }

            BigInteger bi = ((BigInteger) n1).add(((BigInteger) n2));
            // The bounds are strict, so a sum equal to Integer.MIN_VALUE or MAX_VALUE stays a
            // BigInteger, while BigInteger 5 plus 3 gives Integer 8.
            if ((MININT_BI.compareTo(bi) < 0) && (bi.compareTo(MAXINT_BI) < 0)) {
                DebugTrace.trace();
                return new Integer(bi.intValue());
            }
            else {
                DebugTrace.trace();
                return bi;
            }
        }

        // The sum is checked in BigInteger because a long addition would wrap: Long.MAX_VALUE + 1
        // gives BigInteger 9223372036854775808.
        if ((n1 instanceof Long) || (n2 instanceof Long)) {
            DebugTrace.trace();
            BigInteger b1 = BigInteger.valueOf(n1.longValue());
            BigInteger b2 = BigInteger.valueOf(n2.longValue());
            BigInteger bi = b1.add(b2);
            if ((MINLONG_BI.compareTo(bi) < 0) && (bi.compareTo(MAXLONG_BI) < 0)) {
                DebugTrace.trace();
                return new Long(b1.longValue() + b2.longValue());
            }
            else {
                DebugTrace.trace();
                return bi;
            }
        }

        if ((n1 instanceof Integer) || (n2 instanceof Integer)) {
            // Both ints fit in a long, so this addition cannot overflow: Integer.MAX_VALUE + 1
            // gives Long 2147483648.
            long l = n1.longValue() + n2.longValue();
            if ((Integer.MIN_VALUE < l) && (l < Integer.MAX_VALUE))
                return new Integer((int)l);
            else {
                DebugTrace.trace();
                return new Long(l);
            }
        }

        if ((n1 instanceof Short) || (n2 instanceof Short)) {
            int i = n1.intValue() + n2.intValue();
            if ((Short.MIN_VALUE < i) && (i < Short.MAX_VALUE))
                return new Short((short)i);
            else
                return new Integer(i);
        }

        // This branch needs both operands to be Byte; 100 + 100 gives Short 200.
        if ((n1 instanceof Byte) && (n2 instanceof Byte)) {
            int i = n1.intValue() + n2.intValue();
            if ((Byte.MIN_VALUE < i) && (i < Byte.MAX_VALUE))
                return new Byte((byte)i);
            else {
                DebugTrace.trace();
                return new Short((short)i);
            }
        }

        // A value counts as whole when its float and long values agree, so 3 and 4 give Long 7 and
        // 2.5 gives a Double.
        if (((n1.floatValue() - n1.longValue()) == 0.0f) && ((n2.floatValue() - n2.longValue()) == 0.0f)) {
            DebugTrace.trace();
            return new Long(n1.longValue() + n2.longValue());
        }
        return new Double(n1.doubleValue() + n2.doubleValue());
    }

    /**
     * BigInteger converts exactly and the integral boxed types go through long, while any other
     * type goes through its double value.
     */
    private static BigDecimal toBigDecimal(Number num) {
        if (num instanceof BigInteger)
            return new BigDecimal((BigInteger)num);
        if ((num instanceof Long) || (num instanceof Integer) || (num instanceof Short) || (num instanceof Byte))
            return BigDecimal.valueOf(num.longValue());
        return BigDecimal.valueOf(num.doubleValue());
    }
}
