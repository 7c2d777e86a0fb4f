package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.cell.CellValue;

/**
 * WORKDAY: steps forward from a start date given as numbers, then moves further for each holiday
 * met, and returns a DateTimeValue.
 */
public class WorkdayIntl extends BaseFunction {
    /**
     * Constructor. Sets the number of children up.
     */
    public WorkdayIntl() {
        super(1);

        name = "WORKDAY";
        syntax = "WORKDAY(year,month,day,days,year_holiday1,month_holiday1,day_holiday1,.....)";
        description = "Returns the date after a specified number of workdays with custom weekend parameters.";

        paramCount = 4;
        paramNames = new String[] {"Year", "Month", "Day", "Days", "WeekEnd"};
        paramDescriptions = new String[] {"is the number for the year.",
                "is the number for the month.",
                "is the number for the day.",
                "The number of workdays  after the start_date.",
                "Optional. Indicates the days of the week that are weekend days and are not considered working days."};
        paramTypes = new String[] {"number", "number", "number", "number", "number"};
        category = "Date & Time";
    }

    /**
     * @see net.evsavo.util.macro.function.Token#isConstant()
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    public static int[][] weekendMasks =  {
            new int[0],
            {7,1},
            {1,2},
            {2,3},
            {3,4},
            {4,5},
            {5,6},
            {6,7},
            new int[0],
            new int[0],
            new int[0],
            {1},
            {2},
            {3},
            {4},
            {5},
            {6},
            {7}
    };

    /**
     * Evaluate the method and return an array of the values.
     *
     * @param topNode   topmost node in the bean. If "top" is top="/" then this is what it maps to.
     * @param nodeStack the stack of nodes (names) we descended to get to the current node.
     * @return the array of value returned. This is an array of native / java.lang values (ie- strings, numbers).
     * @throws EquationException if anything goes wrong with processing the token.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], java.util.Locale locale) throws EquationException {
        // Year, month, day and day count are required; fewer than four children throws.
        if (children.size() < 4)
            throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 3; found " + children.size() + ")", 1);

        // Arguments are checked in order. The first one that is not a number returns its CellValue
        // error, and later arguments are never evaluated.
        Object[] objectYearArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        CellValue yearParam = CellValue.of(objectYearArray);
        if(yearParam.getNumber()!= null) {
            Number year = yearParam.getNumber();

            Object[] objectMonthArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
            CellValue monthParam = CellValue.of(objectMonthArray);
            if(monthParam.getNumber() != null) {
                Number month = monthParam.getNumber();

                Object[] objectDayArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
                CellValue dayParam = CellValue.of(objectDayArray);
                if(dayParam.getNumber() != null) {
                    Number day = dayParam.getNumber();

                    Object[] objectDaysArray = getChild(3).evaluateNonEmpty(topNode, nodeStack, locale);
                    CellValue daysParam = CellValue.of(objectDaysArray);
                    if(daysParam.getNumber() != null) {
                        // The day count is truncated to int; zero or a negative count skips the
                        // stepping loop.
                        int numBusinessDays = daysParam.getNumber().intValue();

                        ArrayList<LocalDate> holidays = new ArrayList<>();

                        if(children.size() > 6) {
                            objectYearArray = getChild(4).evaluateNonEmpty(topNode, nodeStack, locale);
                            // In this branch a null, missing or non-number value gives #N/A
                            // instead of a CellValue error.
                            if(objectYearArray == null || objectYearArray[0] == null || !(objectYearArray[0] instanceof Number))
                                return new Object[] {"#N/A"};
                            Number yearH = (Number) objectYearArray[0];

                            objectMonthArray = getChild(5).evaluateNonEmpty(topNode, nodeStack, locale);
                            if(objectMonthArray == null || objectMonthArray[0] == null || !(objectMonthArray[0] instanceof Number))
                                return new Object[] {"#N/A"};
                            Number monthH = (Number) objectMonthArray[0];

                            objectDayArray = getChild(6).evaluateNonEmpty(topNode, nodeStack, locale);
                            if(objectDayArray == null || objectDayArray[0] == null || !(objectDayArray[0] instanceof Number))
                                return new Object[] {"#N/A"};
                            Number dayH = (Number) objectDayArray[0];

                            // Only one holiday date is collected. LocalDate.of throws
                            // DateTimeException for an impossible date such as month 13.
                            LocalDate holidayItem = LocalDate.of(yearH.intValue(), monthH.intValue(), dayH.intValue());
                            holidays.add(holidayItem);
                        }

                        // intValue truncates, so a day of 2.9 becomes 2; an impossible date throws
                        // DateTimeException here.
                        LocalDate cd = LocalDate.of(year.intValue(), month.intValue(), day.intValue());
                        int numNonBusinessDays = 0;
                        // Advances one calendar day per requested workday without checking
                        // weekends, and counts every collected holiday it lands on.
                        for (int i=0; i<numBusinessDays; i++) {
                            cd = cd.plusDays(1);
                            for(int j=0; j<holidays.size(); j++) {
                                if(cd.isEqual(holidays.get(j))) {
                                    numNonBusinessDays++;
                                }
                            }
                        }
                        if (numNonBusinessDays > 0)
                            cd = cd.plusDays(numNonBusinessDays);

                        // The result is midnight UTC of the final date, wrapped as a
                        // DateTimeValue.
                        return new Object[] {new DateTimeValue(cd.atStartOfDay().atZone(ZoneOffset.UTC))};
                    } else return daysParam.getError();
                } else return dayParam.getError();
            } else return monthParam.getError();
        } else return yearParam.getError();

    }
}
