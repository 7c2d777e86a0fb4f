package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Assertions;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A custom function that removes duplicate values from an array.
 */
public class DistinctFunction extends MacroFunction {
	public DistinctFunction() {
		super(1);
		name = "DISTINCT";
		syntax = "DISTINCT(sourceArray)";
		description = "Returns an array identical to the passed in array except duplicate values have been removed.";
		argCount = 1;
		argNames = new String[] {"sourceArray"};
		argDescriptions = new String[] {"The array to remove duplicate values from."};
		argTypes = new String[] {"Object []"};
		category = "Custom";
		// The result is always an array, including the single-value fallback below.
		returnsArray = true;
	}

	@Override
	public boolean isScalar() {
		return true;
	}

	/**
	 * Get the values of the passed in array with duplicates removed.
	 *
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return an array of the distinct values.
	 * @throws EquationException if the parameter count is wrong
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (this.operands.size() != 1)
			throw new EquationException("Missing parameter for Distinct()", 1);

		Object source = operand(0).evaluateRaw(topNode, nodeStack, locale, properties);
		if (source.getClass().isArray()) {
			List<Object> arr = new ArrayList<>();
			// The first occurrence is kept and order is preserved, so {1,2,1,3} gives {1,2,3}.
			// Items are compared with equals, so Integer 1 and Double 1.0 both stay.
			for (Object item : (Object[]) source) {
				boolean alreadyHaveIt = false;
				for (Object arrOn : arr) {
					if (arrOn == null ? item == null : arrOn.equals(item)) {
						alreadyHaveIt = true;
						break;
					}
				}
				if (!alreadyHaveIt)
					arr.add(item);
			}

			return arr.toArray();
		}
		
		Assertions.check();	// should not be reached: evaluateRaw is expected to return an array
		if (source instanceof Object[])
			return source;
		// A non-array value is wrapped so callers still receive an array.
		return new Object[] {source};
	}
}
