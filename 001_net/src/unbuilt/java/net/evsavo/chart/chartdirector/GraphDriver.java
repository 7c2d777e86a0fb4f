/*
 * Turns each graph read from chart properties into a layer builder for an XY chart, and holds the
 * date-axis helpers those builders share. createDriver picks a subclass from the graph's element
 * type. XYGraphDriverCollection keeps the drivers in the order they were added and asks each to
 * generate its data sets, passing its position as the index. Subclasses implement the four
 * abstract steps. prepareDates turns the X values into dates and sets either category labels or
 * layer date values. configureDateAxis fixes the X axis range and tick units from the axis scaling
 * settings, using a date array such as the one prepareDates returns.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.Layer;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.evsavo.env.DataSourceRegistry;
import net.evsavo.env.PatternConverter;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.excel.ExcelDateFormat;
import net.evsavo.format.excel.FormattedValue;

import org.apache.log4j.Logger;

public abstract class GraphDriver {

    /**
     * Holds one driver per graph, in the order the graphs were added.
     */
    public static class XYGraphDriverCollection {
        ArrayList drivers;

        public XYGraphDriverCollection() {
            super();
            drivers = new ArrayList();
        }

        /**
         * Invalid graph types reach the caller as the IllegalArgumentException from createDriver,
         * and nothing is added.
         */
        public void add(ChartPropsReader.Graph graph, XYChartDriver chartRenderer) throws IllegalArgumentException {
            drivers.add(createDriver(graph, chartRenderer));
        }

        public GraphDriver get(int i) {
            return ((GraphDriver) drivers.get(i));
        }

        public int size() {
            return drivers.size();
        }

        /**
         * Each driver receives its own position in the list, so the first graph gets index 0.
         */
        public void generateDataSets() {
            for (int i = 0; i < drivers.size(); i++) {
                ((GraphDriver) drivers.get(i)).generateDataSets(i);
            }
        }
    }

    /***
     * log4j handle
     */
    public static Logger logger = Logger.getLogger(GraphDriver.class);

    private static final ArrayList supportedTypes;

    /**
     * Tests against the same five element names that createDriver accepts.
     */
    public static boolean isSupportedChartType(String type) {
        return supportedTypes.contains(type);
    }

    /**
     * Scatter and bubble graphs share one builder; any other type, including a null type, gets the
     * exception.
     */
    public static GraphDriver createDriver(ChartPropsReader.Graph graph, XYChartDriver chartRenderer) throws IllegalArgumentException {
        if ("barChart".equals(graph.getType())) {
            return new BarChartLayers(graph, chartRenderer);
        }
        else if ("lineChart".equals(graph.getType())) {
            return new LineChartBuilder(graph, chartRenderer);
        }
        else if ("areaChart".equals(graph.getType())) {
            return new ChartSeriesLayer(graph, chartRenderer);
        }
        else if ("scatterChart".equals(graph.getType()) || "bubbleChart".equals(graph.getType())) {
            return new ScatterLayerBuilder(graph, chartRenderer);
        }
        else {
            throw new IllegalArgumentException("Not a supported chart element.");
        }
    }

    static {
        supportedTypes = new ArrayList();
        supportedTypes.add("barChart");
        supportedTypes.add("lineChart");
        supportedTypes.add("areaChart");
        supportedTypes.add("scatterChart");
        supportedTypes.add("bubbleChart");
    }

    /***
     * XY graph props
     */
    protected ChartPropsReader.Graph graph;
    protected XYChartDriver chartRenderer;

    /**
     * Both references are shared with the chart driver, and the static helpers use chartRenderer
     * to adjust chart-wide margins.
     */
    protected GraphDriver(ChartPropsReader.Graph graph, XYChartDriver chartRenderer) {
        this.graph = graph;
        this.chartRenderer = chartRenderer;
    }

    public abstract void generateDataSets(int index);

    public abstract void addLayers() throws TemplateParseException;

    public abstract void setLegendKeyStyle();

    public abstract void adjustAfterPackPlotArea();

    /***
     * Builds the date axis, if any.  This returns the X axis values as dates.
     */
    protected static Date[] prepareDates(GraphDriver graphRenderer, XYChart xyChart, Layer layer,
                                         ChartPropsReader props, ArrayList xValues) {

        Date[] dateValues;
        // Chooses between labelling X as categories and placing points on a continuous date scale.
        boolean isDateAxisMode = props.getXyChartProps().getXAxis().isDateOrValueAxis();

        dateValues = new Date[xValues.size()];
        // Every X value must unbox to a Date, or a ClassCastException is thrown here.
        for (int iX = 0; iX < xValues.size(); iX++) {
            dateValues[iX] = (Date) EvsavoWrapper.unbox(xValues.get(iX));
        }

        if (!isDateAxisMode) {

            // Without a number format the dates go to the registry as categories; with one, each
            // label is formatted here.
            if (!props.getXyChartProps().getXAxis().hasNumberFormat()) {
                DataSourceRegistry.setDateCategories(xyChart, dateValues);
            }
            else {
                String pattern = props.getXyChartProps().getXAxis().getNumberFormat().getType();
                ExcelDateFormat format = new ExcelDateFormat(pattern);
                String[] cats = new String[dateValues.length];
                for (int iX = 0; iX < dateValues.length; iX++) {
                    FormattedValue formattedValue = format.format(dateValues[iX]);
                    // A colour from the Excel format is written as an inline colour tag in front
                    // of the label text; without a colour the label is the text alone.
                    String color = "";
                    if (formattedValue.getColor() != null) {
                        color = "<*color= " + formattedValue.getColor() + "*>";
                    }
                    cats[iX] = color + formattedValue.getText();
                }

                Axis xAxis = xyChart.xAxis();
                xAxis.setLabels(cats);
            }
        }
        else {
            // Continuous mode needs at least two points to find a gap, so a single date sets
            // values but no margin.
            DataSourceRegistry.setDateValues(layer, dateValues);

            if (dateValues.length > 1) {

                //This sets a safety margin around the edges of the graph.
                long minRange = Long.MAX_VALUE;
                // Finds the smallest step between neighbouring dates, taken in array order.
                for (int iX = 0; iX < dateValues.length - 1; iX++) {
                    Date i1 = dateValues[iX];
                    Date i2 = dateValues[iX + 1];
                    long range = i2.getTime() - i1.getTime();
                    if (range < minRange) {
                        minRange = range;
                    }
                }

                // The margin is the smallest gap as a fraction of the first-to-last span; for
                // dates on days 0, 1 and 3 the gaps are 1 and 2 days, so 1/3 ≈ 0.333.
                double safeMargin = ((double) minRange) / (dateValues[dateValues.length - 1].getTime() - dateValues[0].getTime());

                // Only bar layers get the margin, which on a date scale keeps their edge bars
                // inside the plot area.
                if (graphRenderer instanceof BarChartLayers) {
                    graphRenderer.chartRenderer.setAutoScaleMargin(safeMargin);
                }
            }
        }

        return dateValues;
    }

    protected static void configureDateAxis(XYChart xyChart, ChartPropsReader.Axis axis, Date[] dateValues) {

        // With no scaling settings the axis range is left unchanged.
        if (!axis.hasScaling()) {
            return;
        }

        Date min, max;

        // With neither bound set, the range is the first and last data dates, so dateValues must
        // not be empty.
        if (!axis.hasMinScale() && !axis.hasMaxScale()) {
            min = dateValues[0];
            max = dateValues[dateValues.length - 1];
        }
        else if (axis.hasMinScale() && axis.hasMaxScale()) {
            min = PatternConverter.toDate(axis.getMinScale());
            max = PatternConverter.toDate(axis.getMaxScale());
        }
        else {
            if (axis.hasMinScale()) {
                min = PatternConverter.toDate(axis.getMinScale());
                Calendar c2 = new GregorianCalendar();
                c2.setTime(min);
                Calendar c3 = new GregorianCalendar();
                c3.setTime(dateValues[0]);

                // Offset from the fixed minimum to the first date; with min 1 Jan, first 3 Jan and
                // last 10 Jan, ms is two days and max becomes 12 Jan.
                long ms = c3.getTimeInMillis() - c2.getTimeInMillis();
                Calendar c4 = new GregorianCalendar();
                c4.setTime(dateValues[dateValues.length - 1]);

                // shift the last value by the offset between the first value and the fixed minimum
                c4.add(Calendar.SECOND, (int)(ms / 1000));
                max = c4.getTime();
            }
            else {
                max = PatternConverter.toDate(axis.getMaxScale());
                Calendar c2 = new GregorianCalendar();
                c2.setTime(max);
                Calendar c3 = new GregorianCalendar();
                c3.setTime(dateValues[0]);

                // With max 20 Jan, first 3 Jan and last 10 Jan, ms is minus 17 days, so min
                // becomes 24 Dec.
                long ms = c3.getTimeInMillis() - c2.getTimeInMillis();
                Calendar c4 = new GregorianCalendar();
                c4.setTime(dateValues[dateValues.length - 1]);

                // Dividing by 1000 and casting to int drops any part of a second from the offset.
                c4.add(Calendar.SECOND, (int)(ms / 1000));
                min = c4.getTime();
            }
        }


        // Units are counted in seconds, with a month as 30 days and a year as 360 days; an unknown
        // unit name leaves 0.
        int majorUnit = 0;
        int minorUnit = 0;
        if (axis.hasMajorUnit()) {
            // The cast drops fractions, so 1.5 days gives 1 × 86400 = 86400 seconds.
            int shortMajorUnit = (int) axis.getMajorUnit().doubleValue();
            if ("seconds".equals(axis.getMajorTimeUnit())) majorUnit = shortMajorUnit;
            else if ("minutes".equals(axis.getMajorTimeUnit())) majorUnit = 60 * shortMajorUnit;
            else if ("hours".equals(axis.getMajorTimeUnit())) majorUnit = 60 * 60 * shortMajorUnit;
            else if ("days".equals(axis.getMajorTimeUnit())) majorUnit = 60 * 60 * 24 * shortMajorUnit;
            else if ("months".equals(axis.getMajorTimeUnit())) majorUnit = 30 * 60 * 60 * 24 * shortMajorUnit;
            else if ("years".equals(axis.getMajorTimeUnit())) majorUnit = 12 * 30 * 60 * 60 * 24 * shortMajorUnit;
        }

        if (axis.hasMinorUnit()) {
            int shortMinorUnit = (int) axis.getMinorUnit().doubleValue();
            if ("seconds".equals(axis.getMinorTimeUnit())) minorUnit = shortMinorUnit;
            else if ("minutes".equals(axis.getMinorTimeUnit())) minorUnit = 60 * shortMinorUnit;
            else if ("hours".equals(axis.getMinorTimeUnit())) minorUnit = 60 * 60 * shortMinorUnit;
            else if ("days".equals(axis.getMinorTimeUnit())) minorUnit = 60 * 60 * 24 * shortMinorUnit;
            else if ("months".equals(axis.getMinorTimeUnit())) minorUnit = 30 * 60 * 60 * 24 * shortMinorUnit;
            else if ("years".equals(axis.getMinorTimeUnit())) minorUnit = 12 * 30 * 60 * 60 * 24 * shortMinorUnit;
        }

        // Both units are passed even when 0, meaning no unit was set on the axis.
        DataSourceRegistry.setDateAxisRange(xyChart.xAxis(), min, max, majorUnit, minorUnit);
    }

}
