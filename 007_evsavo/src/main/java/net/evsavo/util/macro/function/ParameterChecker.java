package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Base class for Logical Operations and basic binary operations with necessary functionality.
 */
public abstract class ParameterChecker extends Token {
    /**
     * Flags are distinct bits so they can be OR'd into whatsOk, e.g. NUMBER_FLAG | DATE_FLAG = 5.
     */
    protected static final int NUMBER_FLAG = 1;
    protected static final int STRING_FLAG = 2;
    protected static final int DATE_FLAG = 4;

    public ParameterChecker(int priority) {
        super(priority);
    }

    /**
     * Empty tokens are not returned by evaluate(), so if we have an empty node, we have to return something to
     * use as a value, so we return 0.
     *
     * @param token value to inspect
     * @return token to return - this or 0
     */
    protected static Object usableValue(Object token) {
        // A string constant holding no characters is treated the same as an empty token.
        if ((token == null) || (token instanceof EmptyToken) ||
                ((token instanceof StringConstant) && ((StringConstant) token).value.isEmpty()))
            return 0;
        else
            return token;
    }

    /**
     * Check values we are operating on for data hell - mixing arrays or scalars and strings (never ok)
     * and what non-string data types are ok if the other is a number or data.
     *
     * @param topNode contains the XML (or whatever) document needed to run the equation.
     * @param nodeStack stack used for cell index operations (like XMLNS).
     * @param locale Locale for all formatting functions.
     * @param whatsOk Data types that are allowed - NUMBER_FLAG, STRING_FLAG or DATE_FLAG or'd together.
     * @return collection of parameters or array of errors (error strings)
     * @throws EquationException for syntax problems.
     */
    protected ParameterChecker.Arguments checkArguments(DataSourceNode topNode, DataSourceNode[] nodeStack,
                                                        Locale locale, int whatsOk) throws EquationException {
        // must pass in 2 args
        if (children.size() != 2)
            throw new EquationException("You must pass exactly 2 arguments. You passed " + children.size(), 2);

        // evaluate parameters - check all for errors
        Arguments parameters = new Arguments();
        // Exactly two arguments, enforced above; each may yield several values.
        for (int argIndex = 0; argIndex <= 1; argIndex++) {
            Token token = getChild(argIndex);
            Object[] arguments = token.evaluateNonEmpty(topNode, nodeStack, locale);

            // check each value for errors and collect all the values in the arg
            for (int j = 0; j != arguments.length; j++) {

                //Check error
                Object args = arguments[j];
                // The first error value on either side stops the check and is returned as
                // Arguments.errors, leaving values null.
                Object[] rtn = checkError(args);
                if (rtn != null)
                    return new Arguments(rtn);

                //token is empty - return 0
                args = usableValue(args);

                parameters.values[argIndex].add(args);
            }
        }

        // Now the fun begins because users fed us data we have no idea if we can use or not. So we check it all.
        StringBuilder errorMessage = new StringBuilder();

        // First see if any have variant types - arrays cannot mix types
        for (int argIndex = 0; argIndex <= 1; argIndex++) {
            // A type mix is only recorded here. The exception is thrown after the type check
            // below, so a #VALUE! return takes precedence over it.
            if (parameters.values[argIndex].size() > 1) {
                Class argClass = parameters.values[argIndex].get(0).getClass();
                for (int paramIndex = 1; paramIndex < parameters.values[argIndex].size(); paramIndex++)
                    if (!parameters.values[argIndex].get(paramIndex).getClass().equals(argClass)) {
                        errorMessage.append("Arguments in [" + argIndex + "] have types of both " + argClass.getSimpleName() +
                                " and " + parameters.values[argIndex].get(paramIndex).getClass().getSimpleName() + ";");
                        // Only the first mismatch per argument is reported.
                        break;
                    }
            }
        }

        // now we check for non-matching values
        if (parameters.values[0].size() == 0)
            errorMessage.append("Left argument has 0 values;");
        if (parameters.values[1].size() == 0)
            errorMessage.append("Right argument has 0 values;");
        // An array may pair with a single value or with an array of the same length: [3] with [1]
        // and [3] with [3] pass, [3] with [2] fails.
        if ((parameters.values[0].size() > 1) && (parameters.values[1].size() > 1) && (parameters.values[0].size() != parameters.values[1].size()))
            errorMessage.append("Passing ([" + parameters.values[0].size() + "], [" + parameters.values[1].size() +
                    "]). Number of arguments must match or be [1];");

        // Now the fun part - see if they are the same and allowed data types.
        Object x = parameters.values[0].get(0);
        Object y = parameters.values[1].get(0);

        // Only the first element of each side decides the type. When strings are allowed, both
        // first elements become Strings and later elements are left as they are.
        if (((whatsOk & STRING_FLAG) != 0) && ((x instanceof String) || (y instanceof String))) {
            // if we allow strings and either one is a string, we're ok.
            parameters.values[0].set(0, x.toString());
            parameters.values[1].set(0, y.toString());
        } else if (!(((((whatsOk & NUMBER_FLAG) != 0) && ((x instanceof Number) && (y instanceof Number))) ||
                ((((whatsOk & DATE_FLAG) != 0) &&
                        ((x instanceof Date) || (x instanceof DateTimeValue)) &&
                        ((y instanceof Number) || (y instanceof ArrayValue))))))) {
            return new Arguments(new Object[]{"#VALUE!"});
        }

        // Count and type-mix problems surface as a code-2 exception only once the types have
        // passed.
        if (errorMessage.length() > 0) {
            throw new EquationException(errorMessage.toString(), 2);
        }
        return parameters;
    }

    /** Structure returned by checkArguments that has either the parameters as List<Object> x 2 or Object[] of errors. */
    protected class Arguments {
        /**
         * Exactly one of values or errors is set, depending on which constructor built the object.
         */
        List<Object>[] values;
        Object[] errors;

        public Arguments() {
            values = new List[2];
            values[0] = new ArrayList<Object>();
            values[1] = new ArrayList<Object>();
        }

        public Arguments(Object[] errors) {
            this.errors = errors;
        }
    }

}
