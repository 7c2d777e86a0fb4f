/*
 * Builds a ChartDirector area layer from one group of chart series and then places data labels on
 * its points. setIndex picks the graph data set and publishes it to the shared context. build adds
 * the layer, its data sets, the X-axis labels and the value-axis scale. render walks the stored
 * point data and labels each point. The calls must run in that order, because build reads
 * seriesInfo and render reads areaLayer, seriesData and the label arrays that build fills.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.AreaLayer;
import ChartDirector.Axis;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.chartprops.ChartProps;

import org.apache.log4j.Logger;

/**
 * 
 * Renders XYCharts where the X Axis type can be either numerical,
 * date or text
 * 
 */
public class AreaChartRenderer extends ChartBuilder2 {

    public static Logger logger = Logger.getLogger(AreaChartRenderer.class);
    protected boolean flag;
    /**
     * Set in build to the left or right Y axis, depending on the series' axis side; render passes
     * it on to every data label.
     */
    private Axis valueAxis;
    private AreaLayer areaLayer;
    /**
     * Filled by addSeries in the same order as the layer's data sets, so entry k always holds the
     * values of data set k.
     */
    private List<double[]> seriesData = new ArrayList<double[]>();
    /**
     * Only the array matching the series' X-axis type (text, date or numeric) is assigned in
     * build; the other two stay null, which LabelValues relies on.
     */
    private String[] categoryLabels; 
    private Date[] dateLabels;
    private double[] numericLabels;
    protected TextBox textBox = null;
    private   ChartData.BarSeries seriesInfo;

    protected AreaChartRenderer(ChartProps elementSpecificProps,
            XYChartDriver theDriver) {
        super(elementSpecificProps, theDriver);
    }

    @Override
    public void setIndex(int theIndex) {
        // Must run before build, which reads seriesInfo throughout; the index selects one entry of
        // the data source's graph array.
        GraphDataSet theSeries = context.getContext().getDataSource().graphs()[theIndex];
        seriesInfo = new ChartData.BarSeries(theSeries);
        context.setSeries(seriesInfo);
    }

    @Override
    public void build() throws TemplateParseException {
        XYChart chart = context.getChart();
        ChartML model = context.getContext().getChartML();
        context.getContext().getDpi();

        // 0 = normal, 1 = stacked, 4 = percent stacked
        int layoutType = 0;
        // Any grouping other than the two named values, including null, keeps the normal layout.
        String grouping = chartElement.getChartSubElementProperties().getGrouping();
        if ("stacked".equals(grouping))
            layoutType = 1;
        else if ("percentStacked".equals(grouping)) {
            layoutType = 4;
            context.setPercentStacked(true);
        }

        // Compared by identity later to decide whether data sets use the secondary axis and which
        // ChartML axis supplies scale overrides.
        valueAxis = "right".equals(seriesInfo.getYAxSide()) ? chart.yAxis2() : chart.yAxis();   
        valueAxis.setLabelFormat("{value}");

        // The layer is also stored in the context so that code sharing the context can reach it.
        areaLayer = chart.addAreaLayer2(layoutType);
        context.setLayer(areaLayer);
        areaLayer.setBorderColor(0xFF000000);

        // In the normal layout, series are added from last to first. With 3 series, data set 0
        // holds series 2 and data set 2 holds series 0; render undoes this mapping.
        int seriesCount = seriesInfo.getCount();

        //in the normal layout the series are added in reverse order
        if (layoutType == 0)
            for (int i = seriesCount - 1; i >= 0; i--)
                addSeries(areaLayer, i, valueAxis == chart.yAxis2());
        else
            for (int i = 0; i < seriesCount; i++)
                addSeries(areaLayer, i, valueAxis == chart.yAxis2());

        ArrayList categories = seriesInfo.getCategories();

        // With no categories, no X labels are set and minimalValue stays null below, so only a
        // percent-stacked chart gets an explicit value scale.
        if (seriesInfo.getCategories().size() > 0) {
            // Axis type 1 is numeric, 2 is text and 3 is date; any other value aborts the build.
            switch (seriesInfo.getAxisType()) {
            case 1:
                numericLabels = new double[categories.size()];
                for (int i = 0; i < numericLabels.length; i++)
                    numericLabels[i] = ((Number) categories.get(i))
                            .doubleValue();
                chart.xAxis().setLabels2(numericLabels);
                break;
            case 2:
                // toArray with a String[] target throws ArrayStoreException as soon as an element
                // is not a String, which triggers the element-by-element fallback.
                try {
                    //this should succeed
                    categoryLabels = (String[]) (String[]) categories
                            .toArray(new String[categories.size()]);
                } catch (ArrayStoreException ase) {
                    if (logger.isDebugEnabled())
                        logger
                                .debug("Treating non-string data as string data in chart.");
                    // Each non-string category is converted with toString, and null entries stay
                    // null.
                    categoryLabels = new String[categories.size()];
                    for (int i = 0; i < categories.size(); i++) {
                        Object value = categories.get(i);
                        categoryLabels[i] = (value == null ? null : value
                                .toString());
                    }
                }

                chart.xAxis().setLabels(categoryLabels);
                break;
            case 3:
                // The date handling is delegated to prepareDates, whose result is kept for
                // render's label lookup.
                dateLabels = prepareDates(this, chart, areaLayer, model,
                        categories);
                break;
            default:
                throw new RuntimeException("Invalid column type.");
            }
        }

        ChartData.StackedSeriesData theSeries = (ChartData.StackedSeriesData) context.getSeriesData();
        Diagnostics.trapIf(theSeries == null);
        Double minimalValue = null;
        Double maximumValue = null;
        // The percent-stacked layout (4) reads neither branch, so its bounds stay null and it
        // falls through to the fixed 0–100 scale below.
        if (seriesInfo.getCategories().size() > 0) {
            if (layoutType == 0) {
                minimalValue = theSeries.getMinValue(seriesInfo.getYAxSide());
                maximumValue = theSeries.getMaxValue(seriesInfo.getYAxSide());
            } else if (layoutType == 1) {
                minimalValue = theSeries.getStackedMinValue(seriesInfo.getYAxSide());
                maximumValue = theSeries.getStackedMaxValue(seriesInfo.getYAxSide());
            }
        }

        if (minimalValue != null && layoutType != 4) {
            net.evsavo.format.chartml.Axis ml = (valueAxis == chart.yAxis() ? model
                    .getXYChartProps().getVertAxLeft()
                    : model.getXYChartProps().getVertAxRight());
            double[] axis;
            double minorUnit;
            // AxisScale.computeScale returns the major unit, minimum and maximum at indices 0, 1
            // and 2. The minor unit is a fifth of the major, so a major of 20 gives a minor of 4.
            if (!ml.hasScaleOverrides()) {
                axis = AxisScale.computeScale(maximumValue, minimalValue);
                valueAxis.setLinearScale(axis[1], axis[2], axis[0], axis[0] / 5);
                minorUnit = axis[0] / 5;
            } else {
                // Each ChartML override replaces only its own computed value; the minor unit
                // defaults to a fifth of the final major unit, even when that major unit was
                // overridden.
                axis = AxisScale.computeScale(maximumValue, minimalValue);
                double min = (axis[1]);
                if (ml.hasMinValue())
                    min = ml.getMinValue();
                double max = (axis[2]);
                if (ml.hasMaxValue())
                    max = ml.getMaxValue();
                double major = (axis[0]);
                if (ml.hasMajorUnit())
                    major = ml.getMajorUnit();
                double minor = (major / 5);
                if (ml.hasMinorUnit())
                    minor = ml.getMinorUnit();
                valueAxis.setLinearScale(min, max, major, minor);
                // The array is rebuilt in computeScale's order so that the AxisRange entry below
                // records the overridden values.
                axis = new double[] { major, min, max };
                minorUnit = minor;
            }

            Double actualMin = Double.NaN;
            Double actualMax = Double.NaN;
            Double minimum = Double.NaN;
            Double maximum = Double.NaN;
            
            
            // Each scaled axis adds two AxisRange entries, first an all-NaN one and then one built
            // from the scale applied to the axis.
            context.getContext().getAxisRanges().add(
                    new AxisRange(actualMin, actualMax, minimum, maximum));
            actualMin = (axis[1]);
            actualMax = (axis[2]);
            minimum = (axis[0]);
            maximum = (minorUnit);
            
            context.getContext().getAxisRanges().add(
                    new AxisRange(actualMin, actualMax, minimum, maximum));
        } else if (layoutType == 4) {
            // The percent scale is fixed to 0–100 with a major unit of 10, whatever the data. It
            // is recorded as the pair (0, 100, 10, 0) after the all-NaN entry, matching the
            // two-entry pattern of the scaled branch.
            valueAxis.setLinearScale(0, 100, 10);
            Double actualMin = Double.NaN;
            Double actualMax = Double.NaN;
            Double minimum = Double.NaN;
            Double maximum = Double.NaN;
            context.getContext().getAxisRanges().add(
                    new AxisRange(actualMin, actualMax, minimum, maximum));
            
            actualMin = (double) 0;
            actualMax = (double)100;
            minimum = (double)10;
            maximum = (double)0;
            
            context.getContext().getAxisRanges().add(
                    new AxisRange(actualMin, actualMax, minimum, maximum));
        }

        // Each category is unboxed and cast to Date, so a non-date category here would raise a
        // ClassCastException.
        if (theSeries.isDateAxis()) {
            net.evsavo.format.chartml.Axis ml = model.getXYChartProps()
                    .getHorzAxBot();
            Date[] tags = new Date[categories.size()];
            for (int i = 0; i < categories.size(); i++)
                tags[i] = (Date) EvsavoWrapper.unbox(categories.get(i));
            setDateAxisScale(chart, ml, tags);
        }

        if (context.getContext().isLegendReversed())
            chart.getLegend().setReverse();
    }

    /**
     * Reads point values, series name and fill color by the series' own index, not by the position
     * at which the data set lands in the layer.
     */
    private void addSeries(AreaLayer theChart, int index, boolean useAxis2) {
        double[] values = seriesInfo.getPointValues(index);
        seriesData.add(values);
        DataSet dataSet = theChart.addDataSet(values);
        if (useAxis2)
            dataSet.setUseYAxis2();

        dataSet.setDataName((String) seriesInfo.getSeriesNames().get(index));

        Integer seriesFillColor = (Integer) seriesInfo.getFillColors()
                .get(index);
        // A null fill color falls back to the color scheme's default. If the resulting color is
        // -1, no data color is set, and the data set keeps the library's default.
        int noColor = -1;
        int defaultChartColor = context.getColorScheme().defaultColor;
        int lineColor = (seriesFillColor != null ? seriesFillColor
                : defaultChartColor);
        if (lineColor != noColor)
            dataSet.setDataColor(lineColor);
    }

    @Override
    public void apply() {
        
    }

    /**
     * Applies the data labels to every point of every series.
     */
    @Override
    public void render() {
        XYChart chart = context.getChart();
        ChartML model = context.getContext().getChartML();
        // Scale factor relative to 96 dpi; for example, 192 dpi gives 2.0.
        double dpi = context.getContext().getDpi() / 96.0;

        Integer catWidth = null;
        // The category width is the plot width divided by the tick count, in integer arithmetic. A
        // 600-pixel plot with 12 ticks gives 50, which the J# padding raises to 51.
        if (chart.xAxis().getTicks().length > 0) {
            catWidth = chart.getPlotArea().getWidth()
                    / chart.xAxis().getTicks().length;
            double catPaddingFactor = 1.02;
            if (SystemWrapper.isJSharp())
                catWidth = (int) (catWidth * catPaddingFactor);
        }

        //holds the x axis categories
        class LabelValues {
            String[] labels = categoryLabels;

            Date[] dates = dateLabels;

            double[] values = numericLabels;

            /**
             * Dates take priority over numeric values, and numeric values over text labels. The
             * arrays are captured when the object is constructed, after build has assigned one of
             * them.
             */
            Object valueAt(int idx) {
                if (dates != null)
                    return dates[idx];
                if (values != null)
                    return values[idx];
                else
                    return labels[idx];
            }
        }

        LabelValues labelValues = new LabelValues();

        //invisible text box shared by all the labels
        TextBox theTextBox = chart.addText(-9999, -9999, "");
        // i is the series' own index, used for its label properties and name. seriesIndex is the
        // matching data set position in the layer.
        for (int i = 0; i < seriesInfo.getCount(); i++) {
            DataLabelProps seriesLabelProps;
            if (chartElement.getSeriesDataLabels().size() > i)
                seriesLabelProps = (DataLabelProps) chartElement
                        .getSeriesDataLabels().get(i);
            else
                //take the default ones
                seriesLabelProps = chartElement.getDataLabels();

            //in the normal layout the series were added in reverse order
            String grouping = chartElement.getChartSubElementProperties().getGrouping();
            // Inverts build's normal-layout ordering. With 3 series, i = 0 maps to data set 2,
            // which holds series 0.
            int seriesIndex = ("stacked".equals(grouping) || "percentStacked".equals(grouping))
                    ? i : seriesInfo.getCount() - 1 - i;
            DataSet dataSet = areaLayer.getDataSet(seriesIndex);
            double[] data = seriesData.get(seriesIndex);

            // The point values come from seriesData, while the presence test asks the data set,
            // and both are read at the same seriesIndex.
            for (int j = 0; j < data.length; j++) {
                //skip points that have no value
                if (dataSet.getValue(j) != 1.7e308) {
                    // Every label shares one off-canvas text box and receives the category value
                    // of point j from labelValues.
                    DataLabelRenderer.applyDataLabel(chartElement, valueAxis,
                            areaLayer, seriesIndex, j, data[j], seriesInfo
                                    .getName(i), labelValues
                                    .valueAt(j), model.getXYChartProps(),
                            seriesLabelProps, catWidth, dpi, false,
                            theTextBox, context.getContext());
                }
            }

        }
    }

    private void reverseSeriesColors() {
        ArrayList colors = new ArrayList();
        for (int i = 0; i < areaLayer.getDataSetCount(); i++)
            colors.add(areaLayer.getDataSet(i).getDataColor());

        Collections.reverse(colors);

        for (int i = 0; i < areaLayer.getDataSetCount(); i++) {
            areaLayer.getDataSet(i).setDataColor((Integer) colors.get(i));
        }
    }
}
