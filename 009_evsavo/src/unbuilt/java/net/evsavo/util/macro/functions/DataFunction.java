/*
 * Implements the DATA macro function, which evaluates its one argument to a query string and
 * returns the resulting values. compute fetches those values from the data node, or re-evaluates
 * the argument when it is a VariableToken. Each value is unboxed, and leading String or Integer
 * values are parsed and evaluated again as macro tokens. Any failure is rethrown as an
 * EquationException with code 4.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Data(expression) returns a database call of the given expression.
 */
public class DataFunction extends MacroFunction {

    /**
     * Create a Data function.
     */
    public DataFunction() {
        super(1);
        name = "DATA";
        syntax = "DATA(text)";
        description = "Returns a dataset using the text.";
        paramCount2 = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the data query for which you would like to retrieve data"};
        paramTypes = new String[]{"text"};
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
        // Declared outside the try so that both catch blocks can report the evaluated argument and
        // its class.
        Object textObj = null;

        if (arguments.size() >= 1) {
            try {
                Object[] oa = getArgument(0).evaluate(dataNode, globals, locale);
                textObj = oa[0];

                // A null argument gives a one-element result holding null rather than an error.
                if (textObj == null)
                    return new Object[]{null};

                if (!(textObj instanceof String))
                    throw new net.evsavo.env.DataSourceException("Error getting data from: " + textObj.toString(), 1);
                String text = (String) textObj;

                Object[] temp = null;
                // For a VariableToken the argument is evaluated a second time and its values are
                // used directly, skipping getEquationData.
                if (getArgument(0) instanceof VariableToken)
                    temp = getArgument(0).evaluate(dataNode, globals, locale);
                else
                    temp = dataNode.getEquationData(text, globals, locale);

                if (temp.length == 0)
                    return new Object[0];

                // Unboxing comes first so that wrapped strings and integers pass the type check
                // below.
                for (int loop = 0; loop < temp.length; loop++)
                    temp[loop] = EvsavoWrapper.unbox(temp[loop]);

                // Re-evaluation stops at the first value that is neither String nor Integer. For
                // example, with values "1+1", 5, 2.5, "x", only the first two are evaluated again.
                // An evaluation that returns an empty array leaves the value unchanged.
                for (int loop = 0; loop < temp.length; loop++) {
                    if (!(temp[loop] instanceof String) && !(temp[loop] instanceof Integer))
                        break;
                    Token t = MacroEvaluator.createToken(temp[loop].toString(), true, false);
                    Object[] temp3 = t.evaluate(dataNode, globals, locale);
                    if (temp3.length >= 1)
                        temp[loop] = temp3[0];
                }

                return temp;

            } catch (net.evsavo.env.DataSourceException dse) {
                throw new EquationException("DataToken.eval: getToken(0).eval requires a string, returned "
                                + textObj + " class:" + (textObj == null ? "null" : textObj.getClass().getName()),
                        dse, 4);
            } catch (Exception pe) {
                throw new EquationException("DataToken.eval() getToken(0).eval returned " + textObj + " class:" +
                        (textObj == null ? "null" : textObj.getClass().getName()), pe, 4);
            }
        }

        // This point is reached only when no argument was given.
        throw new EquationException("Missing parameter for data()", 1);
    }
}
