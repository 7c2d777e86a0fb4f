package net.evsavo.chart.jfreechart;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartStyle;
import net.evsavo.chart.ChartStyle.StyleThumbnailSet;
import net.evsavo.chart.ChartStyle2;
import net.evsavo.chart.GaugeDefinition;
import net.evsavo.chart.SampleChartDataSet;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyDocument;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyNode;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.LocaleUtil;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

/**
 * Chart provider backed by JFreeChart. The style schema document is loaded once, in the
 * constructor. The axis ranges of the most recently built chart are kept in axisValues.
 */
public class JFreeChartProvider implements ChartProvider {
    private int dpi = 300;
    private TinyDocument schemaDocument = null;
    /**
     * Row 0 is the x axis, row 1 the primary y axis and row 2 the secondary y axis. Each row is
     * indexed by the MINMAX_* constants. Rows are never cleared, so an axis missing from a chart
     * keeps the values of an earlier chart.
     */
    private Object[][] axisValues = {new Object[4], new Object[4], new Object[4]};   // three axes. Value +minmax/major/minor
    public static final int MINMAX_MIN = 0;
    public static final int MINMAX_MAX = 1;
    public static final int MINMAX_MAJOR = 2;
    public static final int MINMAX_MINOR = 3;
    private static Logger logger = Logger.getLogger(JFreeChartProvider.class);

    /**
     * Parallel to styleFiles: the name at index ii maps to the schema node at the same index. Both
     * arrays must keep the same length and order.
     */
    static private String styleNames[] = {
            "Chameleon",
            "Dark",
            "Dark Flat",
            "Gray",
            "In A Fog",
            "Light",
            "Nature Colors",
            "Northern Lights",
            "Pastel Kit",
            "Terracotta Pie",
            "The Trees"
    };

    /**
     * Several display names share one schema node, for example "Gray" and "Light" both map to
     * "steel".
     */
    static private String styleFiles[] = {
            "default",
            "neon",
            "neon",
            "steel",
            "pastel",
            "steel",
            "steel",
            "xp",
            "xp",
            "iceberg",
            "bright",
    };

    /**
     * Create a gauge at the default dpi. Gauges are not supported by this provider, so this always throws.
     *
     * @param def   Gauge definition.
     * @param tag   The tag that produced this chart and specifies any overrides of the default settings.
     * @param xsize The width of the gauge.
     * @param ysize The height of the gauge.
     * @param hires If true this is a hi-res image.
     * @param locale The language to use.
     * @return never returns normally.
     * @throws java.io.IOException
     * @throws net.evsavo.datasource.DataSourceException
     */
    public InputStream buildGauge(final GaugeDefinition def, final GaugeTag tag, final int xsize, final int ysize, final boolean hires, final Locale locale) throws IOException, DataSourceException {
        // Uses the dpi read in the constructor, and a scale of 1.
        return buildGauge(def, tag, xsize, ysize, hires, locale, dpi, 1);
    }

    /**
     * Create a gauge. Gauges are not supported by this provider, so this always throws.
     *
     * @param def   Gauge definition.
     * @param tag   The tag that produced this chart and specifies any overrides of the default settings.
     * @param xsize The width of the gauge.
     * @param ysize The height of the gauge.
     * @param hires If true this is a hi-res image.
     * @param dpi   The resolution to make the returned chart at.
     * @param locale The language to use.
     * @param scale what percent to scale the image by (i.e. 80 = 80%)
     * @return never returns normally.
     * @throws IllegalArgumentException always.
     * @throws java.io.IOException
     * @throws net.evsavo.datasource.DataSourceException
     */
    public InputStream buildGauge(final GaugeDefinition def, final GaugeTag tag, final int xsize, final int ysize, final boolean hires, final Locale locale, final int dpi, final int scale) throws IOException, DataSourceException {
        throw new IllegalArgumentException("Gauges not supported in JFreeChart provider (yet)");
    }

    /**
     * Returns the thumbnail set for a gauge.
     *
     * @param fileName Containing path of the gauge
     * @return a thumbnail set for the gauge; no thumbnails are added
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.datasource.DataSourceException
     * @throws IOException
     */
    public StyleThumbnailSet buildGaugeThumbnails(final String fileName) throws TagException, DataSourceException, IOException {
        // gauges are not supported, so the set stays empty
        return new StyleThumbnailSet(fileName, 72, 48);
    }


    /**
     * Reads the default chart dpi and loads the chart schema document.
     */
    public JFreeChartProvider() {
        // get the dpi
        String sdpi = LocaleUtil.getProperty("default.chart.dpi");
        // An empty or missing property keeps 300 dpi. A non-numeric value throws
        // NumberFormatException out of the constructor.
        if (sdpi != null && sdpi.length() > 0)
            dpi = Integer.parseInt(sdpi);

        String filename = LocaleUtil.getProperty("chart.jfree.schemas");
        if (filename == null)
            filename = "chart.props.xml";
        try {
            InputStream input = SystemWrapper.loadResource(filename, 31);
            // With no schema resource, schemaDocument stays null and setChartProperties applies no
            // style.
            if (input == null) {
                DebugTrap.check();
                logger.warn("Chart properties not found. chart filename: " + filename);
                return;
            }
            if (logger.isInfoEnabled())
                logger.info("Loading chart schemas: " + filename);
            schemaDocument = TinyDocument.load(input);
            input.close();

        } catch (TinyException e) {
            // A schema that cannot be read leaves the provider working, but without styles.
            schemaDocument = null;
            logger.warn("Could not read chart properties at " + filename, e);
        } catch (IOException e) {
            schemaDocument = null;
            logger.warn("Could not read chart properties at " + filename, e);
        }
    }


    /**
     * Create the chart and return an image that represents it.
     *
     * @param dataset a dataset which specifies the data to be plotted.
     * @param tag     The tag that produced this chart and specifies any overrides of the default settings.
     * @param width   The size, in twips, of the chart.
     * @param height  The size, in twips, of the chart.
     * @param locale The language to use.
     * @return A bitmap of the image.
     * @throws IOException,       net.evsavo.datasource.DataSourceException
     * @throws net.evsavo.datasource.DataSourceException
     */
    public InputStream buildChart(final ChartDataSet dataset, final ChartTag tag, final int width, final int height, final Locale locale) throws IOException, DataSourceException {
        return buildChart(dataset, tag, width, height, locale, dpi, 1);
    }


    /**
     * Create the chart and return an image that represents it.
     *
     * @param dataset a dataset which specifies the data to be plotted.
     * @param tag     The tag that produced this chart and specifies any overrides of the default settings.
     * @param width   The size, in twips, of the chart.
     * @param height  The size, in twips, of the chart.
     * @param dpi     The resolution to make the returned chart at.
     * @param locale The language to use.
     * @param scale what percent to scale the image by (i.e. 80 = 80%)
     * @return A bitmap of the image.
     * @throws IOException,       net.evsavo.datasource.DataSourceException
     * @throws net.evsavo.datasource.DataSourceException
     */
    public InputStream buildChart(final ChartDataSet dataset, final ChartTag tag, final int width, final int height, final Locale locale, final int dpi, final int scale) throws IOException, DataSourceException {
        // Display names are translated to schema node names by exact, case-sensitive match. Any
        // other value passes through unchanged, so a schema node name can be given directly.
        String style = ChartStyle2.getNonEmptyAttribute(tag, "style");
        if (style == null)
            style = "default";
        for (int ii = 0; ii < styleNames.length; ii++) {
            if (style.equals(styleNames[ii])) {
                style = styleFiles[ii];
                break;
            }
        }

        // get the datasets
        final GraphSpec[] specs = DatasetBuilder.createDatasets(dataset, tag);

        // build chart
        JFreeChart chart = JFreeChartBuilder.createChart(tag, specs[0].getDataset());
        chart.setAntiAlias(true);
        // Runs before layers and options are applied, so it records the axes as createChart built
        // them.
        recordAxes(chart);

        // now see if there are multiple datasets in this graph
        GraphLayers.setupLayers(chart, tag, specs);

        // now apply the tag formatting
        final ChartFormat format = new ChartFormat();
        // Order matters: each step can overwrite properties set by earlier ones. Tag layout,
        // formats, labels and number formats are applied after the style schema, which is applied
        // after the graph options.
        ChartOptions.applyGraphOptions(tag, chart, format);
        setChartProperties(style, chart);
        ChartOptions.applyLayoutFormats(tag, chart, format);
        ChartFormatter.applyFormat(tag, chart, locale);
        ChartOptions.applyDataLabels(tag, chart, format);
        ChartOptions.applyNumberFormats(chart, format);

        // now render
        BufferedImage imageCurrentlyGenerated = getHiResChartImage(chart, dpi, width / 1440.0, height / 1440.0);
        byte[] result = ImageHandler.imageToBitmap(imageCurrentlyGenerated, dpi, scale);
        return new ByteArrayInputStream(result);
    }


    /**
     * Records the ranges used by the axes. Only XY and category plots are handled.
     *
     * @param chart The chart being drawn.
     */
    private void recordAxes(final JFreeChart chart) {
        Axis xAxis = null;
        ValueAxis yAxis = null;
        ValueAxis yAxis2 = null;

        Plot plot = chart.getPlot();

        // Only range axis index 1 is treated as the secondary axis. Any further range axes are
        // ignored.
        if (plot instanceof XYPlot) {
            final XYPlot plot2 = (XYPlot) plot;
            xAxis = plot2.getDomainAxis();
            yAxis = plot2.getRangeAxis();
            if (plot2.getRangeAxisCount() > 1)
                yAxis2 = plot2.getRangeAxis(1);
        } else if (plot instanceof CategoryPlot) {
            final CategoryPlot plot2 = (CategoryPlot) plot;
            xAxis = plot2.getDomainAxis();
            yAxis = plot2.getRangeAxis();
            if (plot2.getRangeAxisCount() > 1)
                yAxis2 = plot2.getRangeAxis(1);
        } else
            xAxis = null;          // all others we can't do anyway so ignore here as well

        // Only the rows for axes that exist are overwritten.
        if (xAxis != null)
            recordAxis(xAxis, axisValues[0]);
        if (yAxis != null)
            recordAxis(yAxis, axisValues[1]);
        if (yAxis2 != null)
            recordAxis(yAxis2, axisValues[2]);
    }

    /**
     * Records the range used by an axis.
     *
     * @param axis   Axis to record the range used by.
     * @param values Array to record to (min, max, major, minor).
     */
    private void recordAxis(final Axis axis, final Object[] values) {
        // A number axis records min, max and major tick size. A date axis records only min and
        // max, so its major slot keeps any earlier value. A category axis records nothing, and any
        // other axis type trips the debug check.
        if (axis instanceof NumberAxis) {
            final NumberAxis axis2 = (NumberAxis) axis;
            values[MINMAX_MIN] = new Double(axis2.getRange().getLowerBound());
            values[MINMAX_MAX] = new Double(axis2.getRange().getUpperBound());
            values[MINMAX_MAJOR] = new Double(axis2.getTickUnit().getSize());

        } else if (axis instanceof DateAxis) {
            final DateAxis axis2 = (DateAxis) axis;
            values[MINMAX_MIN] = axis2.getMinimumDate();
            values[MINMAX_MAX] = axis2.getMaximumDate();

        } else
            DebugTrap.checkIf(!(axis instanceof CategoryAxis));
    }

    /**
     * Returns a thumbnail image that can be used to preview the
     * sample chart.  This assumes just the style changed.
     *
     * @param fileName Containing path of the schema
     * @return an array of thumbnails representing the chart in various styles
     * @throws TagException
     * @throws net.evsavo.datasource.DataSourceException
     * @throws java.io.IOException
     */
    public StyleThumbnailSet buildThumbnails(final String fileName) throws TagException, DataSourceException, IOException {
        // isolate the function name
        int ii = fileName.indexOf(':');
        // Only the text before the first colon, trimmed, names the set. The full fileName still
        // goes to the sample dataset and the graph type.
        final String func = (ii == -1 ? fileName : fileName.substring(0, ii).trim());

        final StyleThumbnailSet ret = new StyleThumbnailSet(func, 72, 48);
        // These are inches. At the 12 dpi used below they render 72 x 48 pixels, matching the
        // thumbnail set size.
        int width = 6;
        int height = 4;

        // Produces one thumbnail per child of /schemas, in document order. The node name serves as
        // both the style applied and the thumbnail's name.
        if (schemaDocument == null)
            return ret;
        List list = schemaDocument.selectNodes("/schemas/*");
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            final TinyNode node = (TinyNode) iterator.next();

            SampleChartDataSet source = new SampleChartDataSet(fileName);
            Map map = new HashMap();
            map.put("select", "bogus");
            map.put("style", node.getName());
            map.put("layout", "0");
            // The graph type is the full fileName, including anything after a colon.
            map.put(ChartTag.indexProperty("graph{0}-type", 0), fileName);
            // Turns off title, legend, labels, axes and grids so the small image shows only the
            // plotted data.
            map.put("layout-format", "title:none;legend:none;data-labels:none;axis-x:none;axis-y:none;grid-x:none;grid-y:none");
            // column type 1 is a number, 3 is a date
            for (int jj = 0; jj < source.graphs()[0].getColumns().length; jj++) {
                // Columns with any other type code get no data type entry.
                if (source.graphs()[0].getColumns()[jj].cache() == 1)
                    map.put(ChartTag.indexProperty("graph{0}-data{1}-type", 0, jj), "number");
                else if (source.graphs()[0].getColumns()[jj].cache() == 3) {
                    map.put(ChartTag.indexProperty("graph{0}-data{1}-type", 0, jj), "date");
                    // Date columns are grouped by day.
                    map.put(ChartTag.indexProperty("graph{0}-data{1}-date", 0, jj), "day");
                }
            }
            map.put("width", Integer.toString(width));
            map.put("height", Integer.toString(height));

            ChartTag tag = new ChartTag(map, true, false);
            final GraphSpec[] specs = DatasetBuilder.createDatasets(source, tag);
            JFreeChart chart = JFreeChartBuilder.createChart(tag, specs[0].getDataset());

            // Unlike buildChart, no graph options, formatter or labels are applied, only the style
            // and the layout.
            setChartProperties(node.getName(), chart);
            ChartOptions.applyLayoutFormats(tag, chart, new ChartFormat());

            BufferedImage imageCurrentlyGenerated = getHiResChartImage(chart, 12, width, height);
            byte[] result = ImageHandler.imageToBitmap(imageCurrentlyGenerated, 12.0F, 1);
            ret.getThumbnails().add(new ChartStyle(node.getName(), null, result));
        }

        return ret;
    }


    /**
     * Set the properties of the chart, as defined by the style property of the element node.
     *
     * @param styleName The style name, as found in the style property of the element node (can be an empty string).
     * @param chart     The chart to apply the style to.
     * @throws net.evsavo.datasource.DataSourceException
     *
     */
    public void setChartProperties(final String styleName, final JFreeChart chart) throws DataSourceException {
        try {
            // A missing schema or an empty style name leaves the chart unchanged.
            if (schemaDocument == null || styleName.length() <= 0)
                return;
            TinyNode node = schemaDocument.getRootElement().selectSingleNode(styleName);
            if (node == null)    // style not found
                return;

            // first set common properties
            TinyNode node2 = node.selectSingleNode("common");
            // Each style node must have a "common" child. It is applied first so the plot-specific
            // node below can override it.
            JFreeChartProperties.setProperties(node2.children(), chart);

            // Derives the node name from the plot class. For example,
            // org.jfree.chart.plot.CategoryPlot becomes "category" and XYPlot becomes "xy".
            String chartType = chart.getPlot().getClass().getName();
            StringTokenizer st = new StringTokenizer(chartType, ".");
            while (st.hasMoreTokens())
                chartType = st.nextToken();
            chartType = chartType.trim().toLowerCase();
            if (chartType.endsWith("plot"))
                chartType = chartType.substring(0, chartType.length() - 4);
            node2 = node.selectSingleNode(chartType);
            // A style without a node for this plot type keeps only the common settings.
            if (node2 != null)
                JFreeChartProperties.setProperties(node2.children(), chart);

        } catch (JFreeChartPropertyException e) {
            logger.error("Could not apply schemas", e);
            // Wrapped with error code 20.
            throw new DataSourceException(e.getMessage(), e, 20);
        }
    }


    /**
     * Returns an image of the specified size, at a given resolution.
     *
     * @param imageHtmlWidth         The width in inches
     * @param imageHtmlHeight        The height in inches
     * @param imageResolutionInDpi   The resolution of the image to return (in DPI)
     * @param originalChartGenerated The chart object that was used to generate the image
     * @return BufferedImage with a copy in the specified resolution
     */
    public static BufferedImage getHiResChartImage(final JFreeChart originalChartGenerated,
                                                   final double imageResolutionInDpi,
                                                   final double imageHtmlWidth,
                                                   final double imageHtmlHeight) {
        // 72 points per inch
        double hardcodedDpi = 72;
        // For example, 6 x 4 inches is 432 x 288 points, and at 300 dpi the scale factor is about
        // 4.1667, giving 1800 x 1200 pixels. The int casts truncate any fraction.
        double imagePointWidth = imageHtmlWidth * hardcodedDpi;
        double imagePointHeight = imageHtmlHeight * hardcodedDpi;
        double scaleFactor = imageResolutionInDpi / hardcodedDpi;

        // Setup the image itself
        BufferedImage myImage = new BufferedImage((int) (imagePointWidth * scaleFactor), (int) (imagePointHeight * scaleFactor), BufferedImage.TYPE_INT_RGB);

        // pull in a graphics2D context for this chart
        Graphics2D g2 = myImage.createGraphics();
        // The chart draws in point coordinates, and this transform maps them onto device pixels.
        AffineTransform at = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
        g2.transform(at);

        // draw the image at the new dpi resolution
        Rectangle2D geometry = new Rectangle2D.Double(0, 0, imagePointWidth, imagePointHeight);
        // No ChartRenderingInfo is collected.
        originalChartGenerated.draw(g2, geometry, null);
        g2.dispose();

        return myImage;
    }


    /**
     * Given an array of tag attributes get all those that apply.
     * Will be called once just before building the chart.
     *
     * @param tag Any override settings.
     * @return a String[n][2] where each line is a name/value pair of the applicable attribute.
     */
    public String[][] getCombinedProperties(final ChartTag tag) {
        // Merge order: defaults first, then graph options, then layout-format. A later pair with
        // the same name replaces an earlier one.
        String[][] base = ChartStyle2.getDefaultPairs(ChartOptions.DEFAULT_OPTIONS);
        String[][] options = ChartOptions.getGraphOptions(tag);
        String[][] layout = ChartStyle2.getAttributePairs(tag, "layout-format");

        Map lines = new HashMap();
        for (int ii = 0; ii < base.length; ii++) {
            lines.put(base[ii][0], base[ii][1]);
        }
        for (int ii = 0; ii < options.length; ii++) {
            lines.put(options[ii][0], options[ii][1]);
        }
        // The tag may have no layout-format, in which case only defaults and options are used.
        if (layout != null) {
            for (int ii = 0; ii < layout.length; ii++) {
                lines.put(layout[ii][0], layout[ii][1]);
            }
        }

        // Rows come out in HashMap iteration order, not in input order.
        String[][] ret = new String[lines.size()][];
        int i = 0;
        for (Iterator iterator = lines.entrySet().iterator(); iterator.hasNext(); i++) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ret[i] = new String[2];
            ret[i][0] = (String) entry.getKey();
            ret[i][1] = (String) entry.getValue();
        }

        return ret;
    }


    /**
     * Validate this chart. Will be called once for each chart tag, after the image has been rendered.
     *
     * @param tag Parameters that specify this chart.
     * @throws net.evsavo.tags.TagException
     */
    public void validateTag(final ChartTag tag) throws TagException {
        // nothing implemented here
    }

    /**
     * Release any resources. There is nothing to release here.
     */
    public void close() {
    }

    /**
     * Setup the rendering system
     *
     * @throws java.io.IOException, DataSourceException
     */
    public net.evsavo.chart.ChartRendering setupChartRendering() throws IOException, DataSourceException {
        // The rendering object holds only the provider and does no extra work.
        return new JFreeChartResults(this);
    }

    /**
     * A ChartRendering handles the rendering of a report, managing any resources required.
     * Noop for this case just return output
     */
    private class JFreeChartResults implements net.evsavo.chart.ChartRendering {
        private JFreeChartProvider provider;

        private JFreeChartResults(final JFreeChartProvider jFreeChartProvider) {
            provider = jFreeChartProvider;
        }

    }
}
