/*
 * Implements PERCENTILE.INC. Every argument except the last is data, flattened into a sorted list
 * of doubles; the last argument is the fraction k. The first error value among the data is
 * returned at once, and non-numeric data values are skipped. A non-numeric k gives "#VALUE!", and
 * k outside 0..1 gives "#NUM!". Otherwise the result is a double interpolated between neighbouring
 * sorted values.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The PERCENTILE.INC() function
 *
 */
public class PercentileIncFunction extends BaseFunction {

    private int count = 0;

    public PercentileIncFunction() {
        super(1);
        this.name = "PERCENTILE.INC";
        this.syntax = "PERCENTILE.INC(number1,number2,...,k)";
        this.description = "Returns the k-th percentile of values in a range, where k is in the range 0..1, inclusive.";
        // variadic
        this.paramCount = -255;
        this.paramNames = new String[]{"Number", "Number"};
        this.paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments.", "The percentile value in the range 0..1, inclusive."};
        this.paramTypes = new String[]{"number", "number"};
        this.category = "Statistical";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {

        // At least one data argument plus k is required.
        if (tokens.size() < 2)
            throw new EquationException("Missing parameter for PERCENTILE.INC()", 1);

        // save in array so we can sort
        ArrayList<Double> valuesPrec = new ArrayList<Double>();
        int ntokens = 0;
        // The loop stops one short of the end because the last token is k, not data.
        for (int index = 0; index < tokens.size() - 1; index++) {
            Token tok = tokens.get(index);
            // EmptyToken arguments contribute no values.
            if (tok instanceof EmptyToken)
                continue;
            // One argument can yield several values, and each one is error-checked and collected.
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

        Collections.sort(valuesPrec);
        // k is evaluated only after all data, so an error in the data wins over a bad k.
        Object obj = getToken(tokens.size() - 1).evaluate(topNode, nodeStack, locale, properties)[0];
        if ((obj instanceof Number) == false)
            return new Object[]{"#VALUE!"};

        double k = ((Number) obj).doubleValue();
        if (k < 0.0 || k > 1.0)
            return new Object[]{"#NUM!"};

        // The result interpolates linearly between the sorted values around rank k*(n-1). With 5
        // numbers and k = 0.25 it is the second smallest value. With no numeric data it is "#NUM!".
        if (valuesPrec.isEmpty())
            return new Object[]{"#NUM!"};
        double pos = k * (valuesPrec.size() - 1);
        int lower = (int) Math.floor(pos);
        // upper is clamped to the last index, so k = 1 does not read past the end. With 5 values
        // and k = 1, pos is 4 and both lower and upper are 4.
        int upper = Math.min(lower + 1, valuesPrec.size() - 1);
        // With data 10,20,30,40 and k = 0.5: pos = 1.5, lower = 1, upper = 2, and the result is 20
        // + 0.5*(30-20) = 25.
        return new Object[]{valuesPrec.get(lower) + (pos - lower) * (valuesPrec.get(upper) - valuesPrec.get(lower))};
    }
}
