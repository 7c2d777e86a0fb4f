/*
 * UTCNOW() takes no arguments and returns one DateTimeValue for the current instant at offset UTC.
 * The system clock is read on every evaluation, so repeated calls can differ.
 */
package net.evsavo.util.macro.functions;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

public class UtcNowFunction extends BaseFunction {
	public UtcNowFunction() {
		super(1);
		name = "UTCNOW";
		syntax = "UTCNOW()";
		description = "Returns the current UTC date and time.";

		paramCount = 0;
		paramNames = new String[] { };
		paramDescriptions = new String[] { };
		paramTypes = new String[] { };

		category = "Date & Time";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// ZoneOffset.UTC keeps the result independent of the server's time zone.
		return new Object[] {new DateTimeValue(OffsetDateTime.now(ZoneOffset.UTC))};
	}

}
