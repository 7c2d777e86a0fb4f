/*
 * Finds the date a given number of working days after a start date built from year, month and day
 * arguments, skipping the days marked as weekend. The weekend is either picked by index from
 * weekendPatterns or defaults to days 6 and 7. Day numbers are java.time DayOfWeek values, from 1
 * for Monday to 7 for Sunday. The final date is built through DateFunction.createDate.
 */
package net.evsavo.util.macro.functions;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.param.NumberParam;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A WORKDAY.INTL function instance for the classes of expressions that have functions.
 */
public class WorkdayIntlFunction extends BaseFunction {
	public WorkdayIntlFunction() {
		super(1);
		name = "WORKD.INTL";
		syntax = "WORKD.INTL(year,month,day,days,weekend)";
		description = "Returns the date after a specified number of workdays with custom weekend parameters.";

		paramCount = 3;
		paramNames = new String[]{"Year", "Month", "Day", "Days", "WeekEnd"};
		paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.",
				"is the number for the day.", "The number of workdays  after the start_date.",
				"Optional. Indicates the days of the week that are weekend days and are not considered working days."};
		paramTypes = new String[]{"number", "number", "number", "number", "number"};
		category = "Date & Time";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

    /**
     * Each entry lists the DayOfWeek values treated as weekend for its index; for example, index 1
     * is Saturday and Sunday, index 2 is Sunday and Monday, and index 11 is Sunday only. Empty
     * entries mark indexes that are rejected.
     */
    public static int[][] weekendPatterns = {new int[0],new int[] {6, 7},new int[] {7, 1}, new int[]{1, 2}, new int[]{2, 3}, new int[]{3, 4}, new int[]{4, 5}, new int[]{5, 6},
            new int[0], new int[0], new int[0], new int[]{7}, new int[]{1}, new int[]{2}, new int[]{3}, new int[]{4}, new int[]{5}, new int[]{6}};


    @Override
    Object[]		computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (tokens.size() < 4)
            throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 3; found " + tokens.size() + ")", 1);

        Object[] objectYearArray = getToken2(0).evaluate(topNode, nodeStack, locale, properties);
        // Each numeric argument is parsed by NumberParam, and when no number can be read, its
        // error value becomes the function's result.
        NumberParam yearParam = NumberParam.parse(objectYearArray);
        if (yearParam.getNumber() == null)
            return yearParam.getError();
        Number year = yearParam.getNumber();

        Object[] objectMonthArray = getToken2(1).evaluate(topNode, nodeStack, locale, properties);
        NumberParam monthParam = NumberParam.parse(objectMonthArray);
        if (monthParam.getNumber() == null)
            return monthParam.getError();
        Number month = monthParam.getNumber();

        Object[] objectDayArray = getToken2(2).evaluate(topNode, nodeStack, locale, properties);
        NumberParam dayParam = NumberParam.parse(objectDayArray);
        if (dayParam.getNumber() == null)
            return dayParam.getError();
        Number day = dayParam.getNumber();

        Object[] objectDaysArray = getToken2(3).evaluate(topNode, nodeStack, locale, properties);
        NumberParam daysParam = NumberParam.parse(objectDaysArray);
        if (daysParam.getNumber() == null)
            return daysParam.getError();
        // The day count is truncated by intValue.
        int numBusinessDays = daysParam.getNumber().intValue();

        HashSet<Integer> wes = new HashSet<>();
        if (tokens.size() > 4) {
            Object[] objectWEArray = getToken2(4).evaluate(topNode, nodeStack, locale, properties);
            // A fifth argument that is null or not a number yields #N/A.
            if ((objectWEArray == null) || (objectWEArray[0] == null) || !(objectWEArray[0] instanceof Number))
                return new Object[]{"#N/A"};

            int weekEnd = ((Number)objectWEArray[0]).intValue();
            // An index outside the table, or one whose pattern is empty such as 0 or 8, yields
            // #NUM!.
            if ((weekEnd < 0) || (weekEnd >= weekendPatterns.length) || (weekendPatterns[weekEnd].length == 0))
                return new Object[]{"#NUM!"};

            int[] array = weekendPatterns[weekEnd];
            for (int i = 0; i < array.length; i++)
                wes.add(array[i]);
        }
        else {	// default weekend days when not provided
            wes.add(6);
            wes.add(7);
        }

        // An impossible year, month or day makes LocalDate.of throw a DateTimeException.
        LocalDate ld = LocalDate.of(year.intValue(), month.intValue(), day.intValue());
        int numNonBusinessDays = 0;
        // The start date is never counted. The loop steps one day at a time and advances i only on
        // a working day, so a count of zero or less returns the start date unchanged. Starting on
        // a Friday with 3 days and the default weekend, Saturday and Sunday are skipped and the
        // result is the Wednesday.
        for (int i = 0; i < numBusinessDays; ) {
            ld = ld.plusDays(1);
            if (wes.contains(ld.getDayOfWeek().getValue()))
                numNonBusinessDays++;
            else
                i++;
        }

        return new Object[]{DateFunction.createDate(ld.getYear(), ld.getMonth().getValue(), ld.getDayOfMonth())};
    }

}
