package net.evsavo.util.macro.function;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.MacroState;

/**
 * A token that represents a function in the source code.
 *
 */
public class CustomFunction extends BaseFunction {

    /**
     * The method that this object will invoke.
     */
    public Method method;

    /**
     * Constructor.
     *
     * @param method     The method that this will invoke.
     * @param fcnName    name of function
     * @param fcnFullName    full name of function
     * @param fcnDesc    description of function
     * @param numArg     number of arguments to function
     * @param argName    name of each argument
     * @param argDesc    descriptions of each argument
     * @param ArgType     data type of each argument
     */
    public CustomFunction(Method method, String fcnName, String fcnFullName, String fcnDesc, Integer numArg, String[] argName, String[] argDesc, String[] ArgType) {
        super(1);
        this.method = method;

        name = fcnName;
        syntax = fcnFullName;
        description = fcnDesc;
        paramCount = numArg;
        paramNames = argName;
        paramDescriptions = argDesc;
        paramTypes = ArgType;
        category ="Custom";
    }

    @Override
    public boolean isConstant() {
        return false;
    }


    /**
     * If it is the specified type, but which needs to be passed as a wrapper object, return the wrapped version.
     *
     * @param v        - value to wrap
     * @param index - index of parameter to examine
     * @return Object - the wrapped value (via WW object creation).
     */
    private Object convertArgument(Object v, int index) {
        // Only a Date whose declared parameter type is the text "System.DateTimeToken" gets boxed.
        // Any other value passes through unchanged. paramTypes is indexed by parameter position.
        if (v instanceof Date && paramTypes[index].equals("System.DateTimeToken"))
            return EvsavoWrapper.box(v);
        return v;
    }

    /**
     * A class that represents a function in the source code such as "foo(1,2)".
     *
     * @param topNode   The node being evaluated.
     * @param nodeStack The stack of enclosing nodes.
     * @return The result of the equation, zero or more cell values. Often a null (no) value means error,
     *         and in numeric functions (e.g. '+'), empty/null (zero rows) yields empty, but in aggregate functions (e.g. SUM),
     *         no rows yields a non-null value - 0 for SUM (of no values), NA for AVERAGE (of no rows) etc.
     * @see Token#evaluateNonEmpty
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // The argument count is checked against the reflected Java signature, not against
        // paramCount, so it must match the method's parameter list exactly.
        final Class[] neededParameters = method.getParameterTypes();
        final int foundNumParam = children.size();
        final int neededNumParam = neededParameters.length;

        // check that we are called with the correct number of parameters.
        if (foundNumParam != neededNumParam)
            throw new EquationException("Invalid number of parameters for custom function "
                    + method.getName() + " (need " + neededNumParam + "; found " + foundNumParam + ")", 1);

        // Evaluate the children.
        final Object[] foundParameters = new Object[foundNumParam];
        // Arguments are evaluated in order, so an error in one argument stops evaluation of the
        // later ones.
        for (int paramIndex = 0; paramIndex < neededNumParam; paramIndex++) {
            Object[] tokenValue = getChild(paramIndex).evaluateNonEmpty(topNode, nodeStack, locale);

            // check that the parameter has the correct type.
            if (!neededParameters[paramIndex].isArray()) {
                // if the function takes string but we are called with a number, be nice and convert the numbers to string.
                if ((neededParameters[paramIndex] == String.class) && !(tokenValue[0] instanceof String)) {
                    // A number such as 3 becomes "3". A null first value becomes the text "null".
                    tokenValue[0] = String.valueOf(tokenValue[0]);
                }
                try {
                    // A scalar parameter takes only the first value of the argument, and any extra
                    // rows are dropped.
                    foundParameters[paramIndex] = convertArgument(tokenValue[0], paramIndex);
                } catch (ClassCastException err) {
                    throw new EquationException("Invalid parameter type for custom function "
                            + method.getName() + " (need " + neededParameters[paramIndex].getName()
                            + "; found " + tokenValue[paramIndex].getClass().getName() + ")", 2);
                }
            } else {
                // The whole result array is passed as the argument. The runtime type of tokenValue
                // must be assignable to the parameter's array type.
                if (!neededParameters[paramIndex].isInstance(tokenValue)) { // is it an array?
                    throw new EquationException("Invalid parameter type for custom function "
                            + method.getName() + " (need " + neededParameters[paramIndex].getName()
                            + "; found " + tokenValue.getClass().getName() + ")", 2);
                }

                try {
                    // all WW types must be boxed.
                    Diagnostics.check();
                    // Every element is replaced in place by its boxed form, so the child's result
                    // array itself is overwritten before it is passed.
                    for (int index = 0; index < Array.getLength(tokenValue); index++)
                        Array.set(tokenValue, index, EvsavoWrapper.box(Array.get(tokenValue, index)));

                    foundParameters[paramIndex] = tokenValue;
                } catch (ClassCastException err) {
                    throw new EquationException("Invalid parameter type for custom function "
                            + method.getName() + " (need " + neededParameters[paramIndex].getName()
                            + "; found " + tokenValue.getClass().getName() + ")", 2);

                }
            }
        }

        // check for and restore custom function state.
        CustomFunction tokObj = (CustomFunction) MacroEvaluator.functions.get("setmacrostate");
        final Object[] specialParams = new Object[1];
        // The state is created on first use and the same object is passed on every later call of
        // this function.
        if (macroState == null) macroState = new MacroState(null, null);
        specialParams[0] = macroState;
        // If no setmacrostate function is registered, the state step is skipped and the call still
        // goes ahead.
        if (tokObj != null) {
            try {
                // The state is handed over before the custom method runs. The null target means
                // setmacrostate must be a static method.
                tokObj.method.invoke(null, specialParams);
            } catch (Exception e) {
                throw new EquationException("Error storing custom function state " + method.getName(), e, 3);
            }
        }

        // invoke the method with the collected parameters.
        try {
            // The null target means the custom method must be static. Whatever it returns,
            // including null, becomes the single result cell. Any exception it throws is wrapped
            // with code 3.
            final Object retObj = method.invoke(null, foundParameters);
            return new Object[] {retObj};
        } catch (Exception e) {
            throw new EquationException("Error executing custom function " + method.getName(), e, 3);
        }
    }

    /**
     * Display a string representation of the object.
     *
     * @return String representation of the object.
     */
    @Override
    public String toString() {
        return method.getName();
    }

}
