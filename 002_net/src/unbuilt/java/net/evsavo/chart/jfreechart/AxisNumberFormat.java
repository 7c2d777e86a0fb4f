/*
 * A DecimalFormat for number axes whose output comes from NumberFormatter, using the axis label
 * pattern and locale, instead of from DecimalFormat's own pattern. Values are first divided by the
 * axis scale, and long values take the double path whenever a scale other than 1 is set.
 */
package net.evsavo.chart.jfreechart;

import java.text.DecimalFormat;
import java.text.FieldPosition;

import net.evsavo.env.TraceException;
import net.evsavo.util.NumberFormatter;

public class AxisNumberFormat extends DecimalFormat {

	/** the user defined information about the axis. */
	private FormatSettings.AxisInfo axisInfo;

	/**
	 * Constructor.
	 */
	public AxisNumberFormat(FormatSettings.AxisInfo axisInfo) {
		this.axisInfo = axisInfo;
	}

	//---------------- we must override - used when drawing labels
	public StringBuffer format (double num, StringBuffer stringbuffer, FieldPosition fieldposition) {
		// A scale of 1 leaves the value alone. For example, a scale of 1000 turns 2500000 into
		// 2500 before it is formatted.
		if (axisInfo.getScale() != 1)
			num /= axisInfo.getScale();
		stringbuffer.append(NumberFormatter.format(axisInfo.getLabel(), new Double(num), axisInfo.getLocale()).getText());
		return stringbuffer;
	}

	//---------------- we must override - used when drawing labels
	public StringBuffer format (long num, StringBuffer stringbuffer, FieldPosition fieldposition) {
		TraceException.traceIf(axisInfo.getScale() == 1);
		TraceException.traceIf(axisInfo.getScale() != 1);
		// Scaled long values go through the double method because the division can leave a
		// fraction, while unscaled ones are formatted as a Long.
		if (axisInfo.getScale() != 1)
			return format((double)num, stringbuffer, fieldposition);
		stringbuffer.append(NumberFormatter.format(axisInfo.getLabel(), new Long(num), axisInfo.getLocale()).getText());
		return stringbuffer;
	}

}
