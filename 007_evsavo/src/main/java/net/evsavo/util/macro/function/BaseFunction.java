package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.macro.IMacroState;

/**
 * Base class for the functions. Holds the descriptive header info and the common handling of the parameters.
 */
public abstract class BaseFunction extends Token {

    // in order to communicate with macros that include code for the event handler.
    public IMacroState macroState = null;

    /**
     * Subclasses fill in these descriptive fields in their constructors. The parameter arrays stay
     * null until a subclass sets them.
     */
    protected String name = "";
    protected String syntax = "";
    protected String description = "";
    protected Integer paramCount = 0;
    protected String[] paramNames;
    protected String[] paramDescriptions;
    protected String[] paramTypes;
    protected String category = "";

    public String getName2() {
        return name;
    }

    public String getSyntax() {
        return syntax;
    }

    public String getDescription() {
        return description;
    }

    public Integer getParamCount() {
        return paramCount;
    }

    public String[] getParamNames() {
        return paramNames;
    }

    public String[] getParamDescriptions() {
        return paramDescriptions;
    }

    public String[] getParamTypes() {
        return paramTypes;
    }

    public String getCategory() {
        return category;
    }

    /**
     * priority is passed to Token unchanged; every function shown here uses 1.
     */
    public BaseFunction(int priority) {
        super(priority);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Check how many parameters were passed in.
     *
     * @throws EquationException if wrong number passed in
     */
    protected void checkParamCount() throws EquationException {
        // paramCount is unboxed for the int comparison, so an exact match is required. Too many
        // parameters also throws, with the same "Missing parameter" message.
        if (childCount() != paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);
    }

    /**
     * Evaluate the parameters and return them as an array.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @throws EquationException
     */
    protected List<Object> evaluateParams(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        int nParams = childCount();
        // The list is sized for one entry per child.
        List<Object> values = new ArrayList<Object>(nParams);
        for (int i = 0; i < nParams; i++) {
            // Only the first value of each parameter is kept.
            Object[] param = getChild(i).evaluateNonEmpty(topNode, nodeStack, locale);
            // A null result or null first value is not added to the list.
            if ((param == null) || (param[0] == null))
                continue;
            values.add(param[0]);
        }
        return values;
    }
}
