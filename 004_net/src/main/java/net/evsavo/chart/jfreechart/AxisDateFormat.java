package net.evsavo.chart.jfreechart;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.NumberFormatter;

/**
 * The Axis DateFormat class is a very simple date formatter that overrides everything but the
 * date. It merely grabs the Format string from the ChartFormat.AxisInfo and passes it to
 * NumberFormatter.
 *
 */
public class AxisDateFormat extends DateFormat

{

    //////////////////////////////////////////////

    ///////////////////////////////////////////////

    private ChartFormat.AxisInfo axisInfo;



    ///////////////////////////////////////////////



    public AxisDateFormat(ChartFormat.AxisInfo axisInfo)

    {

        // The axis label serves as the format pattern for every date this formatter prints.
        this.axisInfo = axisInfo;

    }



    ///////////////////////////////////////////////



    /**

     * Formats a date.

     * @param date the date to format

     * @param toAppendTo the StringBuffer to received the date. Cannot be null.

     * @return the StringBuffer with the date added (same value as passed in).

     */

    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)

    {

        // fieldPosition is ignored. The text is appended, and the buffer's earlier content stays
        // in place.
        toAppendTo.append(NumberFormatter.format(axisInfo.getLabel(), date, axisInfo.getLocale()).getText());

        return toAppendTo;

    }



    ///////////////////////////////////////////////



    /**

     * Parse a date text into a date

     * @param source the date text

     * @param pos the position in source to start. On output, the amount actually used

     */

    public Date parse(String source, ParsePosition pos)

    {

        DebugTrap.check();

        // Parsing ignores the axis pattern and uses the default date-time format of the default
        // locale.
        return DateFormat.getDateTimeInstance().parse(source, pos);

    }

}
