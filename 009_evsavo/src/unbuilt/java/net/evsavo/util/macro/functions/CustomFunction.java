package net.evsavo.util.macro.functions;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * A custom function that invokes a static Java method.
 */
public class CustomFunction extends MacroFunction {

    /**
     * The method to execute.
     */
    public Method method;

    /**
     * Create a Custom function.
     *
     * @param method           the Java method to execute.
     * @param name             the name of the function (e.g. "SUM" means this function is called with =SUM()).
     * @param syntax           the syntax of the function (e.g. "SUM(number1, number2, ...)").
     * @param description      description of what this function does/returns.
     * @param numberParameters the number of parameters that this function wants/takes.
     * @param paramNames       array of the names of the parameters that this function wants/takes.
     * @param paramDescription array of the descriptions of the parameters that this function wants/takes.
     * @param paramTypes       array of the types of the parameters that this function wants/takes.
     */
    public CustomFunction(Method method, String name, String syntax, String description,
                          Integer numberParameters, String[] paramNames, String[] paramDescription, String[] paramTypes) {
        // Always placed in the "Custom" category; the other fields are copied from the
        // registration arguments as given.
        super(1);
        this.method = method;
        this.name = name;
        this.syntax = syntax;
        this.description = description;
        this.paramCount2 = numberParameters;
        this.paramNames = paramNames;
        this.paramDescriptions = paramDescription;
        this.paramTypes = paramTypes;
        this.category = "Custom";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * A java.util.Date headed for a parameter declared as "System.DateTime" is passed through
     * EvsavoWrapper.box. Every other value is returned unchanged. paramTypes must have an entry
     * at inx whenever arg is a Date.
     */
    private Object convertArgument(Object arg, int inx) {
        if ((arg instanceof Date) &&     paramTypes[inx].equals("System.DateTime"))
            arg = EvsavoWrapper.box(arg);

        return arg;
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
    Object[] compute(DataSourceNode dataNode, DataSourceNode[] globals, Locale locale)
            throws EquationException {
        // run through method and gather parameters to run through custom function
        Class[] args = method.getParameterTypes();
        // The macro must supply exactly as many arguments as the Java method declares. Optional or
        // variadic parameters are not matched.
        int argsSize = this.arguments.size();
        int argSize2 = args.length;
        if (argsSize != argSize2)
            throw new EquationException("Invalid number of parameters for custom function " + method.getName()
                    + " (need " + argSize2 + "; found " + argsSize + ")", 1);

        Object[] parmArray = new Object[argsSize];
        for (int inx = 0; inx < argSize2; inx++) {
            Object[] oa = getArgument(inx).evaluate(dataNode, globals, locale);
            // For a non-array parameter only the first evaluated value is passed; any further
            // values are dropped.
            if (!args[inx].isArray()) {
                // A String parameter gets String.valueOf of any non-String value, so the number 5
                // arrives as "5" and null arrives as "null".
                if ((args[inx] == String.class) && !(oa[0] instanceof String))
                    oa[0] = String.valueOf(oa[0]);
                try {
                    parmArray[inx] = convertArgument(oa[0], inx);
                } catch (ClassCastException cce) {
                    throw new EquationException("Invalid parameter type for custom function " + method.getName()
                            + " (need " + args[inx].getName() + "; found " + oa[inx].getClass().getName() + ")",
                            2);
                }
            } else {
                // An array parameter receives the whole evaluated Object[] only when the declared
                // array type accepts it. Each element is boxed in place first, so the caller's
                // array is changed.
                if (args[inx].isInstance(oa)) {
                    try {
                        net.evsavo.env.EnvironmentCheck.verify();
                        for (int item = 0; item < Array.getLength(oa); item++) {
                            Object constructorOa = EvsavoWrapper.box(Array.get(oa, item));
                            Array.set(oa, item, constructorOa);
                        }
                        parmArray[inx] = oa;
                    } catch (ClassCastException cce) {
                        throw new EquationException("Invalid parameter type for custom function " + method.getName() +
                                " (need " + args[inx].getName() + "; found " + oa.getClass().getName() + ")",
                                2);
                    }
                } else {
                    // A declared type such as String[] never accepts the evaluated Object[], so it
                    // always ends here.
                    throw new EquationException("Invalid parameter type for custom function " + method.getName() +
                            " (need " + args[inx].getName() + "; found " + oa.getClass().getName() + ")",
                            2);
                }
            }
        }

        // call setmacrostate before running subsequent methods
        CustomFunction function = (CustomFunction) MacroEvaluator.FUNCTIONS.get("setmacrostate");
        // All arguments are evaluated before the state call, and the state call is made before the
        // target method. A new MacroState is created only when none is held yet.
        Object[] parmArray2 = new Object[1];
        if (macroState==null)
            macroState = new net.evsavo.xmlreport.MacroState(null, null);
        parmArray2[0] = macroState; 
        // When no "setmacrostate" function is registered, the target method runs without a state
        // call.
        if (function != null) {
            try {

                // A null target means the state method must be static.
                function.method.invoke(null, parmArray2);

            } catch (Exception spme) {

                throw new EquationException("Error storing custom function state " + method.getName(), spme, 3);
            }
        }
        try {
            // The target must be static. Any exception, including one thrown inside the method, is
            // reported as code 3.
            Object obj = method.invoke(null, parmArray);
            // The result is always wrapped in a one-element array, even when it is null or void.
            return new Object[]{obj};

        } catch (Exception spme) {
            throw new EquationException("Error executing custom function " + method.getName(), spme, 3);
        }
    }

    @Override
    public String toString() {
        return method.getName();
    }

}
