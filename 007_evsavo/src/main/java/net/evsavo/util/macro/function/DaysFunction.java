package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

public class DaysFunction extends BaseFunction{

    public DaysFunction() {
        super(1);
        name = "DAYS";
        syntax = "DAYS(date1, date2)";
        description ="Returns the number day of days between the two given dates";

        paramCount = 2;
        paramNames = new String[]{"Date1", "Date2"};
        paramDescriptions = new String[]{"is the first date .", "is the second date."};
        paramTypes = new String[]{"date", "date"};
        category = "Date & Time";
    }

    /**
     * DAYS can not be pre-evaluated.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluate the DAYS.
     *
     * @param topNode top node. Should be the root of the XML.
     * @param nodeStack the node stack with the last node the one we want to get the fields of.
     * @param locale locale.
     * @return the resulting value
     * @throws EquationException thrown if invalid format
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Exactly two arguments are required.
        if (children.size() != 2)
            throw new EquationException("Invalid number of parameters for Date() (need 2; found " + children.size() + ")", 1);


        Object[] objArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if (objArray.length == 0)
            throw new EquationException("Passed in first value was no data", 4);
        if (!(objArray[0] instanceof DateTimeValue))
            throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);

        DateTimeValue dateTime1= (DateTimeValue) objArray[0];

        objArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if (objArray.length == 0)
            throw new EquationException("Passed in second value was no data", 4);
        if (!(objArray[0] instanceof DateTimeValue))
            throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);

        DateTimeValue dateTime2 = (DateTimeValue) objArray[0];

        // Returns date2 minus date1 in whole days, negative when date2 is earlier. Both are read
        // in UTC, so daylight saving shifts don't affect it. A partial day is dropped, e.g. 1 Jan
        // 18:00 to 2 Jan 06:00 gives 0.
        return new Object[]{ChronoUnit.DAYS.between(dateTime1.toLocalDateTime().atZone(ZoneId.of("UTC")), dateTime2.toLocalDateTime().atZone(ZoneId.of("UTC")))};
    }

    /**
     * Return the serial date of a date in the 1900 date system.
     * @param year1 year
     * @param month1 month
     * @param day1 day
     * @return the serial date
     */
    public static  long serialDate (Number year1,Number month1,Number day1) {
        // java.time has no 1900-02-29 and LocalDate.of would throw, so that date gets serial 60
        // directly.
        if (year1.intValue() == 1900 && month1.intValue() == 2 && day1.intValue() == 29) {

            return 60;
        }


        // Serial 1 is 1900-01-01, which is why one is added after counting days from it.
        LocalDate dateBefore = LocalDate.of(1900, 1, 1);

        // intValue truncates fractions. An invalid month or day throws DateTimeException. Dates
        // before 1900 give zero or negative serials, e.g. 1899-12-31 gives 0.
        LocalDate now = LocalDate.of(year1.intValue(), month1.intValue(), day1.intValue());




        long days = ChronoUnit.DAYS.between(dateBefore, now);

        days = days + 1;

        // skip the non-existent 1900-02-29 of the 1900 date system
        if(days>=60)
            days++;

        return days;

    }


}
