package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Percentile rank function.
 */
public class PercentileRankInc extends MacroFunction {

    private int count = 0;


    public PercentileRankInc() {
        super(1);
        name = "PERCENTILERANK.INC";
        syntax = "PERCENTILERANK.INC(number1,number2,...,x)";
        description = "Returns the rank of a value in a data set as a percentage (0..1, inclusive) of the data set.";
        paramCount2 = -255;
        paramNames = new String[]{"Number", "Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments.",
                "The value for which you want to know the rank."};
        paramTypes = new String[]{"number", "number"};
        category = "Statistical";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        // The last argument is the value to rank and all earlier ones form the data set, so at
        // least two are required.
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for PERCENTILE.INC()", 1);
        }

        ArrayList<Double> numberList = new ArrayList<Double>();
        int cnt = 0;

        // Range nodes are skipped. Other arguments are flattened, the first error is returned at
        // once, and non-numbers are ignored.
        for (int i = 0; i < arguments.size() - 1; i++) {
            Expression param = arguments.get(i);
            if (param instanceof RangeNode)
                continue;

            Object[] obj = param.evaluate(n, tables, defLocale);
            for (int ii = 0; ii < obj.length; ii++) {
                Object arrObj = obj[ii];
                Object[] error = checkError(arrObj);
                if (error != null)
                    return error;
                if (arrObj instanceof Number) {
                    numberList.add(((Number) arrObj).doubleValue());
                    cnt++;
                }
            }
        }

        Object rankObj = getArgument(arguments.size() - 1).evaluate(n, tables, defLocale)[0];
        if (!(rankObj instanceof Number))
            return new Object[]{"#VALUE!"};
        double rank = ((Number) rankObj).doubleValue();

        // Both scans below depend on ascending order.
        Collections.sort(numberList);

        //flags for checking whether we found all the things we needed
        boolean under, over;
        boolean found = false;

        double smallValue = -1;
        double largeValue = -1;

        /* run up the numbers array until we find the one we are looking for or find one bigger than our target
        */
        under = true;
        int idx = 0;
        // Upward scan: smallValue ends as the largest data value below rank, and under stays true
        // only if no value is below it.
        for (idx = 0; idx < numberList.size(); idx++) {
            if (numberList.get(idx) < rank) {
                smallValue = numberList.get(idx);
                under = false;
            } else if (numberList.get(idx) == rank) {
                found = true;
                break;
            } else {
                break;
            }
        }

        /*run down the numbers array until we find one that is not bigger than our target*/
        over = true;
        idx = numberList.size() - 1;
        // Downward scan: largeValue ends as the smallest data value above rank, and over stays
        // true only if no value is above it.
        while (idx >= 0) {
            if (numberList.get(idx) > rank) {
                largeValue = numberList.get(idx);
                over = false;
            } else if (numberList.get(idx) == rank) {
                found = true;
                break;
            } else {
                break;
            }
            idx--;
        }

        //if value is out of the range of our array
        if (!found && (over || under)) {
            // Reached when the value lies below every data value (result 0) or above every data
            // value (result 1). An empty data set gives 0/0, which is NaN.
            return new Object[]{percentRank(numberList, rank)};
        }

        //if the value is not explicitly in our list, interpolate between the element below and the one above
        if (!found) {
            double toBottum = percentRank(numberList, smallValue);
            double toTop = percentRank(numberList, largeValue);
            // Linear interpolation between the ranks of the neighbours. With data {1,2,4,5} and
            // value 3: rank of 2 is 1/3, rank of 4 is 2/3, rate is (3-2)/(4-2) = 0.5, so the
            // result is 0.5.
            double rate = (rank - smallValue) / (largeValue - smallValue);
            double ranksInRange = toTop - toBottum;
            double percentile = toBottum + (ranksInRange * rate);
            return new Object[]{percentile};
        } else {
            return new Object[]{percentRank(numberList, rank)};
        }
    }

    /**
     * get the percentage of thie list containing numbers less than value for a given double
     *
     * @param list  array of data thats ordered in ascending order
     * @param value is the double to test
     * @return represents % containing doubles smaller then value
     */
    public double percentRank(ArrayList<Double> list, double value) {
        // Values equal to value count as neither below nor above, e.g. {1,2,3} at 2 gives 1/(1+1)
        // = 0.5. If every element equals value, or the list is empty, the result is 0/0, which is
        // NaN.
        int below = 0;
        int above = 0;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) > value)
                above += 1;
            else if (list.get(i) < value)
                below += 1;
        }
        double bl = below;
        double ab = above;

        return bl / (bl + ab);
    }

}
