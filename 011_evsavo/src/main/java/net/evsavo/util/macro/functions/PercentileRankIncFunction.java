/*
 * Implements PERCENTILERANK.INC with the same argument layout as the exclusive variant: data
 * first, the value x last. The data are sorted, and two scans find the nearest values below and
 * above x. An exact match, or an x outside the data range, is ranked directly with
 * computeInclusiveRank. An x between two data values is interpolated between their ranks. Data
 * errors return at once, and a non-numeric x gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The PERCENTILERANK.INC() function
 *
 */
public class PercentileRankIncFunction extends BaseFunction {

    private int count = 0;

    public PercentileRankIncFunction() {
        super(1);
        this.name = "PERCENTILERANK.INC";
        this.syntax = "PERCENTILERANK.INC(number1,number2,...,x)";
        this.description = "Returns the rank of a value in a data set as a percentage (0..1, inclusive) of the data set.";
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
            throw new EquationException("Missing parameter for PERCENTILE.INC()", 1);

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
        double mostleast = -1;
        boolean isleft = true, isRight = true;
        double leastmost = -1;
        boolean equals = false;
        // Upward scan: mostleast ends as the largest value below x, and isleft becomes false once
        // any value is below x.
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
        // Downward scan: leastmost ends as the smallest value above x, and isRight becomes false
        // once any value is above x.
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

        // An x below the minimum ranks 0 (nothing is smaller), and an x above the maximum ranks 1.
        // With no numeric data both counts are 0, and the double division gives NaN.
        if (equals || (isRight || isleft))
            return new Object[]{computeInclusiveRank(valuesPrec, x)};

        // Data 1,2,4,5 and x = 3: rank(2) = 1/(1+2) = 1/3 and rank(4) = 2/(2+1) = 2/3, so the
        // result is 1/3 + (1/3)*(3-2)/(4-2) = 0.5.
        double left = computeInclusiveRank(valuesPrec, mostleast);
        double right = computeInclusiveRank(valuesPrec, leastmost);

        double rank = left + (((right - left) * (x - mostleast)) / ((leastmost - mostleast)));
        return new Object[]{rank};
    }

    /**
     * The rank is the share of non-equal values that lie below x; values equal to x are left out
     * of both counts. For data 1,2,2,3 and x = 2 it is 1/(1+1) = 0.5.
     */
    public double computeInclusiveRank(ArrayList<Double> valuesPrec, double x) {
        int gcount = 0, scount = 0;
        for (int i = 0; i < valuesPrec.size(); i++) {
            if (valuesPrec.get(i) > x)
                gcount++;
            else if (valuesPrec.get(i) < x)
                scount++;
        }
        return (double) scount / (double) (scount + gcount);
    }
}
