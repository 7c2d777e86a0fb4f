package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * <p>
 * Implements WORKDAY function.
 * </p>
 */
public class WorkdayFunction extends MacroFunction {

    /**
     * Indexed by weekend code, using Calendar day numbers. Entry 0 and entries 8 to 10 are empty,
     * entries 1 to 7 hold two days, and entries 11 to 17 hold one day. For example, entry 2 is
     * Sunday and Monday, and entry 11 is Sunday only.
     */
    public static int[][] weekendMasks = new int[][] {
        //Day 1 = Sunday, 2 = Monday, etc
          new int[0],
          {7, 1},
          {1, 2},
          {2, 3},
          {3, 4},
          {4, 5},
          {5, 6},
          {6, 7},
          {},
          {},
          {},
          {1},
          {2},
          {3},
          {4},
          {5},
          {6},
          {7}
    };

    /**
     * Default constructor for class.
     */
    public WorkdayFunction() {
        super(1);
        name = "WORKDAY";
        syntax = "WORKDAY(year,month,day,days,year_holiday1,month_holiday1,day_holiday1,.....)";
        description = "Returns the date after a specified number of workdays with custom weekend parameters."; 
        paramCount2 = 4;
        paramNames = new String[] {"Year","Month","Day","Days","WeekEnd"};
        paramDescriptions = new String[] {"is the number for the year.","is the number for the month.","is the number for the day.","The number of workdays  after the start_date.","Optional. Indicates the days of the week that are weekend days and are not considered working days."};
        paramTypes = new String[] {"number","number","number","number","number"};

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
        // need at least four parameters
        if (arguments.size() < 4)
            throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 3; found " + arguments.size() + ")", 1);

        // Arguments 0 to 3 are year, month, day and workday count. Each must be a Number, or the
        // result is #N/A.
        Object[] val = getArgument(0).evaluate(xmlNode, listXmlNode, locale);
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
        val = getArgument(3).evaluate(xmlNode, listXmlNode, locale);
        if (val == null || val[0] == null || !(val[0] instanceof Number)) 
            return new Object[] {"#N/A"};

        // The workday count is truncated to an int, so 2.9 becomes 2.
        int numWorkdays = ((Number) val[0]).intValue();
        ArrayList<Calendar> holidays = new ArrayList<Calendar>();
        if(arguments.size() > 6){
            val = getArgument(4).evaluate(xmlNode, listXmlNode, locale);
            if (val == null || val[0] == null || !(val[0] instanceof Number)) 
                return new Object[] {"#N/A"};

            Number holiday_year = (Number) val[0];
            val = getArgument(5).evaluate(xmlNode, listXmlNode, locale);
            if (val == null || val[0] == null || !(val[0] instanceof Number)) 
                return new Object[] {"#N/A"};

            Number holiday_month = (Number) val[0];
            val = getArgument(6).evaluate(xmlNode, listXmlNode, locale);
            if (val == null || val[0] == null || !(val[0] instanceof Number)) 
                return new Object[] {"#N/A"};
            Number holiday_day = (Number) val[0];
            Calendar cal = Calendar.getInstance();
            cal.set(holiday_year.intValue(),holiday_month.intValue()-1,holiday_day.intValue(),0,0,0);
            holidays.add(cal);

        }


        Calendar cal = Calendar.getInstance();
        // The month is made zero-based for Calendar. Overflowing months or days roll forward, so
        // month 14 becomes February of the next year.
        cal.set(year.intValue(),month.intValue()-1,day.intValue(),0,0,0);
        int skipCount = 0;
        for(int i = 0;i < numWorkdays;i++){
            cal.add(Calendar.DATE, 1);
            for(int j = 0;j < holidays.size();j++){
                if(cal.getTime() == holidays.get(j).getTime())
                    skipCount++;
            }
        }
        if(skipCount > 0)
            cal.add(Calendar.DATE, skipCount);
        // Returns a java.util.Date, not a serial day number.
        return new Object[] { cal.getTime()};
    }

}
