/*
 * Implements TEXT. It evaluates a Number or Date value and a format string, then renders the value
 * through ExcelNumberFormat in the given locale. When no locale is passed, it falls back to the
 * report locale setting.
 */
package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.ExcelNumberFormat;
import net.evsavo.util.Property;
import net.evsavo.util.Props;

/**
 * Converts a numeric or date value to text and lets you specify the display formatting by using special format strings.
 * Ex: TEXT(13.57, "$#,##0.00") returns "$13.57".
 */
public class TextFunction extends MacroFunction {

    public TextFunction() {
        super(1);
        this.name = "TEXT";
        this.syntax = this.name + "(value, formatting)";
        this.description = "Converts a numeric or date value to text and lets you specify the display formatting by using special format strings.";
        this.paramNames = new String[] { "value", "formatting" };
        this.paramDescriptions = new String[] { "A numeric or date value, a formula that evaluates to a numeric value, or a reference to a cell containing a numeric value.", "A numeric/date format as a text string enclosed in quotation marks, for example \"m/d/yyyy\" or \"#,##0.00\"." };
        this.paramTypes = new String[] { "any", "text" };
        this.paramCount2 = Integer.valueOf(this.paramNames.length);
        this.category = "Text";
    }
	
	Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
        // The fallback is resolved before either argument is evaluated, so both arguments are
        // evaluated with it.
        if (locale == null)
            locale = (Locale) Props.get(Property.REPORT_LOCALE);
        int len = getArgumentCount();
        // Both the value and the format are required; any extra arguments are ignored.
        if (len < paramCount2.intValue())
            throw new EquationException("Missing parameter for " + name + "()", 1);

        // 1st is the numeric or date value
        Object[] vals = getArgument(0).evaluate(focus, allNodes, locale);
        // Only the first element of the result is used.
        if ((vals == null) || (vals[0] == null) || (vals.length < 1)) {
            return new Object[]{"#N/A"};
        }

        // Text, booleans and other types are rejected with "#VALUE!", and in that case the format
        // argument is never evaluated.
        if (!(vals[0] instanceof Number) && !(vals[0] instanceof Date)) {
            return new Object[]{"#VALUE!"};
        }
        Object value = vals[0];

        // 2nd is the numeric/date format as a text string
        vals = getArgument(1).evaluate(focus, allNodes, locale);
        if ((vals == null) || (vals[0] == null) || (vals.length < 1)) {
            return new Object[]{"#N/A"};
        }

        // The format must already be a String; a number here also gives "#VALUE!".
        if (!(vals[0] instanceof String)) {
            return new Object[]{"#VALUE!"};
        }

        // Only getText() of the formatter's result is kept, returned as a one-element array.
        String newVal = ExcelNumberFormat.formatValue((String)vals[0], value, locale).getText();
        return new Object[]{newVal};
	}
}
