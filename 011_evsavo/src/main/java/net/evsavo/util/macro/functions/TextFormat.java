/*
 * Formats a value as text for the TEXT macro function. The locale falls back from the argument to
 * the report.locale property and then to the platform default. The value is evaluated first, and
 * the format only when the value is present. Both go through ParamValue, and ValueFormatter
 * produces the text; a value or format that ParamValue does not yield returns that parameter's
 * error result.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.parameter.ParamValue;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Formats a numeric or date value as text.
 **/
public class TextFormat extends BaseFunction {


    public TextFormat() {
        super(1);

        name = "TEXT";
        syntax = name + "(value, formatting)";
        description = "Converts a numeric or date value to text and lets you specify the display formatting by using special format strings.";

        paramNames = new String[]{"value", "formatting"};
        paramDescriptions = new String[]{"A numeric or date value, a formula that evaluates to a numeric value, or a reference to a cell containing a numeric value.",
                "A numeric/date format as a text string enclosed in quotation marks, for example \"m/d/yyyy\" or \"#,##0.00\"."};
        paramTypes = new String[]{"any", "text"};
        // paramCount is 2, the length of paramNames.
        paramCount = paramNames.length;
        category = "Text";
    }


    /**
     * Formats the first parameter with the format given in the second parameter.
     *
     * @return the formatted text, or the error result of a missing parameter.
     * @throws EquationException if a parameter is missing
     */
    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] ancestors, Locale locale, ReportProperties properties) throws EquationException {
        // text: TEXT(A1, "0.0")
        // date: TEXT(A1, "DD-MM-YYYY")

        if (locale == null)
            locale = EvsavoReports.loadLocale(properties.get("report.locale").getString());
        // If report.locale does not load to a locale, the JVM default locale is used.
        if (locale == null)
            locale = Locale.getDefault();

        int numberOfParameters = getTokenCount();
        // Fewer than two arguments throw; extra arguments are allowed and never evaluated.
        if (numberOfParameters < paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        Object[] param = getToken(0).evaluate(topNode, ancestors, locale, properties);
        ParamValue objectParam = ParamValue.of(param);
        if (objectParam.getObject() != null) {
            Object data = objectParam.getObject();

            // The format token is evaluated only once the value is known to be present, so a
            // missing value returns its error before the format is looked at.
            param = getToken(1).evaluate(topNode, ancestors, locale, properties);
            ParamValue stringParam = ParamValue.of(param);
            if (stringParam.getString() != null) {
                String format = stringParam.getString();

                String text = ValueFormatter.format(format, data, locale).getText();
                return new Object[]{text};
            }

            return stringParam.getErrorResult();
        }

        return objectParam.getErrorResult();
    }

}
