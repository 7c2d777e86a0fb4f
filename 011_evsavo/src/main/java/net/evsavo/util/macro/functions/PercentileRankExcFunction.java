/*
 * Implements PERCENTILERANK.EXC. All arguments but the last are collected as sorted doubles, and
 * the last argument x is ranked against them with computeExclusiveRank. When x equals a data
 * value, its rank is returned directly. When x lies strictly between the smallest and largest
 * values, the ranks of its two neighbours are interpolated. An x below the minimum or above the
 * maximum, or data with no numbers, gives "#N/A". Data errors return at once, and a non-numeric x
 * gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The PERCENTILERANK.EXC() function
 *
 */
public class PercentileRankExcFunction extends BaseFunction {

    private int count = 0;

    public PercentileRankExcFunction() {
        super(1);
        this.name = "PERCENTILERANK.EXC";
        this.syntax = "PERCENTILERANK.EXC(number1,number2,...,x)";
        this.description = "Returns the rank of a value in a data set as a percentage (0..1, exclusive) of the data set.";
        // variadic
        this.paramCount = -255;
        this.paramNames = new String[]{"Number", "Number"};
        this.paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments.", "The value for which you want to know the rank."};
        this.paramTypes = new String[]{"number", "number"};
        this.category = "Statistical";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {

        // At least one data argument plus x is required.
        if (tokens.size() < 2)
            throw new EquationException("Missing parameter for PERCENTILE.EXC()", 1);

        // save in array so we can sort
        ArrayList<Double> valuesPrec = new ArrayList<Double>();
        int ntokens = 0;
        // The last token is x, so the data loop leaves it out.
        for (int index = 0; index < tokens.size() - 1; index++) {
            Token tok = tokens.get(index);
            if (tok instanceof EmptyToken)
                continue;
            Object[] values = tok.evaluate(topNode, nodeStack, locale, properties);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];
                Object[] rtn = checkError(value);
                if (rtn != null)
                    return rtn;
                if (value instanceof Number) {
                    valuesPrec.add(((Number) value).doubleValue());
                    ntokens++;
                }
            }
        }

        Object obj = getToken(tokens.size() - 1).evaluate(topNode, nodeStack, locale, properties)[0];
        if ((obj instanceof Number) == false)
            return new Object[]{"#VALUE!"};

        double x = ((Number) obj).doubleValue();
        Collections.sort(valuesPrec);
        // Ends as the largest data value below x; it is meaningful only when isleft has become
        // false.
        double mostleast = -1;
        // isleft stays true when no value is below x, and isRight stays true when no value is
        // above it.
        boolean isleft = true, isRight = true;
        // Ends as the smallest data value above x; it is meaningful only when isRight has become
        // false.
        double leastmost = -1;
        boolean equals = false;
        // Scans upward and stops at the first value not below x. On exit mostleast is the last
        // smaller value, and equals is set if that stopping value is x.
        for (int i = 0; i < valuesPrec.size(); i++) {
            if (valuesPrec.get(i) < x) {
                mostleast = valuesPrec.get(i);
                isleft = false;
            } else if (valuesPrec.get(i) == x) {
                equals = true;
                break;
            } else
                break;
        }
        // Scans downward from the largest value. For data 1,2,4,5 and x = 3 this leaves leastmost
        // at 4 and isRight false, while the first scan left mostleast at 2.
        for (int i = valuesPrec.size() - 1; i >= 0; i--) {
            if (valuesPrec.get(i) > x) {
                leastmost = valuesPrec.get(i);
                isRight = false;
            } else if (valuesPrec.get(i) == x) {
                equals = true;
                break;
            } else
                break;
        }
        // An exact match is ranked directly, so all copies of x share one rank.
        if (equals)
            return new Object[]{computeExclusiveRank(valuesPrec, x)};
        // Both flags false means x has a data neighbour on each side. Otherwise x is outside the
        // data range or there is no numeric data.
        if (!isRight && !isleft) {
            double left = computeExclusiveRank(valuesPrec, mostleast);
            double right = computeExclusiveRank(valuesPrec, leastmost);

            // Example with data 1,2,4,5 and x = 3: left = rank(2) = (1+1)/(4+1) = 0.4 and right
            // = rank(4) = (2+1)/(4+1) = 0.6, so rank = 0.4 + 0.2*(3-2)/(4-2) = 0.5.
            double rank = left + (((right - left) * (x - mostleast)) / ((leastmost - mostleast)));
            return new Object[]{rank};
        }

        // Reached when x is below the minimum, above the maximum, or no numeric data was
        // collected.
        return new Object[]{"#N/A"};
    }

    /**
     * Rank is (below + 1) / (n + 1), where n is the number of values. Values equal to x do not
     * count as below. For data 1,2,2,3 and x = 2 the rank is (1+1)/(4+1) = 0.4.
     */
    public double computeExclusiveRank(ArrayList<Double> valuesPrec, double x) {
        // Only scount enters the result. Values equal to x are counted in neither total.
        int gcount = 0, scount = 0;
        for (int i = 0; i < valuesPrec.size(); i++) {
            if (valuesPrec.get(i) > x)
                gcount++;
            else if (valuesPrec.get(i) < x)
                scount++;
        }
        // The +1 on both sides keeps the rank strictly between 0 and 1. With 4 values it ranges
        // from 1/5 = 0.2 to 4/5 = 0.8.
        return (double) (scount + 1) / (double) (valuesPrec.size() + 1);
    }
}
