package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Base class of the formula functions.
 */
public abstract class BaseFunction extends Token {

	/**
	 * Null unless assigned after construction. Functions that read it, such as GETTOTAL, fall back
	 * to a default when it is null.
	 */
	public IMacroState macroState;

	/**
	 * Name of the function.
	 */
	protected String name;

	/**
	 * Syntax of the function call.
	 */
	protected String syntax;

	/**
	 * Description of the function.
	 */
	protected String description;

	/**
	 * The declared number of arguments. checkParamCount requires the token count to match it
	 * exactly.
	 */
	protected Integer paramCount;

	protected String[] paramNames;

	protected String[] paramDescriptions;

	protected String[] paramTypes;

	/**
	 * Category of the function.
	 */
	protected String category;

	/**
	 * Subclasses overwrite these defaults. A subclass that sets nothing reports an empty name and
	 * null parameter arrays.
	 */
	public BaseFunction(int priority) {
		super(priority);
		macroState = null;
		name = "";
		syntax = "";
		description = "";
		paramCount = 0;
		paramNames = null;
		paramDescriptions = null;
		paramTypes = null;
		category = "";
	}

	/**
	 * Returns the same text as toString().
	 */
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

	@Override
	public String toString() {
		return name;
	}

	/**
	 * This checks to see if the number of parameters is correct.
	 * @throws EquationException
	 */
	protected void checkParamCount() throws EquationException {
		// Too many arguments also fail here, with the same "Missing parameter" message.
		if (getTokenCount() != paramCount)
			throw new EquationException("Missing parameter for " + name + "()", 1);
	}

	/**
	 * Collects all the passed in parameters.
	 * @return The data of all passed in parameters.
	 */
	protected List<Object> collectParams(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
		throws EquationException
	{
		int nParams = getTokenCount();
		List<Object> values = new ArrayList<>(nParams);
		for (int i = 0; i < nParams; i++) {
			Object[] param = getToken(i).evaluate(topNode, nodeStack, locale, properties);
			// Only the first value of each parameter is kept. Parameters that evaluate to null, or
			// whose first value is null, are not added.
			if (param == null || param[0] == null)
				continue;
			values.add(param[0]);
		}

		return values;
	}

	/**
	 * Convenience method that evaluates the passed-in index parameter, and returns the first value of the corresponding
	 * Object[] result.
	 * @param index The index of the parameter to evaluate.
	 * @return the value of the parameter being evaluated.
	 */
	protected Object evaluateParam(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, int index, ReportProperties properties)
		throws EquationException
	{
		Object[] param = getToken(index).evaluate(topNode, nodeStack, locale, properties);
		// A null result, an empty result or a null first value gives the error text "#N/A" instead
		// of an exception. Other values go through DateTimeValue.normalize.
		if (param == null || param.length < 1 || param[0] == null)
			return "#N/A";
		return DateTimeValue.coerce(param[0]);
	}
}
