package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * <p>
 * Implements WEEKDAY function.
 * </p>
 */
public class WeekdayFunction extends MacroFunction {

    /**
     * Default constructor for class.
     */
    public WeekdayFunction() {
        super(1);
        name = "WEEKDAY";
        syntax = "WEEKDAY(year,month,day)";
        description = "Returns a Variant (Integer) containing a whole number representing the day of the week."; 
        paramCount2 = 3;
        paramNames = new String[] {"Year","Month","Day"};
        paramDescriptions = new String[] {"is the number for the year.","is the number for the month.","is the number for the day."};
        paramTypes = new String[] {"number","number","number"};
        category = "Date & Time";
    }


    /**
     * Override to specify this function can be cached.
     *
     * @return true if this function is volitile (ie: the output can change with no parameter changes) which
     * means it cannot be caches.
     */
    @Override
    public boolean isVolatile() {
        // The output depends only on the three numbers, so results can be cached.
        return false;
    }


    /**
     * Bottleneck routine to do the work of a function call.
     *
     * @return the value of this expression. Can be a numeric, a date, or a String.
     * @throws net.evsavo.env.EquationException  if there is a problem evaluating the equation.
     */
    @Override
    Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode, Locale locale) throws EquationException {
        // need exactly three parameters
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for WeekDay() (need 3; found " + arguments.size() + ")", 1);

        Object[] val = getArgument(0).evaluate(xmlNode, listXmlNode, locale);
        // Each argument must evaluate to a Number. Anything else, including null, gives #N/A.
        if (val == null || val[0] == null || !(val[0] instanceof Number)) 
            return new Object[] {"#N/A"};

        Number year = (Number) val[0];
        val = getArgument(1).evaluate(xmlNode, listXmlNode, locale);
        if (val == null || val[0] == null || !(val[0] instanceof Number)) 
            return new Object[] {"#N/A"};

        Number month = (Number) val[0];
        val = getArgument(2).evaluate(xmlNode, listXmlNode, locale);
        if (val == null || val[0] == null || !(val[0] instanceof Number)) 
            return new Object[] {"#N/A"};

        Number day = (Number) val[0];
        // Uses the default time zone and locale, not the locale parameter.
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1. The calendar is lenient, so
        // out-of-range parts roll over: month 13 becomes January of the next year, and day 0
        // becomes the last day of the previous month.
        cal.set(year.intValue(),month.intValue()-1,day.intValue(),0,0,0);

        // Returns 1 for Sunday through 7 for Saturday.
        return new Object[] {cal.get(Calendar.DAY_OF_WEEK) };
    }

}
