package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * A token that represents a function in the source code such as "DATA(SELECT Region_Name from Employees)".
 * The text is passed to the data source as a query and the returned rows are the result.
 *
 */
public class DataFunction extends BaseFunction {

    /**
     * Constructor.
     */
    public DataFunction() {
        super(1);

        name = "DATA";
        syntax = "DATA(text)";
        description = "Returns a dataset using the text.";
        paramCount = 1;
        paramNames = new String[] { "Text"};
        paramDescriptions = new String[] {"is the data query for which you would like to retrieve data"};
        paramTypes = new String[] {"text"};
        category ="Database";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * A class that represents a function in the source code such as "DATA(SELECT Region_Name from Employees)".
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
        // Only the first argument is used, and any further arguments are ignored.
        if (children.size() < 1)
            throw new EquationException("Missing parameter for data()", 1);

        Object query = null;
        try {
            query = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
            // A null query gives one null cell rather than an error.
            if (query == null)
                return new Object[] {null};
            // A non-string query is rethrown below as an EquationException with code 4.
            if (!(query instanceof String))
                throw new DataSourceException("Error getting data from: "+query.toString(), 1);

            // get the query
            String selectStatement = (String) query;
            // If the argument is a VariableToken, it is evaluated again and its values become the
            // data directly. In that case the query text is never sent to the data source.
            Object[] data;

            // if a single cellEq, do string vs. number detect
            if (getChild(0) instanceof VariableToken)
                data = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
            else
                data = topNode.getEquationData(selectStatement, nodeStack, locale);
            // if no rows, return empty
            if (data.length == 0)
                return new Object[0];

            // unbox wrapped values.
            for (int ind = 0; ind < data.length; ind++)
                data[ind] = EvsavoWrapper.unbox(data[ind]);
            // Leading String or Integer values are re-evaluated as expressions and replaced by
            // their first result. The scan stops at the first value of any other type, including
            // null. For example, with [string, integer, date, string] the first two are evaluated,
            // while the date stops the scan and the last string stays as text.
            for (int index = 0; index < data.length; index++) {
                if (!(data[index] instanceof String || data[index] instanceof Integer))
                    break;

                // assume each leading string/integer row is some sort of simple math and try to evaluate it.
                // we only do this for strings and integers - any other type is assumed okay ?
                Token toke = MacroEvaluator.createToken(data[index].toString(), true, false);
                Object[] v = toke.evaluateNonEmpty(topNode, nodeStack, locale);
                // If an expression yields no values, the original value is kept.
                if (v.length < 1)
                    continue;
                data[index] = v[0];
            }

            return data;
        } catch (DataSourceException ex) {
            throw new EquationException("DataToken.eval: getToken(0).eval requires a string, returned " + query + " class:" + ((query == null) ? "null" : query.getClass().getName()), ex, 4);
        }  catch (Exception ex) {
            // Any other failure, including one from evaluating a row as an expression, is wrapped
            // with code 4.
            throw new EquationException("DataToken.eval() getToken(0).eval returned " + query + " class:" + ((query == null) ? "null" : query.getClass().getName()), ex, 4);
        }
    }
}
