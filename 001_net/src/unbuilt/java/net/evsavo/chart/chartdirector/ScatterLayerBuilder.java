/*
 * Adds one line or spline layer per scatter series to the renderer's XYChart and sets the axis
 * scales from the data. generateDataSets must run first: it wraps the graph's data and registers
 * it with the renderer, and addLayers reads that wrapped data. addLayers fills three lists indexed
 * by series number with the layer, the y values and the x values. adjustAfterPackPlotArea later
 * reads these lists to place data labels point by point once the plot area is packed. All series
 * go on one y axis, chosen by the data set's axis side.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.DataSet;
import ChartDirector.LineLayer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Utility class for Scatter charts graphics.
 */
public class ScatterLayerBuilder extends GraphDriver {

    public static Logger logger = Logger.getLogger(ChartSeriesLayer.class);

    /**
     * Data set used as input to this builder.
     */
    private XYScatterDataSets.XYScatterGraphDataSet scatterData;

    /**
     * The axis to which all series will be added.
     */
    private Axis axis;

    /**
     * Layer for each scatter series.
     */
    private List layers = new ArrayList();

    /**
     * Y values, per scatter series.
     */
    private List yValues = new ArrayList();

    /**
     * X values, per scatter series.
     */
    private List xValues = new ArrayList();

    protected ScatterLayerBuilder(ChartPropsReader.Graph graph, XYChartDriver chartRenderer) {
        super(graph, chartRenderer);
    }

    @Override
    public void generateDataSets(int position) {
        // position indexes the context's graphs; the renderer's data-set collection that receives
        // this set is later cast by addLayers to read overall X and Y extremes.
        GraphDataSet graphData = chartRenderer.getContext().getChartData().graphs()[position];
        scatterData = new XYScatterDataSets.XYScatterGraphDataSet(graphData);
        chartRenderer.addDataSet(scatterData);
    }

    /**
     * @see net.evsavo.chart.chartdirector.GraphDriver#addLayers()
     */
    @Override
    public void addLayers() throws TemplateParseException {
        XYChart chart = this.chartRenderer.getChart();
        ChartPropsReader propsReader = this.chartRenderer.getContext().getChartProps();
        int dpi = this.chartRenderer.getContext().getDpi();
        double ratio = dpi / 96.0;

        chart.xAxis().setLabelFormat("{value}");
        // Only the string right selects the secondary y axis; every other side, including null,
        // uses the primary one.
        this.axis = "right".equals(scatterData.getAxisSide()) ? chart.yAxis2() : chart.yAxis();
        this.axis.setLabelFormat("{value}");

        LineLayer layer;
        DataSet dataSet;
        // Sizes given in points are scaled by dpi / 96: at 144 dpi a symbol is 12 pixels and the
        // default line width 4.
        int symbolSize = (int) (8 * ratio);
        int defaultColor;
        Integer currentColor;
        int i;
        int line_width;

        boolean isError = false;
        int scatterType = 1;
        // if there are error values, use a different symbol
        if (scatterData.getErrorValues() != null) {
            isError = true;
            scatterType = 7;

        }
        for (i = 0; i < scatterData.getSeriesCount(); i++) {

            line_width = (int) (3 * ratio);
            // A missing smooth flag counts as false, giving a straight line layer.
            Boolean smoothF = (Boolean) scatterData.getSmoothFlags().get(i);
            boolean smooth = (smoothF == null ? false : smoothF.booleanValue());
            if (smooth) {
                layer = chart.addSplineLayer();
                layer.setLineWidth(line_width);
            }
            else {
                layer = chart.addLineLayer2();
                layer.setLineWidth(line_width);
            }
            // The three lists stay in step with the series index, and adjustAfterPackPlotArea
            // looks them up by that index.
            layers.add(layer);

            double[] vals = (double[])scatterData.getYValues().get(i);
            yValues.add(vals);
            dataSet = layer.addDataSet(vals);
            double[] xVals = (double[])scatterData.getXValues().get(i);
            xValues.add(xVals);
            layer.setXData(xVals);

            dataSet.setDataName((String)scatterData.getSeriesTitles().get(i));
            defaultColor = -1;
            Integer borderC = (Integer)scatterData.getBorderColors().get(i);
            // A default colour is requested for every series, even when a border colour replaces
            // it.
            int nextDefaultColor = chartRenderer.getDefaultColor();
            int lineColor = (borderC != null ? borderC.intValue() : nextDefaultColor);
            dataSet.setDataColor(lineColor);

            // The fill-colour list may be shorter than the series count; a missing or null entry
            // gives the marker the line colour.
            Integer fillC = scatterData.getFillColors().size() > i ? (Integer)scatterData.getFillColors().get(i) : null;
            int markColor = (fillC != null ? fillC.intValue() : lineColor);
            if (scatterData.isLineMarkerOn(i))
                dataSet.setDataSymbol(scatterType, symbolSize, markColor, 0xff000000);

            // An explicit false line flag draws markers only, with width 0; otherwise an explicit
            // weight is converted using dpi, and a null weight keeps the layer's width.
            if (scatterData.getLineOnFlags().get(i) != null && !((Boolean)scatterData.getLineOnFlags().get(i)).booleanValue())
                dataSet.setLineWidth(0);
            else {
                Integer weight = (Integer)scatterData.getLineWeights().get(i);
                if (weight != null) {
                    line_width = (weight == null ? line_width : (int)ChartTextUtil.minutesToPoints(weight.intValue(), dpi));
                    if (weight != null)
                        dataSet.setLineWidth((int)ChartTextUtil.minutesToPoints(weight.intValue(), dpi));
                }
            }

            if (scatterData.hasSymbol(i)) {
                try {
                    throw new IOException("bugbug - Can't handle dataset");
                }
                catch (IOException ex) {
                    logger.warn("Failed to load image symbol.");
                }
            }

            // Layers draw against the primary y axis unless told otherwise, so this must match the
            // axis chosen above.
            if (axis == chart.yAxis2()) {
                layer.setUseYAxis2();
            }

            // Scale the symbols by the error values
            if (isError) {
                // Each point's symbol is scaled by its error value times dpi.
                layer.setSymbolScale(scaleArray((double[])scatterData.getErrorValues().get(i), dpi));
            }
        }

        // Axis scales are only set when the data has X and Y columns; the array from DataRangeUtil
        // is read as major step, low, high.
        if (scatterData.hasXYColumns()) {
            XYScatterDataSets.XYScatterGraphDataSetCollection xyDataSets = (XYScatterDataSets.XYScatterGraphDataSetCollection) this.chartRenderer.getDataSets();

            // When the X axis is not auto-scaled, the computed range is used as is, with a minor
            // step a fifth of the major, e.g. 10 and 2.
            if (!propsReader.getXyChartProps().getXAxis().isAutoScale()) {
                double[] ranges = DataRangeUtil.computeRange(xyDataSets.getMaxX(), xyDataSets.getMinX());
                chart.xAxis().setLinearScale(ranges[1], ranges[2], ranges[0], ranges[0] / 5);
                // Each scale applied is also added to the context's range list as low, high, major
                // step and minor step.
                this.chartRenderer.getContext().getRanges().add(new ValueQuad(new Double(ranges[1]), new Double(ranges[2]), new Double(ranges[0]), new Double(ranges[0] / 5)));
            }
            else {
                // Otherwise each of low, high, major and minor step may be replaced by its
                // override, and the default minor step derives from the possibly overridden major
                // step.
                double[] ranges = DataRangeUtil.computeRange(xyDataSets.getMaxX(), xyDataSets.getMinX());
                double dataLowValue = ranges[1];
                if (propsReader.getXyChartProps().getXAxis().hasMinOverride())
                    dataLowValue = propsReader.getXyChartProps().getXAxis().getMinOverride();
                double dataHighValue = ranges[2];
                if (propsReader.getXyChartProps().getXAxis().hasMaxOverride())
                    dataHighValue = propsReader.getXyChartProps().getXAxis().getMaxOverride();

                double majorTickStep = ranges[0];
                if (propsReader.getXyChartProps().getXAxis().hasRangeOverride())
                    majorTickStep = propsReader.getXyChartProps().getXAxis().getRangeOverride();
                double minorTickStep = majorTickStep / 5.0;
                if (propsReader.getXyChartProps().getXAxis().hasStepOverride())
                    minorTickStep = propsReader.getXyChartProps().getXAxis().getStepOverride();
                chart.xAxis().setLinearScale(dataLowValue, dataHighValue, majorTickStep, minorTickStep);
                this.chartRenderer.getContext().getRanges().add(new ValueQuad(new Double(dataLowValue), new Double(dataHighValue), new Double(majorTickStep), new Double(minorTickStep)));
            }

            if (!propsReader.getXyChartProps().getSecondaryAxis().isAutoScale()) {
                // The y scale uses the extremes for this data set's axis side but always reads the
                // secondary-axis properties.
                double[] ranges = DataRangeUtil.computeRange(xyDataSets.getMaxY(scatterData.getAxisSide()), xyDataSets.getMinY(scatterData.getAxisSide()));
                axis.setLinearScale(ranges[1], ranges[2], ranges[0], ranges[0] / 5);
                this.chartRenderer.getContext().getRanges().add(new ValueQuad(new Double(ranges[1]), new Double(ranges[2]), new Double(ranges[0]), new Double(ranges[0] / 5)));
            }
            else {
                double[] ranges = DataRangeUtil.computeRange(xyDataSets.getMaxY(scatterData.getAxisSide()), xyDataSets.getMinY(scatterData.getAxisSide()));
                double dataLowValue = ranges[1];
                if (propsReader.getXyChartProps().getSecondaryAxis().hasMinOverride())
                    dataLowValue = propsReader.getXyChartProps().getSecondaryAxis().getMinOverride();
                double dataHighValue = ranges[2];
                if (propsReader.getXyChartProps().getSecondaryAxis().hasMaxOverride())
                    dataHighValue = propsReader.getXyChartProps().getSecondaryAxis().getMaxOverride();

                double majorTickStep = ranges[0];
                if (propsReader.getXyChartProps().getSecondaryAxis().hasRangeOverride())
                    majorTickStep = propsReader.getXyChartProps().getSecondaryAxis().getRangeOverride();
                double minorTickStep = majorTickStep / 5.0;
                if (propsReader.getXyChartProps().getSecondaryAxis().hasStepOverride())
                    minorTickStep = propsReader.getXyChartProps().getSecondaryAxis().getStepOverride();
                axis.setLinearScale(dataLowValue, dataHighValue, majorTickStep, minorTickStep);
                this.chartRenderer.getContext().getRanges().add(new ValueQuad(new Double(dataLowValue), new Double(dataHighValue), new Double(majorTickStep), new Double(minorTickStep)));
            }

        }
    }

    /**
     * Multiplies each entry by dpi into a new array, e.g. 0.1 at 96 dpi gives 9.6, and leaves the
     * input unchanged.
     */
    private static double[] scaleArray(double[] inputArray, int dpi) {
        double[] outputArray = new double[inputArray.length];
        for (int i = 0; i < inputArray.length; i++)
            outputArray[i] = inputArray[i] * dpi;
        return outputArray;
    }

    /**
     * @see net.evsavo.chart.chartdirector.GraphDriver#setLegendKeyStyle()
     */
    @Override
    public void setLegendKeyStyle() {
        // No-op.
    }

    /**
     * @see net.evsavo.chart.chartdirector.GraphDriver#adjustAfterPackPlotArea()
     */
    @Override
    public void adjustAfterPackPlotArea() {
        XYChart chart = this.chartRenderer.getChart();
        ChartPropsReader propsReader = this.chartRenderer.getContext().getChartProps();
        // Compute a dpi scaling factor for all values that were specified in points.
        int dpi = this.chartRenderer.getContext().getDpi();
        double ratio = dpi / 96.0;
        // An empty text box placed far off the chart and passed to every label layout call.
        TextBox tempText = chart.addText(-9999, -9999, "");

        ChartPropsReader.DataLabelProps props;
        for (int seriesI = 0; seriesI < scatterData.getSeriesCount(); seriesI++) {
            // Series-specific label settings are used when the list reaches this series; otherwise
            // the graph's own settings apply.
            if (graph.getSeriesLabels().size() > seriesI)
                props = (ChartPropsReader.DataLabelProps)graph.getSeriesLabels().get(seriesI);
            else
                props = graph.getDataLabels();
            LineLayer layer = (LineLayer)layers.get(seriesI);
            // Each layer holds one data set, so index 0.
            DataSet dataSet = layer.getDataSet(0);
            double[] yValueArray = (double[])yValues.get(seriesI);
            for (int yI = 0; yI < yValueArray.length; yI++) {
                // 1.7E308 is ChartDirector's "no value" marker
                if (dataSet.getValue(yI) != 1.7E308) {
                    DataLabelLayout.layoutDataLabel(this.graph, axis, layer, 0, yI, yValueArray[yI], scatterData.getSeriesTitle(seriesI),
                            ((double[])xValues.get(seriesI))[yI],
                            propsReader.getXyChartProps(), props, null, ratio, false, tempText);
                }

            }
        }
    }
}
