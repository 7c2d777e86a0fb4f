package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.numeric.NumberResult;
import net.evsavo.xmlreport.ReportProperties;

/**
 * WORKDAY.INTL macro function.
 */
public class WorkdayIntl extends MacroFunction {

    public WorkdayIntl() {
        super(1);
        name = "WORKD" + ".INTL";
        syntax = name + "(year,month,day,days,weekend)";
        description = "Returns the date after a specified number of workdays with custom weekend parameters.";
        paramCount = 3;
        paramNames = new String[]{"Year", "Month", "Day", "Days", "WeekEnd",};
        paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day.", "The number of workdays  after the start_date.",
                "Optional. Indicates the days of the week that are weekend days and are not considered working days.",};
        paramTypes = new String[]{"number", "number", "number", "number", "number",};
        category = "Date & Time";
    }


    @Override
    public boolean acceptsList() {
        return false;
    }

    // weekend days for each weekend number - an empty entry is an invalid weekend number
    public static int weekendMasks[][] = {new int[]{}, {6, 7}, {7, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, new int[]{}, new int[]{},
            new int[]{}, {7}, {1}, {2}, {3}, {4}, {5}, {6},
    };


    /**
     * Needs year, month, day and days. The weekend number is optional and defaults to the pair 6
     * and 7.
     */
    @Override
    Object calculate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {

        // Fewer than four parameters is a formula error. Bad argument values instead become error
        // values.
        if (parameters.size() < 4)
            throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 3; found " + parameters.size() + ")", 1);

        // year
        Object obj = getParameter(0).evaluate(topNode, nodeStack, locale, properties);
        // An argument that is not a number returns NumberResult's error value as the result
        // instead of throwing.
        NumberResult nnar = NumberResult.of(obj);
        if (nnar.getNumber() == null) {
            // not a number - return its error value
            return nnar.getError();
        }

        Number year = nnar.getNumber();

        // month
        obj = getParameter(1).evaluate(topNode, nodeStack, locale, properties);
        nnar = NumberResult.of(obj);
        if (nnar.getNumber() == null) {
            // not a number - return its error value
            return nnar.getError();
        }

        Number month = nnar.getNumber();

        // day
        obj = getParameter(2).evaluate(topNode, nodeStack, locale, properties);
        nnar = NumberResult.of(obj);
        if (nnar.getNumber() == null) {
            // not a number - return its error value
            return nnar.getError();
        }

        Number day = nnar.getNumber();

        // days
        obj = getParameter(3).evaluate(topNode, nodeStack, locale, properties);
        nnar = NumberResult.of(obj);
        if (nnar.getNumber() == null) {
            // not a number - return its error value
            return nnar.getError();
        }

        // intValue truncates fractional day counts toward zero, e.g. 2.9 becomes 2.
        int numBusinessDays = nnar.getNumber().intValue();

        HashSet<Integer> wes = new HashSet<Integer>();
        if (parameters.size() > 4) {
            // weekend
            obj = getParameter(4).evaluate(topNode, nodeStack, locale, properties);
            // A non-numeric weekend yields #N/A. An out-of-range or unused weekend number yields
            // #NUM!.
            if (!(obj instanceof Number))
                return "#N/A";
            int weekEnd = ((Number) obj).intValue();
            // The valid weekend numbers are 1 to 7 and 11 to 17. 0 and 8 to 10 map to empty
            // entries, and anything above 17 is beyond the table.
            if (weekEnd < 0 || weekEnd >= weekendMasks.length || weekendMasks[weekEnd].length == 0)
                return "#NUM!";
            int s[] = weekendMasks[weekEnd];
            for (int i = 0; i < s.length; i++)
                wes.add(s[i]);
        } else {
            // default: the days of weekend number 1
            wes.add(6);
            wes.add(7);
        }

        // LocalDate.of throws DateTimeException for an out-of-range month or day such as month 13;
        // it does not roll over into the next month or year.
        LocalDate ld = LocalDate.of(year.intValue(), month.intValue(), day.intValue());
        int numNonBusinessDays = 0;
        for (int i = 0; i < numBusinessDays; ) {
            ld = ld.plusDays(1);
            // getDayOfWeek().getValue() numbers Monday 1 through Sunday 7, and those values are
            // matched against the entries in wes.
            if (wes.contains(ld.getDayOfWeek().getValue()))
                numNonBusinessDays++;
            else
                i++;
        }

        // The result is a serial date number, not a date object.
        return DaysFunction.toSerial(Integer.valueOf(ld.getYear()), Integer.valueOf(ld.getMonth().getValue()), Integer.valueOf(ld.getDayOfMonth()));
    }
}
