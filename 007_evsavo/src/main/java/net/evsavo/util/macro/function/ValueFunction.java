/*
 * Implements VALUE. The first value of the first child is returned as it is when it is already a
 * Number; otherwise its text is parsed by ValueFormatter.parseNumber. A null value gives "#N/A",
 * and any exception from parsing gives "#VALUE!". Bad input therefore yields an error string
 * instead of an exception.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.ValueFormatter;

/********
 * The function to meet the excel VALUE().
 *
 */
public class ValueFunction extends BaseFunction {

    /**
     * Constructor: e.g. new ValueFunction()
     */
    public ValueFunction() {
        super(1);
        name = "VALUE";
        syntax = "VALUE(text)";
        description = "Converts a text string to a number.";
        paramCount = 1;
        paramNames   = new String[] {"Text"};
        paramDescriptions = new String[] {"is the text you want to convert to a number."};
        paramTypes = new String[] {"text"};
        category = "Text";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() == 0) {
            throw new EquationException("Missing parameter for " + "VALUE()", 1);
        }
        // Only element 0 is used; further values of a multi-value argument are dropped.
        Object[] objectStringArray =    getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectStringArray == null) || (objectStringArray[0] == null)) {
            return new Object[] {"#N/A"};
        }

        // Numbers pass through unchanged, so their type and precision are kept rather than being
        // formatted to text and parsed again.
        if (objectStringArray[0] instanceof Number) {
            return new Object[] {objectStringArray[0]};
        }

        String targetStr = objectStringArray[0].toString();
        if (targetStr == null) {
            return new Object[] {"#VALUE!"};
        }

        // Every exception from parsing, runtime ones included, becomes "#VALUE!", so a bad format
        // and other parse failures look the same to the caller.
        try {
            Number num = ValueFormatter.parseNumber(targetStr);
            return new Object[] {num};

        }
        catch (Exception e) {
            return new Object[] {"#VALUE!"};
        }
    }

}
