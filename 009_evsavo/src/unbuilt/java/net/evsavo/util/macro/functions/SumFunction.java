/*
 * Implements SUM. It evaluates every argument, adds every numeric value among the results, and
 * returns the first error string it meets.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;

/**
 * Adds all the numbers in a range of values.
 * Ex =SUM(G2:G4)
 */
public class SumFunction extends MacroFunction {

    public SumFunction() {
        super(1);
        this.name = "SUM";
        this.syntax = this.name + "(number1,number2,...)";
        this.description = "Adds all the numbers in a range of values.";
        this.paramCount2 = -255;
        this.paramNames = new String[] {"Number"};
        this.paramDescriptions = new String[] {"number1,number2,... are 1 to 255 numbers to sum. Logical values and text are ignored, included if types as arguments"};
        this.paramTypes = new String[] {"number"};
        this.category = "Math & Trig";
    }

    /**
     * Because the function is volatile, arguments that reference invalid data still reach compute
     * as error values, which the loop below returns.
     */
    @Override
	public boolean isVolatile() {
        return true;
    }
	
	Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
        Accumulator sum = new Accumulator(0);

		for (int ii = 0; ii != arguments.size(); ii++)
		{
			Expression fn = arguments.get(ii);
			// Null arguments, RangeNode entries and empty ListNode entries count as empty cells
			// and are skipped.
			if (isMissingArgument(fn))
				continue;			// skip empty cell
			Object[] results = fn.evaluate(focus, allNodes, locale);
			for (int kk = 0; kk != results.length; kk++)
			{
				Object cellVal = results[kk];
				// An error value in any result ends the sum, and that error is returned as the
				// whole result.
				Object[] rc = checkError(cellVal);
				if (rc != null)
					return rc;
				else
				{
					// Values that are not Numbers after filterValue are ignored; if nothing is
					// numeric, the sum stays 0.
					cellVal = TwoArgOperator.filterValue(cellVal);
					if (cellVal instanceof Number)
						sum.add((Number) cellVal);
				}
			}
		}

		return new Object[] {sum.getSum()};
	}
}
