package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.util.HashSet;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.cell.CellValue;

/**
 * WORKD.INTL: steps forward from a start date given as numbers, moves further for each weekend day
 * met, and returns a serial date.
 */
public class WorkdIntl extends BaseFunction {
    /**
     * Constructor. Sets the number of children up.
     */
    public WorkdIntl() {
        super(1);

        name = "WORKD.INTL";
        syntax = "WORKD.INTL(year,month,day,days,weekend)";
        description = "Returns the date after a specified number of workdays with custom weekend parameters.";

        paramCount = 3;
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

    /**
     * Indexed by weekend code. Each entry lists day numbers compared with
     * getDayOfWeek().getValue(), where Monday is 1 and Sunday is 7. Empty entries mark codes that
     * are rejected.
     */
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
        // Year, month, day and day count are required. A fifth child picks the weekend code, and
        // children after it are never read.
        if (children.size() < 4)
            throw new EquationException("Invalid number of parameters for WORKDAY.INTL() (need 3; found " + children.size() + ")", 1);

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
                        int numBusinessDays = daysParam.getNumber().intValue();

                        HashSet<Integer> wes = new HashSet<>();

                        if(children.size() > 4) {
                            Object[] objectWEArray = getChild(4).evaluateNonEmpty(topNode, nodeStack, locale);
                            // A missing or non-number weekend code gives #N/A; a fractional code
                            // is truncated.
                            if(objectWEArray == null || objectWEArray[0] == null || !(objectWEArray[0] instanceof Number))
                                return new Object[] {"#N/A"};
                            int weekEnd = ((Number) objectWEArray[0]).intValue();
                            // Negative codes, codes of 18 and above, and codes whose entry is
                            // empty (0 and 8 to 10) give #NUM!.
                            if(weekEnd < 0 || weekEnd >= weekendMasks.length || weekendMasks[weekEnd].length == 0)
                                return new Object[] {"#NUM!"};

                            int[] array = weekendMasks[weekEnd];

                            for(int i=0; i<array.length; i++)
                                wes.add(array[i]);
                        } else {
                            // default weekend days
                            wes.add(1);
                            wes.add(7);
                        }

                        // intValue truncates each part, and LocalDate.of throws DateTimeException
                        // for an impossible date.
                        LocalDate ld = LocalDate.of(year.intValue(), month.intValue(), day.intValue());
                        int numNonBusinessDays = 1;
                        // Moves one calendar day per requested workday. Each weekend day it lands
                        // on raises the count added afterwards instead of lengthening the loop.
                        for (int i=0; i<numBusinessDays; i++) {
                            ld = ld.plusDays(1);

                            if(wes.contains(ld.getDayOfWeek().getValue())) {
                                numNonBusinessDays++;
                            }
                        }
                        if (numNonBusinessDays > 0)
                            ld = ld.plusDays(numNonBusinessDays);

                        // Returns the serial number from DaysFunction rather than a DateTimeValue
                        // as WORKDAY does.
                        return new Object[] {DaysFunction.serialDate(Integer.valueOf(ld.getYear()), Integer.valueOf(ld.getMonth().getValue()), Integer.valueOf(ld.getDayOfMonth()))};
                    } else return daysParam.getError();
                } else return dayParam.getError();
            } else return monthParam.getError();
        } else return yearParam.getError();

    }
}
