/*
 * Adds two Number values and chooses the result type by a fixed precedence: BigDecimal, then
 * Double, Float, BigInteger, Long, Integer, Short and Byte, with any other type decided by a
 * whole-or-fractional test. When a sum may not fit the chosen type, it is computed in a wider type
 * and returned in the next larger one. toBigDecimal serves only the BigDecimal path.
 */
package net.evsavo.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.evsavo.env.Checks;

/**
 * Arithmetic on Number values of mixed types.
 */
public class NumberMath {

    /**
     * The bounds are kept as BigInteger so a BigInteger sum can be compared with them without
     * overflow.
     */
    private static final BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
    private static final BigInteger minInt = BigInteger.valueOf(Integer.MIN_VALUE);
    private static final BigInteger maxLong = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger minLong = BigInteger.valueOf(Long.MIN_VALUE);

    /**
     * Add, choosing the result type from the types of the operands.
     * @param n1 num 1
     * @param n2 num 2
     * @return n1 + n2.
     */
    public static Number add2(Number n1, Number n2) {
        // BigDecimal outranks every other type, so Double 0.5 plus BigDecimal 1 gives BigDecimal
        // 1.5.
        if (n1 instanceof BigDecimal || n2 instanceof BigDecimal) {
            if (!(n1 instanceof BigDecimal))
                n1 = toBigDecimal(n1);
            if (!(n2 instanceof BigDecimal))
                n2 = toBigDecimal(n2);

            // The sum is exact in BigDecimal and is returned as a BigDecimal.
            return ((BigDecimal)n1).add((BigDecimal)n2);
        }
        // A Double beats every integer type, e.g. Integer 1 plus Double 0.5 gives Double 1.5.
        if (n1 instanceof Double || n2 instanceof Double)
            return new Double(n1.doubleValue() + n2.doubleValue());

        // Float operands are not expected here.
        Checks.trapIf(n1 instanceof Float || n2 instanceof Float);
        if (n1 instanceof Float || n2 instanceof Float)
            return new Float(n1.floatValue() + n2.floatValue());

        // Operands that are not BigInteger are widened through longValue, e.g. Integer 3 becomes
        // BigInteger 3.
        if (n1 instanceof BigInteger || n2 instanceof BigInteger) {
            Checks.trap();
            if (!(n1 instanceof BigInteger)) {
                Checks.trap();
                n1 = BigInteger.valueOf(n1.longValue());
            }
            if (!(n2 instanceof BigInteger)) {
                Checks.trap();
                n2 = BigInteger.valueOf(n2.longValue());
            }

            BigInteger r = ((BigInteger)n1).add((BigInteger)n2);
            if (minInt.compareTo(r) == 1 && r.compareTo(maxInt) == 1) {
                Checks.trap();
                return new Integer(r.intValue());
            }
            Checks.trap();
            return r;
        }

        // for n1 and n2, they must by Long, Integer, Short or Byte.
        if (n1 instanceof Long || n2 instanceof Long) {
            Checks.trap();
            // The exact BigInteger sum detects long overflow, e.g. Long.MAX_VALUE plus 1 exceeds
            // maxLong, so the BigInteger itself is returned.
            BigInteger res = BigInteger.valueOf(n1.longValue()).add(BigInteger.valueOf(n2.longValue()));
            if (minLong.compareTo(res) <= 0 && res.compareTo(maxLong) <= 0) {
                Checks.trap();
                return new Long(n1.longValue() + n2.longValue());
            }
            Checks.trap();
            return res;
        }

        if (n1 instanceof Integer || n2 instanceof Integer) {
            // Int operands summed as long cannot overflow; the bounds are exclusive, so
            // Integer.MAX_VALUE plus 0 also comes back as a Long.
            long l = n1.longValue() + n2.longValue();
            if (Integer.MIN_VALUE < l && l < Integer.MAX_VALUE)
                return new Integer((int)l);
            Checks.trap();
            return new Long(l);
        }

        if (n1 instanceof Short || n2 instanceof Short) {
            // Short plus Short or Byte is summed as int, e.g. 30000 plus 30000 gives Integer
            // 60000.
            int i = n1.intValue() + n2.intValue();
            if (Short.MIN_VALUE < i && i < Short.MAX_VALUE)
                return new Short((short)i);
            else
                return new Integer(i);
        }

        // Both must be Byte; their sum lies between -256 and 254, so it always fits a short.
        if (n1 instanceof Byte && n2 instanceof Byte) {
            int i = n1.intValue() + n2.intValue();
            if (Byte.MIN_VALUE < i && i < Byte.MAX_VALUE)
                return new Byte((byte)i);
            Checks.trap();
            return new Short((short)i);
        }

        // unknown types: use a Long if neither has a fractional part, else a Double.
        if (n1.floatValue() - n1.longValue() == 0 && n2.floatValue() - n2.longValue() == 0) {
            Checks.trap();
            return new Long(n1.longValue() + n2.longValue());
        }

        return new Double(n1.doubleValue() + n2.doubleValue());
    }

    /**
     * Whole-number types convert exactly through their long value; others go through doubleValue,
     * and BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 stays 0.1.
     */
    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigInteger)
            return new BigDecimal((BigInteger)n);
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte)
            return BigDecimal.valueOf(n.longValue());
        return BigDecimal.valueOf(n.doubleValue());
    }
}
