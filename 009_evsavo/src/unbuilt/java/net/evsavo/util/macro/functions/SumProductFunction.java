package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.Accumulator;

/**
 * Multiplies corresponding components in the given ranges, and returns the sum of those products.
 * Ex: =SUMPRODUCT(A1:A4,C1:C4)
 */
public class SumProductFunction extends MacroFunction {

    public SumProductFunction() {
        super(1);
        this.name = "SUMPRODUCT";
        this.syntax = this.name + "(range1,range2,...)";
        this.description = "Multiplies corresponding components in the given ranges, and returns the sum of those products.";
        this.paramCount2 = -255;
        this.paramNames = new String[] { "Range" };
        this.paramDescriptions = new String[] { "range1,range2,... are 1 to 255 ranges for which you want the sumProduct." };
        this.paramTypes = new String[] { "Range" };
        this.category = "Math & Trig";
    }
	
	/**
	 * Volatile, so error values in the arguments are passed through to this function.
	 */
	@Override
	public boolean isVolatile()	{	return true;	}

	Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
		EvsavoWrapper.getBooleanProperty("use.decimal");

		int len = 1;
		Number[][] in = new Number[arguments.size()][];
		int lastLen = 0;
		// SUMPRODUCT needs at least one argument.
		if (arguments.size() == 0)
			return new Object[] {"#N/A"};			// range must have at least 1 value
		// ranges must all have the same number of values
		for (int ii = 0; ii < arguments.size(); ii++)
		{
			Expression fn = arguments.get(ii);
			if (!(fn instanceof RangeNode))
			{
				Object[] xx = fn.evaluate(focus, allNodes, locale);
				Number[] num = new Number[xx.length];
				if (xx.length == 0)
					return new Object[] {"#N/A"};			// range must have at least 1 value
				// The first argument fixes the required length; any argument of another length
				// gives #N/A.
				if (lastLen == 0)
					lastLen = xx.length;
				if (xx.length != lastLen)
					return new Object[] {"#N/A"};			// all ranges must be the same size
				for (int yy = 0; yy < xx.length; yy++)
				{
					// Non-numeric entries count as 0, which zeroes the product at that position.
					Object obj = xx[yy];
					if (obj instanceof Number)
						num[yy] = (Number) obj;
					else
						num[yy] = new Long(0);
				}
				in[ii] = num;
			}
		}

		// Multiplies across arguments at each position, then sums: {1,2} and {3,4} give 1*3 + 2*4
		// = 11. Empty (RangeNode) arguments have no row and are skipped.
		Accumulator sum = new Accumulator(0);
		for (int jj = 0; jj < lastLen; jj++)
		{
			Accumulator temp = new Accumulator(1);
			for (int ii = 0; ii < in.length; ii++)
				if (in[ii] != null)
					temp.multiply(in[ii][jj]);
			sum.add(temp.getProduct());
		}

		return new Object[] {sum.getSum()};
	}
}
