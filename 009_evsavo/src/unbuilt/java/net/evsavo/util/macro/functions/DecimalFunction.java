/*
 * Implements DECIMAL by parsing the first argument, a String or a Number turned into text, as an
 * integer in the radix given by the second. An error already present in either argument is
 * returned first. A wrong argument type yields "#VALUE!". Empty text, text over 255 characters, a
 * radix outside 2 to 36, or text that does not parse yields "#NUM!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class DecimalFunction extends MacroFunction {

    public DecimalFunction() {
        super(1);
        name = "DECIMAL";
        syntax = "DECIMAL(text,radix)";
        description = "Converts a text representation of a number in a given base into a decimal number.";
        paramCount2 = 2;

        paramNames = new String[]{
                "Text",
                "Radix",
        };

        paramDescriptions = new String[]{
                "is a text representation of a number in a given base,string length of Text must be less than or equal to 255 characters.",
                "is the base number, any integer number from 2 to 36 inclusive.",
        };

        paramTypes = new String[]{
                "text",
                "number",
        };
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] variables, Locale locale) throws EquationException {
        // Fewer than two arguments throw; extra arguments are ignored.
        if (arguments.size() < 2)
            throw new EquationException("Missing parameter for DECIMAL()",
                    1);

        Object arg1 = getArgument(0).evaluate(node, variables, locale)[0];
        Object arg2 = getArgument(1).evaluate(node, variables, locale)[0];

        Object[] result = firstError(arg1, arg2);
        if (result != null) return result;

        if (!(arg1 instanceof String) && !(arg1 instanceof Number) || !(arg2 instanceof Number)) return new Object[]{"#VALUE!"};

        // A Number is converted with toString, so an Integer 101 becomes "101", while a Double
        // 101.0 becomes "101.0", whose dot fails the parse below.
        String text = arg1.toString();
        long radix = ((Number) arg2).longValue();

        if (text.length() == 0 || text.length() > 255 || radix < 2 || radix > 36) return new Object[]{"#NUM!"};

        // For example, DECIMAL("FF",16) gives 255 and DECIMAL("111",2) gives 7.
        // Digits invalid for the radix give "#NUM!".
        try {
            // Long.valueOf accepts a leading sign and either letter case, so "-ff" in radix 16
            // gives -255. A value beyond the long range also throws NumberFormatException and
            // becomes "#NUM!". The int cast is exact because the radix was checked above.
            return new Object[]{Long.valueOf(text, (int) radix)};
        } catch (NumberFormatException e) {
            return new Object[]{"#NUM!"};
        }
    }
}
