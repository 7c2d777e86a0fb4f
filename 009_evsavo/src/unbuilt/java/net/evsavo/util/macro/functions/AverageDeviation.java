package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Calculates the average of the absolute deviations from the mean.
 */

public class AverageDeviation extends MacroFunction {
    /**
     * An instance field, so it is reset at the start of every compute.
     */
    private int count;

    public AverageDeviation() {
        super(1);
        count = 0;
        name = "AVEDEV";
        syntax = "AVEDEV(number1,number2,...)";
        description = "Returns the average of the absolute deviations of data points from their mean.";
        paramCount2 = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions =
                new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    /**
     * Returns true if this function depends on anything that might change, such as the date or a random number, such that it
     * must be recalculated each time it is used.
     *
     * @return boolean
     */
    public boolean isVolatile() {
        return true;
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) throws EquationException {
        // the property value is not used by this function
        EvsavoWrapper.getBooleanProperty("use.decimal");

        count = 0;
        long totalL = 0;
        double totalD = 0d;
        // Sums stay in long until the first Double arrives, then switch to double for the rest.
        boolean longOk = true;
        ArrayList<Number> nums = new ArrayList<Number>();
        for (int i = 0; i < arguments.size(); i++) {
            Expression expr = arguments.get(i);
            if (expr instanceof RangeNode) {
            } else {
                // single
                Object[] oa = expr.evaluate(currRow, nextRows, locale);
                for (int j = 0; j < oa.length; j++) {
                    Object o = oa[j];
                    Object[] retrunValue = checkError(o);
                    if (retrunValue != null)
                        return retrunValue;
                    // The long total carries over on the switch. For example, 2L and 3L then 1.5
                    // give totalD 5.0, then 6.5.
                    if (longOk && (o instanceof Double)) {
                        // going to double
                        longOk = false;
                        totalD = totalL;
                    }
                    // Only Long and Double are counted. Integer, text and Boolean values are
                    // skipped without error.
                    if (longOk && (o instanceof Long)) {
                        // adding a long
                        totalL += ((Long) o).longValue();
                        nums.add((Number) o);
                        count++;
                    } else if ((o instanceof Long) || (o instanceof Double)) {
                        // longs converted to double
                        totalD += ((Number) o).doubleValue();
                        nums.add((Number) o);
                        count++;
                    }
                }
            }
        }

        // No numeric values means no mean, so the result is #DIV/0!.
        if (count == 0)
            return new Object[]{"#DIV/0!"};

        //get mean value
        Double ret = 0d;
        Number mean;
        // The mean stays a Long only if it divides exactly. For example, 2 and 4 give 3L, while 2
        // and 3 give 2.5.
        if (longOk) {
            // OK so far
            if ((totalL % count) == 0)
                mean = totalL / count; // if it divides evenly, no sense to make one a double
            else
                mean = (double) totalL / (double) count;
        } else
            mean = totalD / count;

        long diffL = 0;
        double diffD = 0d;
        // longOk is re-derived here from the type of the mean, not from the inputs.
        for (int i = 0; i < nums.size(); i++) {
            if (mean instanceof Long) {
                // integer mean
                diffL += Math.abs(nums.get(i).longValue() - mean.longValue());
                longOk = true;
            } else if (mean instanceof Double) {
                // floating point mean
                diffD += Math.abs(nums.get(i).doubleValue() - mean.doubleValue());
                longOk = false;
            }
        }

        // For example, with 2 and 4 the mean is 3 and the deviations sum to 2, so 2/2 returns Long
        // 1.
        if (longOk) {
            if ((diffL % count) == 0)
                return new Object[]{diffL / count}; // if it divides evenly, no sense to make one a double
            return new Object[]{(double) diffL / (double) count};
        } else
            return new Object[]{diffD / (double) count};
    }
}
