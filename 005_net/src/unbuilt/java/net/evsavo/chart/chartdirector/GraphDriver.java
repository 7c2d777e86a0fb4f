package net.evsavo.chart.chartdirector;

import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.evsavo.env.ChartImageHelper;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.excel.ExcelDateFormat;

import org.apache.log4j.Logger;

/**
 * The abstract base class for the graph drivers.
 */
public abstract class GraphDriver {
    public static Logger log = Logger.getLogger(GraphDriver.class);

    /*
     * Given a chart node, determine the driver that will be used to render
     * the chart, and create it.
     */

    /// The chart element names that have a driver.
    private static final ArrayList chartTypes = new ArrayList();

    static {
        // Keep this list and the branches of create() in step; isChartType() returning true is
        // what lets create() run without throwing.
        chartTypes.add("barChart");
        chartTypes.add("lineChart");
        chartTypes.add("areaChart");
        chartTypes.add("scatterChart");
        chartTypes.add("bubbleChart");
    }

    /**
     * Determine if the element name is a chart type supported by these drivers.
     *
     * @param ct The chart element name.
     * @return true if a driver exists for the chart type.
     */
    public static boolean isChartType(String ct) {
        return chartTypes.contains(ct);
    }

    protected ChartModel.Graph graph;
    protected ChartContext context;

    /**
     * Factory for making a driven graph.
     *
     * @param graph A graph from the template model
     * @param context The rendering context for the graph.
     * @return A driver for the given graph
     * @throws IllegalArgumentException if the graph did not have a type supported by this factory
     */
    public static GraphDriver create(ChartModel.Graph graph, ChartContext context) throws IllegalArgumentException {
        // Comparing against the literal keeps a null type from failing here; it falls through to
        // the exception instead. Scatter and bubble charts share one driver.
        if ("barChart".equals(graph.getType())) {
            return new BarChartDriver(graph, context);
        }
        if ("lineChart".equals(graph.getType())) {
            return new LineGraphRenderer(graph, context);
        }
        if ("areaChart".equals(graph.getType())) {
            return new AreaLayerBuilder(graph, context);
        }
        if ("scatterChart".equals(graph.getType()) || "bubbleChart".equals(graph.getType())) {
            return new ScatterChartDriver(graph, context);
        }
        throw new IllegalArgumentException("Not a supported chart element.");
    }

    /**
     * Puts date categories on the chart. Every element of dates must unbox to a Date, or the cast
     * throws. Layer-based axes get the dates on the layer; otherwise the x axis gets either
     * Excel-formatted text labels or the raw dates.
     */
    protected static void setDates(GraphDriver graphDriver, XYChart c, Layer layer, ChartModel chartModel, ArrayList dates) {
        final boolean bLayerBased = chartModel.getAxes().getCategoryAxis().isLayerBased();

        Date[] date = new Date[dates.size()];
        for (int ii = 0; ii < dates.size(); ii++)
            date[ii] = (Date) EvsavoWrapper.unbox(dates.get(ii));

        if (bLayerBased) {
            ChartImageHelper.setLayerDates(layer, date);

            // Ok, check for variable barwidth
            if (date.length > 1 && (graphDriver instanceof BarChartDriver)) {
                // Gaps are taken between neighbours in list order.
                long smallestGap = Long.MAX_VALUE;
                for (int ii = 0; ii < date.length - 1; ii++) {
                    Date date1 = date[ii];
                    Date date2 = date[ii + 1];

                    long gap = date2.getTime() - date1.getTime();
                    if (gap < smallestGap) {
                        smallestGap = gap;
                    }
                }

                // The smallest gap as a fraction of the whole span. Example: dates on days 0, 1
                // and 3 give a smallest gap of 1 day over a 3-day span, so 0.333.
                double dataGap = (double) smallestGap / (double) (date[date.length - 1].getTime() - date[0].getTime());
                graphDriver.context.setDataGap(dataGap);
            }
        } else {
            if (chartModel.getAxes().getCategoryAxis().hasNumberFormat()) {
                String dateFormat = chartModel.getAxes().getCategoryAxis().getNumberFormat().getFormatCode();
                ExcelDateFormat df = new ExcelDateFormat(dateFormat);
                String[] str = new String[date.length];
                for (int ii = 0; ii < date.length; ii++) {
                    net.evsavo.format.excel.FormattedValue format = df.format(date[ii]);
                    // A format color goes ahead of the text as a ChartDirector markup tag; with no
                    // color the label is the plain formatted text.
                    String colorTagStart = "";
                    if (format.getColor() != null)
                        colorTagStart = "<*color= " + format.getColor() + "*>";
                    str[ii] = colorTagStart + format.getText();
                }
                c.xAxis().setLabels(str);
            } else
                ChartImageHelper.setXAxisDates(c, date);
        }
    }

    /**
     * Do any date scaling.
     *
     * @param c       The chart to do the scaling to.
     * @param catAxis The model axis.
     * @param date    The list of dates in the chart.
     */
    protected static void setDateScale(XYChart c, ChartModel.Axis catAxis, Date[] date) {
        // Only date axes are scaled. When min or max is missing, the date array must hold at least
        // one entry, since its first and last elements are read.
        if (!catAxis.isDateAxis())
            return;

        Date start;
        Date end;
        if (catAxis.hasMin() || catAxis.hasMax()) {
            if (catAxis.hasMin() && catAxis.hasMax()) {
                // use the specified start and end
                start = ExcelNumberFormat.serialToDate(catAxis.getMin());
                end = ExcelNumberFormat.serialToDate(catAxis.getMax());
            } else if (catAxis.hasMin()) {
                // use start and data to get end
                start = ExcelNumberFormat.serialToDate(catAxis.getMin());

                // With only a minimum, the end keeps the same offset from the last date that the
                // start has from the first date. Example: minimum Jan 1, data Jan 3 to Jan 10: the
                // offset is +2 days and the end is Jan 12.
                Calendar s = new GregorianCalendar();
                s.setTime(start);
                Calendar a = new GregorianCalendar();
                a.setTime(date[0]);
                long delta = a.getTimeInMillis() - s.getTimeInMillis();
                Calendar e = new GregorianCalendar();
                e.setTime(date[date.length - 1]);
                // The offset is applied in whole seconds through an int, so it must stay within
                // about 68 years.
                e.add(Calendar.SECOND, (int) (delta / 1000l));
                end = e.getTime();
            } else {
                // use end and data to get start
                end = ExcelNumberFormat.serialToDate(catAxis.getMax());

                // With only a maximum, the start is the last date shifted by the offset of the
                // first date from the end. Example: maximum Jan 12, data Jan 3 to Jan 10: the
                // offset is -9 days and the start is Jan 1.
                Calendar e = new GregorianCalendar();
                e.setTime(end);
                Calendar b = new GregorianCalendar();
                b.setTime(date[0]);
                long delta = b.getTimeInMillis() - e.getTimeInMillis();
                Calendar s = new GregorianCalendar();
                s.setTime(date[date.length - 1]);
                s.add(Calendar.SECOND, (int) (delta / 1000l));
                start = s.getTime();
            }
        } else {
            // use all the data
            start = date[0];
            end = date[date.length - 1];
        }

        // now that start and end are set, set the units.
        double majorIncrement = 0;
        // Units become seconds: the value is truncated to an int, a month counts as 30 days and a
        // year as 360. Example: 2 days give 172800. An unknown unit name leaves 0.
        if (catAxis.hasMajorUnit()) {
            int val = (int) catAxis.getMajorUnit().doubleValue();
            if ("seconds".equals(catAxis.getMajorTimeUnit()))
                majorIncrement = val;
            else if ("minutes".equals(catAxis.getMajorTimeUnit()))
                majorIncrement = val * 60;
            else if ("hours".equals(catAxis.getMajorTimeUnit()))
                majorIncrement = val * 60 * 60;
            else if ("days".equals(catAxis.getMajorTimeUnit()))
                majorIncrement = val * 60 * 60 * 24;
            else if ("months".equals(catAxis.getMajorTimeUnit()))
                majorIncrement = val * 30 * 24 * 60 * 60;
            else if ("years".equals(catAxis.getMajorTimeUnit()))
                majorIncrement = val * 12 * 30 * 24 * 60 * 60;
        }
        double minorIncrement = 0l;
        if (catAxis.hasMinorUnit()) {
            // Same conversion as the major unit.
            int val = (int) catAxis.getMinorUnit().doubleValue();
            if ("seconds".equals(catAxis.getMinorTimeUnit()))
                minorIncrement = val;
            else if ("minutes".equals(catAxis.getMinorTimeUnit()))
                minorIncrement = val * 60;
            else if ("hours".equals(catAxis.getMinorTimeUnit()))
                minorIncrement = val * 60 * 60;
            else if ("days".equals(catAxis.getMinorTimeUnit()))
                minorIncrement = val * 60 * 60 * 24;
            else if ("months".equals(catAxis.getMinorTimeUnit()))
                minorIncrement = val * 30 * 24 * 60 * 60;
            else if ("years".equals(catAxis.getMinorTimeUnit()))
                minorIncrement = val * 12 * 30 * 24 * 60 * 60;
        }

        ChartImageHelper.setAxisDateScale(c.xAxis(), start, end, majorIncrement, minorIncrement);
    }

    /**
     * Protect against instantiation.
     *
     * @param graph The graph to create.
     * @param context   The rendering context for the graph.
     */
    protected GraphDriver(ChartModel.Graph graph, ChartContext context) {
        this.graph = graph;
        this.context = context;
    }

    /**
     * Tell the graph to pick up its data from the GraphDataSet.
     *
     * @param index The index within the list of graphs.
     */
    public abstract void bindDataSet(int index);

    /**
     * Renders the graph into the chart.
     *
     * @throws TemplateParseException if a fatal parsing error occurs.
     */
    public abstract void render() throws TemplateParseException;

    public abstract void reset();

    /**
     * Applies the final layout to the rendered layers.
     */
    public abstract void applyLayout();

    /**
     * Returns true if data labels are shown.
     *
     * @return true if data labels are shown
     */
    public boolean isDataLabelsEnabled() {
        return dataLabelsEnabled;
    }

    /**
     * Set by the subclass in render(); false until then.
     */
    protected boolean dataLabelsEnabled;

    /**
     * Returns the text box of the data label style.
     *
     * @return the text box of the data label style.
     */
    public TextBox getDataLabel() {
        return dataLabel;
    }

    /**
     * Stays null unless render() turns data labels on.
     */
    protected TextBox dataLabel = null;

    /**
     * Holds the drivers for several graphs.
     */
    public static class XYGraphDriverCollection {
        ArrayList drivers = new ArrayList();

        /**
         * Add another driver to the list.
         *
         * @param graph   The graph to create.
         * @param context The render context to use.
         * @throws IllegalArgumentException if we cannot identify the driver.
         */
        public void addDriver(ChartModel.Graph graph, ChartContext context) throws IllegalArgumentException {
            // When create() throws, no driver is added.
            drivers.add(GraphDriver.create(graph, context));
        }

        public GraphDriver get(int gi) {
            return (GraphDriver) drivers.get(gi);
        }

        public int size() {
            return drivers.size();
        }

        /**
         * Binds each driver to the data set at its index.
         */
        public void bindAll() {
            // The driver at position t binds graph data set t, so drivers must be added in the
            // order of the chart's graph data.
            for (int t = 0; t < drivers.size(); t++)
                get(t).bindDataSet(t);
        }
    }
}
