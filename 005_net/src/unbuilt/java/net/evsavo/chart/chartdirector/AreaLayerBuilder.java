/*
 * Builds a ChartDirector area layer for one graph: plain, stacked or percent stacked. bindDataSet
 * must run before render, because it creates the category data set that render reads and registers
 * it with the shared context. render adds the layer and its series, labels the x axis by column
 * type and sets the y-axis linear scale. The scale it applies is written back to the chart's axis
 * scale setting. The context also carries the layer, the percent-stacked flag and the data sets of
 * the other graphs.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.AreaLayer;
import ChartDirector.Axis;
import ChartDirector.DataSet;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.chart.ChartGraph;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Class that handles building an area chart, stacked, percent stacked or not.
 */
public class AreaLayerBuilder extends GraphDriver {
    public static Logger logger = Logger.getLogger(AreaLayerBuilder.class);
    /** The data set for this graph. */
    private ChartData.XYCategoryGraphDataSet dataSet;

    /**
     * Create a graph driver for a given Graph.
     */
    protected AreaLayerBuilder(ChartModel.Graph graph, ChartContext context) {
        super(graph, context);
    }

    /**
     * Create the data set for the given graph and add it to the context.
     *
     * @param dataSetIndex - the index of the graph.
     */
    @Override
    public void bindDataSet(int dataSetIndex) {
        // The index selects from the plot area's graphs array, so an index outside it throws
        // ArrayIndexOutOfBoundsException.
        ChartGraph graphModel = context.getChart().getPlotArea().graphs()[dataSetIndex];
        dataSet = new ChartData.XYCategoryGraphDataSet(graphModel);
        // Registering here puts this graph in the collection that render reads back, so the y-axis
        // range below is computed across every registered graph.
        context.addGraphDataSet(dataSet);
    }

    /**
     * Assuming a bindDataSet() has been done for this graph, render it into ChartData.
     *
     * @throws net.evsavo.format.TemplateParseException
     *          If the chart cannot be built.
     */
    @Override
    public void render() throws TemplateParseException {
        XYChart c = context.getXYChart();
        ChartModel model = context.getChart().getModel();
        // This is the ratio of the chart's dpi to 96, used to grow the data label font; at 192 dpi
        // it is 2.0, so the 10-point font becomes 20.
        double scale = context.getChart().getDpi() / 96d;
        // 0 = not stacked, 1 = stacked, 4 = percent stacked
        int type = 0;
        // Any stacking name other than the two matched below leaves type at 0, which is not
        // stacked.
        String stackType = graph.getStacking().getName();
        if ("stacked".equals(stackType))
            type = 1;
        else if ("percentStacked".equals(stackType)) {
            type = 4;
            context.setPercentStacked(true);
        }
        // The series, the label format and the scale all target the second y axis only when the
        // data set reports the "right" side.
        Axis a = "right".equals(dataSet.getYAxisSide()) ? c.yAxis2() : c.yAxis();
        a.setLabelFormat("{value}");

        AreaLayer areaLayer = c.addAreaLayer2(type);
        context.setLayer(areaLayer);
        areaLayer.setBorderColor(0xFF000000);

        int nSet = dataSet.getSeriesCount();
        // Without stacking, the series are added last to first: with three series the order is 2,
        // 1, 0.
        if (type == 0) {
            // non-stacked series are added in reverse order
            for (int i = nSet - 1; i >= 0; i--)
                addDataSet(areaLayer, i, a == c.yAxis2());
        } else {
            for (int i = 0; i < nSet; i++)
                addDataSet(areaLayer, i, a == c.yAxis2());
        }

        // x axis labels
        ArrayList xValues = dataSet.getXValues();
        // With no x values, no labels are set, and min stays null below, so no y scale is set
        // either.
        if (dataSet.getXValues().size() > 0) {
            switch (dataSet.getColumnType()) {
                case 1: // number
                    double[] xAxisValues = new double[xValues.size()];
                    for (int j = 0; j < xAxisValues.length; j++)
                        xAxisValues[j] = ((Number) xValues.get(j)).doubleValue();
                    c.xAxis().setLabels2(xAxisValues);
                    break;

                case 2: // string
                    String[] xString;
                    try {
                        // toArray throws ArrayStoreException if any element is not a String. The
                        // fallback then converts each element with toString and keeps nulls as
                        // null.
                        xString = (String[]) xValues.toArray(new String[xValues.size()]);
                    } catch (ArrayStoreException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Treating non-string data as string data in chart.");
                        }
                        xString = new String[xValues.size()];
                        for (int i = 0; i < xValues.size(); i++) {
                            Object xv;
                            xv = xValues.get(i);
                            xString[i] = xv == null ? null : xv.toString();
                        }
                    }
                    c.xAxis().setLabels(xString);
                    break;

                case 3: // date
                    setDateLabels(this, c, areaLayer, model, xValues);
                    break;

                default:
                    // Series have already been added to the layer when an unknown column type
                    // aborts render here.
                    throw new RuntimeException("Invalid column type.");
            }
        }

        // The cast requires the context's collection to be the XY category type, or it throws
        // ClassCastException.
        ChartData.XYCategoryGraphDataSetCollection coll = (ChartData.XYCategoryGraphDataSetCollection) context.getGraphDataSets();
        Double min = null;
        Double max = null;
        if (dataSet.getXValues().size() > 0) {
            // Plain areas are scaled by the raw min and max values; stacked areas by the stacked
            // totals. Percent stacking leaves min null and is handled in the branch that sets a
            // fixed scale.
            if (type == 0) {
                min = new Double(coll.getMin(dataSet.getYAxisSide()));
                max = new Double(coll.getMax(dataSet.getYAxisSide()));
            } else if (type == 1) {
                min = new Double(coll.getStackedMin(dataSet.getYAxisSide()));
                max = new Double(coll.getStackedMax(dataSet.getYAxisSide()));
            }
        }
        if (min != null && type != 4) {
            ChartModel.Axis aModel = (a == c.yAxis() ? model.getAxes().getYAxis() : model.getAxes().getY2Axis());
            double[] scale2;
            double minorStep2;
            if (!aModel.hasManualScale()) {
                // if no scale is specified, compute a good one
                scale2 = AxisScaler.computeScale(max, min);
                a.setLinearScale(scale2[1], scale2[2], scale2[0], scale2[0] / 5);
                minorStep2 = scale2[0] / 5;
            } else {
                scale2 = AxisScaler.computeScale(max, min);
                // Each manual setting on the axis model replaces only its own computed value; any
                // setting not made keeps the value from computeScale.
                double topValue = scale2[1];
                if (aModel.isMinSet())
                    topValue = aModel.getMin();
                double bottomValue = scale2[2];
                if (aModel.isMaxSet())
                    bottomValue = aModel.getMax();
                double majorStep = scale2[0];
                if (aModel.isMajorUnitSet())
                    majorStep = aModel.getMajorUnit();
                // The default minor step follows the major step that is in effect, manual or
                // computed. A manual major unit of 10 gives a minor step of 2.
                double minorStep = majorStep / 5;
                if (aModel.isMinorUnitSet())
                    minorStep = aModel.getMinorUnit();
                a.setLinearScale(topValue, bottomValue, majorStep, minorStep);
                // The array is rebuilt in the same index layout, so the stored setting below
                // records the manual values actually applied.
                scale2 = new double[] { majorStep, topValue, bottomValue };
                minorStep2 = minorStep;
            }
            Double dNaN = new Double(Double.NaN);
            // The stored setting is first cleared to NaN, then set to the scale applied to the axis.
            context.getChart().getAxisScaleSetting().setScale(new AxisScale(dNaN, dNaN, dNaN, dNaN)); // clear previous setting
            context.getChart().getAxisScaleSetting().setScale(new AxisScale(new Double(scale2[1]), new Double(scale2[2]),
                    new Double(scale2[0]), new Double(minorStep2)));
        } else if (type == 4) {
            // Percent stacking always uses a fixed 0 to 100 scale with a step of 10, and a minor
            // step of 0 is stored.
            a.setLinearScale(0, 100, 10);
            Double dNaN = new Double(Double.NaN);
            context.getChart().getAxisScaleSetting().setScale(new AxisScale(dNaN, dNaN, dNaN, dNaN)); // clear previous setting
            context.getChart().getAxisScaleSetting().setScale(new AxisScale(new Double(0), new Double(100),
                    new Double(10), new Double(0)));
        }

        // The check asks the whole collection, but it converts this graph's x values. Each value
        // is unboxed and cast to Date, so a value of any other type throws ClassCastException.
        if (coll.hasDateXValues()) {
            ChartModel.Axis aModel = model.getAxes().getXAxis();
            Date[] vals = new Date[xValues.size()];
            for (int i = 0; i < xValues.size(); i++)
                vals[i] = (Date) EvsavoWrapper.unbox(xValues.get(i));
            setDateAxis(c, aModel, vals);
        }

        if (context.getChart().isLegendReversed())
            c.getLegend().setReverse();

        // These fields are inherited from GraphDriver, and the font size applies the dpi ratio
        // computed at the start of render.
        dataLabelsEnabled = graph.getDataLabels() != null && graph.getDataLabels().isVisible();
        if (dataLabelsEnabled) {
            dataLabel = areaLayer.setDataLabelStyle("Calibri", 10 * scale);
        }
    }

    /**
     * @param areaLayer    the area layer
     * @param dataSetIndex index in dataSet
     */
    private void addDataSet(AreaLayer areaLayer, int dataSetIndex, boolean isSecondAxis) {
        DataSet dataSetPiece = areaLayer.addDataSet(dataSet.getSeriesData(dataSetIndex));
        if (isSecondAxis)
            dataSetPiece.setUseYAxis2();
        // The series name list must hold Strings at this index, or the cast throws
        // ClassCastException.
        dataSetPiece.setDataName((String) dataSet.getSeriesNames().get(dataSetIndex));

        Integer color = (Integer) dataSet.getSeriesColors().get(dataSetIndex);
        final int NONE = -1;
        int color2 = context.getDefaultColor();
        /** If no color is specified, use this color as the default. */
        color = (color != null ? color : color2);
        if (color != NONE) {
            dataSetPiece.setDataColor(color.intValue());
        }
    }

    /**
     * There is no layout work to do after rendering.
     */
    @Override
    public void applyLayout() {
    }

    /**
     * This driver keeps no state to reset beyond the data set created by bindDataSet.
     */
    @Override
    public void reset() {
    }
}
