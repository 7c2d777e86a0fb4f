/*
 * Computes the fraction of a year between two dates as a whole-day count divided by a year length
 * chosen by an optional third basis argument. Both date arguments must already evaluate to
 * DateTimeValue objects. They are read as local date-times placed in UTC, so the day count is not
 * shifted by time-zone rules.
 */
package net.evsavo.util.macro.functions;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A YearFrac function instance for the classes of expressions that have functions.
 */
public class YearFracFunction extends BaseFunction {
	public YearFracFunction() {
		super(1);
		name = "YEARFRAC";
		syntax = "YEARFRAC(date1, date2)";
		description = "Returns the fraction of the year represented by the number of whole days between two dates.";

		paramCount = 6;
        paramNames = new String[]{ "Date1", "Date2"};
        paramDescriptions = new String[]{"is the first date .", "is the second date."};
        paramTypes = new String[]{"date", "date"};
		category = "Date & Time";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() != 2 && tokens.size() != 3)
			throw new EquationException("Invalid number of parameters for Date() (need 2; found " + tokens.size() + ")", 1);

		Object[] objArray;
		objArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		// An operand that yields no values fails with code 4, and a value of any other type,
		// including null, fails with code 1 and names its class.
		if (objArray.length == 0)
			throw new EquationException("Passed in first value was no data", 4);
		if (!(objArray[0] instanceof DateTimeValue))
			throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
		DateTimeValue dateTime1 = (DateTimeValue)objArray[0];

		objArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
		if (objArray.length == 0)
			throw new EquationException("Passed in second value was no data", 4);
		if (!(objArray[0] instanceof DateTimeValue))
			throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
		DateTimeValue dateTime2 = (DateTimeValue)objArray[0];

        final ZonedDateTime from = dateTime1.toLocalDateTime().atZone( ZoneId.of( "UTC" ) );
        final ZonedDateTime to= dateTime2.toLocalDateTime().atZone( ZoneId.of( "UTC" ) );
        // Only whole days are counted, so a partial day is dropped, and the count is negative when
        // the second date is earlier than the first.
        long ndays = ChronoUnit.DAYS.between( from, to );

        int type = 0;
        if (tokens.size() == 3) {
            Object[] objectYearArray1 = getToken(2).evaluate(topNode, nodeStack, locale, properties);
            // A third argument that is null or not a number yields #N/A instead of an exception; a
            // numeric basis is truncated by intValue.
            if ((objectYearArray1 == null) || (objectYearArray1[0] == null) || !(objectYearArray1[0] instanceof Number))
                return new Object[]{"#N/A"};

            Number basis = (Number) objectYearArray1[0];
            type = basis.intValue();
        }

        // Basis 3 uses 365 days. Basis 1 uses 366 when the first date falls in a leap year and 365
        // otherwise. Every other value, including the default 0, uses 360. For example, a 182-day
        // span starting in a leap year gives 182/366 ≈ 0.497 under basis 1 and 182/360 ≈ 0.506
        // under basis 0.
        double base = 360;
        if (type == 3)
            base = 365;
        else if (type == 1)
            if (from.toLocalDate().isLeapYear())
                base = 366;
            else
                base = 365;

        return new Object[] {NumberMath.divide(ndays, base, properties.get("use.decimal").getBoolean())};
    }

}
