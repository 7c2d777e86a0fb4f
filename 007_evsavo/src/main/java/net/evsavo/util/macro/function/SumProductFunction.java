package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.Accumulator;

/**
 * SumProduct function.
 *
 */
public class SumProductFunction extends BaseFunction {

    public SumProductFunction() {
        super(1);
        name = "SUMPRODUCT";
        syntax = "SUMPRODUCT(range1,range2,...)";
        description = "Multiplies corresponding components in the given ranges, and returns the sum of those products.";
        paramCount = -255;
        paramNames = new String[]{"Range"};
        paramDescriptions = new String[]{"range1,range2,... are 1 to 255 ranges for which you want the sumProduct."};
        paramTypes = new String[]{"Range"};
        category = "Math & Trig";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Multiplies the values at the same position across the ranges and sums the products: (1,2)
     * and (3,4) give 1*3 + 2*4 = 11.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] stack, Locale locale) throws EquationException {

        EvsavoWrapper.getBooleanProperty("use.decimal");
        boolean isLong = true;

        // The result from evaluating each parameter is an array, so make it an array of arrays.
        Number[][] array = new Number[children.size()][];
        int fixedLen = 0;
        // With no arguments the result is #N/A, not 0.
        if (children.size() == 0)
            return new Object[]{"#N/A"};
        for (int i = 0; i < children.size(); i++) {
            Token tok = (children.get(i));
            if (tok instanceof EmptyToken)
                continue;
            Object[] values = tok.evaluateNonEmpty(topNode, stack, locale);
            Number[] subArray = new Number[values.length];

            // An empty range gives #N/A.
            if (values.length == 0)
                return new Object[]{"#N/A"};
            if (fixedLen == 0)              // first array just sets the size.
                fixedLen = values.length;
            if (values.length != fixedLen)  // every array after the first should be the same size.
                return new Object[]{"#N/A"};
            for (int j = 0; j < values.length; j++) {
                Object o = values[j];
                if ((o instanceof Number))
                    subArray[j] = (Number) o;
                else
                    subArray[j] = 0L; // non-numeric cells in the range are treated like 0 (zero) values.
            }
            array[i] = subArray; // save the new array of Numbers
        }

        // The length of the first range sets how many positions are summed.
        Accumulator sum = new Accumulator(0);
        // go thru each array in parallel, multiplying the values and adding the products to the final sum
        for (int i = 0; i < fixedLen; i++) {
            // Each position starts at 1, so the first multiply leaves the first range's value.
            Accumulator product = new Accumulator(1);
            for (int j = 0; j < array.length; j++) {
                if (array[j] == null)
                    continue;
                Number value = array[j][i];
                product.multiply(value);
            }
            sum.add(product.product());
        }

        return new Object[]{sum.sum()};
    }

}
