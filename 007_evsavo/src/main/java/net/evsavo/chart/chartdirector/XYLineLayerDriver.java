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
import net.evsavo.env.Checks;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;

import org.apache.log4j.Logger;

/**
 * Draws XY (scatter) series as line or spline layers, optionally with sized symbols (bubbles).
 */
public class XYLineLayerDriver extends ChartDriver {

    //region FIELDS

    /** Our logger. */
    public static Logger LOG = Logger.getLogger(AreaChartDriver.class);

    /** Default line width, in pixels at 96 dpi. */
    private final static int BASE_LINE_WIDTH = 3;

    /**
     * The axis that our layer will be drawn at
     */
    private Axis                      valueAxis;

    /**
     * Set by setIndex(). Both process() and layout() dereference it, so setIndex() must run first.
     */
    private ChartDataModels.ScatterDataSet seriesData;
    /**
     * layers, yValues and xValues are filled in step, one entry per series, in process(). layout()
     * reads them by series index, so it must run after process().
     */
    private List<LineLayer> layers = new ArrayList<LineLayer>();
    private List<double[]>  yValues = new ArrayList<double[]>();
    private List<double[]>  xValues = new ArrayList<double[]>();

    //endregion FIELDS

    /**
     * @see net.evsavo.chart.chartdirector.ChartDriver
     */
    protected XYLineLayerDriver(ChartProps graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
    }

    @Override
    public void setIndex(int gdsIndex) {
        // gdsIndex must be a valid index into graphs(). The new series data is registered with the
        // base driver so its range is part of baseDriver.prepare() in process().
        final GraphDataSet graphDataSet = baseDriver.getDriver().getDataSet().graphs()[gdsIndex];
        seriesData = new ChartDataModels.ScatterDataSet(graphDataSet);
        baseDriver.addData(seriesData);
    }

    @Override
    public void process() throws TemplateParseException {
        XYChart chart = baseDriver.getXYChart();
        ChartML chartml = baseDriver.getDriver().getChartML();
        int dpi = baseDriver.getDriver().getDpi();
        // 96 dpi is the baseline scale of 1.0; at 144 dpi every pixel size below is multiplied by
        // 1.5.
        double dpiScaleFactor = dpi / 96.0;

        chart.xAxis().setLabelFormat("{value}");

        // Set the y-axis in the left/right placement indicated.
        valueAxis = "right".equals(seriesData.getYAxisSide()) ? chart.yAxis2() : chart.yAxis();
        valueAxis.setLabelFormat("{value}");

        // To display data points, specify the symbol of the data point. We use small squares if
        // sizes are not specified, or circles if sizes are specified.
        boolean hasBubbleSizes = seriesData.getBubbleSizes() != null;
        int symbol = hasBubbleSizes ? 7 : 1;

        // If we have data point sizes, identify the largest size.
        double largeBblVal = 0;
        // The maximum is taken across all series, so bubble sizes stay comparable between series.
        // It stays 0 when no size is positive.
        if ( hasBubbleSizes ) {
            for ( int serInd = 0; serInd < seriesData.getPointCount(); ++serInd) {
                double[] bblVals = (double[]) seriesData.getBubbleSizes().get(serInd);
                for (int i = 0; i < bblVals.length; i++) {
                    if (largeBblVal < bblVals[i])
                        largeBblVal = bblVals[i];
                }
            }
        }

        for ( int serInd = 0; serInd < seriesData.getPointCount(); ++serInd) {
            // The cast truncates. At 144 dpi, 3 * 1.5 = 4.5 gives 4 px.
            int defLineWidthPx = (int) ( BASE_LINE_WIDTH * dpiScaleFactor );

            // Create the appropriate layer
            Boolean smoothProp = seriesData.getSeriesOptions().get(serInd);
            // A missing option means a straight line layer.
            boolean isSmoothLine = (smoothProp == null) ? false : smoothProp;
            LineLayer scatterLayer;
            if ( isSmoothLine ) {
                scatterLayer = chart.addSplineLayer();
                scatterLayer.setLineWidth(defLineWidthPx);
            } else {
                scatterLayer = chart.addLineLayer2();
                scatterLayer.setLineWidth(defLineWidthPx);
            }
            layers.add(scatterLayer);

            // Add data points
            double[] yVals = (double[]) seriesData.getYValues().get(serInd);
            yValues.add(yVals); // used again for the data labels in layout()
            DataSet ds = scatterLayer.addDataSet(yVals);
            double[] xVals = (double[]) seriesData.getXValues().get(serInd);
            xValues.add(xVals);
            scatterLayer.setXData(xVals);
            ds.setDataName((String) seriesData.getSeriesNames().get(serInd));

            // Identify the line (and therefore symbol) color.
            Integer oColor = (Integer) seriesData.getSeriesBorderColors().get(serInd);
            int serColor = -1;
            // The palette is advanced for every series, even one with an explicit color, so
            // palette colors stay tied to series position.
            int paletteColor = baseDriver.nextDataPointFormat().color;
            serColor = oColor != null ? oColor : paletteColor;
            ds.setDataColor(serColor);

            int markerColor = serColor;
            // The fill color list may be shorter than the series count. A missing fill makes the
            // marker use the line color.
            Integer oMarkerColor = seriesData.getSeriesFillColors().size() > serInd ? (Integer) seriesData.getSeriesFillColors().get(serInd) : null;
            markerColor = oMarkerColor != null ? oMarkerColor : markerColor;
            // Only included series get a symbol. The size is 8 px at 96 dpi, 16 px at 192 dpi.
            if ( seriesData.isSeriesIncluded(serInd) )
                ds.setDataSymbol(symbol, (int)(8 * dpiScaleFactor), markerColor, ChartDirector.Chart.Transparent);

            // To omit the lines, set them to 0 width
            if ( ( seriesData.getSeriesFlags().get(serInd) != null && !(Boolean) seriesData.getSeriesFlags().get(serInd) ) || hasBubbleSizes )
                ds.setLineWidth(0);
            else {
                // Reached only when lines are shown and there are no bubble sizes. With no width
                // given, the layer width set above stays. For example, 30 twips at 96 dpi is 2 px.
                Integer lnWtTwips = (Integer) seriesData.getLineWidths().get(serInd);
                if ( lnWtTwips != null ) {
                    // Otherwise, set the line width if it is specified.
                    int lnWidthPx = ( lnWtTwips == null ) ? defLineWidthPx : (int) ChartUnits.twipsToPixels( lnWtTwips, dpi );
                    if ( lnWtTwips != null ) {
                        ds.setLineWidth( (int) ChartUnits.twipsToPixels( lnWtTwips, dpi ) );
                    }
                }
            }

            // Image symbols from series tags are not supported.
            if ( seriesData.hasSeriesTag(serInd) ) {
                try {
                    throw new IOException("bugbug - Can't handle dataset");
                } catch (IOException e) {
                    LOG.warn("Failed to load image symbol.");
                }
            }

            // If we are using the secondary axis, indicate this in the layer.
            if (valueAxis == chart.yAxis2())
                scatterLayer.setUseYAxis2();

            // If we have data point sizes, scale the symbols to them.
            if ( hasBubbleSizes ) {
                // Gives one diameter per point of this series, all scaled against the largest size
                // over every series.
                double[] cdBubbleSizes = computeBubbleSizes( graph.getBubbleChartProps().getSizeRepresents(),
                        (double[]) seriesData.getBubbleSizes().get(serInd), chart.getWidth(), chart.getHeight(), largeBblVal,
                        graph.getBubbleChartProps().getBubbleScale());

                // Pass in the bubble sizes
                scatterLayer.setSymbolScale( cdBubbleSizes );
            }
        }

        // When the data is not valid, no explicit scale is set on either axis here.
        if (seriesData.isValid()) {
            // The cast assumes the base driver prepares scatter data.
            ChartDataModels.ScatterRangeCalculator datasets = (ChartDataModels.ScatterRangeCalculator)baseDriver.getDataSet();
            Checks.trap(datasets == null);

            // Process the X axis
            if (! chartml.getXYChartProps().getHorzAxBot().hasScaleOverrides()) {
                // The result is read as {major step, minimum, maximum}. The minor step is a fifth
                // of the major, so a major of 20 gives a minor of 4.
                double[] scaleX = AxisScale.computeScale(datasets.getXMax(), datasets.getXMin());
                chart.xAxis().setLinearScale(scaleX[1], scaleX[2], scaleX[0], scaleX[0] / 5);
                // The render state records exactly the scale handed to the axis.
                baseDriver.getDriver().getRenderState().addSeries(new AxisScale(scaleX[1], scaleX[2], scaleX[0], scaleX[0] / 5));
            }else {
                // The computed scale is the default; each override present replaces only its own
                // part.
                double[] scaleX = AxisScale.computeScale(datasets.getXMax(), datasets.getXMin());
                double lowerLimit = scaleX[1];
                if (chartml.getXYChartProps().getHorzAxBot().hasMinValue())
                    lowerLimit = chartml.getXYChartProps().getHorzAxBot().getMinValue();

                double upperLimit = scaleX[2];
                if (chartml.getXYChartProps().getHorzAxBot().hasMaxValue())
                    upperLimit = chartml.getXYChartProps().getHorzAxBot().getMaxValue();

                double majorInc = scaleX[0];
                if (chartml.getXYChartProps().getHorzAxBot().hasMajorUnit())
                    majorInc = chartml.getXYChartProps().getHorzAxBot().getMajorUnit();

                // This uses the final major step, so an overridden major of 10 gives a minor of 2
                // unless a minor unit is set.
                double minorInc = majorInc / 5;
                if (chartml.getXYChartProps().getHorzAxBot().hasMinorUnit())
                    minorInc = chartml.getXYChartProps().getHorzAxBot().getMinorUnit();

                chart.xAxis().setLinearScale(lowerLimit, upperLimit, majorInc, minorInc);
                baseDriver.getDriver().getRenderState().addSeries(new AxisScale(lowerLimit, upperLimit, majorInc, minorInc));
            }

            // Process the Y axis
            if (! chartml.getXYChartProps().getVertAxLeft().hasScaleOverrides()) {
                // The range is taken for the series' own axis side. Overrides below come from the
                // left vertical axis properties whichever side valueAxis is.
                double[] scaleY = AxisScale.computeScale(datasets.getYMax(seriesData.getYAxisSide()), datasets.getYMin(seriesData.getYAxisSide()));
                valueAxis.setLinearScale(scaleY[1], scaleY[2], scaleY[0], scaleY[0] / 5);
                baseDriver.getDriver().getRenderState().addSeries(new AxisScale(scaleY[1], scaleY[2], scaleY[0], scaleY[0] / 5));
            } else {
                double[] scaleY = AxisScale.computeScale(datasets.getYMax(seriesData.getYAxisSide()), datasets.getYMin(seriesData.getYAxisSide()));
                double lowerLimit = scaleY[1];
                if (chartml.getXYChartProps().getVertAxLeft().hasMinValue())
                    lowerLimit = chartml.getXYChartProps().getVertAxLeft().getMinValue();

                double upperLimit = scaleY[2];
                if (chartml.getXYChartProps().getVertAxLeft().hasMaxValue())
                    upperLimit = chartml.getXYChartProps().getVertAxLeft().getMaxValue();

                double majorInc = scaleY[0];
                if (chartml.getXYChartProps().getVertAxLeft().hasMajorUnit())
                    majorInc = chartml.getXYChartProps().getVertAxLeft().getMajorUnit();

                // A fifth of the final major step, as for the X axis.
                double minorInc = majorInc / 5;
                if (chartml.getXYChartProps().getVertAxLeft().hasMinorUnit())
                    minorInc = chartml.getXYChartProps().getVertAxLeft().getMinorUnit();

                valueAxis.setLinearScale(lowerLimit, upperLimit, majorInc, minorInc);
                baseDriver.getDriver().getRenderState().addSeries(new AxisScale(lowerLimit, upperLimit, majorInc, minorInc));
            }
        }
    }

    /**
     * Computes the symbol diameters, in pixels, for the bubble sizes of one series.
     * The largest bubble gets a radius of 11% of the shorter chart side; the others are
     * scaled relative to it by width ("w") or by area (the default), then by the bubble
     * scale percentage.
     */
    private static double[] computeBubbleSizes(String sizeMode, double[] dstBubbleSizes, double chartWidthPx, double chartHeightPx,
                                        double largeBblVal, int bubbleScale) {
        // Calc biggest area a bubble can be
        double shorterPx = Math.min( chartWidthPx, chartHeightPx );
        // For a 600x400 chart the shorter side is 400, so the largest radius is 44 px.
        double largeBblRadPx = shorterPx * 0.11;
        double largeBblAreaPx = Math.PI * Math.pow( largeBblRadPx, 2 );

        double[] cdBblDiam = new double[ dstBubbleSizes.length ];
        // largeBblVal must be positive for the fractions below to be finite.
        for ( int i = 0; i < dstBubbleSizes.length; ++i) {
            // Compute size as fraction of largest
            double bblFrac = dstBubbleSizes[i]/largeBblVal;

            // If size mode is width, scale the radius directly
            if ("w".equals(sizeMode)) {
                // bubbleScale is an integral percent.
                double bblRadPx = largeBblRadPx * bblFrac;
                // With a fraction of 0.25 and a scale of 100, the radius is 11 px and the diameter
                // 22 px.
                cdBblDiam[i] = 2 * ( bblRadPx * (bubbleScale / 100.0));
            }
            // If size mode is area (the default), scale the area
            else {
                // Every mode other than "w" is drawn as area, null included; only "area" itself
                // gets no warning.
                if (!"area".equals(sizeMode))
                    LOG.warn("Unidentified scale mode for bubbles - treating as area." + sizeMode);

                // bubbleScale is an integral percent.
                double bblAreaPx = largeBblAreaPx * bblFrac;
                // Area scales with the fraction, so the radius scales with its square root. A
                // fraction of 0.25 gives 44 * 0.5 = 22 px radius and a 44 px diameter.
                double bblRadPx = Math.sqrt( bblAreaPx / Math.PI );
                cdBblDiam[i] = 2 * ( bblRadPx * (bubbleScale / 100.0));
            }
        }
        return cdBblDiam;
    }

    /*
     * (non-Javadoc)
     * @see net.evsavo.chart.chartdirector.ChartDriver#prepare()
     */
    @Override
    public void prepare() {
    }

    /*
     * (non-Javadoc)
     * @see net.evsavo.chart.chartdirector.ChartDriver#layout()
     */
    @Override
    public void layout() {
        XYChart chart = baseDriver.getXYChart();
        ChartML chartml = baseDriver.getDriver().getChartML();
        int dpi = baseDriver.getDriver().getDpi();
        double dpiScaleFactor = dpi / 96.0;

        // A measuring instrument for text
        TextBox measurer = chart.addText(-9999, -9999, "");

        // Process each data point: display the label for it if the data label
        // properties indicate.
        for ( int serInd = 0; serInd < seriesData.getPointCount(); ++serInd) {
            // Get the appropriate data labels, falling to the default, if appropriate.
            DataLabelProps dlblProps;
            // The label list may be shorter than the series count. Later series use the default
            // labels.
            if (graph.getSeriesDataLabels().size() > serInd)
                dlblProps = graph.getSeriesDataLabels().get(serInd);
            else
                dlblProps = graph.getDataLabels();

            LineLayer scatterLayer = layers.get(serInd);
            // Each layer was given exactly one data set in process(), so index 0 is always that
            // series.
            int dsInd = 0;
            DataSet cdDataSet = scatterLayer.getDataSet(dsInd);
            // The Y values were kept from process(); the X value for the same point comes from
            // xValues.
            double[] pts = yValues.get(serInd);
            for (int ptInd = 0; ptInd < pts.length; ++ptInd) {

                // Don't show the point if it is a null value (ChartDirector's NoValue)
                if (cdDataSet.getValue(ptInd) == 1.7E308)
                    continue;

                // Position the data label for this point
                DataLabelPositioner.positionDataLabel(graph, valueAxis, scatterLayer, dsInd, ptInd, pts[ptInd],
                    seriesData.getSeriesName(serInd), xValues.get(serInd)[ptInd],
                        chartml.getXYChartProps(), dlblProps, null,
                        dpiScaleFactor, false, measurer, baseDriver.getDriver());
            }
        }
    }

}
