/*
 * Implements SUBSTRING. It takes a text argument plus a start position and an optional end
 * position, and returns the characters between them using String.substring, so positions are
 * zero-based and the end is exclusive. Starts and ends past the text length are clamped to it,
 * while other invalid ranges surface as EquationException.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class SubstringFunction extends MacroFunction {

    public SubstringFunction() {
        super(1);
        this.name = "SUBSTRING";
        this.syntax = "SUBSTRING(text,start_num,end_num)";
        this.description = "Returns the characters from the middle of a text string, given a starting position and an ending position.";
        paramCount2 = 3;
        this.paramNames = new String[] { "Text", "Start_num", "End_num" };
        this.paramDescriptions = new String[] { "is the text string from which you want to extract characters.", "is the position of the first character you want to extract. The first character in Text is 0.", "is the position of the last character you want to extract." };
        this.paramTypes = new String[] { "text", "number", "number" };
        this.category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException {
        if (arguments.size() == 0) {
            throw new EquationException("Missing parameter for substring()", 1);
        }

        Object[] vals;
        Expression exp1 = getArgument(0);
        // Numeric literals are not evaluated; the literal's source or text field is used directly
        // as the string to cut.
        if (exp1 instanceof NumericLiteral) {
            vals = new Object[] {((NumericLiteral)exp1).source};
        }
        else if (exp1 instanceof NumberLiteral) {
            vals = new Object[] {((NumberLiteral)exp1).text};
        }
        else if (exp1 instanceof NumberLiteral2) {
            vals = new Object[] {((NumberLiteral2)exp1).text};
        }
        else {
            vals = exp1.evaluate(focus, allNodes, locale);
        }
        if ((vals == null) || (vals[0] == null)) {
            return new Object[]{"#N/A"};
        }
        // Numbers, dates and other non-string values are cut from their toString() form.
        if (!(vals[0] instanceof String)) {
            vals[0] = vals[0].toString();
        }
        String text = (String)vals[0];

        Object[] indexVal = getArgument(1).evaluate(focus, allNodes, locale);
        // The start must evaluate to a Number; text such as "2" is not converted and gives "#N/A".
        if ((indexVal == null) || (indexVal[0] == null) || !(indexVal[0] instanceof Number)) {
            return new Object[] {"#N/A"};
        }
        int index0 = ((Number)indexVal[0]).intValue();
        // The start is clamped to the length: "hello" with start 9 becomes 5 and yields "".
        index0 = Math.min(index0, text.length());
        // With three arguments the end position is exclusive: "hello",1,3 gives "el". An end past
        // the length is clamped to it.
        if (arguments.size() == 3) {
            Object[] indexVal2 = getArgument(2).evaluate(focus, allNodes, locale);
            if ((indexVal2 == null) || (indexVal2[0] == null) || !(indexVal2[0] instanceof Number)) {
                return new Object[] {"#N/A"};
            }
            int index1 = ((Number) indexVal2[0]).intValue();
            index1 = Math.min(index1, text.length());
            // A negative position, or a start after the end, makes substring throw, and the
            // exception is rewrapped as an EquationException with its message.
            try {
                return new Object[]{text.substring(index0, index1)};
            }
            catch (Exception ex) {
                throw new EquationException(ex.getMessage(), ex, 0);
            }
        }

        // With two arguments the result runs from the start position to the end of the text.
        try {
            return new Object[]{text.substring(index0)};
        }
        catch (Exception ex) {
            throw new EquationException(ex.getMessage(), ex, 0);
        }
    }
}
