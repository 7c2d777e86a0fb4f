/*
 * Implements the DATE(year, month, day) formula: it checks there are exactly three argument nodes,
 * then evaluates them one by one and wraps each result in a CellValue. If an argument is not a
 * number, its CellValue's error array is returned at once and the later arguments are never
 * evaluated. Once all three are numbers, they are truncated to ints and turned into a
 * DateTimeValue at midnight UTC.
 */
package net.evsavo.util.macro.function;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.cell.CellValue;
import net.evsavo.util.datetime.JavaTimeConverter;
import net.evsavo.util.datetime.DateTimeValue;

public class DateFunction extends BaseFunction {

        public DateFunction() {
            super(1);
            name = "DATE";
            syntax = "DATE(year,month,day)";
            description = "Returns the date of the given year, month, and day.";

            paramCount = 3;
            paramNames = new String[] {"Year", "Month", "Day"};
            paramDescriptions = new String[] {"is the number for the year.", "is the number for the month.","is the number for the day.",};
            paramTypes = new String[] {"number", "number", "number"};
            category = "Date & Time";
        }

        /**
         * DATE can not be pre-evaluated.
         */
        @Override
        public boolean isConstant() {
            return false;
        }

        /**
         * Evaluate the DATE.
         *
         * @param topNode top node. Should be the root of the XML.
         * @param nodeStack the node stack with the last node the one we want to get the fields of.
         * @param locale locale.
         * @return the resulting value
         * @throws EquationException thrown if invalid format
         */
        @Override
        Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
            // A wrong argument count is raised as an exception rather than returned as an error
            // value.
            if (children.size() != 3)
                throw new EquationException("Invalid number of parameters for Date() (need 3; found " + children.size() + ")", 1);


            // Arguments are evaluated lazily in order: month is only evaluated once year is known
            // to be a number, and day only once month is.
            Object[] objectYearArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
            final CellValue yearParam = CellValue.of(objectYearArray);
            // The getNumber call runs CellValue's type check; on failure it returns null and
            // leaves #N/A in the error array returned at the end of this branch.
            if(yearParam.getNumber()!= null) {
                Number year = yearParam.getNumber();

                Object[] objectMonthArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
                final CellValue monthParam = CellValue.of(objectMonthArray);
                if (monthParam.getNumber() != null) {
                    Number month = monthParam.getNumber();

                    Object[] objectDayArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
                    final CellValue dayParam = CellValue.of(objectDayArray);
                    if (dayParam.getNumber() != null) {
                        Number day = dayParam.getNumber();


                        // intValue drops any fraction, so DATE(2024.9, 3.2, 15.7) is built from
                        // year 2024, month 3, day 15.
                        ZonedDateTime zdt = JavaTimeConverter.zonedDateTimeOf(year.intValue(), month.intValue(), day.intValue(), 0, 0, 0, ZoneOffset.UTC);
                        return new Object[]{new DateTimeValue(zdt)};
                    } else {
                        return dayParam.getError();
                    }
                } else {
                    return monthParam.getError();
                }
            }else{
                return yearParam.getError();
            }


        }
}
