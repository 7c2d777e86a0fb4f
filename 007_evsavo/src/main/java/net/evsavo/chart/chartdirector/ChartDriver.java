package net.evsavo.chart.chartdirector;

import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.evsavo.env.ChartBitmaps;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.Axis;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.number.NumberFormatter;
import net.evsavo.format.number.Color2;
import net.evsavo.util.DateConverter;
import net.evsavo.util.StringUtil;
import net.evsavo.util.ValueFormatter;

import org.apache.log4j.Logger;

/**
 * Base class for the drivers that put a chartML graph node into a ChartDirector chart, with static helpers for them.
 */
public abstract class ChartDriver {

    public static Logger log = Logger.getLogger(ChartDriver.class);

    /**
     * The supported chart types.
     */
    static private final ArrayList supportedChartTypes = new ArrayList();

    static {
        // These are chartML element names and must match the branches in create(); a name listed
        // here but not handled there makes create() throw IllegalArgumentException.
        ChartDriver.supportedChartTypes.add("barChart");
        ChartDriver.supportedChartTypes.add("lineChart");
        ChartDriver.supportedChartTypes.add("areaChart");
        ChartDriver.supportedChartTypes.add("scatterChart");
        ChartDriver.supportedChartTypes.add("bubbleChart");
    }

    /**
     * return true if the given chart type is supported. Not all chartML charts are.
     *
     * @param graph the chartML element name of the chart.
     * @return true if a driver exists for this chart type.
     */
    public static boolean isSupportedChartType(final String graph) {
        return ChartDriver.supportedChartTypes.contains(graph);
    }


    /**
     * Given a ChartNode (from the chartml), determine the driver type and create an instance of it; this
     * driver is responsible for taking its appropriate raw data and parameters and
     * putting it into the chart.
     *
     * @param graph      a node from the chartml we're rendering.
     * @param baseDriver context, including a reference to the data fetcher.
     * @return the appropriate driver for that graph node.
     * @throws IllegalArgumentException if the chart type is not supported.
     */
    public static ChartDriver create(final ChartProps graph, final XYChartDriver baseDriver) throws IllegalArgumentException {
        // scatterChart and bubbleChart share one driver; any other element name falls through to
        // the exception.
        if ("barChart".equals(graph.getChartType()))
            return new BarChartRenderer(graph, baseDriver);
        if ("lineChart".equals(graph.getChartType()))
            return new LineGraph(graph, baseDriver);
        if ("areaChart".equals(graph.getChartType()))
            return new AreaChartDriver(graph, baseDriver);
        if ("scatterChart".equals(graph.getChartType()) || "bubbleChart".equals(graph.getChartType()))
            return new XYLineLayerDriver(graph, baseDriver);
        throw new IllegalArgumentException("Not a supported chart element.");
    }

    /**
     * The chartML graph node this driver renders.
     */
    protected ChartProps graph;

    /**
     * The driver for the chartml.
     */
    protected XYChartDriver baseDriver;

    /**
     * Called by subclasses to initialize the base class fields.
     *
     * @param graph      the chartML data to render.
     * @param baseDriver the driver for the data.
     */
    protected ChartDriver(final ChartProps graph, final XYChartDriver baseDriver) {
        this.graph = graph;
        this.baseDriver = baseDriver;
    }

    /**
     * Fetch array of the x values, applying it to the right axis, etc.
     *
     * @param driver        The layer driver with the chartML data the x values are from.
     * @param chart         The chart to apply the values to the axes of.
     * @param layer         The layer to apply the values to.
     * @param chartml       The chartML.
     * @param xVals         The x values.
     * @return an array of Dates, etc. for the x values.
     */
    protected static Date[] applyDateValues(final ChartDriver driver, final XYChart chart, final Layer layer, final ChartML chartml, final ArrayList xVals) {
        // A continuous axis places the dates on the layer as real time positions; otherwise each
        // date becomes a text label at its category slot.
        final boolean isContinuous = chartml.getXYChartProps().getHorzAxBot().isContinuous();

        // Each value is converted and cast to Date, so a value that does not unbox to a Date fails
        // here with ClassCastException.
        final Date[] xValsDateArr = new Date[xVals.size()];
        for (int i = 0; i < xVals.size(); i++)
            xValsDateArr[i] = (Date) EvsavoWrapper.unbox(DateConverter.toDateValue(xVals.get(i)));

        // A single date is labelled like a category even on a continuous axis, since one point
        // spans no time range to scale over.
        if (!isContinuous || xVals.size() == 1) {
            if (chartml.getXYChartProps().getHorzAxBot().hasNumFmt()) {
                final String formatCode = chartml.getXYChartProps().getHorzAxBot().getNumFmt().getFormatCode();
                final NumberFormatter formatCodeParser = new NumberFormatter(formatCode);
                final String[] dateLabels = new String[xValsDateArr.length];
                for (int i = 0; i < xValsDateArr.length; i++) {
                    final Color2 formatResult = formatCodeParser.format(xValsDateArr[i]);
                    // The format's color, when present, is prefixed as ChartDirector markup so
                    // that label is drawn in that color.
                    String colorPart = "";
                    if (formatResult.getHexValue() != null)
                        colorPart = "<*color= " + formatResult.getHexValue() + "*>";
                    dateLabels[i] = colorPart + formatResult.getLabel();
                }
                chart.xAxis().setLabels(dateLabels);
            } else
                ChartBitmaps.setXAxisDateLabels(chart, xValsDateArr);
        } else {
            ChartBitmaps.setLayerXDates(layer, xValsDateArr);
            // In this branch the size is never 1, so this only skips an empty list, which has no
            // gap to measure.
            if (xValsDateArr.length > 1) {
                if (driver instanceof BarChartRenderer) {
                    // the shortest gap between two dates as a part of the whole date range.
                    final long[] times = new long[xValsDateArr.length];
                    for (int i = 0; i < times.length; i++)
                        times[i] = xValsDateArr[i].getTime();
                    Arrays.sort(times);
                    long shortest = Long.MAX_VALUE;
                    // Adjacent pairs in date order.
                    for (int i = 0; i < times.length - 1; i++) {
                        final long dist = times[i + 1] - times[i];
                        if (dist < shortest)
                            shortest = dist;
                    }
                    final long range = times[times.length - 1] - times[0];
                    // Dates on days 0, 1 and 3 give shortest 1 day and range 3 days, so percentage
                    // is about 0.333.
                    if (range > 0) {
                        final double percentage = (double) shortest / (double) range;
                        driver.baseDriver.setAutoScaleRange(percentage);
                    }
                }
            }
        }
        return xValsDateArr;
    }

    /**
     * Apply the axis' date scale overrides to the chart's x axis.
     *
     * @param chart    the x axis will be this edited.
     * @param indAx    the axis with the scale overrides to apply.
     * @param dates    the list of dates applied to the x axis (the original data)
     */
    protected static void applyTimeScale(final XYChart chart, final Axis indAx, final Date[] dates) {
        // Without overrides the x axis keeps the scale ChartDirector picks from the data.
        if (!indAx.hasScaleOverrides())
            return;

        Date dStart;
        Date dEnd;
        // With no min or max, the data's first and last dates bound the axis; dates must be
        // non-empty here.
        if (!indAx.hasMinValue() && !indAx.hasMaxValue()) {
            dStart = dates[0];
            dEnd = dates[dates.length - 1];
        } else if (indAx.hasMinValue() && indAx.hasMaxValue()) {
            dStart = ValueFormatter.toDate(indAx.getMinValue());
            dEnd = ValueFormatter.toDate(indAx.getMaxValue());
        } else if (indAx.hasMinValue()) {
            // With only a minimum, the gap between the minimum and the first date is mirrored
            // after the last date. Data on days 10 to 20 with a minimum of day 8 gives diff 2 days
            // and an end of day 22.
            dStart = ValueFormatter.toDate(indAx.getMinValue());

            // we have to work in java Calendar dates to get our
            // offsets and since the data is in java Date format we have
            // to do these conversions...
            final Calendar cStart = new GregorianCalendar();
            cStart.setTime(dStart);
            final Calendar cFirst = new GregorianCalendar();
            cFirst.setTime(dates[0]);
            final long diff = cFirst.getTimeInMillis() - cStart.getTimeInMillis();
            final Calendar cEnd = new GregorianCalendar();
            cEnd.setTime(dates[dates.length - 1]);
            // The offset is added in whole seconds as an int, so any milliseconds in diff are
            // dropped.
            cEnd.add(Calendar.SECOND, (int) (diff / 1000));
            dEnd = cEnd.getTime();
        } else {
            // With only a maximum, the gap after the last date is mirrored before the first date.
            // Data on days 10 to 20 with a maximum of day 22 gives diff -12 days and a start of
            // day 20 - 12 = day 8. cLast holds the first date, not the last.
            dEnd = ValueFormatter.toDate(indAx.getMaxValue());

            // we have to work in java Calendar dates to get our
            // offsets and since the data is in java Date format we have
            // to do these conversions...
            final Calendar cEnd = new GregorianCalendar();
            cEnd.setTime(dEnd);
            final Calendar cLast = new GregorianCalendar();
            cLast.setTime(dates[0]);
            final long diff = cLast.getTimeInMillis() - cEnd.getTimeInMillis();
            final Calendar cStart = new GregorianCalendar();
            cStart.setTime(dates[dates.length - 1]);
            cStart.add(Calendar.SECOND, (int) (diff / 1000));
            dStart = cStart.getTime();
        }

        // Increments are in seconds and stay 0 when no unit is set or the unit name is not
        // recognised. The unit count is truncated to int, so 1.5 days counts as 1 day.
        double majorInc = 0;
        if (indAx.hasMajorUnit()) {
            final int majorUnit = (int) indAx.getMajorUnit().doubleValue();
            if ("seconds".equals(indAx.getMajorTimeUnit()))
                majorInc = majorUnit;
            else if ("minutes".equals(indAx.getMajorTimeUnit()))
                majorInc = majorUnit * 60;
            else if ("hours".equals(indAx.getMajorTimeUnit()))
                majorInc = majorUnit * 60 * 60;
            else if ("days".equals(indAx.getMajorTimeUnit()))
                majorInc = majorUnit * 24 * 60 * 60;
            else if ("months".equals(indAx.getMajorTimeUnit()))
                majorInc = majorUnit * 30 * 24 * 60 * 60;
            else if ("years".equals(indAx.getMajorTimeUnit()))
                majorInc = majorUnit * 12 * 30 * 24 * 60 * 60;
        }

        // Same conversion as the major unit: months count as 30 days and years as 360 days, so 1
        // month gives 2592000.
        double minorInc = 0;
        if (indAx.hasMinorUnit()) {
            final int minorUnit = (int) indAx.getMinorUnit().doubleValue();
            if ("seconds".equals(indAx.getMinorTimeUnit()))
                minorInc = minorUnit;
            else if ("minutes".equals(indAx.getMinorTimeUnit()))
                minorInc = minorUnit * 60;
            else if ("hours".equals(indAx.getMinorTimeUnit()))
                minorInc = minorUnit * 60 * 60;
            else if ("days".equals(indAx.getMinorTimeUnit()))
                minorInc = minorUnit * 24 * 60 * 60;
            else if ("months".equals(indAx.getMinorTimeUnit()))
                minorInc = minorUnit * 30 * 24 * 60 * 60;
            else if ("years".equals(indAx.getMinorTimeUnit()))
                minorInc = minorUnit * 12 * 30 * 24 * 60 * 60;
        }

        ChartBitmaps.setAxisDateScale(chart.xAxis(), dStart, dEnd, majorInc, minorInc);
    }

    /**
     * the chartML strings for duration values.
     */
    private static String[] timeUnitNames = {"seconds", "minutes", "hours", "days", "months", "years"};

    /**
     * The seconds multiplier for each type of duration.
     */
    private static long[] timeUnitSeconds = {1, 60, 60 * 60, 60 * 60 * 24, 60 * 60 * 24 * 30, 60 * 60 * 24 * 30 * 12};

    /**
     * Convert a string duration value (when date-typed) to a double value in seconds.
     *
     * @param num note this is the value with unit (such as 499seconds).
     * @return the value represented in that unit of time but converted to seconds.
     */
    public static Double parseTimeSpan(String num) {
        // A recognised suffix is stripped and sets the multiplier; with no suffix the number is
        // taken as seconds. "499seconds" gives 499.0 and "2days" gives 172800.0. num must not be
        // null, because only NumberFormatException is caught.
        try {
            long multiplyBy = 1;
            for (int unitOn = 0; unitOn < ChartDriver.timeUnitNames.length; unitOn++)
                if (num.endsWith(ChartDriver.timeUnitNames[unitOn])) {
                    multiplyBy = ChartDriver.timeUnitSeconds[unitOn];
                    num = num.substring(0, num.length() - ChartDriver.timeUnitNames[unitOn].length());
                    break;
                }

            // Anything left that is not numeric, such as "3weeks", gives null rather than an
            // exception.
            if (!StringUtil.isNumeric(num))
                return null;
            return Double.parseDouble(num) * multiplyBy;
        } catch (final NumberFormatException e) {
            // A parse failure is logged and also gives null, so callers see one failure value.
            Checks.fail();
            return null;
        }
    }

    /**
     * Create the data label style and format for a layer from the data label properties.
     *
     * @param dlblProps         the properties for the datalabel.
     * @param layer             The layer the data labels will be displayed on.
     * @param dpiScaleFactor    the scale factor for the current image size.
     * @param isBarOrientation  true if this is for a bar chart, else false.
     * @return the new data label, ready to use, or null if no label is shown.
     */
    protected static TextBox createDataLabel(final DataLabelProps dlblProps, final Layer layer, final double dpiScaleFactor, final boolean isBarOrientation) {
        // null means no labels, and the layer is left untouched.
        if ((dlblProps == null) || !dlblProps.isShowSomething())
            return null;

        TextBox tbDataLabel;
        // 10 point Calibri is used unless the default text properties supply a size or typeface.
        double dlblFontSz = 10;
        String dlblTypeface = "Calibri";

        String sFontSz = null;
        String sTypeface = null;
        if (dlblProps.hasDefTxProps()) {
            final TextProperties textProps = dlblProps.getTextProperties();

            if (sFontSz == null) {
                sFontSz = textProps.getRunProperties().getFontSize();
                if (sFontSz != null)
                    dlblFontSz = ChartUnits.parseFontSize(sFontSz);
            }

            if (sTypeface == null) {
                sTypeface = textProps.getRunProperties().getTypeface().getValue();
                if (sTypeface != null)
                    dlblTypeface = sTypeface;
            }
        }

        // alignments are ChartDirector alignment codes.
        boolean isOutEndDlbl = false;
        // Each position calls setDataLabelStyle with the font size scaled by dpiScaleFactor, so
        // labels keep their point size at any image dpi. inEnd keeps ChartDirector's default
        // alignment.
        if ("ctr".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(ChartDirector.Chart.Center);
        } else if ("inBase".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            if (isBarOrientation)
                tbDataLabel.setAlignment(ChartDirector.Chart.Left);
            else
                tbDataLabel.setAlignment(ChartDirector.Chart.BottomCenter);
        } else if ("inEnd".equals(dlblProps.getDlblPos()))
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
        else if ("l".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(ChartDirector.Chart.Right);
        } else if ("r".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(ChartDirector.Chart.Left);
        } else {
            // Any position not matched above, including a missing one, is treated as outside end.
            isOutEndDlbl = true;
            // For bars the outside-end label goes through the aggregate label style, so the format
            // must also go to setAggregateLabelFormat below.
            if (isBarOrientation)
                tbDataLabel = layer.setAggregateLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            else
                tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
        }

        // Parts are always in the order series name, category, value, percent, joined by the
        // separator, which defaults to ", ". With all four shown the result is "{dataSetName},
        // {xLabel}, {value}, {percent|0}%", with the percent rounded to 0 decimals.
        final StringBuffer dlblFormat = new StringBuffer();
        final String separator = dlblProps.getSeparator() == null ? ", " : dlblProps.getSeparator();
        boolean valBefore = false;
        if (dlblProps.hasShowSerName() && dlblProps.isShowSerName()) {
            dlblFormat.append("{dataSetName}");
            valBefore = true;
        }
        if (dlblProps.hasShowCatName() && dlblProps.isShowCatName()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{xLabel}");
            valBefore = true;
        }
        if (dlblProps.hasShowVal() && dlblProps.isShowVal()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{value}");
            valBefore = true;
        }
        if (dlblProps.hasShowPercent() && dlblProps.isShowPercent()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{percent|0}%");
        }
        // This must pair with the style chosen above; putting the format on the other label kind
        // would leave the styled text box without this format.
        if (isBarOrientation && isOutEndDlbl)
            layer.setAggregateLabelFormat(dlblFormat.toString());
        else
            layer.setDataLabelFormat(dlblFormat.toString());
        return tbDataLabel;
    }

    /**
     * Set the position in the collection of chart drivers.
     *
     * @param index the position of this driver.
     */
    public abstract void setIndex(int index);

    /**
     * Fetch the values for this driver and put them in the chart.
     *
     * @throws TemplateParseException
     */
    public abstract void process() throws TemplateParseException;

    /**
     * Prepare this driver; implemented by each chart type.
     */
    public abstract void prepare();

    /**
     * Lay out this driver's layers once all drivers are prepared; implemented by each chart type.
     */
    public abstract void layout();


    /**
     * A list of chart drivers.
     */
    public static class DriverList {

        /**
         * The list of drivers.
         */
        ArrayList drivers = new ArrayList();

        /**
         * Add a driver to the list.
         *
         * @param graph      a node from the chartml we're rendering.
         * @param baseDriver context, including a reference to the data fetcher.
         * @throws IllegalArgumentException if the chart type is not supported.
         */
        public void addDriver( final ChartProps graph, final XYChartDriver baseDriver) throws IllegalArgumentException {
            // An unsupported element throws here, and the list is left unchanged.
            this.drivers.add(ChartDriver.create(graph, baseDriver));
        }

        /**
         * Fetch the one with the given index (see setIndex).
         *
         * @param index the index of the driver to fetch.
         * @return the driver.
         */
        public ChartDriver getDriver(final int index) {
            return (ChartDriver) this.drivers.get(index);
        }

        public int getDriverCount() {
            return this.drivers.size();
        }

        /**
         * Set the index for all drivers in the drivers list - their position.
         */
        public void assignIndexes() {
            // Each driver's index equals its list position, so call this after the last addDriver.
            for (int i = 0; i < this.drivers.size(); i++)
                getDriver(i).setIndex(i);
        }
    }
}
