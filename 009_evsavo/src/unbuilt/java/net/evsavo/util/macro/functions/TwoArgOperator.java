/*
 * Evaluates both arguments of a two-argument operator. evaluateOperands gathers each side's values
 * into an Operands holder, checks that the two sides agree, and accepts or converts their first
 * values according to a caller's mask of allowed data types. An error value, or first values that
 * no allowed type matches, comes back in Operands.results instead of values. Structural problems
 * throw EquationException.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Base class for operators that take exactly two arguments.
 */

public abstract class TwoArgOperator extends Expression {

    /**
     * Bit flags combined into the dataType mask of evaluateOperands; for example FLAG_NUMERIC |
     * FLAG_TEXT is 3 and accepts numbers or text.
     */
    protected static final int FLAG_NUMERIC = 0x1;
    protected static final int FLAG_TEXT = 0x2;
    protected static final int FLAG_DATE = 0x4;

    /**
     * Creates a new TwoArgOperator object.
     *
     * @param opPrecedence
     */
    public TwoArgOperator(int opPrecedence) {
        super(opPrecedence);
    }

    /**
     * Turns a null value, a RangeNode or a ListNode with no items into the integer 0; any other
     * value passes through unchanged.
     */
    protected static Object filterValue(Object value) {
        if ((value == null) || (value instanceof RangeNode))
            value = 0;
        else if ((value instanceof ListNode) && ((ListNode) value).items.isEmpty())
            value = 0;

        return value;
    }

    protected Operands evaluateOperands(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale,
                                        int dataType) throws EquationException {
        if (arguments.size() != 2)
            throw new EquationException("You must pass exactly 2 arguments. You passed " + arguments.size(), 2);

        Operands ret = new Operands();

        // Values from the left argument go in order into values[0] and values from the right into
        // values[1]; the first error value met ends evaluation and becomes the result.
        for (int j = 0; j <= 1; j++) {
            Expression expr = getArgument(j);
            Object[] ro = expr.evaluate(currRow, nextRows, locale);
            for (int i = 0; i != ro.length; i++) {
                Object o = ro[i];
                Object[] oa = checkError(o);
                if (oa != null)
                    return new Operands(oa);

                o = filterValue(o);

                ret.values[j].add(o);
            }
        }

        // verify all data is right for comparing
        StringBuilder err = new StringBuilder();
        for (int j = 0; j <= 1; j++) {
            if (ret.values[j].size() > 1) {
                // Only one type mismatch is reported per side, because the break stops at the
                // first value whose class differs from that side's first value.
                Class c = ret.values[j].get(0).getClass();
                for (int i = 1; i < ret.values[j].size(); i++)
                    if (!ret.values[j].get(i).getClass().equals(c)) {
                        err.append("Arguments in [" + j + "] have types of both " + c.getSimpleName() + " and " + ret.values[j].get(i).getClass().getSimpleName() + ";");
                        break;
                    }
            }
        }

        if (ret.values[0].size() == 0)
            err.append("Left argument has 0 values;");
        if (ret.values[1].size() == 0)
            err.append("Right argument has 0 values;");
        // Sizes must match unless a side has one value: lists of 3 and 2 values fail, while 1 and
        // 3 pass.
        if ((ret.values[0].size() > 1) && (ret.values[1].size() > 1) && (ret.values[0].size() != ret.values[1].size()))
            err.append("Passing ([" + ret.values[0].size() + "], [" + ret.values[1].size() + "]). Number of arguments must match or be [1];");

        // an empty side has no first value to inspect
        if ((ret.values[0].size() == 0) || (ret.values[1].size() == 0))
            throw new EquationException(err.toString(), 2);

        // Only the first value of each side is type-checked; with FLAG_TEXT, "a" and 5 become "a"
        // and "5", while later values keep their type.
        Object left = ret.values[0].get(0);
        Object right = ret.values[1].get(0);
        if (((dataType & FLAG_TEXT) != 0) && ((left instanceof String) || (right instanceof String))) {
            // left or right are string, so do both as string
            ret.values[0].set(0, left.toString());
            ret.values[1].set(0, right.toString());
        } else if ((((dataType & FLAG_NUMERIC) != 0) && (left instanceof Number) && (right instanceof Number)) ||
                (((dataType & FLAG_DATE) != 0) && (left instanceof Date) && ((right instanceof Number) || (right instanceof TimeSpan)))) {
        } else
            return new Operands(new Object[]{"#VALUE!"});

        // Class and size errors are thrown only after the type test, so unsupported first values
        // yield #VALUE! even when such errors exist.
        if (err.length() > 0)
            throw new EquationException(err.toString(), 2);

        return ret;
    }

    /**
     * The no-argument constructor fills values and leaves results null; the other constructor sets
     * only results.
     */
    protected class Operands {
        List<Object>[] values;
        Object[] results;

        public Operands() {
            values = new List[2];
            values[0] = new ArrayList<Object>();
            values[1] = new ArrayList<Object>();
        }

        public Operands(Object[] oa) {
            results = oa;
        }
    }
}
