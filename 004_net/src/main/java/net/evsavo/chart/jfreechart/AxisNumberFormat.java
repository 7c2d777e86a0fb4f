package net.evsavo.chart.jfreechart;

import java.text.DecimalFormat;
import java.text.FieldPosition;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.NumberFormatter;

/**
 * The Axis Number Format class is a very simple number formatter that overrides everything but the
 * number. It merely grabs the Format string from the ChartFormat.AxisInfo and passes it to
 * NumberFormatter.
 *
 */
public class AxisNumberFormat extends DecimalFormat

{

    //////////////////////////////////////////////

    ///////////////////////////////////////////////

    private ChartFormat.AxisInfo axisInfo;



    ///////////////////////////////////////////////



    public AxisNumberFormat(ChartFormat.AxisInfo axisInfo)

    {

        // Only the two format overrides below use axisInfo. Any other DecimalFormat behaviour uses
        // the default pattern set up here.
        super();

        this.axisInfo = axisInfo;

    }



    ///////////////////////////////////////////////



    /**

     * Formats a number.

     * @param number the number to format

     * @param toAppendTo the StringBuffer to received the number. Cannot be null.

     * @return the StringBuffer with the number added (same value as passed in).

     */

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)

    {

        // A tick style other than 1 acts as a divisor. With a tick style of 1000, 25000 is printed
        // as 25 through the label pattern.
        if (axisInfo.getTickStyle() != 1)

            number /= axisInfo.getTickStyle();

        toAppendTo.append(NumberFormatter.format(axisInfo.getLabel(), new Double(number), axisInfo.getLocale()).getText());

        return toAppendTo;

    }



    /**

     * Formats a number.

     * @param number the number to format

     * @param toAppendTo the StringBuffer to received the number. Cannot be null.

     * @return the StringBuffer with the number added (same value as passed in).

     */

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)

    {

        DebugTrap.checkIf(axisInfo.getTickStyle() == 1);

        DebugTrap.checkIf(axisInfo.getTickStyle() != 1);

        if (axisInfo.getTickStyle() != 1)

            return format((double)number, toAppendTo, pos);

        // With no scaling, the value is passed as a Long, so the label pattern receives an integer
        // rather than a double.
        toAppendTo.append(NumberFormatter.format(axisInfo.getLabel(), new Long(number), axisInfo.getLocale()).getText());

        return toAppendTo;

    }



}
