package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the seconds of the given time (hour, minute, and second).
 */
public class SecondFunction extends MacroFunction
{

	/**
	 * Constructs an SecondFunction.
	 */
	public SecondFunction()
	{
		super(1);
        this.name= "SECOND";
        this.syntax = "SECOND(date)";
        this.description = "Returns the seconds of the given time (hour, minute, and second).";
        this.paramCount = 3;
        this.paramNames = new String[] {"date"};
        this.paramDescriptions = new String[] {"is the date to extract the second from."};
        this.paramTypes = new String[] {"number"};
        this.category = "Date & Time";	}
	
	/**
	 * @return true if this function should be evaluated eagerly
	 * (ie call evaluate on all of it's parameters before calling
	 * evaluate on itself)
	 */
	@Override
	public boolean isEvaluatedEagerly()
	{
		return false;
	}

	@Override
	Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// Exactly one parameter is accepted.
		if (parameters.size() != 1)
			throw new EquationException("Invalid number of parameters for Month() (need 1; found " + parameters.size() + ")", 1);
			
		Object objArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		// Only DateTimeValue is accepted; strings and numbers throw rather than being parsed.
		if (!(objArray instanceof DateTimeValue))
			throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);	
			
		DateTimeValue dateTime = (DateTimeValue) objArray;

        // Gives the second of the minute, 0 to 59. Fractions are dropped, so 10:15:42.9 gives 42.
        return dateTime.toOffsetDateTime2().getSecond();
	}


}
