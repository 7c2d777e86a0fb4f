package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.DataSet;
import ChartDirector.LineLayer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.evsavo.chart.DataSetItem;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Graph driver for line graphs.
 */
public class LineGraphLayer extends GraphDriver {

    public static Logger logger = Logger.getLogger(LineGraphLayer.class);

    /**
     * Data label text box created when rendering.
     */
    protected TextBox lineLabel = null;
    private XYDataSets.XYCategoryGraphDataSet dataSet;

    /**
     * Dash patterns by line style name. Each entry holds four segment lengths that are scaled by the line width.
     */
    static int[] dashLineColorPattern = {0x01, 0x01, 0, 0};
    static int[] sysDashPattern = {0x01, 0x03, 0, 0};
    static int[] dashPattern = {0x04, 0x04, 0, 0};
    static int[] dashDotPattern = {0x03, 0x01, 0x03, 0x04};
    static int[] lgDashPattern = {0x03, 0x08, 0, 0};
    static int[] lgDashDotPattern = {0x03, 0x01, 0x03, 0x08};
    static HashMap dashPatterns = new HashMap();

    static {
        dashPatterns.put("sysDot", dashLineColorPattern);
        dashPatterns.put("sysDash", sysDashPattern);
        dashPatterns.put("dash", dashPattern);
        dashPatterns.put("dashDot", dashDotPattern);
        dashPatterns.put("lgDash", lgDashPattern);
        dashPatterns.put("lgDashDot", lgDashDotPattern);
    }

    /**
     * Construct a new renderer.
     *
     * @param graph   the graph definition from the template, never null.
     * @param context context containing the overall options
     */
    public LineGraphLayer(ChartConfig.Graph graph, GraphOptions context) {
        super(graph, context);
    }

    /**
     * Create and register the data series of the graph at the given index.
     */
    @Override
    public void initSeries(int iSeries) {
        DataSetItem graphDataSets = context.getWrapper().getDataSet().graphs()[iSeries];
        dataSet = new XYDataSets.XYCategoryGraphDataSet(graphDataSets);
        context.addDataSet(dataSet);
    }

    /**
     * Draw the graph.
     *
     * @throws net.evsavo.format.TemplateParseException if a stacked line graph is requested
     */
    @Override
    public void render() throws TemplateParseException {
        // Needs initSeries to have run first, since dataSet is only assigned there. At 96 dpi
        // dpifact is 1.0; at 192 dpi it is 2.0, which doubles every pixel size below.
        XYChart c = context.getXYChart();
        ChartConfig config = context.getWrapper().getConfig();
        int dpi = context.getWrapper().getDpi();
        double dpifact = dpi / 96.0;

        // 0 overlays the series, 1 stacks them
        int dataCombine = 0;
        if ("stacked".equals(graph.getLineProps().getGrouping()))
            dataCombine = 1;

        Axis y_axis = "right".equals(dataSet.getXAxisSide()) ? c.yAxis2() : c.yAxis();
        y_axis.setLabelFormat("{value}");
        if ("between".equals(config.getXyChartProps().getYAxis().getPlacement()))
            c.xAxis().setIndent(true);

        LineLayer layer = c.addLineLayer2();
        context.addLayer(layer);
        layer.setDataCombineMethod(dataCombine);
        // A 3 px line at 96 dpi becomes 6 px at 192 dpi. Series without their own width keep this
        // layer width.
        int lineWidth = (int) (3 * dpifact);
        layer.setLineWidth(lineWidth);

        for (int ii = 0; ii < dataSet.getSeriesCount(); ii++) {
            // Stacking is refused only once a series exists. A stacked graph with zero series
            // renders without error.
            if (dataCombine == 1)
                throw new TemplateParseException("Stacked line graph not supported.");
            DataSet ds = layer.addDataSet(dataSet.getErrorBars(ii));
            if (dataSet.isSeriesNull(ii)) {
                // Series flagged null get a data symbol 8 px across at 96 dpi.
                ds.setDataSymbol(2, (int) (8 * dpifact));
            }

            // Each data set must be told about the second axis on its own; choosing yAxis2 above
            // is not enough.
            if (y_axis == c.yAxis2())
                ds.setUseYAxis2();
            Integer width = (Integer) dataSet.getSeriesSizes().get(ii);
            // twidth is the width the dash segments are scaled by, so dashes stay in proportion to
            // the line actually drawn.
            int twidth = width == null ? lineWidth : (int) SeriesTables.scaleByInt(width, dpi);
            if (width != null)
                ds.setLineWidth((int) SeriesTables.scaleByInt(width, dpi));
            ds.setDataName((String) dataSet.getSeriesNames().get(ii));
            Integer mycolor = (Integer) dataSet.getSeriesColors().get(ii);
            int color = -1;
            // The palette advances for every series, even one with its own color. This keeps each
            // series on the same palette slot whether or not earlier series were overridden.
            int scolor = context.nextPaletteColor();
            if (mycolor != null)
                scolor = mycolor;
            mycolor = scolor;
            String linePos = (String) dataSet.getSeriesLabels().get(ii);
            // Style names not in dashPatterns leave the line solid.
            if (linePos != null && dashPatterns.containsKey(linePos))
                mycolor = patternColor(mycolor, linePos, twidth, c);
            color = mycolor;
            ds.setDataColor(color);
        }

        ArrayList dsXValues = dataSet.getCategories();
        // With no categories the axis labels are left unset and the y scale below is skipped.
        if (dataSet.getCategories().size() > 0) {
            switch (dataSet.getSeriesType()) {
                // numeric categories
                case 1:
                    double[] labels = new double[dsXValues.size()];
                    for (int ii = 0; ii < labels.length; ii++)
                        labels[ii] = ((Number) dsXValues.get(ii)).doubleValue();
                    c.xAxis().setLabels2(labels);
                    break;

                // string categories
                case 2:
                    String[] slabels;
                    try {
                        // toArray into a String[] throws ArrayStoreException as soon as one
                        // element is not a String. The fallback converts every element with
                        // toString and keeps nulls as null.
                        slabels = (String[]) dsXValues.toArray(new String[dsXValues.size()]);
                    } catch (ArrayStoreException ae) {
                        // non-string data in a string column is converted with toString.
                        if (logger.isDebugEnabled())
                            logger.debug("Treating non-string data as string data in chart.");
                        slabels = new String[dsXValues.size()];
                        for (int ii = 0; ii < dsXValues.size(); ii++) {
                            Object data = dsXValues.get(ii);
                            slabels[ii] = data == null ? null : data.toString();
                        }
                    }
                    c.xAxis().setLabels(slabels);
                    break;

                // date categories
                case 3:
                    applyDateLabels(this, c, layer, config, dsXValues);
                    break;

                default:
                    // Reached only when there is at least one category; an empty category list
                    // never checks the type.
                    throw new RuntimeException("Invalid column type.");
            }
        }

        XYDataSets.XYCategoryGraphDataSetCollection d = (XYDataSets.XYCategoryGraphDataSetCollection) context.getDataCollection();
        Double minY = null;
        Double maxY = null;
        if (dataSet.getCategories().size() > 0) {
            if (dataCombine == 0) {
                maxY = new Double(d.getMaxY(dataSet.getXAxisSide()));
                minY = new Double(d.getMinY(dataSet.getXAxisSide()));
            } else if (dataCombine == 1) {
                maxY = new Double(d.getMinX(dataSet.getXAxisSide()));
                minY = new Double(d.getMaxX(dataSet.getXAxisSide()));
            }
        }
        if (maxY != null) {
            ChartConfig.Axis axis = y_axis == c.yAxis() ? config.getXyChartProps().getYAxis()
                    : config.getXyChartProps().getY2Axis();
            double[] dd;
            double d0, d1, d2, d3;
            if (axis.isAutoRange()) {
                // the computed scale is used as is; overrides are ignored.
                dd = ScaleHelper.computeScale(minY, maxY);
                d1 = dd[1];
                d2 = dd[2];
                d0 = dd[0];
                // Minor ticks are a fifth of the major interval, e.g. interval 10 gives a step of
                // 2.
                d3 = d0 / 5;
                y_axis.setLinearScale(d1, d2, d0, d3);
            } else {
                dd = ScaleHelper.computeScale(minY, maxY);
                d1 = dd[1];
                if (axis.hasMinOverride())
                    d1 = axis.getMinOverride();
                d2 = dd[2];
                if (axis.hasMaxOverride())
                    d2 = axis.getMaxOverride();
                d0 = dd[0];
                if (axis.hasIntervalOverride())
                    d0 = axis.getIntervalOverride();
                // Any override applies on its own; the values that are not overridden keep the
                // computed scale.
                d3 = d0 / 5;
                if (axis.hasStepOverride())
                    d3 = axis.getStepOverride();
                y_axis.setLinearScale(d1, d2, d0, d3);
            }

            // Two ranges are added for each render, first an all-NaN entry and then the scale
            // applied to the axis.
            Double nd = new Double(Double.NaN);
            context.getWrapper().getAxisScales().add(new AxisRange(nd, nd, nd, nd));
            minY = new Double(d1);
            maxY = new Double(d2);
            Double minor = new Double(d0);
            Double minor2 = new Double(d3);
            context.getWrapper().getAxisScales().add(new AxisRange(minY, maxY, minor, minor2));
        }

        // Every category here must unbox to a Date, or the cast throws ClassCastException.
        if (dataSet.getSeriesType() == 3) {
            ChartConfig.Axis axis = config.getXyChartProps().getXAxis();
            Date ddd[] = new Date[dsXValues.size()];
            for (int iii=0; iii<dsXValues.size(); iii++)
                ddd[iii] = (Date) EvsavoWrapper.unbox(dsXValues.get(iii));
            applyDateScale(c, axis, ddd);
        }

        // finish repositions this label, so it must be created here, before finish runs.
        lineLabel = createDataLabel(graph.getDefaultLabelProps(), layer, dpifact, false);
    }

    /**
     * Set the legend key size for the line series.
     */
    @Override
    public void reset() {
        XYChart c = context.getXYChart();
        ChartConfig config = context.getWrapper().getConfig();
        int dpi = context.getWrapper().getDpi();
        double dpifact = dpi / 96.0;
        // Legend key is 30 by 5 px at 96 dpi, e.g. 60 by 10 at 192 dpi.
        c.getLegend().setKeySize((int) (30 * dpifact), (int) (5 * dpifact));
    }

    /**
     * Adjust for value label positioning. This must be done here as it requires knowledge of the size and
     * position of other items on the chart.
     */
    @Override
    public void finish() {
        XYChart c = context.getXYChart();
        ChartConfig config = context.getWrapper().getConfig();
        int dpi = context.getWrapper().getDpi();
        double dpifact = dpi / 96.0;
        ChartConfig.DataLabelProps dataLabels = graph.getDefaultLabelProps();
        if (dataLabels == null)
            return;
        // Top labels move up 5 px and bottom labels move down 20 px (at 96 dpi). This needs
        // lineLabel from render.
        if ("t".equals(dataLabels.getPosition())) {
            int tall = lineLabel.getTopY() - (int) (5 * dpifact);
            lineLabel.setPos(lineLabel.getLeftX(), tall);
        } else if ("b".equals(dataLabels.getPosition())) {
            int tall = lineLabel.getTopY() + (int) (20 * dpifact);
            lineLabel.setPos(lineLabel.getLeftX(), tall);
        }
    }

    /**
     * Convert a pattern color (pattern, width, color) into a ChartDirector dash line color.
     *
     * @param color    the line color
     * @param sPattern the pattern name, a key of dashPatterns
     * @param width    the line width the segment lengths are scaled by
     * @param c        the chart that builds the dash line color
     * @return the dash line color
     */
    public int patternColor(int color, String sPattern, int width, BaseChart c) {
        // sPattern must be a key of dashPatterns, or pattern is null.
        int[] pattern = (int[]) dashPatterns.get(sPattern);
        int encoded = 0;
        for (int ii = 0; ii < 4; ii++)
            encoded += pattern[ii] * width * Math.pow(16, ii * 2);
        return c.dashLineColor(color, encoded);
    }
}
