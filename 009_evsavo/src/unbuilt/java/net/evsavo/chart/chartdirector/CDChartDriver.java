/*
 * Base for drivers that turn a ChartML chart into a ChartDirector chart. getChartType maps an
 * OpenXML chart element name to "XYChart" or "PieChart", and create turns that result into the
 * matching subclass; subclasses supply createChart, parseTemplate and finish. The driver keeps the
 * ChartBuilder with its header and ChartML, and gathers series through applyElement. It also hands
 * out fill, colour and text helpers built from the header's theme.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import net.evsavo.chart.SeriesColorizer;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EvsavoException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartStyle;
import net.evsavo.format.drawingml.color.BaseFill;

import org.apache.log4j.Logger;

public abstract class CDChartDriver {
    public static Logger LOG_LOGGER = Logger.getLogger(CDChartDriver.class);
    public static final String XY_CHART_TYPE = "XYChart";
    public static final String PIE_CHART_TYPE = "PieChart";
    /**
     * Element names for each chart kind, filled once in the static block and afterwards only read
     * by getChartType.
     */
    private static final ArrayList xyChartElements;
    private static final ArrayList pieChartElements;
    protected ChartBuilder driverContext;
    /**
     * Read by getBounds and setBackground2, so it must be non-null before either is called.
     */
    protected BaseChart chart;
    /**
     * Null until applyElement chooses it from the first element it is given.
     */
    protected ChartData.SeriesCollection elementWriter;

    protected final DocHeader docHeader;
    protected final ChartML chartMl;

    static {
        xyChartElements = new ArrayList();
        xyChartElements.add("barChart");
        xyChartElements.add("lineChart");
        xyChartElements.add("areaChart");
        xyChartElements.add("scatterChart");
        xyChartElements.add("bubbleChart");

        pieChartElements = new ArrayList();
        pieChartElements.add("pieChart");
        pieChartElements.add("pie3DChart");
        pieChartElements.add("doughnutChart");
    }

    public abstract BaseChart createChart(int width, int height);

    public CDChartDriver(ChartBuilder builder) {
        driverContext = builder;
        docHeader = builder.getHeader();
        chartMl = builder.getChartML();
    }

    public void applyElement(ChartData.ChartSeries element) {
        // The exact class of the first element decides the collection, so subclasses do not match,
        // and later elements of any type go into that same collection. If the first element is
        // neither bar nor scatter, no collection is made, the element is dropped and
        // Diagnostics.trap() is called; the next call tries again.
        if (elementWriter == null)
            if (element.getClass().equals(ChartData.BarSeries.class)) {
                elementWriter = new ChartData.StackedSeriesData();
            } else if (element.getClass().equals(ChartData.ScatterSeries.class))
                elementWriter = new ChartData.ValueRange();
        if (elementWriter != null)
            elementWriter.add(element);
        else
            Diagnostics.trap();
    }

    public ChartData.SeriesCollection getElementWriter() {
        return elementWriter;
    }

    /**
     * For example, "pie3DChart" gives "PieChart" and "barChart" gives "XYChart"; a name in neither
     * list gives null, which create then rejects.
     */
    public static String getChartType(String chartType) throws IllegalArgumentException {
        if (chartType == null)
            throw new IllegalArgumentException("OpenXML chart element cannot be null.");
        if (xyChartElements.contains(chartType))
            return "XYChart";
        if (pieChartElements.contains(chartType))
            return "PieChart";
        return null;
    }

    /**
     * Expects a result of getChartType; null or any other string throws
     * UnsupportedChartDirectorChartTypeException.
     */
    public static CDChartDriver create(String chatType, ChartBuilder builder) throws UnsupportedChartDirectorChartTypeException {
        if ("XYChart".equals(chatType))
            return new XYChartDriver(builder);
        if ("PieChart".equals(chatType) || "PieChart".equals(chatType))
            return new PieChartDriver(builder);
        throw new UnsupportedChartDirectorChartTypeException("Invalid chart type.");
    }

    public abstract void parseTemplate() throws TemplateParseException;

    public abstract void finish();

    public SeriesColorizer createLayout() {
        return new SeriesColorizer(driverContext.getChartML(), getHelper());
    }

    public Integer createFill2(BaseFill fill) {
        return (Integer)getHelper().createFill(fill);
    }

    public Integer createFillWithBounds(BaseFill fill, Rectangle2D.Double bounds) {
        return (Integer)getHelper().createFill(fill, bounds);
    }

    /**
     * Builds a new factory on every call, so the helpers keep no state between calls.
     */
    public ChartFillFactory getHelper() {
        return new ChartFillFactory(this, docHeader.getTheme());
    }

    public ChartFillFactory getAxisHelper() {
        return new ChartFillFactory.AlternateFillFactory(this, docHeader.getTheme());
    }

    public RichTextEncoder getTextHelper() {
        return new RichTextEncoder(getHelper(), driverContext.getScale());
    }

    public StringBuffer getDataLabelText() {
        ChartStyle.StyleDefinition element = chartMl.getChartStyle().dataLabelStyle;
        // When the data label style has no text properties, the result is an empty buffer;
        // otherwise those properties are encoded with 0.0 as the second argument.
        if (element.getTextProperties() == null) {
            return new StringBuffer();
        }
        return getTextHelper().encodeRunProperties(element.getTextProperties(), 0.0);
    }

    public int toPoints(int lengthEMU) {
        return (int)ChartUtil.minutesToDayFraction(lengthEMU, driverContext.getDpi());
    }

    public Rectangle2D.Double getBounds() {
        Rectangle2D.Double bounds = new Rectangle2D.Double();
        // The bounds are in the chart's own coordinates, so the origin is always 0,0.
        bounds.width = chart.getWidth();
        bounds.height = chart.getHeight();
        bounds.x = 0;
        bounds.y = 0;
        return bounds;
    }

    protected void setBackground2(int color) {
        chart.setBackground(color);
    }

    public static class UnsupportedChartDirectorChartTypeException extends EvsavoException {
        public UnsupportedChartDirectorChartTypeException() {
        }

        public UnsupportedChartDirectorChartTypeException(String message) {
            super(message);
        }

        public UnsupportedChartDirectorChartTypeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
