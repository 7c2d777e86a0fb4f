package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * DateData function. Like Data, but returns Date types instead of Strings
 *
 */
public class DateDataFunction extends BaseFunction {

    /**
     * Constructor.
     */
    public DateDataFunction() {
        super(1);

        name = "DATEDATA";
        syntax = "DATEDATA(text, input)";
        description = "Returns a date type dataset using the text, using input as the date format.";
        paramCount = 2;
        paramNames = new String[] { "Text","Text"};
        paramDescriptions = new String[] {"is the data query for which you would like to retrieve data",
                                          "is the date format to use (SimpleDateFormat)" };
        paramTypes = new String[] {"text","text"};
        category ="Database";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * A class that represents a function in the source code such as "DATEDATA(SELECT Create_Date from Employees, "yyyyMMdd")".
     *
     * @param topNode   The node being evaluated.
     * @param nodeStack The stack of enclosing nodes.
     * @return The result of the equation, zero or more cell values. Often a null (no) value means error,
     * and in numeric functions (e.g. '+'), empty/null (zero rows) yields empty, but in aggregate functions (e.g. SUM),
     * no rows yields a non-null value - 0 for SUM (of no values), NA for AVERAGE (of no rows) etc.
     * @see Token#evaluateNonEmpty
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for datedata()", 1);
        // This is evaluated outside the try block, so errors from the query argument propagate
        // without being wrapped.
        Object query = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        try {
            if (!(query instanceof String))
                throw new DataSourceException("Error getting data from: "+query, 1);
            else {
                // get the query
                String selectStatement = (String) query;
                // If the argument is a VariableToken, the query text itself is the single value to
                // parse and nothing is sent to the data source.
                Object[] data;

                // if a single cellEq, do string
                if (getChild(0) instanceof VariableToken)
                    data = new Object[] { selectStatement };
                else
                    data = topNode.getEquationData(selectStatement, nodeStack, locale);

                // The pattern uses DateTimeFormatter syntax with the caller's locale. It is built
                // once and used for every row.
                DateTimeFormatter simpleDateFormat = DateTimeFormatter.ofPattern(getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0].toString(), locale);
                for (int index=0; index<data.length; index++) {
                    // parse every value that is not already a date.
                    if (!((data[index] instanceof Date) || (data[index] instanceof DateTimeValue))) {
                        try {
                            if (data[index] == null)
                                throw new DataSourceException("Error getting date data from: "+query, 1);
                            // Only a date is parsed from each value. The result is midnight at the
                            // start of that day in the JVM default zone.
                            data[index] = new DateTimeValue(LocalDate.parse(data[index].toString(), simpleDateFormat)
                                .atStartOfDay().atZone(ZoneId.systemDefault()));
                        } catch (DateTimeParseException ex) {
                            // A single unparseable value fails the whole call. Only the query
                            // appears in the message, not the value or the parse error.
                            throw new DataSourceException("Error getting date data from: "+query.toString(), 1);
                        }
                    }
                }

                // The array can mix original Date and DateTimeValue entries with newly parsed
                // DateTimeValue ones.
                return data;
            }
        } catch (DataSourceException ex) {
            throw new EquationException("Problem evaluating DATEDATA function for query: "+query, ex, 4);
        }
    }

}
