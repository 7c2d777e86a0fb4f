package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * <p>
 * Implements WORKDAY.INTL function.
 * </p>
 */
public class WorkdayIntlFunction extends MacroFunction {

    /**
     * Indexed by the weekend argument, using Calendar day numbers where 1 is Sunday. Entry 1 is
     * Saturday and Sunday, entry 2 is Sunday and Monday, entries 11 to 17 are single days, and
     * entries 0 and 8 to 10 are empty.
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
    public WorkdayIntlFunction() {
        super(1);
        name = "WORKD.INTL";
        syntax = "WORKD.INTL(year,month,day,days,weekend)";
        description = "Returns the date after a specified number of workdays with custom weekend parameters."; 
        paramCount2 = 3;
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
        HashSet<Integer> weekendDays = new HashSet<Integer>();
        if(arguments.size() > 4){
            val = getArgument(4).evaluate(xmlNode, listXmlNode, locale);
            if (val == null || val[0] == null || !(val[0] instanceof Number))
                return new Object[] {"#N/A"};
            int weekendMaskIndex = ((Number) val[0]).intValue();
            // Codes outside the table, and codes whose entry is empty (0, 8, 9, 10), give #NUM!.
            if(weekendMaskIndex < 0 || weekendMaskIndex >= weekendMasks.length || weekendMasks[weekendMaskIndex].length == 0)
                return new Object[] {"#NUM!"};
            int [] mask = weekendMasks[weekendMaskIndex];
            for(int i = 0;i < mask.length;i++)
                weekendDays.add(mask[i]);

        }else{
            // Without a weekend argument, Saturday and Sunday are weekend days, the same as code
            // 1.
            weekendDays.add(Calendar.SUNDAY);
            weekendDays.add(Calendar.SATURDAY);
        }

        Calendar cal = Calendar.getInstance();
        // The month is made zero-based for Calendar. Overflowing months or days roll forward into
        // the next month or year.
        cal.set(year.intValue(),month.intValue()-1,day.intValue(),0,0,0);
        int skipCount = 0;
        for(int i = 0;i < numWorkdays;i++){
            cal.add(Calendar.DATE, 1);
            // DAY_OF_WEEK uses the same numbering as weekendMasks, with 1 for Sunday.
            if(weekendDays.contains(cal.get(Calendar.DAY_OF_WEEK)))
                skipCount++;
        }
        if(skipCount > 0)
            cal.add(Calendar.DATE, skipCount);
        // MONTH is zero-based, so 1 is added back. The result is a serial day number from
        // DaysFunction, not a Date.
        return new Object[] {DaysFunction.serialNumber(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))};
    }

}
