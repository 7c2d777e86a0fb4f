/*
 * Formats a number or date as text with a caller-supplied pattern through ValueFormatter. Both
 * arguments are evaluated into CellValue wrappers. A missing value in the first, or a missing
 * string in the second, returns that wrapper's error instead of text.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Property;
import net.evsavo.util.Props;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.cell.CellValue;

/**
 * Text function.
 *
 */
public class TextFunction extends BaseFunction {

    public TextFunction() {
        super(1);
        name = "TEXT";
        syntax = name + "(value, formatting)";
        description = "Converts a numeric or date value to text and lets you specify the display " +
                "formatting by using special format strings.";
        paramNames = new String[]{"value", "formatting"};
        paramDescriptions = new String[]{"A numeric or date value, a formula that evaluates to a " +
                "numeric value, or a reference to a cell containing a numeric value.", "A numeric/date format as a text string enclosed " +
                "in quotation marks, for example \"m/d/yyyy\" or \"#,##0.00\"."};
        paramTypes = new String[]{"any", "text"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // With no locale given, the report locale from the property store is used both for
        // evaluating the arguments and for formatting.
        if (locale == null) locale = (Locale) Props.get(Property.REPORT_LOCALE);
        int numberOfParameters = childCount();
        // paramCount equals the two parameter names, so both the value and the format are
        // required; any further arguments are never read.
        if (numberOfParameters < paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        Object[] param = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        CellValue objectParam = CellValue.of(param);
        if (objectParam.getValue() == null) {
            return objectParam.getError();
        }
        Object data = objectParam.getValue();

        // The value is evaluated and checked before the format, so an error in the first argument
        // is the one returned when both fail.
        param = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        CellValue stringParam = CellValue.of(param);
        if (stringParam.getString() != null) {
            String format = stringParam.getString();
            String text = ValueFormatter.format(format, data, locale).getText();
            return new Object[]{text};
        }
        return stringParam.getError();
    }
}
