package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * <p>
 * Implements WEEKNUM() function.
 * </p>
 */
public class WeeknumFunction extends MacroFunction {

    /**
     * Default constructor for class.
     */
    public WeeknumFunction() {
        super(1);
        name = "WEEKNUM";
        syntax = "WEEKNUM(year,month,day)";
        description = "Returns the week number of a specific date."; 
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
        return false;
    }


    /**
     * Bottleneck routine to do the work of a function call.
     *
     * @param xmlNode one node in the array for us to work on.
     * @param listXmlNode the entire array we are working on.
     * @param locale  the locale of the daemon/end user.
     * @return the value. Can be a numeric, a date, or a String.
     * @throws net.evsavo.env.EquationException  if there is a problem evaluating the equation.
     */
    @Override
    Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode, Locale locale) throws EquationException {
        // need exactly three parameters
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for WeekNum() (need 3; found " + arguments.size() + ")", 1);

        Object[] val = getArgument(0).evaluate(xmlNode, listXmlNode, locale);
        // Null or non-numeric arguments give #N/A rather than an exception.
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
        // The instance uses the given locale, which fixes the first day of the week and the
        // minimal days in week one, so the week number follows the daemon/end user's locale.
        Calendar cal = locale == null ? Calendar.getInstance() : Calendar.getInstance(locale);
        // The month is made zero-based for Calendar. Out-of-range values roll into neighbouring
        // months or years.
        cal.set(year.intValue(),month.intValue()-1,day.intValue(),0,0,0);
        // WEEK_OF_YEAR can give 1 for the last days of December when they fall in the first week
        // of the next year.
        return new Object[] { cal.get(Calendar.WEEK_OF_YEAR) };
    }

}
