package net.evsavo.chart.jfreechart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.chart.ChartImage;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartRendering;
import net.evsavo.chart.GaugeData;
import net.evsavo.chart.SampleChartDataSet;
import net.evsavo.chart.TextStyle;
import net.evsavo.document.pptTheme;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EngineUtils;
import net.evsavo.env.TraceException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.LoadStream;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.plot.dial.ArcDialFrame;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

/**
 * Builds charts (graphics) for XML reports using the JFreeChart library.
 */
public class JFreeChartProvider implements ChartProvider {
    /**
     * The default DPI we run at.
     */
    private int dpi = 300;
    private XmlDocument schemas = null;
    /**
     * Three rows, one per axis, each indexed by the MINMAX_* constants: row 0 is the domain (x)
     * axis, row 1 the primary range axis and row 2 the second range axis. recordAxes writes them
     * on every buildChart call and never clears them.
     */
    private Object[][] axisValues = {new Object[4], new Object[4], new Object[4]};
    /**
     * For axisValues.
     */
    public static final int MINMAX_MIN = 0;
    public static final int MINMAX_MAX = 1;
    public static final int MINMAX_MAJOR = 2;
    public static final int MINMAX_MINOR = 3;

    private static Logger log = Logger.getLogger(JFreeChartProvider.class);
    /**
     * styleNames and styleChartNames are parallel arrays, so entry i of one maps to entry i of the
     * other. Keep both the same length and order.
     */
    private static String[] styleNames =
            {"Chameleon", "Dark", "Dark Flat", "Gray", "In A Fog", "Light", "Nature Colors", "Northern Lights", "Pastel Kit", "Terracotta Pie", "The Trees"};
    private static String[] styleChartNames =
            {"default", "neon", "neon", "steel", "pastel", "steel", "steel", "xp", "xp", "iceberg", "bright"};


    /* ----------------------------------------------------------------------------------------
        Gauge creation
       ---------------------------------------------------------------------------------------- */

    /**
     * Renders the gauge chart.
     *
     * @param gauge  The values for each gauge.
     * @param tag    The code (and associate data) used to generate the chart
     * @param width  The width (X) of the image to render. This is in twips/1440 of an inch.
     * @param height The height (Y) of the image to render. This is in twips/1440 of an inch.
     * @param small  Not used by this provider.
     * @param locale The locale to use.
     * @param dpi    How many (physical) pixels to an inch.
     * @param jpegQuality The quality parameter passed on to the bitmap conversion.
     * @return A stream with the bitmap data in it.
     * @throws IOException         Thrown if there is an error reading or writing template related files.
     * @throws DataSourceException Thrown if the data could not be successfully read.
     */
    public InputStream buildGauge(GaugeData gauge, GaugeTag tag, int width, int height, boolean small, Locale locale, int dpi, int jpegQuality)
            throws IOException, DataSourceException {
        // An empty or missing template means a full circular dial.
        String templateSpec = tag.getAttribute("gauge-template");
        if ((templateSpec == null) || (templateSpec.equals("")))
            templateSpec = "circular:full";
        String style = tag.getAttribute("gauge-style"); //NON-NLS
        if ((style == null) || (style.equals("")))
            style = "Style1"; //NON-NLS

        // The spec is "type:option". A spec with no option leaves option empty, so plain "linear"
        // draws the vertical form. A spec made only of colons has no token, and nextToken throws
        // NoSuchElementException.
        StringTokenizer tok = new StringTokenizer(templateSpec, ":");
        String type = tok.nextToken();
        String option = ""; //NON-NLS
        if (tok.hasMoreTokens())
            option = tok.nextToken();

        DialPlot plot = new DialPlot();

        // Linear gauges crop the view to a band of an arc frame. The horizontal frame starts at 60
        // degrees and spans 60 degrees, and the vertical one starts at -10 and spans 20. Every
        // other type gets the full circular frame.
        if ("linear".equals(type)) {
            if ("horizontal".equals(option)) {
                plot.setView(0.21D, 0D, 0.58D, 0.3D); //x, y, width, height
                ArcDialFrame frame = new ArcDialFrame(60D, 60D);
                frame.setInnerRadius(0.6D);
                frame.setOuterRadius(0.9D);
                plot.setDialFrame(frame);
            } else {
                plot.setView(0.78D, 0.37D, 0.22D, 0.26D); //x, y, width, height
                ArcDialFrame frame = new ArcDialFrame(-10D, 20D);
                frame.setInnerRadius(0.7D);
                frame.setOuterRadius(0.9D);
                plot.setDialFrame(frame);
            }
        } else
            plot.setDialFrame(new StandardDialFrame());

        for (int i = 0; i < gauge.getSelections().length; ++i) {
            String typ = tag.getAttribute(BaseTag.indexProperty("gauge{0}-data-type", i));
            if (typ.equals("date"))
                throw new IllegalArgumentException("Java gauges do not support the 'Date' type.");

            // Each further selection is drawn as a smaller inner ring. Radii run 0.9, 0.55, 0.2,
            // and from the fourth selection on the radius is clamped to 0. Font sizes run 14, 7,
            // then 0 from the third selection on.
            double elementSize = 0.9D - (0.35D * i);
            if (elementSize <= 0D)
                elementSize = 0D;
            int fontSize = 14 - (7 * i);
            if (fontSize <= 0)
                fontSize = 0;
            if (gauge.getSelections()[i].getNeedle() == null)
                throw new IllegalArgumentException("Gauges must have a value for the large needle.");

            // The dataset count is read just before each pointer is added, so the pointer and its
            // dataset share the next free index. Keep the pointer and setDataset calls paired in
            // this order, or pointers will read the wrong value.
            DialPointer pointer = new DialPointer.Pointer(plot.getDatasetCount());
            pointer.setRadius(elementSize);
            plot.addPointer(pointer);
            plot.setDataset(plot.getDatasetCount(), new DefaultValueDataset(gauge.getSelections()[i].getNeedle()));
            plot.mapDatasetToScale(plot.getDatasetCount() - 1, "linear".equals(type) ? 0 : i);

            if (gauge.getSelections()[i].getSecondNeedle() != null) {
                pointer = new DialPointer.Pointer(plot.getDatasetCount());
                pointer.setRadius(elementSize);
                plot.addPointer(pointer);
                plot.setDataset(plot.getDatasetCount(), new DefaultValueDataset(gauge.getSelections()[i].getSecondNeedle()));
                plot.mapDatasetToScale(plot.getDatasetCount() - 1, "linear".equals(type) ? 0 : i);
            }

            if (gauge.getSelections()[i].getPin() != null) {
                pointer = new DialPointer.Pin(plot.getDatasetCount());
                pointer.setRadius(elementSize);
                plot.addPointer(pointer);
                plot.setDataset(plot.getDatasetCount(), new DefaultValueDataset(gauge.getSelections()[i].getPin()));
                plot.mapDatasetToScale(plot.getDatasetCount() - 1, "linear".equals(type) ? 0 : i);
            }

            String ms = tag.getAttribute(BaseTag.indexProperty("gauge{0}-minimum", i));
            String mx = tag.getAttribute(BaseTag.indexProperty("gauge{0}-maximum", i));
            // Minimum and maximum must be present and numeric. Otherwise parsing throws before
            // anything is drawn.
            float mns = Float.parseFloat(ms);
            float mxs = Float.parseFloat(mx);

            if ("linear".equals(type)) {
                if ("horizontal".equals(option)) {
                    // The arguments are lower bound, upper bound, start angle, extent, major tick
                    // step and minor tick count. This horizontal scale runs from the minimum to the
                    // maximum, starting at 115 degrees and sweeping 50 degrees clockwise.
                    StandardDialScale scale = new StandardDialScale(mns, mxs, 115D, -50D, 10D, 4);
                    scale.setTickRadius(elementSize);
                    scale.setTickLabelOffset(0.09D);
                    scale.setMajorTickIncrement(25D);
                    scale.setTickLabelFont(new Font("Dialog", Font.PLAIN, fontSize)); //NON-NLS
                    scale.setTickLabelPaint(new Color(0, 0, 0));
                    plot.addScale(0, scale);
                } else {
                    // The vertical linear scale keeps a fixed radius and a 14 point font whatever
                    // the ring index.
                    StandardDialScale scale = new StandardDialScale(mns, mxs, -8D, 16D, 10D, 4);
                    scale.setTickRadius(0.82D);
                    scale.setTickLabelOffset(-0.04D);
                    scale.setMajorTickIncrement(25D);
                    scale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 14)); //NON-NLS
                    plot.addScale(0, scale);
                }
            } else {
                // This scale starts at -120 degrees (about seven o'clock) and sweeps 300 degrees
                // clockwise to -420, which is -60 (about five o'clock). That leaves a 60 degree
                // gap at the bottom. Each selection gets its own scale index.
                StandardDialScale scale = new StandardDialScale(mns, mxs, -120D, -300D, 10D, 4);
                scale.setTickRadius(elementSize);
                scale.setTickLabelOffset(0.2D);
                scale.setTickLabelFont(new Font("Dialog", Font.PLAIN, fontSize)); //NON-NLS
                scale.setTickLabelPaint(new Color(0, 0, 0));
                plot.addScale(i, scale);
            }

            // cap and background
            plot.setCap(new DialCap());
            // These are set on every pass. Each call replaces the previous one, so the plot ends
            // with one cap and one white background.
            plot.setBackground(new DialBackground(new Color(255, 255, 255)));

            // text annotation for the label
            if ((gauge.getLabel() != null) && (i == 0)) {
                DialTextAnnotation label = new DialTextAnnotation(gauge.getLabel());
                label.setFont(new Font("Dialog", Font.PLAIN, fontSize)); //NON-NLS
                label.setRadius(0.7D);
                plot.addLayer(label);
            }

            // colored ranges
            for (int r = 0; r < 10; ++r) {
                // Up to 10 colored ranges are read. Reading stops at the first range that lacks a
                // start, finish or color, so any ranges after a gap are ignored.
                String start = tag.getAttribute(BaseTag.indexProperty("gauge{0}-range{1}-start", i, r));
                String finish = tag.getAttribute(BaseTag.indexProperty("gauge{0}-range{1}-finish", i, r));
                String color = tag.getAttribute(BaseTag.indexProperty("gauge{0}-range{1}-color", i, r));
                if ((start == null) || (start.equals("")) || (finish == null) || (finish.equals("")) || (color == null) || (color.equals("")))
                    break;

                // A color with a leading "ff", such as ff3366cc, becomes #3366cc before parsing.
                color = color.replaceFirst("ff", "#"); //NON-NLS
                plot.addLayer(new StandardDialRange(Double.parseDouble(start), Double.parseDouble(finish), EngineUtils.parseColor(color)));
            }
        }

        JFreeChart chart = new JFreeChart(plot);
        chart.setBackgroundPaint(new Color(255, 255, 255));

        // Sizes arrive in twips and become inches here; 2880 twips is 2 inches.
        BufferedImage bi = getHiResChartImage(chart, dpi, (double) width / (double) 1440, (double) height / (double) 1440);
        return new ByteArrayInputStream(ImageHandler.imageToBitmap(bi, dpi, jpegQuality));
    }

    /**
     * Renders the gauge chart at the default DPI.
     *
     * @param gauge  The values for each gauge.
     * @param tag    The code (and associate data) used to generate the chart
     * @param width  The width (X) of the image to render. This is in twips/1440 of an inch.
     * @param height The height (Y) of the image to render. This is in twips/1440 of an inch.
     * @param small  Not used by this provider.
     * @param locale The locale to use.
     * @return A stream with the bitmap data in it.
     * @throws IOException         Thrown if there is an error reading or writing template related files.
     * @throws DataSourceException Thrown if the data could not be successfully read.
     */
    public InputStream buildGauge(GaugeData gauge, GaugeTag tag, int width, int height, boolean small, Locale locale)
            throws IOException, DataSourceException {
        // This uses the provider's default DPI and passes 1 as the quality.
        return buildGauge(gauge, tag, width, height, small, locale, dpi, 1);
    }

    /**
     * Builds an empty gauge thumbnail set.
     *
     * @param styleString The style spec used for the thumbnail set.
     * @return The thumbnail set.
     * @throws net.evsavo.tags.TagException
     *                             If there is an error in the tag.
     * @throws DataSourceException Thrown if the data could not be successfully read.
     * @throws IOException         Thrown if there is an error reading or writing template related files.
     */
    public ChartImage.StyleThumbnailSet buildGaugeThumbnails(String styleString) throws TagException, DataSourceException, IOException {
        return new ChartImage.StyleThumbnailSet(styleString, 72, 48);
    }


    /* ----------------------------------------------------------------------------------------
        Chart creation
       ---------------------------------------------------------------------------------------- */

    public JFreeChartProvider() {
        // A configured default.chart.dpi replaces 300. A non-numeric value makes the constructor
        // throw NumberFormatException.
        String s = ReportLocale.getProperty("default.chart.dpi"); //NON-NLS
        if ((s != null) && (s.length() > 0))
            dpi = Integer.parseInt(s);

        String charts = ReportLocale.getProperty("chart.jfree.schemas"); //NON-NLS
        if (charts == null)
            charts = "chart.props.xml";

        try {
            LoadStream data = SystemWrapper.loadResource(charts, 31);
            // With no resource, schemas stays null and setChartProperties then applies nothing.
            if (data == null) {
                TraceException.trace();
                log.warn("Chart properties not found. chart filename: " + charts);
                return;
            }

            if (log.isInfoEnabled())
                log.info("Loading chart schemas: " + charts); //NON-NLS
            schemas = XmlDocument.parse(data.getStream());
            data.getStream().close();
        } catch (TinyException e) {
            // A bad schema file is logged, not thrown. Charts still render, just without schema
            // properties.
            schemas = null;
            log.warn("Could not read chart properties at " + charts, e);
        } catch (IOException e) {
            schemas = null;
            log.warn("Could not read chart properties at " + charts, e);
        }
    }

    /**
     * Renders the chart at the default DPI.
     *
     * @param data   The data for the chart.
     * @param tag    The code (and associate data) used to generate the chart
     * @param width  The width (X) of the image to render. This is in twips/1440 of an inch.
     * @param height The height (Y) of the image to render. This is in twips/1440 of an inch.
     * @param locale The locale to use (so currency, etc is right).
     * @param chartTheme overall chart theme - used for colors, etc.
     * @return A stream with the bitmap data in it.
     * @throws IOException         Thrown if there is an error reading or writing template related files.
     * @throws DataSourceException Thrown if the data could not be successfully read.
     */
    public InputStream buildChart(ChartDataSet data, ChartTag tag, int width, int height, Locale locale, pptTheme chartTheme)
            throws IOException, DataSourceException {
        return buildChart(data, tag, width, height, locale, chartTheme, dpi, 1);
    }

    /**
     * Renders the chart.
     *
     * @param data   The data for the chart.
     * @param tag    The code (and associate data) used to generate the chart
     * @param width  The width (X) of the image to render. This is in twips/1440 of an inch.
     * @param height The height (Y) of the image to render. This is in twips/1440 of an inch.
     * @param locale The locale to use (so currency, etc is right).
     * @param chartTheme overall chart theme - used for colors, etc.
     * @param dpi    How many (physical) pixels to an inch.
     * @param jpegQuality The quality parameter passed on to the bitmap conversion.
     * @return A stream with the bitmap data in it.
     * @throws IOException         Thrown if there is an error reading or writing template related files.
     * @throws DataSourceException Thrown if the data could not be successfully read.
     */
    public InputStream buildChart(ChartDataSet data, ChartTag tag, int width, int height, Locale locale, pptTheme chartTheme, int dpi,
                                  int jpegQuality) throws IOException, DataSourceException {
        // The ChartFactory theme is static and shared by every caller. It is reset to legacy on
        // each call so a JFree theme chosen by an earlier call does not carry over, and it must be
        // chosen before the chart is created.
        ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
        String style = TextStyle.getNonEmptyAttribute(tag, "style"); //NON-NLS
        if (style == null)
            style = "2";

        // if style is PPT, then translate name to Java equivalent (that we know of).
        for (int i = 0; i < styleNames.length; ++i)
            if (style.equals(styleNames[i])) {
                style = styleChartNames[i];
                break;
            }

        // These numeric styles switch to the JFree theme; all other styles keep the legacy theme.
        String[] jfree = {"25", "26", "27", "28", "29", "30", "31", "32", "41", "42", "43", "44", "45", "46", "47", "48"}; //NON-NLS
        for (int i = 0; i < jfree.length; ++i)
            if (jfree[i].equals(style)) {
                ChartFactory.setChartTheme(StandardChartTheme.createJFreeTheme());
                break;
            }

        // Only the first graph's dataset creates the chart; the binder then attaches all the
        // graphs.
        GraphSpec[] graphs = ChartDatasetFactory.buildGraphs(data, tag);
        JFreeChart chart = ChartCreator.createChart(tag, graphs[0].getDataset(), data);
        chart.getPlot().setForegroundAlpha(1f);
        // Axes are recorded before binding and styling, so axisValues hold the ranges as first
        // created.
        recordAxes(chart);
        ChartDataBinder.bind(chart, tag, graphs);

        FormatSettings fs = new FormatSettings();
        // a numeric style is applied with the series counts, anything else is a schema name
        try {
            Integer.parseInt(style.trim());

            int numSeries = 0;
            // Sizes are counted per graph: pie slices, category rows or XY series. Plot types
            // other than these three leave 0.
            int[] seriesSizes = new int[data.graphs().length];
            for (int i = 0; i < data.graphs().length; ++i) {
                int sz = 0;
                if (chart.getPlot() instanceof PiePlot) {
                    if (((PiePlot) chart.getPlot()).getDataset() != null) {
                        numSeries += ((PiePlot) chart.getPlot()).getDataset().getItemCount();
                        seriesSizes[i] = ((PiePlot) chart.getPlot()).getDataset().getItemCount();
                    } else
                        seriesSizes[i] = 0;
                } else if (chart.getPlot() instanceof CategoryPlot) {
                    if (((CategoryPlot) chart.getPlot()).getDataset(i) != null) {
                        numSeries += ((CategoryPlot) chart.getPlot()).getDataset(i).getRowCount();
                        seriesSizes[i] = ((CategoryPlot) chart.getPlot()).getDataset(i).getRowCount();
                    } else
                        seriesSizes[i] = 0;
                } else if (chart.getPlot() instanceof XYPlot) {
                    if (((XYPlot) chart.getPlot()).getDataset(i) != null) {
                        numSeries += ((XYPlot) chart.getPlot()).getDataset(i).getSeriesCount();
                        seriesSizes[i] = ((XYPlot) chart.getPlot()).getDataset(i).getSeriesCount();
                    } else
                        seriesSizes[i] = 0;
                }
            }

            // officeDefault goes first so the numeric styler can override it.
            setChartProperties("officeDefault", chart);

            ChartStyler.applyStyle(chart, style, data.graphs().length, numSeries, seriesSizes, chartTheme);
        } catch (NumberFormatException e) {
            setChartProperties(style, chart);
        }

        // These steps run in this order and share one FormatSettings.
        ChartStyler2.applyLayout(tag, chart, fs, data);
        ChartStyler3.applyChartFormat(tag, chart, locale);
        ChartStyler2.applyLabels(tag, chart, fs);
        ChartStyler2.applyAxisFormats(chart, fs);

        // This sets a 5 unit margin on each side of the legend.
        if (chart.getLegend() != null)
            chart.getLegend().setMargin(5D, 5D, 5D, 5D);

        BufferedImage bi = getHiResChartImage(chart, dpi, (double) width / (double) 1440, (double) height / (double) 1440);
        return new ByteArrayInputStream(ImageHandler.imageToBitmap(bi, dpi, jpegQuality));
    }

    /**
     * Only XY and category plots have axes to record. A missing axis leaves its row with the
     * values from the previous chart.
     */
    private void recordAxes(JFreeChart chart) {
        Axis xAxis = null;
        ValueAxis yAxis = null;
        ValueAxis y2Axis = null;
        Plot p1 = chart.getPlot();
        if (p1 instanceof XYPlot) {
            XYPlot plot = (XYPlot) p1;
            xAxis = plot.getDomainAxis();
            yAxis = plot.getRangeAxis();
            if (plot.getRangeAxisCount() > 1)
                y2Axis = plot.getRangeAxis(1);
        } else if (p1 instanceof CategoryPlot) {
            CategoryPlot plot = (CategoryPlot) p1;
            xAxis = plot.getDomainAxis();
            yAxis = plot.getRangeAxis();
            if (plot.getRangeAxisCount() > 1)
                y2Axis = plot.getRangeAxis(1);
        }

        if (xAxis != null)
            recordAxis(xAxis, axisValues[0]);
        if (yAxis != null)
            recordAxis(yAxis, axisValues[1]);
        if (y2Axis != null)
            recordAxis(y2Axis, axisValues[2]);
    }

    /**
     * Number axes record their range and major tick size, and date axes their date range. Category
     * axes record nothing, and any other axis type is traced.
     */
    private void recordAxis(Axis axis, Object[] values) {
        if (axis instanceof NumberAxis) {
            NumberAxis axis2 = (NumberAxis) axis;
            values[MINMAX_MIN] = new Double(axis2.getRange().getLowerBound());
            values[MINMAX_MAX] = new Double(axis2.getRange().getUpperBound());
            values[MINMAX_MAJOR] = new Double(axis2.getTickUnit().getSize());
        } else if (axis instanceof DateAxis) {
            DateAxis axis2 = (DateAxis) axis;
            values[MINMAX_MIN] = axis2.getMinimumDate();
            values[MINMAX_MAX] = axis2.getMaximumDate();
        } else
            TraceException.traceIf(!(axis instanceof CategoryAxis));
    }

    /**
     * Creates the rendering results for this provider.
     *
     * @throws java.io.IOException If there is an error reading or writing template related files.
     */
    public ChartRendering setupChartRendering()
            throws IOException, DataSourceException {
        return new JFreeChartResults(this);
    }

    /**
     * Builds a standard thumbnail set (small versions of all possible chart styles).
     *
     * @param styleString The style spec used to render the thumbnails.
     * @return The thumbnails.
     * @throws net.evsavo.tags.TagException
     *                             If there is an error in the tag.
     * @throws DataSourceException Thrown if the data could not be successfully read.
     * @throws java.io.IOException If there is an error reading or writing template related files.
     */
    public ChartImage.StyleThumbnailSet buildThumbnails(String styleString) throws TagException, DataSourceException, IOException {
        // The graph type before any ':' names the thumbnail set.
        int n = styleString.indexOf(':');
        String gx = (n == -1 ? styleString : styleString.substring(0, n).trim());
        ChartImage.StyleThumbnailSet list = new ChartImage.StyleThumbnailSet(gx, 72, 48);
        // A 6 by 4 inch chart rendered at 12 DPI gives 72 by 48 pixels, matching the size given to
        // the set.
        int width = 6;
        int height = 4;

        // There is one thumbnail per child of the schemas root, named by that child; none when
        // schemas could not be loaded.
        if (schemas == null)
            return list;
        for (Iterator it = schemas.selectNodes("/schemas/*").iterator(); it //NON-NLS
                .hasNext(); ) {
            XmlNode node = (XmlNode) it.next();
            SampleChartDataSet data = new SampleChartDataSet(styleString);
            Map props = new HashMap();
            props.put("select", "bogus"); //NON-NLS
            props.put("style", node.getName()); //NON-NLS
            props.put(ChartTag.indexProperty("graph{0}-type", 0), styleString); //NON-NLS
            props.put("layout-chart", "title:none;legend:none;"); //NON-NLS
            props.put(ChartTag.indexProperty("layout-axis{0}-options", 0), "title:none;label:none;grid:none;"); //NON-NLS
            props.put(ChartTag.indexProperty("layout-axis{0}-options", 1), "title:none;label:none;grid:none;"); //NON-NLS
            // Column 0 is skipped, so data column i maps to data{i-1}. Types 1 and 3 become number
            // and day-level date.
            for (int i = 1; i < data.graphs()[0].getColumns().length; ++i)
                if (data.graphs()[0].getColumns()[i].getDataType() == 1) {
                    props.put(ChartTag.indexProperty("graph{0}-data{1}-type", 0, i - 1), "number"); //NON-NLS
                } else if (data.graphs()[0].getColumns()[i].getDataType() == 3) {
                    props.put(ChartTag.indexProperty("graph{0}-data{1}-type", 0, i - 1), "date"); //NON-NLS
                    props.put(ChartTag.indexProperty("graph{0}-data{1}-date", 0, i - 1), "day"); //NON-NLS
                }
            props.put("width", Integer.toString(width)); //NON-NLS
            props.put("height", Integer.toString(height)); //NON-NLS
            ChartTag tag = new ChartTag(props, true, false);

            JFreeChart chart = ChartCreator.createChart(tag, ChartDatasetFactory.buildGraphs(data, tag)[0].getDataset(), data);
            setChartProperties(node.getName(), chart);
            ChartStyler2.applyLayout(tag, chart, new FormatSettings(), data);

            BufferedImage bi = getHiResChartImage(chart, 12f, width, height);
            list.getThumbnails().add(new ChartImage(node.getName(), null, ImageHandler.imageToBitmap(bi, 12f, 1)));
        }

        return list;
    }

    /**
     * Nothing is applied when schemas is null or the property is empty. Property errors are
     * rethrown as DataSourceException.
     */
    public void setChartProperties(String property, JFreeChart chart) throws DataSourceException {
        try {
            if ((schemas != null) && (property.length() > 0)) {
                XmlNode root = schemas.getRootElement2();
                // The office_07_ prefixed node takes precedence over the plain name.
                XmlNode propNode = root.selectNode("./office_07_" + property); //NON-NLS
                if (propNode == null)
                    propNode = root.selectNode("./" + property); //NON-NLS
                if (propNode != null) {
                    // Common settings are applied first, then settings for the plot type.
                    JFreeChartProperties.setProperties(propNode.selectNode("common").getChildren(), chart);  //NON-NLS

                    // The plot class's simple name is lowercased and loses a trailing "plot". For
                    // example, CategoryPlot gives "category", PiePlot gives "pie" and XYPlot gives
                    // "xy".
                    String plot = chart.getPlot().getClass().getName();
                    StringTokenizer st = new StringTokenizer(plot, ".");
                    while (st.hasMoreTokens())
                        plot = st.nextToken();
                    plot = plot.trim().toLowerCase();
                    if (plot.endsWith("plot")) //NON-NLS
                        plot = plot.substring(0, plot.length() - 4);

                    XmlNode node = propNode.selectNode(plot);
                    if (node != null)
                        JFreeChartProperties.setProperties(node.getChildren(), chart);
                }
            }
        } catch (JFreeChartPropertyException e) {
            log.error("Could not apply schemas", e);
            throw new DataSourceException(e.getMessage(), e, 20);
        }
    }

    /**
     * w and h are in inches. The chart is laid out at 72 units per inch and scaled by dpi/72, so
     * layout does not change with DPI, only resolution. For example, 2 by 1 inches at 300 DPI lays
     * out 144 by 72 units, scales by about 4.17, and gives a 600 by 300 pixel image.
     */
    public static BufferedImage getHiResChartImage(JFreeChart c, double dpi, double w, double h) {
        double renderDPI = 72D; // chart units per inch
        double dpiMultiplier = dpi / renderDPI;

        w *= renderDPI;
        h *= renderDPI;

        // The pixel size is truncated, not rounded, and the image has no alpha.
        BufferedImage image = new BufferedImage((int) (w * dpiMultiplier), (int) (h * dpiMultiplier), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();

        AffineTransform transform = AffineTransform.getScaleInstance(dpiMultiplier, dpiMultiplier);
        g2d.transform(transform);

        // draw chart
        c.draw(g2d, new Rectangle2D.Double(0d, 0d, w, h), null);

        g2d.dispose();

        return image;
    }

    /**
     * If the chart provider needs to do tag-specific validation and processing before work
     * starts, it can do it here and throw a TagException (so build(...) will not be called).
     *
     * @param tag The code (and associate data) used to generate the chart
     * @throws TagException If tag is not correct.
     */
    public void validateTag(ChartTag tag) throws TagException {

    }

    /**
     * Releases resources. This provider holds none.
     */
    public void close() {
    }

    private class JFreeChartResults implements ChartRendering {
        private JFreeChartProvider provider;

        private JFreeChartResults(JFreeChartProvider provider) {
            this.provider = provider;
        }
    }

}
