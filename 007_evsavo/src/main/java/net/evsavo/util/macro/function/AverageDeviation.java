/*
 * AVEDEV computes the mean of all Long and Double values from the non-empty arguments. It then
 * averages each value's absolute distance from that mean. While every value is a Long, the work
 * stays in long arithmetic. The first Double switches totals to double. Both the mean and the
 * final result come back as a Long only when the division is exact, and as a Double otherwise.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Returns the average of the absolute values of the deviations of data from their mean.
 */
public class AverageDeviation extends BaseFunction {
    /**
     * This field is reset at every evaluation and counts only the values that were kept.
     */
    private int count = 0;

    public AverageDeviation() {
        super(1);
        name = "AVEDEV";
        syntax = "AVEDEV(number1,number2,...)";
        description = "Returns the average of the absolute deviations of data points from their mean.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return true;
    }

    /** {@inheritDoc} */
    @SuppressWarnings({"CollectionWithoutInitialCapacity"})
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        EvsavoWrapper.getBooleanProperty("use.decimal");
        count = 0;
        // We keep two totals - a long and a double. As long as we get longs we use the long total,
        // on the first double we switch to the double total.
        long lTotal = 0;
        double dTotal = 0;
        // This flag stays true until the first Double is met. It is reused later to pick the type
        // of the final result.
        boolean isLong = true;
        ArrayList<Number> numberList = new ArrayList<Number>();

        for (int index = 0; index < children.size(); index++) {
            Token tok = children.get(index);
            if (!(tok instanceof EmptyToken)) {
                Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    Object value = values[valueIndex];

                    Object[] rtn = checkError(value);
                    if (rtn != null)
                        return rtn;

                    // On the first Double, the long total so far is copied into the double total,
                    // so no earlier value is lost. For example, 2, 3, 1.5 gives dTotal 5 and then
                    // 6.5.
                    if (isLong && (value instanceof Double)) {
                        isLong = false;
                        dTotal = lTotal;
                    }

                    if (isLong && (value instanceof Long)) {
                        lTotal += ((Long) value).longValue();
                        numberList.add((Number) value);
                        count++;
                    } else if ((value instanceof Long) || (value instanceof Double)) {
                        dTotal += ((Number) value).doubleValue();
                        numberList.add((Number) value);
                        count++;
                    }
                }
            }
        }

        if (count == 0)
            return new Object[]{"#DIV/0!"};

        // average.
        Number mean = 0.0;
        // An exact long division keeps a Long mean. For example, 1, 2, 3 totals 6 over 3 for a
        // Long mean of 2, while 1, 2 totals 3 over 2 for a Double mean of 1.5.
        if (isLong)
            if (lTotal % count == 0) mean = lTotal / count;
            else mean = (double) lTotal / (double) count;
        else
            mean = dTotal / (double) count;

        //data points from their mean.
        long lres = 0;
        double dres = 0;
        // The arithmetic for each deviation follows the mean's runtime type, not the value's type,
        // and isLong is reset to match it.
        for (int i = 0; i < numberList.size(); i++) {
            if (mean instanceof Long) {
                lres += Math.abs(numberList.get(i).longValue() - mean.longValue());
                isLong = true;
            } else if (mean instanceof Double) {
                dres += Math.abs(numberList.get(i).doubleValue() - mean.doubleValue());
                isLong = false;
            }
        }

        //average
        if (isLong)
            if (lres % count == 0) return new Object[]{lres / count};
            else
                return new Object[]{(double) lres / (double) count};
        else
            return new Object[]{dres / (double) count};
    }
}
