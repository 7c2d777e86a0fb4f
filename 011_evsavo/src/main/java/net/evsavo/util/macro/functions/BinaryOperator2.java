/*
 * Lets binary operators evaluate their two operand tokens into one list of values per side and vet
 * the lists before combining them. evaluateOperands returns at once on any error value and gathers
 * type, empty-side and length problems into a single EquationException. It accepts the first pair
 * only if that pair matches a kind the caller allows. It returns an ArgumentLists holding either
 * both lists or an error array, and callers check the error array first.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.macro.function.ArrayValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Parent of binary operators that evaluate both operands into lists of values
 * and check that the values can be combined.
 *
 */
public abstract class BinaryOperator2 extends Token {

	/**
	 * Bit flags combined with | into whatsOk; AddOperator passes all three, which gives 7.
	 */
	protected static final int ALLOW_NUMBER = 1;
	protected static final int ALLOW_TEXT = 2;
	protected static final int ALLOW_DATE = 4;


    public BinaryOperator2(int priority) {
		super(priority);
	}

	protected static Object nullToFalse(Object value)
	{
		if (value == null)
			return Boolean.FALSE;
		return value;
	}

	/**
	 * Null, empty tokens and empty text map to 0.
	 */
	 protected static Object validValue(Object token) {
		 if ((token == null) || (token instanceof EmptyToken) || (token instanceof TextConstant) && ((TextConstant) token).value.isEmpty())
			 return 0;
		 return token;
	 }

    protected ArgumentLists evaluateOperands(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, int whatsOk, ReportProperties properties) throws EquationException {
        if (tokens.size() != 2 ) {
            throw new EquationException("You must pass exactly 2 arguments. You passed " + tokens.size(), 2);
        }

        ArgumentLists parameters = new ArgumentLists();		// evaluate both, copy to parameters.lists[]
        for(int argIndex = 0; argIndex <= 1; argIndex++) {
			Token token = getToken(argIndex);
			Object[] arguments = token.evaluate(topNode, nodeStack, locale, properties);
			for (int j = 0; j != arguments.length; j++) {
				Object args = arguments[j];

				Object[] rtn = checkError(args);
				if (rtn != null)
					return new ArgumentLists(rtn);

				// Blank values are stored as 0, so a blank operand added to 5 gives 5.
				args = validValue(args);
				parameters.lists[argIndex].add(args);
			}
		}

        // parameters.lists[] now filled
        // check arrays are good
        StringBuilder errorMessage = new StringBuilder();
        for(int argIndex = 0; argIndex <= 1; argIndex++) {
            if (parameters.lists[argIndex].size() > 1) {
                // Types are compared by exact class, so a Long beside a Double on one side counts
                // as mixed. Only the first mismatch on each side is reported.
                Class argClass = parameters.lists[argIndex].get(0).getClass();
                for (int paramIndex = 1; paramIndex < parameters.lists[argIndex].size(); paramIndex++) {
                    if (!parameters.lists[argIndex].get(paramIndex).getClass().equals(argClass)) {
                        errorMessage.append("Arguments in [" + argIndex + "] have types of both " + argClass.getSimpleName() + " and " + parameters.lists[argIndex].get(paramIndex).getClass().getSimpleName() + ";");
                        break;
                    }
                }
            }
        }
        if (parameters.lists[0].size() == 0)
            errorMessage.append("Left argument has 0 values;");
        if (parameters.lists[1].size() == 0)
            errorMessage.append("Right argument has 0 values;");
        // A side with one value pairs with every value of the other side, so sizes 1 and 3 pass
        // but sizes 2 and 3 do not.
        if (parameters.lists[0].size() > 1 && parameters.lists[1].size() > 1 && parameters.lists[0].size() != parameters.lists[1].size()) {
            errorMessage.append("Passing ([" + parameters.lists[0].size() + "], [" + parameters.lists[1].size() + "]). Number of arguments must match or be [1];");
        }

        // check param[0].get(0) is acceptable & convert list element 0 to text if necessary
        Object x = parameters.lists[0].get(0);
        Object y = parameters.lists[1].get(0);
        // Text is tried first: with whatsOk = 3, x = 5 and y = "a", both first values become "5"
        // and "a". Only element 0 of each list is converted.
        if ((whatsOk & ALLOW_TEXT) != 0 && (x instanceof String || y instanceof String)) {
        	// valid text, the first values are converted to strings
        	parameters.lists[0].set(0, x.toString());
        	parameters.lists[1].set(0, y.toString());

        } else if (((whatsOk & ALLOW_NUMBER) != 0)  && x instanceof Number && y instanceof Number ) {
            // valid numbers

        } else if ((whatsOk & ALLOW_DATE) != 0 && (x instanceof Date || x instanceof DateTimeValue) && (y instanceof Number || y instanceof ArrayValue)) {
        	// a date with a number of days or a date span
        	// do nothing
        } else {
            // not valid parameters -> return now.
            return new ArgumentLists(new Object[] { "#VALUE!" } );
        }

        // The #VALUE! return above comes first, so an unsupported first pair is reported as a
        // value error even when the other checks also failed.
        if (errorMessage.length() > 0)
            throw new EquationException(errorMessage.toString(), 2);

        return parameters;
    }

    /**
     * Holds two value lists, the left at index 0 and the right at 1. The second constructor
     * instead sets an error array and leaves lists null.
     */
    protected class ArgumentLists {
        List<Object> [] lists;
        Object[] errors;

        @SuppressWarnings("unchecked")
        public ArgumentLists() {
            lists = new List[2];
            lists[0] = new ArrayList<Object>();
            lists[1] = new ArrayList<Object>();
        }

        public ArgumentLists(Object[] errors) {
            this.errors = errors;
        }
    }
}
