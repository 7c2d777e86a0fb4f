package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * EndsWith() returns whether one text string ends with another text string.
 */
public class EndsWithFunction extends MacroFunction {

	public EndsWithFunction() {
		super(1);
		name = "EndsWith";
		syntax = "EndsWith(within_text,final_text)";
		description = "Returns whether one text string ends with another text string.";
		argCount = 2;
		argNames = new String[] {"Within_text","Final_text"};
		argDescriptions = new String[] {"is the full text that is checked.","is the text you verify is at the end."};
		argTypes = new String[] {"text", "text"};
		category = "Text";
	}

	@Override
	public boolean isScalar() {
		return false;
	}


	/**
	 * Get whether the first text ends with the second.
	 * @param topNode the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale language to query with
	 * @param properties the ReportProperties to use
	 * @return TRUE if the first text ends with the second, FALSE if not, or an error value.
	 * @throws EquationException if no parameter is given
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		String targetString;
		String secondaryString;	// the string being looked for
		if (this.operands.size() == 0)
			throw new EquationException("Missing parameter for contains()", 1);

		Object objectStringArray = this.operand(0).evaluate(topNode, nodeStack, locale, properties);
		// A null operand gives the plain string "#N/A", not an array.
		if (objectStringArray == null)
			return "#N/A";
		// Both operands are compared through toString.
		targetString = objectStringArray.toString();

		Object objectStartIndexArray = this.operand(1).evaluate(topNode, nodeStack, locale, properties);
		if (objectStartIndexArray == null)
			return"#N/A";
		secondaryString = objectStartIndexArray.toString();

		// The match is case-sensitive, and an empty second string always gives TRUE.
		return  targetString.endsWith(secondaryString) ? Boolean.TRUE : Boolean.FALSE ;
	}

}
