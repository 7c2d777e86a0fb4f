/*
 * IF evaluates its first token as the test and then only the branch the test selects; the other
 * branch is never evaluated. The test must give exactly one non-null Boolean, otherwise the result
 * is "#N/A". A chosen branch that gives null or a null first element also yields "#N/A". A missing
 * branch token is only detected, and thrown, when that branch is chosen.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * IF Function.
 */
public class IfFunction extends BaseFunction {

	/**
	 * Constructor. Gathers function info such as the name, syntax, and description. Also brings together all the
	 * parameters' data so they can be easily indexed.
	 */
	public IfFunction() {
		super(1);
		name = "IF";
		syntax = "IF(logical_test,value_if_true,value_if_false)";
		description = "Checks whether a condition is met, and returns one value if TRUE, and another value if FALSE.";

		paramCount = 3;
		paramNames = new String[]{"Logical_test", "Value_if_true", "Value_if_false"};
		paramDescriptions = new String[]{"is any value or expression that can be evaluated to TRUE or FALSE.",
				"is the value that is returned if Logical_test is TRUE.",
				"is the value that is returned if Logical_test is FALSE."};
		paramTypes = new String[]{"logical", "any", "any"};
		category = "Logical";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() == 0)
			throw new EquationException("Missing parameter for if()", 1);

		Object[] objectStringArray = getToken2(0).evaluate(topNode, nodeStack, locale, properties);
		// Numbers and text are not treated as truth values, so a test of 1 or "TRUE" gives "#N/A".
		if (objectStringArray == null || objectStringArray.length != 1 || objectStringArray[0] == null || !(objectStringArray[0] instanceof Boolean))
			return new Object[]{"#N/A"};

		Boolean ifResult = (Boolean) objectStringArray[0];
		// The null and type checks above mean this unboxing cannot throw.
		if (ifResult)
		{
			// With two tokens, IF(TRUE, 5) returns 5, since only the true branch needs token 1.
			if (tokens.size() < 2)
				throw new EquationException("Missing parameter for if()", 1);
			Object[] objectTrueResultArray = getToken2(1).evaluate(topNode, nodeStack, locale, properties);
			if (objectTrueResultArray == null || objectTrueResultArray[0] == null)
				return new Object[]{"#N/A"};
			return new Object[]{objectTrueResultArray[0]};
		}

		// IF(FALSE, 5) throws here because the false branch token is absent.
		if (tokens.size() < 3)
			throw new EquationException("Missing parameter for if()", 1);
		Object[] objectFalseResultArray = getToken2(2).evaluate(topNode, nodeStack, locale, properties);
		if (objectFalseResultArray == null || objectFalseResultArray[0] == null)
			return new Object[]{"#N/A"};
		return new Object[]{objectFalseResultArray[0]};
	}

}
