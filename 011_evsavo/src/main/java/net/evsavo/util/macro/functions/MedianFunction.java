/*
 * Computes the median of every numeric value produced by the argument tokens. Values are gathered
 * from each evaluated argument, an error value ends the evaluation at once, and non-numbers are
 * skipped. The gathered list is then sorted with a NumberMath comparator, and either the middle
 * element or the mean of the two middle elements is returned.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class MedianFunction extends BaseFunction {
	
	/**
	 * Count of numbers gathered, kept on the instance; it is reset to zero at the start of every
	 * computeValues call, so it reflects only the current evaluation.
	 */
	private int count = 0;
	
	public MedianFunction() {
		super(1);
		category = "Statistical";
		name = "MEDIAN";
		syntax = "MEDIAN(number1,number2,...)";
		description = "Returns the median of the given numbers. The median is the number in the middle of a set of numbers.";
		paramCount = -255;
		paramNames = new String[] { "Number" };
		paramDescriptions = new String[] {"number1,number2,... are 1 to 255 numeric arguments for which you want the median."};
		paramTypes = new String[] {"number"};
	}
	
	@Override
	public boolean isVariadic() {
		return true;
	}

	@Override
	Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
		throws EquationException
	{
		Object[] values;
		count = 0;
		ArrayList<Number> vals = new ArrayList<Number>();
		
		for (int i=0;i<tokens.size();i++) {
			Token tok = tokens.get(i);
			// Omitted arguments are recognised here by their EmptyToken type.
			if (tok instanceof EmptyToken)
				continue;
			values = tok.evaluate(topNode,nodeStack,locale,properties);
			for(int i2=0;i2<values.length;i2++)
			{
				Object v = values[i2];
				Object[] rtn = checkError(v);
				if (rtn != null)
					return rtn;
				if (v instanceof Number){         // just ignore any strings.
					vals.add((Number)v);
					count++;
				}
			}
		}

		// If there were no values found.
		if(count == 0)
		return(new Object[]{0});

		// Sorting happens only once at least one number was found; with none, the result is the
		// number 0, not null as in MAX or MIN.
		Collections.sort(vals, new NumberMath.NumberComparator(properties.get("use.decimal").getBoolean()));

		// For five sorted values midF is 2, the third element; for four values it is also 2, and
		// the element at index 1 is paired with it.
		int midF = (count / 2);

		// if count is odd then use the middle element
		if (count%2 != 0) {
			Number element = vals.get(midF);
			return(new Object[]{NumberMath.normalize(element, properties.get("use.decimal").getBoolean())});
		}
		else {
			// Even count example: sorted [1, 2, 3, 4] gives elements 3 and 2, whose sum 5 is
			// divided by 2 with the use.decimal setting.
			Number element = vals.get(midF);
			Number element2 = vals.get((count / 2) - 1);
			return(new Object[]{NumberMath.divide(NumberMath.add(element, element2, properties.get("use.decimal").getBoolean()),Integer.valueOf(2), properties.get("use.decimal").getBoolean())});
		}
	}

}
