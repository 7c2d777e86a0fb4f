package net.evsavo.util.macro.function;

import java.time.DateTimeException;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class DateValueFunction extends BaseFunction{

        public DateValueFunction() {
            super(1);
            name = "DATEVALUE";
            syntax = "DATEVALUE(year,month,day)";
            description = "Returns the Serial number of the given date defined by the given year, month and day, using the 1900 date system.";

            paramCount = 3;
            paramNames = new String[]{"Year", "Month", "Day"};
            paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day."};
            paramTypes = new String[]{"number", "number", "number"};
            category = "Date & Time";
        }

        /**
         * DATEVALUE can not be pre-evaluated.
         */
        @Override
        public boolean isConstant() {
            return false;
        }

        /**
         * Evaluate the DATEVALUE.
         *
         * @param topNode   top node. Should be the root of the XML.
         * @param nodeStack the node stack with the last node the one we want to get the fields of.
         * @param locale    locale.
         * @return the resulting value
         * @throws EquationException thrown if invalid format
         */
        @Override
        Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
            if (children.size() != 3)
                throw new EquationException("Invalid number of parameters for DateValue() (need 3; found " + children.size() + ")", 1);


            Object[] objectYearArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
            // A missing or non-numeric argument gives #N/A immediately, and the later arguments
            // are not evaluated.
            if (objectYearArray == null || objectYearArray[0] == null || !(objectYearArray[0] instanceof Number))
                return new Object[]{"#N/A"};
            Number year = (Number) objectYearArray[0];

            Object[] objectMonthArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
            if (objectMonthArray == null || objectMonthArray[0] == null || !(objectMonthArray[0] instanceof Number))
                return new Object[]{"#N/A"};
            Number month = (Number) objectMonthArray[0];

            Object[] objectDayArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
            if (objectDayArray == null || objectDayArray[0] == null || !(objectDayArray[0] instanceof Number))
                return new Object[]{"#N/A"};
            Number day = (Number) objectDayArray[0];

            // Uses longValue, so 0.5 counts as 0 and gives #NUM!. A month over 12 or a day past
            // the month's end passes this check; the DateTimeException from serialDate then
            // gives #NUM!.
            if (year.longValue() < 1900 || month.longValue() <= 0 || day.longValue() <= 0)
                return new Object[]{"#NUM!"};

            // For example, 1900-01-01 gives 1, 1900-02-28 gives 59, 1900-02-29 gives 60 and
            // 1900-03-01 gives 61.
            long serialdate;
            try {
                serialdate = DaysFunction.serialDate(year, month, day);
            } catch (DateTimeException e) {
                return new Object[]{"#NUM!"};
            }


            // The serial is returned as a boxed Long.
            return new Object[]{serialdate};
        }
}
