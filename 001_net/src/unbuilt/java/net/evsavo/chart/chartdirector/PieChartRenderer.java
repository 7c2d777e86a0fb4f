/*
 * Builds a ChartDirector pie or donut chart from the context's data and chart properties in three
 * calls. startChart creates the PieChart held in the inherited chart field. renderPrelayout fills
 * in values, sector colours, start angle and label formats. renderPostlayout then sizes and
 * centres the pie once the title and legend boxes have their sizes. Both render methods scale
 * point-based sizes by dpi / 96 and read only the first graph's properties, and both consult
 * shouldShowLabels, so a chart that shows labels gets label formats and an inset plot area.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.PieChart;
import ChartDirector.Sector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.ChartValue;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/**
 * This class renders a pie chart.
 */
public class PieChartRenderer extends ChartRenderer {

    public static Logger logger = Logger.getLogger(PieChartRenderer.class);

    /**
     * Default layout for data labels on this chart.
     */
    private ChartPropsReader.DataLabelProps chartLabels;

    /**
     * Constructor.
     *
     * @param context The context from which to get the data necessary to generate the chart.
     */
    public PieChartRenderer(ChartRenderer2 context) {
        super(context);
    }

    /**
     * @see net.evsavo.chart.chartdirector.ChartRenderer#startChart(int, int)
     */
    @Override
    public BaseChart startChart(int width, int height) {
        // Stored in the inherited field so both render methods can cast it back to PieChart.
        this.chart = new PieChart(width, height);
        return this.chart;
    }

    /**
     * @see net.evsavo.chart.chartdirector.ChartRenderer#renderPrelayout()
     */
    @Override
    public void renderPrelayout() throws TemplateParseException {
        PieChart chart = (PieChart)this.chart;
        ChartPropsReader propsReader = this.context.getChartProps();
        ChartDataSet allData = this.context.getChartData();

        // Compute a dpi scaling factor for all values that were specified in points.
        int dpi = this.context.getDpi();
        // Example: 144 dpi gives 1.5, so an 18 point title font becomes 27.
        double ratio = dpi / 96.0;

        int graphWidth = this.context.getWidth();
        int graphHeight = this.context.getHeight();

        int ordinalIndex = 0;
        String graphTitle = null;
        boolean haveXygraph = false;

        final int starting = 0;
        // Boxed values from every selected series, in order, later copied into the array handed to
        // the chart.
        ArrayList allValues = new ArrayList();
        String[] catLabels = null;

        GraphDataSet[] graphs = allData.graphs();
        for (int graphI = 0; graphI < graphs.length; graphI++) {
            GraphDataSet graphData = graphs[graphI];
            // Values and labels are only read from a graph with exactly three columns; otherwise
            // each series adds that many zeros and leaves every category label null.
            boolean hasCatLabels = (graphData.getColumnMetaData().length == 3);
            Iterator serieses = graphData.getSeries();
            while (serieses.hasNext()) {
                ChartSeries series = (ChartSeries)serieses.next();
                // Takes the first series met, then any later series in any graph whose title
                // equals it; a null first title matches nothing later. Each taken series appends
                // its values while catLabels is replaced, so the last taken series supplies the
                // labels.
                if (!haveXygraph || (graphTitle != null && graphTitle.equals(series.getTitle()))) {
                    graphTitle = series.getTitle();
                    haveXygraph = true;
                    ChartValue[] plotPoints = series.getPlotPoints();
                    double[] asDbls = new double[plotPoints.length];
                    catLabels = new String[plotPoints.length];
                    for (int i = starting; hasCatLabels && i < plotPoints.length; i++) {
                        ChartValue point = plotPoints[i];
                        // Column 0 must hold the category name and column 1 the number; anything
                        // else aborts rendering with an unchecked exception.
                        try {
                            catLabels[i] = point.getString(0);
                        }
                        catch (IllegalOperationException e) {
                            throw new RuntimeException("Unexpected non-string value.", e);
                        }
                        try {
                            // A missing value counts as zero, so the sector still keeps its
                            // position i.
                            if (point.getObject(1) != null)
                                asDbls[i] = point.getDouble(1);
                            else
                                asDbls[i] = 0;
                        }
                        catch (IllegalOperationException e) {
                            throw new RuntimeException("Unexpected non-double value.", e);
                        }
                    }
                    for (int i = starting; i < asDbls.length; i++) {
                        allValues.add(new Double(asDbls[i]));
                    }
                }
            }
        }

        if (this.context.hasTitle()) {
            String titleText = this.context.getTitle().getText();
            // A generated title is only used when a title is present but has no text and a series
            // title exists; it is set in Calibri at 18 points scaled by dpi, e.g. size=18.0 at 96
            // dpi, and stored back into the context.
            if (titleText == null)
                if (graphTitle != null)
                    if (titleText == null) {
                        StringBuffer docChartTitle = new StringBuffer();
                        docChartTitle.append("<*font=");
                        docChartTitle.append("Calibri");
                        docChartTitle.append(",size=");
                        docChartTitle.append((double)18 * ratio);
                        docChartTitle.append("*>");
                        docChartTitle.append(graphTitle);
                        titleText = docChartTitle.toString();
                        this.context.setTitle(titleText);
                    }
        }

        // Only the first graph's properties drive colours, start angle and labels.
        ChartPropsReader.Graph graph = (ChartPropsReader.Graph)propsReader.getGraphs().get(0);

        double[] dblArray = new double[allValues.size()];
        for (int prevI = 0; prevI < allValues.size(); prevI++)
            dblArray[prevI] = ((Double)allValues.get(prevI)).doubleValue();

        chart.setData(dblArray, catLabels);

        for (int i = 0; i < dblArray.length; i++) {
            Sector sector = chart.getSector(i);

            // The palette is chosen by sector count: with 5 sectors palette 4 is used, and more
            // than 30 sectors fall back to palette 29. Sectors past a palette's end keep the
            // chart's own colour unless overridden. With no values the loop never runs, so index
            // -1 is never read.
            int[] pieColors = (int[])ChartTextUtil.defaultPalettes[29];
            if (dblArray.length <= 30)
                pieColors = (int[])ChartTextUtil.defaultPalettes[dblArray.length - 1];

            HashMap colorMap = graph.getPieProps().getColorOverrides();
            Integer index = new Integer(i);

            // An override keyed by the sector's Integer index wins over the palette.
            if (colorMap.containsKey(index))
                sector.setColor((Integer)colorMap.get(index));
            else if (i < pieColors.length) {
                sector.setColor(pieColors[i]);
            }
        }
        chart.setStartAngle(graph.getPieProps().getStartAngle());

        this.configureLabels(chart, propsReader, ratio, dblArray, graph);
    }

    /**
     * This method is responsible for setting up the formatting for data labels.
     */
    private void configureLabels(PieChart chart, ChartPropsReader propsReader, double ratio, double[] dblArray, ChartPropsReader.Graph graph) {
        // For each of category name, value and percent, the pie-level setting is used if it has
        // that option at all, otherwise the chart-level one. So a pie-level off hides an item that
        // is on at chart level.
        this.chartLabels = graph.getDataLabels();
        if (PieChartRenderer.shouldShowLabels(propsReader)) {
            ChartPropsReader.DataLabelProps pieSpecs = graph.getPieProps().getDataLabels();
            // Best fit comes from the pie-level settings when present, else the chart-level ones;
            // best fit selects layout 0 with background 0xff000000, otherwise layout 1.
            if (pieSpecs != null && pieSpecs.isBestFit() || (pieSpecs == null && this.chartLabels.isBestFit())) {
                chart.setLabelLayout(0);
                chart.setLabelStyle().setBackground(0xff000000);
            }
            else
                chart.setLabelLayout(1);

            // needNext records that a part has been written, so the next part gets a leading
            // comma. Example: name and percent on, value off gives {label}, {percent|0}%.
            boolean needNext = false;
            StringBuffer format3 = new StringBuffer();
            if (pieSpecs != null && pieSpecs.hasShowCatName()) {
                if (pieSpecs.isShowCatName()) {
                    if (needNext)
                        format3.append(", ");
                    format3.append("{label}");
                    needNext = true;
                }
            }
            else if (this.chartLabels.hasShowCatName()) {
                if (this.chartLabels.isShowCatName()) {
                    if (needNext)
                        format3.append(", ");
                    format3.append("{label}");
                    needNext = true;
                }
            }

            if (pieSpecs != null && pieSpecs.hasShowVal()) {
                if (pieSpecs.isShowVal()) {
                    if (needNext)
                        format3.append(", ");
                    format3.append("{value}");
                    needNext = true;
                }
            }
            else if (this.chartLabels.hasShowVal()) {
                if (this.chartLabels.isShowVal()) {
                    if (needNext)
                        format3.append(", ");
                    format3.append("{value}");
                    needNext = true;
                }
            }

            // Percentages
            if (pieSpecs != null && pieSpecs.hasShowPercent()) {
                if (pieSpecs.isShowPercent()) {
                    if (needNext)
                        format3.append(", ");
                    // Percent is the last part, so needNext is not updated after it.
                    format3.append("{percent|0}%");
                }
            }
            else if (this.chartLabels.hasShowPercent()) {
                if (this.chartLabels.isShowPercent()) {
                    if (needNext)
                        format3.append(", ");
                    format3.append("{percent|0}%");
                }
            }
            // Every sector gets the same format, an empty string when no part is switched on.
            for (int sectorI = 0; sectorI < dblArray.length; sectorI++) {
                Sector sector = chart.getSector(sectorI);
                sector.setLabelFormat(format3.toString());
            }

            // The font falls back per property: pie-level text settings first, then chart-level
            // settings for whatever is still unset, then 10 point Calibri.
            double numericFontSize = 10;// chart default.
            String typeface = "Calibri";// chart default.
            String fontSize = null;
            String typeface2 = null;
            if (pieSpecs != null && pieSpecs.hasTextProperties()) {
                ChartPropsReader.DefaultTextProperties textSpecs = pieSpecs.getTextProperties();
                fontSize = textSpecs.getFontSize();
                if (fontSize != null)
                    numericFontSize = ChartTextUtil.parseFontSize(fontSize);
                typeface2 = textSpecs.getTypeface();
                if (typeface2 != null)
                    typeface = typeface2;
            }
            if (this.chartLabels != null && this.chartLabels.hasTextProperties()) {
                ChartPropsReader.DefaultTextProperties textSpecs = this.chartLabels.getTextProperties();
                if (fontSize == null) {
                    fontSize = textSpecs.getFontSize();
                    if (fontSize != null)
                        numericFontSize = ChartTextUtil.parseFontSize(fontSize);
                }
                if (typeface2 == null) {
                    typeface2 = textSpecs.getTypeface();
                    if (typeface2 != null)
                        typeface = typeface2;
                }
            }
            // The point size is scaled by dpi, e.g. 10 points at 192 dpi becomes 20.
            chart.setLabelStyle(typeface, numericFontSize * ratio);
            chart.setLabelFormat("{value}");
        }
        else
            chart.setLabelFormat("<*color=000000*>");
    }

    /**
     * Returns true if any data labels should be shown on this pie chart.
     *
     * @param propsReader Reader for reading the properties.
     * @return True if any data labels should be shown on this pie chart.
     */
    private static boolean shouldShowLabels(ChartPropsReader propsReader) {

        // Pie-level settings are checked first: a pie-level delete hides labels even if
        // chart-level settings turn them on, and any pie-level option set on shows them. A
        // pie-level option set off does not stop a chart-level option from showing labels.
        ChartPropsReader.Graph graph = (ChartPropsReader.Graph)propsReader.getGraphs().get(0);
        ChartPropsReader.DataLabelProps chartProps = graph.getDataLabels();
        ChartPropsReader.DataLabelProps pieProps = graph.getPieProps().getDataLabels();

        if (chartProps == null && pieProps == null)
            return false;

        if (pieProps != null) {
            if (pieProps.hasDeleted() && pieProps.isDeleted())
                return false;
            if (pieProps.hasShowVal() && pieProps.isShowVal())
                return true;
            if (pieProps.hasShowPercent() && pieProps.isShowPercent())
                return true;
            if (pieProps.hasShowCatName() && pieProps.isShowCatName())
                return true;
        }

        if (chartProps != null) {
            if (chartProps.hasShowVal() && chartProps.isShowVal())
                return true;
            if (chartProps.hasShowPercent() && chartProps.isShowPercent())
                return true;
            if (chartProps.hasShowCatName() && chartProps.isShowCatName())
                return true;
        }

        return false;
    }

    /**
     * @see net.evsavo.chart.chartdirector.ChartRenderer#renderPostlayout()
     */
    @Override
    public void renderPostlayout() {
        PieChart chart = (PieChart)this.chart;
        ChartPropsReader propsReader = this.context.getChartProps();
        ChartDataSet allData = this.context.getChartData();

        // Compute a dpi scaling factor for all values that were specified in points.
        int dpi = this.context.getDpi();
        double ratio = dpi / 96.0;

        int x;
        int y;
        int width;
        int height;
        int graphWidth = this.context.getWidth();
        int graphHeight = this.context.getHeight();

        // With layout overrides the plot box is a fraction of the chart size, e.g. xRatio 0.1 on a
        // 400 pixel wide chart gives x 40.
        if (propsReader.hasLayoutOverrides()) {
            double xRatio = propsReader.getLayoutOverrides().getXRatio();
            double yRatio = propsReader.getLayoutOverrides().getYRatio();
            double wRatio = propsReader.getLayoutOverrides().getWidthRatio();
            double hRatio = propsReader.getLayoutOverrides().getHeightRatio();

            x = (int)(chart.getWidth() * xRatio);
            y = (int)(chart.getHeight() * yRatio);
            width = (int)(chart.getWidth() * wRatio);
            height = (int)(chart.getHeight() * hRatio);
        }
        else {

            // Here width and height first hold the right and bottom edges of the plot box; they
            // become sizes only after x and y are subtracted at the end of this branch.
            int spacing = (int)ChartTextUtil.scaleByInt(0.14583333333333334D, dpi);
            x = y = spacing;
            width = graphWidth - spacing;
            height = graphHeight - spacing;

            if (this.context.hasTitle())
                if (!this.context.getTitle().isHidden()) {
                    // A visible title pushes the top edge down by its box height plus a small
                    // dpi-scaled gap, so the title box must already be laid out.
                    spacing = (int)ChartTextUtil.scaleByInt(0.0625D, dpi) + this.context.getTitle().getTextBox().getHeight();
                    y += spacing;
                }

            if (this.context.hasLegend()) {
                if (this.context.getLegend().isVisible()) {
                    int legendSpacing = (int)ChartTextUtil.scaleByInt(0.07291666666666667D, dpi);
                    ChartRenderer2.LegendData legendData = this.context.getLegend();

                    // The legend's position code decides which edge gives up room: l moves the
                    // left edge, t the top, r the right edge, and any other value the bottom.
                    if ("l".equals(legendData.getPosition()))
                        x += legendSpacing + chart.getLegend().getWidth();
                    else if ("t".equals(legendData.getPosition()))
                        y += legendSpacing + chart.getLegend().getHeight();
                    else if ("r".equals(legendData.getPosition())) {
                        width -= legendSpacing + chart.getLegend().getWidth();
                        // We may need to align the legend box with the data area.
                        int tinyMeshAdj = (int)ChartTextUtil.scaleByInt(0.14583333333333334D, dpi) / 2;
                        // The legend moves to the new right edge plus half the outer margin and
                        // keeps its top.
                        chart.getLegend().setPos(width + tinyMeshAdj, chart.getLegend().getTopY());
                    }
                    else
                        // Default is "b"
                        height -= legendSpacing + chart.getLegend().getHeight();
                }
            }

            // Shown labels need room outside the pie, so all four edges move in by a larger
            // dpi-scaled margin.
            if (PieChartRenderer.shouldShowLabels(propsReader)) {
                spacing = (int)ChartTextUtil.scaleByInt(0.20833333333333334D, dpi);
                x = x + spacing;
                y = y + spacing;
                width = width - spacing;
                height = height - spacing;
            }
            // Example: x 20, right edge 380, y 40 and bottom edge 300 give a 360 by 260 box.
            width = width - x;
            height = height - y;
        }

        int radius;
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        // The pie fills the shorter side: for 360 by 260 at (20, 40) the centre is (200, 170) and
        // the radius 130.
        radius = Math.min(width, height) / 2;

        int explodeRadius = 0;
        double donutRatio = 0.5;

        ChartPropsReader.Graph graph = (ChartPropsReader.Graph)propsReader.getGraphs().get(0);
        if (graph.getPieProps().getExplodeOffset() > 0) {
            // Example: radius 100 and offset 25 give 100 / (1 + 4) = 20, and the drawn radius
            // below becomes 80, so exploded sectors stay inside the box.
            explodeRadius = (int)(radius / ((double)1 + 1 / ((double)graph.getPieProps().getExplodeOffset() / 100)));
            chart.setExplode(-1, explodeRadius);
        }
        // The donut ratio is read from the properties whether or not an explode offset is set.
        donutRatio = graph.getPieProps().getDonutRatio() / 100.0;

        // The donut ratio property is a percentage: 50 gives 0.5, so radius 100 has inner radius
        // 50. The inner radius passed on shrinks by the explode radius times the same ratio, 50 -
        // 10 = 40 against an outer 80, which keeps the hole's proportion.
        int innerRadius = (int)(radius * donutRatio);

        // A donut chart is recognized by the presence of donut chart properties.
        if (propsReader.getDonutChartProps() == null)
            chart.setPieSize(centerX, centerY, radius - explodeRadius);
        else
            chart.setDonutSize(centerX, centerY, radius - explodeRadius, innerRadius - (int)(explodeRadius * donutRatio));
    }
}
