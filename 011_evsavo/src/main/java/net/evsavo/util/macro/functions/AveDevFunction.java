/*
 * Computes AVEDEV, the mean of the absolute distances of numeric arguments from their mean, in two
 * passes. The first pass sums and collects every Long or Double value; the second sums each
 * value's distance from the mean. Results stay whole Longs when every input is a Long and each
 * division is exact; otherwise they are doubles.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * AVEDEV: Returns the average of the absolute deviations of data points from their mean.
 *
 */
public class AveDevFunction extends BaseFunction {
	/**
	 * Divisor for both averages; reset at the start of every computeValues call.
	 */
	private int count = 0;
	
	public AveDevFunction() {
		super(1);
		name = "AVEDEV";
		syntax = "AVEDEV(number1,number2,...)";
		description = "Returns the average of the absolute deviations of data points from their mean.";

		paramCount = -255;
		paramNames = new String[] {"Number",};
		paramDescriptions = new String[] {"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
		paramTypes = new String[] {"number"};

		category = "Statistical";
	}

	@Override
	public boolean isVariadic() {
		return true;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		count = 0;
		long lTotal = 0;
		double dTotal = 0;
		boolean isLong = true;
		ArrayList<Number> numberList = new ArrayList<Number>();

		for (int index = 0; index < tokens.size(); index++) {
			Token tok = tokens.get(index);
			if (tok instanceof EmptyToken)
				continue;
			Object[] values = tok.evaluate(topNode, nodeStack, locale, properties);
			for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
				Object value = values[valueIndex];

				Object[] rtn = checkError(value);
				if (rtn != null)
					return rtn;

				// The first Double switches the sum to floating point and carries over the Long
				// total so far. Values that are neither Long nor Double, such as text, are skipped
				// and not counted.
				if (isLong && value instanceof Double) {
					isLong = false;
					dTotal = lTotal;
				}
				if (isLong && value instanceof Long) {
					lTotal += (Long) value;
					numberList.add((Number)value);
					count++;
				} else if (value instanceof Long || value instanceof Double) {
					dTotal += ((Number) value).doubleValue();
					numberList.add((Number)value);
					count++;
				}
			}
		}

		if (count == 0)
			return new Object[] { "#DIV/0!" };

		Number mean = 0.0;
		// For 1, 2, 3 the total 6 divides exactly by 3, so the mean is the Long 2; for 1, 2 the
		// mean is the double 1.5.
		if (isLong) {
			if (lTotal % count == 0)
				mean = lTotal / count;
			else
				mean = ((double) lTotal) / count;
		} else {
			mean = dTotal / count;
		}

		long lres = 0;
		double dres = 0;

		for(int i=0; i<numberList.size(); i+=1){
			
			// The mean's type, not the inputs, decides the arithmetic here, and isLong is reset to
			// match it for the final division. For 1, 2, 3 the deviations are 1 + 0 + 1 = 2, and 2
			// % 3 != 0, so the result is 0.666...
			if(mean instanceof Long){
				lres += Math.abs(numberList.get(i).longValue()- mean.longValue());
				isLong = true;
			}
			else if(mean instanceof Double){
				dres += Math.abs(numberList.get(i).doubleValue()- mean.doubleValue());
				isLong = false;
			}
		}
		
		if (isLong) {
			if (lres % count == 0) {
				return new Object[] { lres / count };
			} else {
				return new Object[] { ((double) lres) / count };
			}
		} else {
			return new Object[] { dres / count };
		}
		
	}

}
