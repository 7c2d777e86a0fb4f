package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.macro.IMacroState;

/**
 * This is the base class of all macro functions (e.g. sum()) handled within equations.
 *
 */
public abstract class MacroFunction extends Expression {
    /**
     * Public and null by default, so it must be assigned from outside before state-dependent
     * functions can reach it. GetTotalFunction falls back to 0 while it is null.
     */
    public IMacroState macroState = null;
    protected String name = "";
    protected String syntax = "";
    protected String description = "";
    /**
     * The expected argument count, compared by checkParamCount and by GetTotalFunction. It is an
     * Integer, so comparing it with an int unboxes it.
     */
    protected Integer paramCount2 = 0;
    protected String[] paramNames;
    protected String[] paramDescriptions;
    protected String[] paramTypes;
    protected String category = "";

    public MacroFunction(int precedence) {
        super(precedence);
    }

    public String getName5() {
        return name;
    }

    public String getSyntax() {
        return syntax;
    }

    public String getDescription() {
        return description;
    }

    public Integer getParamCount2() {
        return paramCount2;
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

    @Override
    public String toString() {
        // Functions print as their name; the operators override this with their symbol.
        return name;
    }

    protected void checkParamCount() throws EquationException {
        // Too many arguments also throw, with the same "Missing parameter" text.
        if (getArgumentCount() != this.paramCount2)
            throw new EquationException("Missing parameter for " + name + "()", 1);
    }

    protected List<Object> evaluateParams(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale)
            throws EquationException {
        //the parms for the compute() call
        List<Object> parms = new ArrayList<Object>(getArgumentCount());
        //calculate all the parameters
        for (int i = 0; i < getArgumentCount(); i++) {
            Object[] arg = getArgument(i).evaluate(node, extraNodes, locale);
            // Null results and results whose first value is null are dropped, so the list can be
            // shorter than the argument count and later values shift down: arguments 1, null, 3
            // give [1, 3]. Only the first value of each result is kept.
            if (arg != null && arg[0] != null) {
                //think we'll just use the first value
                parms.add(arg[0]);
            }
        }
        return parms;
    }
}
