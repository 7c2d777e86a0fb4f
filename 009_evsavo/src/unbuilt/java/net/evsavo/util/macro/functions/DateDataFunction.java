package net.evsavo.util.macro.functions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.EquationException;

/**
 * DateData() returns a database call of the given expression.
 */
public class DateDataFunction extends MacroFunction {

    /**
     * Create a DateData function.
     */
    public DateDataFunction() {
        super(1);
        name = "DATEDATA";
        syntax = "DATEDATA(text, input)";
        description = "Returns a date type dataset using the text, using input as the date format.";
        paramCount2 = 2;
        paramNames = new String[]{"Text", "Text"};
        paramDescriptions = new String[]{"is the data query for which you would like to retrieve data", "is the date format to use (SimpleDateFormat)"};
        paramTypes = new String[]{"text", "text"};
        category = "Database";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * Compute and return the value of this function. 
     *
     * @param dataNode the data node we are referencing.
     * @param locale   Locale to be used for formatting.
     * @return the value of this function.
     * @throws net.evsavo.env.EquationException
     *          if an error evaluating the parameters passed to the function.
     */
    @Override
    Object[] compute(net.evsavo.datasource.DataSourceNode dataNode, net.evsavo.datasource.DataSourceNode[] globals, Locale locale)
            throws EquationException {

        // Needs at least two arguments; any beyond two are ignored.
        if (arguments.size() < 2)
            throw new EquationException("Missing parameter for datedata()", 1);

        Object textObj = getArgument(0).evaluate(dataNode, globals, locale)[0];

        try {
            if (!(textObj instanceof String))
                throw new net.evsavo.env.DataSourceException("Error getting data from: " + textObj, 1);
            String text = (String) textObj;


            Object[] temp;
            // For a variable argument its text is the single value to convert; no query is run.
            if (getArgument(0) instanceof VariableToken)
                temp = new Object[]{text};
            else
                temp = dataNode.getEquationData(text, globals, locale);

            // The second argument is a SimpleDateFormat pattern such as "yyyy-MM-dd", read with
            // the caller's locale.
            SimpleDateFormat dfmt = new SimpleDateFormat(getArgument(1).evaluate(dataNode, globals, locale)[0].toString(), locale);
            // Values that are already Date pass through. All others are parsed from toString(),
            // and one null value or failure rejects the whole result.
            for (int loop = 0; loop < temp.length; loop++)
                if (!(temp[loop] instanceof Date)) {
                    try {
                        if (temp[loop] == null)
                            throw new net.evsavo.env.DataSourceException("Error getting date data from: " + textObj, 1);
                        temp[loop] = dfmt.parse(temp[loop].toString());
                    } catch (ParseException e) {
                        throw new net.evsavo.env.DataSourceException("Error getting date data from: " + textObj.toString(), 1);
                    }
                }

            return temp;

        } catch (net.evsavo.env.DataSourceException dse) {
            throw new EquationException("Problem evaluating DATEDATA function for query: " + textObj, dse, 4);
        }
    }
}
