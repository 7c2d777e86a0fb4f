package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.DataSeries;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.DataPointColorizer;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartStyle;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.xmlreport.TextMetrics;

import org.apache.log4j.Logger;

/**
 * The base for ChartDirector drivers.
 */
public abstract class CDChartDriver {

    public static Logger log = Logger.getLogger(CDChartDriver.class);

    public static final String XY_CHART_TYPE = "XYChart"; // ChartDirector chart type for XY/scatter data plots.
    public static final String PIE_CHART_TYPE = "PieChart"; // ChartDirector chart type for pie charts.

    private static final ArrayList xyChartElements = new ArrayList();
    private static final ArrayList pieChartElements = new ArrayList();

    static {
        xyChartElements.add("barChart");
        xyChartElements.add("lineChart");
        xyChartElements.add("areaChart");
        xyChartElements.add("scatterChart");
        xyChartElements.add("bubbleChart");

        pieChartElements.add("pieChart");
        pieChartElements.add("pie3DChart");
        pieChartElements.add("doughnutChart");
    }

    protected ChartRenderer baseDriver; // The <c>ChartRenderer</c> object

    /**
     * The ChartDirector chart object
     */
    protected BaseChart chart;

    protected ChartDataModels.DataSeriesList dataSet; // The data for the graph
    protected final DocHeader header;
    protected final ChartML chartML;

    /**
     * Initializes a new instance of the CDChartDriver class.
     *
     * @param baseDriver The ChartRenderer object
     */
    public CDChartDriver(ChartRenderer baseDriver) {
        // The header and ChartML are read once here, and the helpers below reuse them.
        this.baseDriver = baseDriver;
        header = baseDriver.getDocHeader();
        chartML = baseDriver.getChartML();
    }


    /// <summary>
    /// The name of the legend font after taking into account how it will be substituted in the chart.
    /// </summary>
    public String getLegendFontName() {
        // Joins the first column of every plot point from graphs with exactly three columns. The
        // measurer then picks which font stands in for Calibri, given that combined text.
        ChartDataSet data = baseDriver.getDataSet();
        GraphDataSet[] graphDataSetArray = data.graphs();
        String allLegendText = "";
        for (int gInd = 0; gInd < graphDataSetArray.length; gInd++) {
            GraphDataSet graphDataSet = graphDataSetArray[gInd];
            // Only graphs with exactly three columns contribute legend text.
            ColumnMeta[] metaData = graphDataSet.getColumnMetaData();
            // Graphs with any other column count add nothing to the measured text.
            if (metaData.length == 3) {
                for (Iterator serIt = graphDataSet.getSeries(); serIt.hasNext(); ) {
                    ChartSeriesSource chartSeries = (ChartSeriesSource) serIt.next();
                    DataSeries[] plotPointArray = chartSeries.getPlotPoints();
                    for (int ptInd = 0; ptInd < plotPointArray.length; ptInd++) {
                        DataSeries plotPoint = plotPointArray[ptInd];
                        try {
                            allLegendText += plotPoint.getStringAt(0);
                        } catch (IllegalOperationException ex) {
                            // The metadata should ensure the column only contains string objects.
                            throw new RuntimeException("Unexpected non-string value.", ex);
                        }
                    }
                }
            }
        }

        return textMeasurer.resolveFont("Calibri", allLegendText);
    }

    /**
     * This is static, so it is set when the class loads, before any call to getLegendFontName,
     * even though it is declared after that method. All drivers share it.
     */
    private static TextMetrics textMeasurer = new TextMetrics(0);


    /**
     * Creates one of the BaseChart-derived classes of ChartDirector.
     *
     * @param width  The width of the chart
     * @param height The height of the chart
     */
    public abstract BaseChart createChart(int width, int height);

    /**
     * Adds the data.
     *
     * @param ds the ds
     */
    public void addData(ChartDataModels.DataSeries ds) {
        // The first series fixes the list type. It must be exactly a BarDataSet or a
        // ScatterDataSet, since subclasses fail the class comparison. Any other first series
        // leaves dataSet null, and every later add goes to Trap.
        if (null == dataSet) {
            if (ds.getClass().equals(ChartDataModels.BarDataSet.class))
                dataSet = new ChartDataModels.AxisRangeCalculator();
            else if (ds.getClass().equals(ChartDataModels.ScatterDataSet.class))
                dataSet = new ChartDataModels.ScatterRangeCalculator();
        }

        // Later series are added to whichever list the first one created, whatever their own
        // class.
        if (null != dataSet)
            dataSet.add(ds);
        else
            Checks.trap();
    }

    /**
     * Returns the added data sets, after the document has been parsed.
     *
     * @return the data set
     */
    public ChartDataModels.DataSeriesList getDataSet() {
        // Stays null until addData receives a bar or scatter series.
        return dataSet;
    }

    /**
     * Maps from open xml chart types to chartdirector chart types.
     *
     * @param openXmlChartElement The local name of the OpenXML chart element.
     * @return The string representing the chartdirector type.
     */
    public static String toChartType(String openXmlChartElement) throws IllegalArgumentException {
        // Unknown element names return null instead of throwing, so callers must check the result.
        if (openXmlChartElement == null) {
            throw new IllegalArgumentException("OpenXML chart element cannot be null.");
        }

        // The lookup is an exact, case-sensitive match on the local element name.
        if (xyChartElements.contains(openXmlChartElement)) {
            return XY_CHART_TYPE;
        }
        if (pieChartElements.contains(openXmlChartElement)) {
            return PIE_CHART_TYPE;
        }

        return null;
    }

    /**
     * Factory method that creates an instance of the correct
     * concrete subclass of the base class <c>ChartDriver</c>.
     *
     * @param cdChartType            The type of ChartDirector chart class to create
     * @param driver                 The base renderer
     * @return new Driver
     * @throws UnsupportedChartDirectorChartTypeException The type supplied is not supported
     */
    public static CDChartDriver create(String cdChartType, ChartRenderer driver) throws UnsupportedChartDirectorChartTypeException {
        if (XY_CHART_TYPE.equals(cdChartType)) {
            return new XYChartDriver(driver);
        }
        if (PIE_CHART_TYPE.equals(cdChartType) || (PIE_CHART_TYPE.equals(cdChartType))) {
            return new PieChartDriver(driver);
        }

        throw new UnsupportedChartDirectorChartTypeException("Invalid chart type.");
    }

    /// <summary>
    /// Allows the driver to prepare what it will do in <c>render</c>.
    /// </summary>
    public abstract void prepare() throws TemplateParseException;

    /// <summary>
    /// Render the graph.
    /// </summary>
    public abstract void render();


    /**
     * A <c>EvsavoException</c> that is thrown when the ChartDirector
     * type specified is not supported
     */
    public static class UnsupportedChartDirectorChartTypeException extends EvsavoException {

        /**
         * Initializes a new instance of the UnsupportedChartDirectorChartTypeException class.
         */
        public UnsupportedChartDirectorChartTypeException() {
            super();
        }

        /**
         * Initializes a new instance of the UnsupportedChartDirectorChartTypeException class.
         */
        public UnsupportedChartDirectorChartTypeException(String message) {
            super(message);
        }

        /**
         * Initializes a new instance of the UnsupportedChartDirectorChartTypeException class.
         */
        public UnsupportedChartDirectorChartTypeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public DataPointColorizer createLegend() {
        return new DataPointColorizer(baseDriver.getChartML(), getHelper());
    }


    public Integer createFill3(BaseFill fill) {
        // The helper's createFill result must be an Integer, or this cast throws
        // ClassCastException.
        return (Integer) getHelper().createFill(fill);
    }

    public Integer createFill2(BaseFill fill, Rectangle2D.Double area) {
        return (Integer) getHelper().createFill(fill, area);
    }

    /**
     * Gets an object useful for converting.
     *
     * @return the helper
     */
    public ChartFillFactory getHelper() {
        // Each call builds a new helper from the header's theme, so nothing is cached between
        // calls.
        return new ChartFillFactory(this, header.getTheme());
    }


    /**
     * Gets an object useful for converting.
     *
     * @return the format helper
     */
    public ChartFillFactory getFormatHelper() {
        return new ChartFillFactory.AlternateFillFactory(this, header.getTheme());
    }


    /**
     * Gets an object useful for converting.
     *
     * @return The helper
     */
    public ChartTextFormatter getLabelHelper() {
        // The label helper wraps a new fill helper and the renderer's DPI scale.
        return new ChartTextFormatter(getHelper(), baseDriver.getDpiScale());
    }

    /// <summary>
    /// The standard format for data labels as specified by the chartstyle element.
    /// </summary>
    public StringBuffer getDataLabelText() {
        ChartStyle.StyleDefinition dataLabelStyle = chartML.getChartStyle().dataLabelStyle;
        // Requires the chart style and its dataLabelStyle to be non-null; only missing text
        // properties are handled.
        if (dataLabelStyle.getTextProperties() == null) {
            return new StringBuffer(); // We return empty that way we have something to attach the default to.
        }
        return getLabelHelper().propertiesToCdml(dataLabelStyle.getTextProperties(), 0.0);
    }

    /**
     * Convert from Twips to pixels.
     */
    public int twipsToPixels(int twips) {
        // The cast truncates toward zero, so a converted value of 13.9 pixels becomes 13.
        return (int) ChartUnits.twipsToPixels(twips, baseDriver.getDpi());
    }

    /// <summary>
    /// Rectangle of the entire chart area.
    /// </summary>
    public Rectangle2D.Double getBounds() {
        // Needs chart to be set by createChart first. The origin is always 0,0, and the size is
        // the chart's full pixel size.
        Rectangle2D.Double box = new Rectangle2D.Double();
        box.width = chart.getWidth();
        box.height = chart.getHeight();

        box.x = 0.0;
        box.y = 0.0;

        return box;
    }

    /**
     * Set the background.
     */
    protected void setBackground2(int backgroundColor) {
        // Needs chart to be set by createChart first.
        chart.setBackground(backgroundColor);
    }

}
