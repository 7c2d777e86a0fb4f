/*
 * Formats axis dates with the label pattern and locale from the axis settings, using
 * NumberFormatter, so date axes show labels as configured. Parsing ignores those settings and uses
 * the default date-time format.
 */
package net.evsavo.chart.jfreechart;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

import net.evsavo.env.TraceException;
import net.evsavo.util.NumberFormatter;

public class AxisDateFormat extends DateFormat {

	/** the user defined information about the axis. */
	private FormatSettings.AxisInfo axisInfo;

	/**
	 * Constructor.
	 */
	public AxisDateFormat(FormatSettings.AxisInfo axisInfo) {
		this.axisInfo = axisInfo;
	}

	//---------------- we must override
	public StringBuffer format(Date date, StringBuffer stringbuffer,
			FieldPosition fieldposition) {
		// Only the text of the formatter's result is appended, and the field position is left
		// unchanged.
		stringbuffer.append(NumberFormatter.format(axisInfo.getLabel(), date, axisInfo.getLocale()).getText());
		return stringbuffer;
	}

	//---------------- we must override
	public Date parse(String s, ParsePosition parseposition) {
		TraceException.trace();
		DateFormat val = DateFormat.getDateTimeInstance();
		return val.parse(s, parseposition);
	}

}
