/*
 * Builds a ChartDirector pie or donut chart from the template's data set and graph configuration.
 * createChart stores the PieChart in the inherited chart field, and populateData and layoutChart
 * cast that field back, so it must be called first. populateData gathers slice values and labels
 * from the first series taken and every later series of the same name, may generate a title,
 * colors each sector and then sets label formats and fonts through applyLabelStyle. layoutChart
 * turns the image size, title, legend and label margins into a center and radius. showsLabels
 * serves both label styling and layout, so label space is reserved exactly when label styling is
 * applied.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.PieChart;
import ChartDirector.Sector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartPlotPoint;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.DataSetItem;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/**
 * Drives the creation and rendering of a pie chart.
 */
public class PieGraphLayer extends ChartLayerBase {

    public static Logger logger = Logger.getLogger(PieGraphLayer.class);

    /**
     * The default label properties. We keep this for overriding individual settings of the label.
     */
    private ChartConfig.DataLabelProps defaultLabelProps;

    /**
     * Construct a pie chart renderer.
     *
     * @param layerContext the initial info needed in drawing
     */
    public PieGraphLayer(LayerContext layerContext) {
        super(layerContext);
    }

    /**
     * Create the backing chart.
     *
     * @param width  the chart width
     * @param height the chart height
     */
    @Override
    public BaseChart createChart(int width, int height) {
        // Kept in the inherited field so populateData and layoutChart work on the same chart
        // instance.
        chart = new PieChart(width, height);
        return chart;
    }

    /**
     * Populate the backing chart with the template-specified data
     */
    @Override
    public void populateData() throws TemplateParseException {

        PieChart c = (PieChart) chart;
        ChartConfig config = context.getConfig();
        ChartDataSet dataSet = context.getDataSet();

        double dpifact = context.getDpi() / 96.0;
        int width = context.getWidth();
        int height = context.getHeight();

        // Name of the series being collected; after the loop it also serves as the fallback title
        // text.
        String aseries = null;

        // once a series is taken, only series with the same name are added.
        boolean waitMode = false;

        // Values and labels of all accepted series across all graphs, kept index-aligned so slice
        // i gets value i and label i.
        ArrayList darray = new ArrayList();
        ArrayList larray = new ArrayList();
        String[] labels = null;
        DataSetItem[] gg = dataSet.graphs();
        for (int iii = 0; iii < gg.length; iii++) {
            DataSetItem graphDataSets = gg[iii];
            // Points are only read when the item has exactly three columns; otherwise each point
            // still becomes a slice, with value 0.0 and a null label.
            boolean hasLabels = graphDataSets.getColumns().length == 3;
            Iterator series = graphDataSets.getSeriesIterator();
            while (series.hasNext()) {
                ChartSeries ser = (ChartSeries) series.next();
                // After the first series is taken, others are skipped unless the name matches.
                // Example: graphs with series A, B and then A again yield the slices of both A
                // series and none from B. A first series with a null name makes every later series
                // skipped.
                if (waitMode && (aseries == null || !aseries.equals(ser.getName())))
                    continue;
                aseries = ser.getName();
                waitMode = true;
                ChartPlotPoint[] pointsa = ser.getPoints();
                double[] values = new double[pointsa.length];
                // labels holds this series' labels; they are appended in order alongside the values.
                labels = new String[pointsa.length];
                for (int ii = 0; hasLabels && ii < pointsa.length; ii++) {
                    ChartPlotPoint point = pointsa[ii];
                    try {
                        // Column 0 supplies the slice label and column 1 the value; a null raw
                        // value counts as 0.0 instead of failing.
                        labels[ii] = point.getString(0);
                    } catch (IllegalOperationException e) {
                        // A label that cannot be read as a string aborts the whole chart with an
                        // unchecked exception.
                        throw new RuntimeException("Unexpected non-string value.", e);
                    }
                    try {
                        if (point.getRaw(1) != null)
                            values[ii] = point.getDouble(1);
                        else
                            values[ii] = 0.0;
                    } catch (IllegalOperationException e) {
                        throw new RuntimeException("Unexpected non-double value.", e);
                    }
                }

                // Appends this series to the running totals, so slices from several matching
                // series follow one another in encounter order.
                for (int aa = 0; aa < values.length; aa++) {
                    darray.add(new Double(values[aa]));
                    larray.add(labels[aa]);
                }
            }

        }

        // if the user did not give us a title, add the graph series as the title.
        if (context.hasTitle()) {
            String title = context.getTitleData().getText();
            // A title is generated only when the context has a title whose text is null and some
            // series was taken. The size is scaled by dpi, so at 192 dpi dpifact is 2.0 and the
            // markup carries size 36.0.
            if (title == null && aseries != null && title == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("<*font=");
                String font = "Calibri";
                sb.append(font);
                sb.append(",size=");
                sb.append(18*dpifact);
                sb.append("*>");
                sb.append(aseries);
                title = sb.toString();
                context.setTitle(title);
            }

        }

        // Pie properties, slice colors and start angle all come from the first graph definition,
        // whichever data item the slices came from.
        ChartConfig.Graph def = (ChartConfig.Graph) config.getGraphs().get(0);
        double[] values = new double[darray.size()];
        for (int aa = 0; aa < darray.size(); aa++)
            values[aa] = ((Double) darray.get(aa)).doubleValue();
        // labels is still null when no series was read; otherwise it is replaced by the combined
        // list so it matches values in length instead of holding only the last series' labels.
        if (labels != null)
            labels = (String[]) larray.toArray(new String[larray.size()]);
        c.setData(values, labels);
        // add colors in order
        for (int ii = 0; ii < values.length; ii++) {
            Sector s = c.getSector(ii);

            // The palette is picked by slice count: 5 slices use table 4, and any count above 30
            // falls back to table 29. With no slices this loop never runs, so index -1 is never
            // used.
            int[] palette = (int[]) SeriesTables.tableRefs[29];
            if (values.length <= 30)
                palette = (int[]) SeriesTables.tableRefs[values.length - 1];
            // slice colors set in the graph properties take precedence over the palette.
            HashMap colors = def.getPieProps().getSliceColors();
            Integer slice = new Integer(ii);
            // Colors are keyed by Integer slice index; a slice with neither an explicit color nor
            // a palette entry keeps the chart's own color.
            if (colors.containsKey(slice))
                s.setColor(((Integer) colors.get(slice)).intValue());
            else if (ii < palette.length)
                s.setColor(palette[ii]);
        }
        c.setStartAngle(def.getPieProps().getStartAngle());

        applyLabelStyle(c, config, dpifact, values, def);
    }

    /**
     * Apply the template label styles.
     * @param c the pie chart
     * @param config the chart configuration
     * @param dpifact the dpi scale factor
     * @param values the slice values
     * @param graph the graph definition
     */
    private void applyLabelStyle(PieChart c, ChartConfig config, double dpifact, double[] values, ChartConfig.Graph graph) {

        // Stored before the early return so the field is set whether or not labels are shown.
        defaultLabelProps = graph.getDefaultLabelProps();
        // With nothing to show, the label format carries only a color tag and no value fields.
        if (!showsLabels(config)) {
            c.setLabelFormat("<*color=000000*>");
            return;
        }

        ChartConfig.DataLabelProps props = graph.getPieProps().getLabelProps();
        // Pie label props decide when present; the defaults are consulted only when pie props are
        // null, and showsLabels has already confirmed that in that case the defaults are non-null.
        if (props != null && props.hasBackground()
                || (props == null && defaultLabelProps.hasBackground())) {
            c.setLabelLayout(0);
            c.setLabelStyle().setBackground(0xff000000);
        } else
            c.setLabelLayout(1);

        // Each part comes from the pie label props if they define it, else from the defaults;
        // parts keep the order name, value, percent and are joined by ", ". Example: name and
        // percent shown gives "{label}, {percent|0}%". neverAdded suppresses the separator before
        // the first part.
        StringBuffer labelFormat = new StringBuffer();
        boolean neverAdded = true;
        if (props != null && props.hasName()) {
            if (props.isNameShown()) {
                if (!neverAdded)
                    labelFormat.append(", ");
                neverAdded = false;
                labelFormat.append("{label}");
            }
        } else if (defaultLabelProps != null && defaultLabelProps.hasName()) {
            if (defaultLabelProps.isNameShown()) {
                if (!neverAdded)
                    labelFormat.append(", ");
                neverAdded = false;
                labelFormat.append("{label}");
            }
        }
        if (props != null && props.hasValue()) {
            if (props.isValueShown()) {
                if (!neverAdded)
                    labelFormat.append(", ");
                neverAdded = false;
                labelFormat.append("{value}");
            }
        } else if (defaultLabelProps != null && defaultLabelProps.hasValue()) {
            if (defaultLabelProps.isValueShown()) {
                if (!neverAdded)
                    labelFormat.append(", ");
                neverAdded = false;
                labelFormat.append("{value}");
            }
        }
        if (props != null && props.hasPercent()) {
            if (props.isPercentShown()) {
                if (!neverAdded)
                    labelFormat.append(", ");
                neverAdded = false;
                labelFormat.append("{percent|0}%");
            }
        } else if (defaultLabelProps != null && defaultLabelProps.hasPercent()) {
            if (defaultLabelProps.isPercentShown()) {
                if (!neverAdded)
                    labelFormat.append(", ");
                neverAdded = false;
                labelFormat.append("{percent|0}%");
            }
        }
        // The same composed format is applied to every sector, one per slice value.
        for (int ii = 0; ii < values.length; ii++) {
            Sector s = c.getSector(ii);
            s.setLabelFormat(labelFormat.toString());
        }
        // Defaults are Calibri at 10. Size and font name are resolved separately: pie text props
        // win, and the default text props fill only an attribute the pie props left null.
        double fontSize = 10;
        String fontFamily = "Calibri";
        String ssize = null;
        String fontname = null;
        if (props != null && props.hasTextProps()) {
            ChartConfig.DefaultTextProperties tprops = props.getTextProps();
            ssize = tprops.getFontSize();
            if (ssize != null)
                fontSize = SeriesTables.parseHundredths(ssize);
            fontname = tprops.getFontName();
            if (fontname != null)
                fontFamily = fontname;
        }
        if (defaultLabelProps != null && defaultLabelProps.hasTextProps()) {
            ChartConfig.DefaultTextProperties tprops = defaultLabelProps.getTextProps();
            if (ssize == null) {
                ssize = tprops.getFontSize();
                if (ssize != null)
                    fontSize = SeriesTables.parseHundredths(ssize);
            }
            if (fontname == null) {
                fontname = tprops.getFontName();
                if (fontname != null)
                    fontFamily = fontname;
            }
        }
        // The chosen size is scaled by dpifact, so 10 at 144 dpi becomes 15.
        c.setLabelStyle(fontFamily, fontSize * dpifact);
        c.setLabelFormat("{value}");
    }

    /**
     * Return true iff some labels are visible in this graph.
     * @param config the chart configuration
     * @return true if labels are shown
     */
    private static boolean showsLabels(ChartConfig config) {
        ChartConfig.Graph def = (ChartConfig.Graph) config.getGraphs().get(0);
        ChartConfig.DataLabelProps defaultLabelProps = def.getDefaultLabelProps();
        ChartConfig.DataLabelProps props = def.getPieProps().getLabelProps();
        // Labels are off when neither prop set exists, or when the pie props are both hidden and
        // overridden.
        if (defaultLabelProps == null && props == null)
            return false;

        // Any part shown by the pie props turns labels on. A part the pie props define but hide
        // does not stop the defaults below from turning labels on.
        if (props != null) {
            if (props.isHidden() && props.isOverridden())
                return false;
            if (props.hasValue() && props.isValueShown())
                return true;
            if (props.hasPercent() && props.isPercentShown())
                return true;
            if (props.hasName() && props.isNameShown())
                return true;
        }

        if (defaultLabelProps != null) {
            if (defaultLabelProps.hasValue() && defaultLabelProps.isValueShown())
                return true;
            if (defaultLabelProps.hasPercent() && defaultLabelProps.isPercentShown())
                return true;
            if (defaultLabelProps.hasName() && defaultLabelProps.isNameShown())
                return true;
        }

        return false;
    }

    /**
     * Layout the populated chart in the image. This will either size the pie or the donut
     */
    @Override
    public void layoutChart() {

        PieChart c = (PieChart) chart;
        ChartConfig config = context.getConfig();
        ChartDataSet dataSet = context.getDataSet();

        int dpi = context.getDpi();
        double dpifact = dpi / 96.0;
        int width = context.getWidth();
        int height = context.getHeight();

        int left, top, cwidth, cheight;
        // Overrides are fractions of the chart size: a left fraction of 0.1 on a 400 pixel wide
        // chart places the plot at x 40.
        if (config.hasLayoutOverrides()) {
            double x0 = config.getLayoutOverrides().getLeftFraction();
            double y0 = config.getLayoutOverrides().getTopFraction();
            double w0 = config.getLayoutOverrides().getWidthFraction();
            double h0 = config.getLayoutOverrides().getHeightFraction();

            left = (int) (x0 * c.getWidth());
            top = (int) (y0 * c.getHeight());
            cwidth = (int) (w0 * c.getWidth());
            cheight = (int) (h0 * c.getHeight());
        } else {
            // Without overrides, an equal dpi-scaled margin is taken from all four sides before
            // title, legend and labels shrink the area further.
            final double CHART_MARGIN = 0.14583333333333334;
            left = (int) SeriesTables.scaleByInt(CHART_MARGIN, dpi);
            top = left;

            int right = width - left;
            int bottom = height - top;

            if (context.hasTitle() && !context.getTitleData().isHidden()) {
                final double TITLE_TOP_MARGIN = 0.0625;
                // The title sits above the pie, so its box height plus a scaled gap pushes the top
                // edge down.
                top += (int) SeriesTables.scaleByInt(TITLE_TOP_MARGIN, dpi) + context.getTitleData().getBox().getHeight();
            }

            if (context.hasLegend() && !context.getLegendData().isHidden()) {
                final double LEGEND_LEFT_PAD_MARGIN = 0.07291666666666667;
                int leftPad = (int) SeriesTables.scaleByInt(LEGEND_LEFT_PAD_MARGIN, dpi);
                LayerContext.LegendData legendData = context.getLegendData();
                // The legend reserves space on its side: "l" moves the left edge, "t" the top, "r"
                // the right, and any other position the bottom.
                if ("l".equals(legendData.getPosition()))
                    left += (leftPad + c.getLegend().getWidth());
                else if ("t".equals(legendData.getPosition()))
                    top += (leftPad + c.getLegend().getHeight());
                else if ("r".equals(legendData.getPosition())) {
                    right -= (leftPad + c.getLegend().getWidth());
                    final double LEGEND_RIGHT_PAD_MARGIN = 0.14583333333333334;
                    // leftPad is reused here as half of a dpi-scaled margin, placing the legend
                    // just right of the shrunken plot area at its current top.
                    leftPad = (int) SeriesTables.scaleByInt(LEGEND_RIGHT_PAD_MARGIN, dpi) / 2;
                    c.getLegend().setPos(right + leftPad, c.getLegend().getTopY());
                } else
                    bottom -= (leftPad + c.getLegend().getHeight());
            }

            // shrink a little for labels
            if (showsLabels(config)) {
                // The same dpi-scaled pad is removed from all four sides so labels drawn around
                // the pie fit inside the image.
                final double LABEL_MARGIN = 0.20833333333333334;
                int labelpad = (int) SeriesTables.scaleByInt(LABEL_MARGIN, dpi);
                left += labelpad;
                top += labelpad;
                right -= labelpad;
                bottom -= labelpad;
            }

            cwidth = right - left;
            cheight = bottom - top;
        }

        // The pie is centered in the remaining box and fits its shorter side: a 300 by 200 box
        // gives radius 100.
        int x = left + cwidth / 2;
        int y = top + cheight / 2;
        int radius = Math.min(cwidth, cheight) / 2;
        int explodeSize = 0;
        double radiusRatio = 0.5;       // size of hole
        ChartConfig.Graph def = (ChartConfig.Graph) config.getGraphs().get(0);
        if (def.getPieProps().getExplodeOffset() > 0) {
            // The explode distance is radius / (1 + 100 / offset), so radius 100 and offset 25
            // give 20; the pie is then drawn with radius 80 so exploded sectors stay within the
            // original radius. The hole ratio comes from the explode ratio only in this branch and
            // otherwise stays 0.5.
            explodeSize = (int) (radius / (1.0 + 1.0 / (def.getPieProps().getExplodeOffset() / 100.0)));
            c.setExplode(-1, explodeSize);
            radiusRatio = def.getPieProps().getExplodeRatio() / 100.0;
        }
        int innerRadius = (int) (radius * radiusRatio);
        // A donut is drawn only when donut properties exist. Its inner radius shrinks by the
        // explode size scaled by the ratio: radius 100, ratio 0.5 and explode 20 give outer 80 and
        // inner 50 - 10 = 40.
        if (config.getDonutChartProps() == null)
            c.setPieSize(x, y, radius - explodeSize);
        else
            c.setDonutSize(x, y, radius - explodeSize, innerRadius - (int) (explodeSize * radiusRatio));
    }

}
