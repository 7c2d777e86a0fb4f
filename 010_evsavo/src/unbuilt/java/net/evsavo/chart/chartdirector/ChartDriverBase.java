package net.evsavo.chart.chartdirector;

import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import net.evsavo.chart.chartml.AxisProps;
import net.evsavo.chart.chartml.ChartmlDocument;
import net.evsavo.chart.chartml.LabelProps;
import net.evsavo.chart.chartml.props.ChartProps;
import net.evsavo.chart.chartml.props.SeriesMarkerProps;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.env.Assertions;
import net.evsavo.env.ChartImages;
import net.evsavo.env.Logger;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.number.FormattedValue;
import net.evsavo.format.number.NumberFormatter;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtils;

import org.apache.commons.io.FileUtils;

/**
 * Base class that handles generation of the ChartDirector charts.
 *
 */
public abstract class ChartDriverBase {

    protected ChartProps chartElement;
    protected ChartBaseDriver baseDriver;

    /**
     * Must match the types createDriver accepts, or isChartType and createDriver disagree.
     */
    private static final ArrayList chartTypes = new ArrayList();

    public static Logger log = Logger.getLogger(ChartDriverBase.class);

    static {
        chartTypes.add("barChart");
        chartTypes.add("lineChart");
        chartTypes.add("areaChart");
        chartTypes.add("scatterChart");
        chartTypes.add("bubbleChart");
    }

    /**
     * Returns true if the specified element represents a supported ChartML chart. False if it's a plotArea or chartSpace.
     *
     * @param graph Graph element.
     * @return true if the specified element represents a supported ChartML chart. false if it's a plotArea or chartSpace.
     */
    public static boolean isChartType(String graph) {

        return chartTypes.contains(graph);
    }

    /**
     * Return the driver class appropriate for the specified chart element. Expecting only supported chart types.
     *
     * @param graph Chart element.
     * @return ChartDriverBase appropriate for the chart type.
     * @throws IllegalArgumentException if the chart element is not one of the supported types.
     */
    public static ChartDriverBase createDriver(ChartProps graph, ChartBaseDriver baseDriver) throws IllegalArgumentException {

        if ("barChart".equals(graph.getChartType()))
            return new BarChartDriver(graph, baseDriver);

        if ("lineChart".equals(graph.getChartType()))
            return new LineChartDriver(graph, baseDriver);

        if ("areaChart".equals(graph.getChartType()))
            return new AreaChartDriver(graph, baseDriver);

        // Scatter and bubble charts share one driver.
        if ("scatterChart".equals(graph.getChartType()) || "bubbleChart".equals(graph.getChartType()))
            return new ScatterChartDriver(graph, baseDriver);

        throw new IllegalArgumentException("Not a supported chart element.");
    }

    protected ChartDriverBase(ChartProps graph, ChartBaseDriver baseDriver) {
        this.chartElement = graph;
        this.baseDriver = baseDriver;
    }

    /**
     * Prepare what items we can, then creates the ChartDirector object.
     */
    public abstract void prepare();

    /**
     * Apply this drivers chart to the master mixed chart.
     *
     * @throws net.evsavo.format.TemplateParseException the input data and/or graph specs were not properly spec'ed.
     */
    public abstract void render() throws TemplateParseException;

    /**
     * Clean up, if necessary.
     */
    public abstract void finish();

    /**
     * If this chart is part of a mixed (combo) chart set, this is the series index of this chart.
     *
     * @param index series index
     */
    public abstract void setSeriesIndex(int index);

    /**
     * Apply the marker, if any.
     *
     * @param chartml     ChartML object
     * @param orderSeries Series number.
     * @param dataset     Dataset item to apply the marker to.
     * @param markerColor Default color for marker.
     * @throws TemplateParseException error copying marker picture to disk.
     */
    protected void applyMarker(ChartmlDocument chartml, int orderSeries, DataSet dataset, int markerColor) throws TemplateParseException {
        // Returns early when there are no line properties or no marker symbol.
        SeriesMarkerProps marker = chartElement.getLineProps() == null ? null : chartElement.getLineProps().getMarker(orderSeries, -1);
        if (marker == null || marker.getSymbol() == null)
            return;

        int dpi = baseDriver.getOutput().getDpi();

        // A marker colour from the theme overrides the default passed in.
        RgbColor clrProp = (marker.getShapeProps() == null ? null : marker.getShapeProps().getColor(chartml.getTheme().getColorScheme()));
        if (clrProp != null)
            markerColor = clrProp.getChartDirectorColor();

        if (!marker.getSymbol().equals("picture")) {
            // this can return -1 if no marker - we ignore that case
            int symbol = marker.getSymbolType();
            if (symbol != -1)
                dataset.setDataSymbol(symbol, dpi * marker.getSize() / 72, markerColor, Chart.Transparent);
            return;
        }

        // bitmap marker that has to be copied to disk.
        try {
            DocHeader.PictData pict = chartml.getPicture(marker.getPictureRelId());
            ImageInfo inf = ImageHandler.readBitmapHeader(pict.getData(), pict.getType());
            // Scale factor from image dpi to output dpi. Example: 300 dpi output and a 96 dpi
            // bitmap give 3.125.
            float xDpi1 = (float) dpi / (inf.getDpiX() > 0 ? inf.getDpiX() : 96); // assume 96 dpi if none
            float yDpi1 = (float) dpi / (inf.getDpiY() > 0 ? inf.getDpiY() : 96); // assume 96 dpi if none
            FullImage fi = ImageHandler.transformBitmap(pict.getData(), pict.getType(), xDpi1, yDpi1, 0, 0, 0, 0, false, false, 0);

            // ChartDirector loads a picture marker from a file path, so the bitmap goes to a temp
            // file. Its extension comes from the picture type.
            File img = File.createTempFile("Marker_", "." + HtmlImage.typeToStr(pict.getType()));
            FileUtils.writeByteArrayToFile(img, fi.getData());
            // Registered with the base driver so the file is tracked after this method returns.
            baseDriver.tempFiles.add(img);
            String absPath = img.getAbsolutePath();
            dataset.setDataSymbol2(absPath);
        } catch (IOException ioe) {
            throw new TemplateParseException("Could not copy chart marker to disk.", ioe, 3);
        }
    }

    /**
     * Add the "X" values (to be put on the X axis) to the chart.
     *
     * @param chart    The chart to add the X values to.
     * @param chartml  The source ChartML.
     * @param xVals    The X values to add.
     * @return the date values read.
     */
    protected static DateTimeValue[] applyXValues(ChartDriverBase driver, XYChart chart, Layer layer, ChartmlDocument chartml, ArrayList xVals) {
        boolean isContinuous = chartml.getPlotArea().getCategoryAxis().isContinuous();
        DateTimeValue[] xValsDateArr = new DateTimeValue[xVals.size()];

        for (int i = 0; i < xVals.size(); i++)
            xValsDateArr[i] = (DateTimeValue) EvsavoWrapper.unbox(DateTimeValue.fromObject(xVals.get(i)));

        // A single value is not treated as a date series even on a continuous axis, and falls
        // through to the label branches.
        if (isContinuous && xVals.size() != 1) {
            // found a date series, therefore continuous - extract date values, then display formatted
            ChartImages.setLayerDates(layer, xValsDateArr);

            // For bar charts, find the shortest distance between adjacent dates.
            if (xValsDateArr.length > 1 && driver instanceof BarChartDriver) {
                // Gaps are measured between neighbours in date order. Example: dates on days
                // 0, 1 and 3 give a shortest gap of 1 day and a range of 3, so 0.333.
                long[] times = new long[xValsDateArr.length];
                for (int i = 0; i < times.length; i++)
                    times[i] = xValsDateArr[i].toUtilDateLocal().getTime();
                Arrays.sort(times);
                long shortest = Long.MAX_VALUE;
                for (int i = 0; i < times.length - 1; i++) {
                    long dist = times[i + 1] - times[i];
                    if (dist < shortest)
                        shortest = dist;
                }

                // now see, what is that distance relative to range?
                long range = times[times.length - 1] - times[0];
                // pass the shortest distance as a fraction of the range to the base driver.
                if (range > 0) {
                    double percentage = (double) shortest / (double) range;
                    driver.baseDriver.setBarGapPercentage(percentage);
                }
            }
        } else if (chartml.getPlotArea().getCategoryAxis().hasNumberFormat()) {
            String formatCode = chartml.getPlotArea().getCategoryAxis().getNumberFormat().getFormatCode();
            NumberFormatter formatCodeParser = new NumberFormatter(formatCode);
            String[] dateLabels = new String[xValsDateArr.length];
            for (int i = 0; i < xValsDateArr.length; i++) {
                FormattedValue formatResult = formatCodeParser.format(xValsDateArr[i].toUtilDateLocal());
                String colorPart = "";
                if (formatResult.getColor() != null) {
                    // ChartDirector markup that colours the label text.
                    colorPart = "<*color= " + formatResult.getColor() + "*>";
                }
                dateLabels[i] = colorPart + formatResult.getText();
            }
            chart.xAxis().setLabels(dateLabels);
        } else {
            ChartImages.setChartDates(chart, xValsDateArr);
        }

        return xValsDateArr;
    }

    // Duration units.
    private static String[] timeUnitNames = new String[]{"seconds", "minutes", "hours", "days", "months", "years"};
    /**
     * Parallel to timeUnitNames, and the order matters because chooseTimeUnit walks it from small
     * to large. Months count as 30 days and years as 360 days, so "2months" parses to 5184000
     * seconds.
     */
    private static long[] timeUnitSeconds = new long[]{1, 60, 3600, 24 * 3600, 30L * 24 * 3600, 360L * 24 * 3600};

    /**
     * Creates and formats the date axis (major and minor).
     *
     * @param chart   the ChartDirector chart we are creating.
     * @param indAx   the ChartML date-axis definition.
     * @param dates the array of dates found in the spreadsheet.
     */
    protected static void applyDateAxis(XYChart chart, AxisProps indAx, DateTimeValue[] dates) {
        // Also guards the dates[0] reads below and the division in chooseTimeUnit.
        if (dates.length == 0) {
            chart.xAxis().setLabels(new String[0]);
            return;
        }

        DateTimeValue dStart, dEnd;
        if (!indAx.hasMin() && !indAx.hasMax()) {
            // Sorts the caller's array in place. Only this branch sorts; the branches below read
            // dates[0] and the last entry in the order given.
            Arrays.sort(dates);
            dStart = dates[0];
            dEnd = dates[dates.length - 1];
        } else if (indAx.hasMin() && indAx.hasMax()) {
            // Axis min and max are Excel serial dates.
            dStart = DateTimeValue.fromExcelDate(indAx.getMin().doubleValue(), true);
            dEnd = DateTimeValue.fromExcelDate(indAx.getMax().doubleValue(), true);
        } else if (indAx.hasMin()) {
            dStart = DateTimeValue.fromExcelDate(indAx.getMin().doubleValue(), true);
            Calendar cStart = new GregorianCalendar();
            cStart.setTime(dStart.toUtilDateLocal());
            Calendar cFirst = new GregorianCalendar();
            cFirst.setTime(dates[0].toUtilDateLocal());
            // With only a minimum, the end moves by the same gap the minimum leaves before the
            // first date. Example: min Jan 1 and first date Jan 3 put the end two days after the
            // last date.
            long diff = cFirst.getTimeInMillis() - cStart.getTimeInMillis();

            Calendar cEnd = new GregorianCalendar();
            cEnd.setTime(dates[dates.length - 1].toUtilDateLocal());
            cEnd.add(Calendar.SECOND, (int) (diff / 1000));
            dEnd = new DateTimeValue(cEnd);
        } else {
            dEnd = DateTimeValue.fromExcelDate(indAx.getMax().doubleValue(), true);
            Calendar cEnd = new GregorianCalendar();
            cEnd.setTime(dEnd.toUtilDateLocal());
            Calendar cLast = new GregorianCalendar();
            cLast.setTime(dates[0].toUtilDateLocal());
            long diff = cLast.getTimeInMillis() - cEnd.getTimeInMillis();

            Calendar cStart = new GregorianCalendar();
            cStart.setTime(dates[dates.length - 1].toUtilDateLocal());
            cStart.add(Calendar.SECOND, (int) (diff / 1000));
            dStart = new DateTimeValue(cStart);
        }

        double majorInc = 0;
        String majorTimeUnit;
        int majorUnit = 1;
        if (indAx.hasMajorUnit()) {
            majorTimeUnit = indAx.getMajorTimeUnit();
            // The unit count is truncated, so 1.5 becomes 1.
            majorUnit = (int) indAx.getMajorUnit().doubleValue();
        } else {
            majorTimeUnit = chooseTimeUnit(dStart, dEnd, dates.length);
            // Writes the chosen unit back into the axis definition, so later readers of indAx see
            // it.
            indAx.setMajorTimeUnit(majorTimeUnit);
        }
        // An unknown unit name leaves majorInc at 0.
        for (int i = 0; i < timeUnitNames.length; i++)
            if (timeUnitNames[i].equals(majorTimeUnit)) {
                majorInc = majorUnit * timeUnitSeconds[i];
                break;
            }

        double minorInc = 0;
        // Without a minor time unit, minor ticks fall back to one month.
        String minorTimeUnit = "months";
        int minorUnit = 1;
        if (indAx.hasMinorTimeUnit()) {
            minorTimeUnit = indAx.getMinorTimeUnit();
            if (indAx.getMinorUnit() != null)
                minorUnit = (int) indAx.getMinorUnit().doubleValue();
        }
        for (int i = 0; i < timeUnitNames.length; i++)
            if (timeUnitNames[i].equals(minorTimeUnit)) {
                minorInc = minorUnit * timeUnitSeconds[i];
                break;
            }

        ChartImages.setAxisDateScale(chart.xAxis(), dStart, dEnd, majorInc, minorInc);
    }

    private static String chooseTimeUnit(DateTimeValue start, DateTimeValue end, int numTicks) {
        long diffMilli = end.toUtilDateLocal().getTime() - start.toUtilDateLocal().getTime();
        long diffSeconds = TimeUnit.SECONDS.convert(diffMilli, TimeUnit.MILLISECONDS);
        // Average spacing per date. The empty-array return in applyDateAxis keeps numTicks above
        // zero here.
        diffSeconds = diffSeconds / numTicks;
        // we skip 1st value as that is raw seconds.
        for (int i = 1; i < timeUnitSeconds.length; i++) {
            if (diffSeconds < timeUnitSeconds[i])
                return timeUnitNames[i];
        }

        return "years";
    }

    /**
     * Read duration (a number and units of time, like 5200 seconds or 10 days) from a string. Returns duration as a Double.
     *
     * @param num duration string. Seconds, minutes, hours, days, months or years.
     * @return duration, in seconds, or null if invalid.
     */
    public static Double parseDuration(String num)
    {
        try {
            long multiplyBy = 1;
            for (int unitOn = 0; unitOn < timeUnitNames.length; unitOn++)
                if (num.endsWith(timeUnitNames[unitOn])) {
                    multiplyBy = timeUnitSeconds[unitOn];
                    num = num.substring(0, num.length() - timeUnitNames[unitOn].length());
                    break;
                }

            // Non-numeric text returns null here; the catch covers parse failures that still get
            // past this check.
            if (!NumberUtils.isNumber(num))
                return null;

            return Double.parseDouble(num) * multiplyBy;
        }
        catch (NumberFormatException nfe) {
            Assertions.trap();
            return null;
        }
    }

    /**
     * Formats the data labels on the associated.
     *
     * @param dlblProps   the ChartML to format.
     * @param layer       the ChartDirector layer for that the dLbl formatting is to be applied to.
     * @param dpiScaleFactor    all numbers are scaled by (printer dpi / 72).
     * @return TextBox object that was created. If no labels, return null.
     */
    protected static TextBox createDataLabel(LabelProps dlblProps, Layer layer, double dpiScaleFactor, boolean isBarOrientation) {
        if (dlblProps == null || !dlblProps.isEnabled())
            return null;

        // 10 point Calibri is used unless the run properties give a size or typeface.
        double dlblFontSz = 10;
        String dlblTypeface = "Calibri";
        String sFontSz = null;
        String sTypeface = null;
        if (dlblProps.hasTextProperties()) {
            TextProperties textProps = dlblProps.getTextProperties();
            if (sFontSz == null) {
                sFontSz = textProps.getRunProperties().getFontSize();
                if (sFontSz != null)
                    dlblFontSz = FontSizes.parse(sFontSz);
            }
            if (sTypeface == null) {
                sTypeface = textProps.getRunProperties().getTypeface().getValue();
                if (sTypeface != null)
                    dlblTypeface = sTypeface;
            }
        }

        boolean isOutEndDlbl = false;
        TextBox tbDataLabel;
        // Each position sets the style on the data labels, with alignment chosen per position.
        if ("ctr".equals(dlblProps.getPosition())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(Chart.Center);
        } else if ("inBase".equals(dlblProps.getPosition())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            //horziontal bar // meaning that the x axis is position left and the y is lateral
            if(isBarOrientation){
                tbDataLabel.setAlignment(Chart.Left);
            }
            else{ //vertical bar
                tbDataLabel.setAlignment(Chart.Bottom);
            }
        } else if ("inEnd".equals(dlblProps.getPosition())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
        } else if ("l".equals(dlblProps.getPosition())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(Chart.Right);
        } else if ("r".equals(dlblProps.getPosition())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(Chart.Left);
        } else {
            // no position specified, set default. isOutEndDlbl is below to remember to change where it applies (since it is outside the "else").
            isOutEndDlbl = true;
            if(isBarOrientation){
                tbDataLabel = layer.setAggregateLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            }
            else{//vertical bar layout
                tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            }
        }

        StringBuffer dlblFormat = new StringBuffer();
        // The separator only goes between enabled parts. With ", " and series name plus value, the
        // format is "{dataSetName}, {value}".
        String separator = dlblProps.getSeparator(false);
        boolean valBefore = false;
        // With nothing enabled the format stays empty.
        if (dlblProps.hasShowSeriesName() && dlblProps.isShowSeriesName()) {
            dlblFormat.append("{dataSetName}");
            valBefore = true;
        }
        if (dlblProps.hasShowCategoryName() && dlblProps.isShowCategoryName()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{xLabel}");
            valBefore = true;
        }
        if (dlblProps.hasShowValue() && dlblProps.isShowValue()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{value}");
            valBefore = true;
        }
        if (dlblProps.hasShowPercent() && dlblProps.isShowPercent()) {
            if (valBefore)
                dlblFormat.append(separator);
            // Percent is shown with no decimals.
            dlblFormat.append("{percent|0}%");
        }
        if (isBarOrientation && isOutEndDlbl)
            layer.setAggregateLabelFormat(dlblFormat.toString());
        else
            layer.setDataLabelFormat(dlblFormat.toString());

        return tbDataLabel;
    }

    /**
     * Object to track ChartDrivers used.
     *
     */
    public static class DriverList {
        ArrayList drivers = new ArrayList();

        public void add(ChartProps graph, ChartBaseDriver baseDriver) throws IllegalArgumentException {
            drivers.add(createDriver(graph, baseDriver));
        }

        public ChartDriverBase get(int i) {
            return (ChartDriverBase) drivers.get(i);
        }

        public int size() {
            return drivers.size();
        }

        public void setAllIndexes() {
            // A driver's series index is its position in the list, in the order the drivers were
            // added.
            for (int i = 0; i < drivers.size(); i++)
                ((ChartDriverBase) drivers.get(i)).setSeriesIndex(i);
        }
    }
}
