/*
 * PRODUCT macro function: compute walks every argument except RangeNode ones, evaluates each to an
 * array and multiplies every numeric element into an Accumulator seeded with 1. Non-numeric
 * elements are skipped, and the first error value found ends the walk and is returned. When no
 * number was seen the result is 0 rather than the seed 1.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Product function.
 */
public class Product extends MacroFunction {

    /**
     * number of numeric values multiplied.
     */
    private int count = 0;


    public Product() {
        super(1);
        name = "PRODUCT";
        syntax = "PRODUCT(number1,number2,...)";
        description = "Returns the multiplication of all number given as arguments, which can be numbers of names, arrays, or references that contain numbers.";

        paramCount2 = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        // The accumulator is seeded with 1, the multiplicative identity, so PRODUCT(2,"x",3)
        // traces to 1*2*3 = 6 with "x" ignored.
        net.evsavo.util.Accumulator accumMult = new net.evsavo.util.Accumulator(1);
        int count = 0;

        for (int i = 0; i < arguments.size(); i++) {
            Expression param = arguments.get(i);
            // RangeNode arguments are passed over without being evaluated, so they contribute
            // neither numbers nor errors.
            if (param instanceof RangeNode)
                continue;

            Object[] obj = param.evaluate(n, tables, defLocale);
            for (int ii = 0; ii < obj.length; ii++) {
                Object arrObj = obj[ii];
                Object[] error = checkError(arrObj);
                if (error != null)
                    return error;
                if (arrObj instanceof Number) {
                    accumMult.multiply((Number) arrObj);
                    count++;
                }
            }
        }

        // The count, not the product, decides the empty case: PRODUCT("x") and a call with no
        // arguments both return 0L.
        if (count == 0)
            return new Object[]{0L};
        return new Object[]{accumMult.getProduct()};
    }

}
