package net.evsavo.chart.chartdirector;

import ChartDirector.AreaLayer;
import ChartDirector.Axis;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Area layer holding all series of data in an XY category chart.
 */
public class ChartSeriesLayer extends GraphDriver {
    /**
     * Only one of the three label arrays is filled by addLayers, chosen by the category type; the
     * other two stay null.
     */
    public static Logger logger = Logger.getLogger(net.evsavo.chart.chartdirector.ChartSeriesLayer.class);

    /**
     * The axis representing the values.
     */
    private Axis valueAxis;

    /**
     * The area layer holding the series. This is set in addLayers.
     */
    private AreaLayer areaLayer;

    /**
     * The data values of each series, in the order they were added to the layer.
     */
    private List seriesValues = new ArrayList();

    /**
     * The labels for the x axis when the categories are strings.
     */
    private String[] stringLabels;
    private Date[] dateLabels;
    private double[] numericLabels;

    protected TextBox textBox = null;

    /**
     * Set by generateDataSets, which must run before addLayers and adjustAfterPackPlotArea because
     * both dereference it.
     */
    private ChartDataSets.XYCategoryGraphDataSet categoryDataSet;

    /**
     * Create a new series layer.
     *
     * @param graph the graph properties
     * @param sz    chart we are adding to.
     */
    protected ChartSeriesLayer(ChartPropsReader.Graph graph, XYChartDriver sz) {
        super(graph, sz);

    }

    @Override
    public void generateDataSets(int j) {
        GraphDataSet graphData = chartRenderer.getTemplateContext().getChartData().graphs()[j];
        categoryDataSet = new ChartDataSets.XYCategoryGraphDataSet(graphData);
        chartRenderer.addCategoryDataSet(categoryDataSet);
    }

    @Override
    public void addLayers() throws TemplateParseException {
        XYChart c = chartRenderer.getChart();

        ChartPropsReader chartProps = chartRenderer.getTemplateContext().getChartProps();
        double scale = ((double) chartRenderer.getTemplateContext().getDpi()) / 96.0;

        // grouping passed to addAreaLayer2: 0 grouped, 1 stacked, 4 percent stacked
        int grouping = 0;
        String chartGrouping = graph.getGrouping().getValue();
        if ("stacked".equals(chartGrouping)) {
            grouping = 1;
        } else if ("percentStacked".equals(chartGrouping)) {
            grouping = 4;
            // Percent stacking is also flagged on the renderer, not only passed to the layer.
            chartRenderer.setPercentStacked(true);
        }
        //pick the value axis the series is bound to
        valueAxis = ("right".equals(categoryDataSet.getAxisPosition()) ? c.yAxis2() : c.yAxis());

        valueAxis.setLabelFormat("{value}");
        areaLayer = c.addAreaLayer2(grouping);
        chartRenderer.registerLayer(areaLayer);
        // 0xFF000000 is ChartDirector's transparent color, so the areas get no visible border
        // line.
        areaLayer.setBorderColor(0xFF000000);


        //add the series; grouped charts add them in reverse order
        int seriesCount = categoryDataSet.getSeriesCount();
        if (grouping == 0) {
            for (int i = seriesCount - 1; i >= 0; i--)
                add(areaLayer, i, valueAxis == c.yAxis2());
        } else
            for (int i = 0; i < seriesCount; i++)
                add(areaLayer, i, valueAxis == c.yAxis2());


        //set the x axis labels according to the category type
        ArrayList categories = categoryDataSet.getCategories();
        // With no categories, no label arrays are filled and min and max below stay null, so the
        // value axis gets no explicit range.
        if (categoryDataSet.getCategories().size() > 0) {
            switch (categoryDataSet.getCategoryType()) {
                // Category type 1 is numeric, 2 is string and 3 is date, as the branch bodies
                // show; any other value aborts the layout.
                case 1:
                    numericLabels = new double[categories.size()];
                    for (int x = 0; x < numericLabels.length; x++)
                        numericLabels[x] = ((Number) categories.get(x)).doubleValue();
                    c.xAxis().setLabels2(numericLabels);
                    break;
                case 2:
                    try {
                        // toArray into a String[] throws ArrayStoreException as soon as one
                        // element is not a String. The fallback keeps null categories as null
                        // labels.
                        stringLabels = (String[]) categories.toArray(new String[categories.size()]);
                    } catch (ArrayStoreException ae) {
                        //if we fail to cast an array, we just call toString on each element
                    	if (logger.isDebugEnabled())
                            logger.debug("Treating non-string data as string data in chart.");
                        stringLabels = new String[categories.size()];
                        for (int c2 = 0; c2 < categories.size(); c2++) {
                            Object v = categories.get(c2);
                            stringLabels[c2] = (v == null ? null : v.toString());
                        }
                    }
                    c.xAxis().setLabels(stringLabels);
                    break;
                case 3:
                    //compute labels from dates
                    dateLabels = prepareDates(this, c, areaLayer, chartProps, categories);
                    break;
                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }


        //work out min/max data values, depending on the type of grouping (stacked/etc)
        ChartDataSets.XYCategoryGraphDataSetCollection coll = (ChartDataSets.XYCategoryGraphDataSetCollection) chartRenderer.getDataSetCollection();
        // Both stay null for an empty category list or for percent stacking. The null min is what
        // routes control past the computed-range branch.
        Double min = null;
        Double max = null;
        if (categoryDataSet.getCategories().size() > 0) {
            if (grouping == 0){
                // Grouped series use the single largest and smallest values on this axis side.
                // Stacked series use the extremes of the stacked sums.
                min = new Double(coll.getMinValue(categoryDataSet.getAxisPosition()));
                max = new Double(coll.getMaxValue(categoryDataSet.getAxisPosition()));
            }
            else if (grouping == 1){
                min = new Double(coll.getStackedMinValue(categoryDataSet.getAxisPosition()));
                max = new Double(coll.getStackedMaxValue(categoryDataSet.getAxisPosition()));
            }
            //otherwise (percent stacked) left unset
        }


        //get the range, unless we've got a 100% stacked chart. This sets the Y axis begin/end/labels.
        //note we don't do this for percent stacked (handled in the branch below)
        if ((min != null) && (grouping != 4)) {
            ChartPropsReader.Axis axis;
            if (valueAxis == c.yAxis())
                axis = chartProps.getAxes().getValueAxis();
            else
                axis = chartProps.getAxes().getSecondaryValueAxis();

            double[] vals;
            double tics;
            double minor;
            // computeRange returns {tics, min, max}
            if (!axis.hasCustomScale()) {
                vals = DataRangeUtil.computeRange(max, min);
                 // The minor tick is a fifth of the major one: a major unit of 20 gives a minor
                 // unit of 4.
                 valueAxis.setLinearScale(vals[1], vals[2], vals[0], vals[0] / 5);
                 minor = vals[0] / 5;
            } else {
                // Each of min, max, major and minor is overridden independently, so a template may
                // fix only one of them.
                vals = DataRangeUtil.computeRange(max, min);
                double vmin = vals[1];
                if (axis.hasMinScale())
                    vmin = axis.getMinScale();
                double vmax = vals[2];
                if (axis.hasMaxScale())
                    vmax = axis.getMaxScale();
                tics = vals[0];
                if (axis.hasMajorUnit())
                    tics = axis.getMajorUnit();
                double sub_tics = tics / 5;
                if (axis.hasMinorUnit())
                    sub_tics = axis.getMinorUnit();
                valueAxis.setLinearScale(vmin, vmax, tics, sub_tics);
                vals = new double[] { tics, vmin, vmax };
                minor = sub_tics;
            }
            // Every branch appends two quads: an all-NaN one first, then {min, max, major, minor}.
            Double usetics = new Double(Double.NaN);
            chartRenderer.getTemplateContext().getValueQuads().add(new ValueQuad(usetics, usetics, usetics, usetics));
            usetics = new Double(vals[1]);
            Double usetics2 = new Double(vals[2]);
            Double usetics3 = new Double(vals[0]);
            Double usetics4 = new Double(minor);
            chartRenderer.getTemplateContext().getValueQuads().add(new ValueQuad(usetics, usetics2, usetics3, usetics4));
        } else if (grouping == 4) {
            // Percent stacking always spans 0 to 100 in steps of 10, whatever the data holds.
            valueAxis.setLinearScale(0, 100, 10);
            Double usetics = new Double(Double.NaN);
            chartRenderer.getTemplateContext().getValueQuads().add(new ValueQuad(usetics, usetics, usetics, usetics));
            usetics = new Double(0);
            Double usetics2 = new Double(100);
            Double usetics3 = new Double(10);
            Double usetics4 = new Double(0);
            chartRenderer.getTemplateContext().getValueQuads().add(new ValueQuad(usetics, usetics2, usetics3, usetics4));
        }

        // This test covers the whole collection, so every category here must unbox to a Date or
        // the cast throws ClassCastException.
        if (coll.hasDateCategories()) {
            ChartPropsReader.Axis categoryAxis = chartProps.getAxes().getCategoryAxis();
            Date[] allDates = new Date[categories.size()];
            for (int x = 0; x < categories.size(); x++)
                allDates[x] = (Date) EvsavoWrapper.unbox(categories.get(x));
            configureDateAxis(c, categoryAxis, allDates);
        }

        if (chartRenderer.getTemplateContext().isLegendReversed()) {
            c.getLegend().setReverse();
        }
    }

    /**
     * Add a data series to the area layer.
     *
     * @param layer     The layer the series is added to.
     * @param seriesNo  The index of the series in the category data set.
     * @param useYAxis2 True if the series is bound to the secondary y axis.
     */
    private void add(AreaLayer layer, int seriesNo, boolean useYAxis2) {
        double[] values = categoryDataSet.getSeriesValues(seriesNo);

        // seriesValues and the layer's data sets share one index in addition order. For grouped
        // charts, index 0 therefore holds the last series of the data set.
        seriesValues.add(values);
        DataSet ds = layer.addDataSet(values);
        if (useYAxis2)
            ds.setUseYAxis2();
        ds.setDataName((String) categoryDataSet.getSeriesNames().get(seriesNo));
        //set the fill color..otherwise will try to work it out automatically
        Integer seriesColor = (Integer) categoryDataSet.getSeriesColors().get(seriesNo);
        // This is called for every series, even one with its own color, so the palette advances
        // exactly once per series.
        int paletteColor = chartRenderer.nextPaletteColor();
        int color = (seriesColor != null ? seriesColor : paletteColor);

        // A color of -1 skips setDataColor and leaves the layer's own coloring in place.
        if (color != -1)
            ds.setDataColor(color);
    }

    @Override
    public void setLegendKeyStyle() {
    }


    /**
     * Set up the data label styles after the plot area has been packed.
     */
    @Override
    public void adjustAfterPackPlotArea() {
        XYChart c = chartRenderer.getChart();

        ChartPropsReader chartProps = chartRenderer.getTemplateContext().getChartProps();
        // Label sizes scale against 96 dpi: a 144 dpi context gives 1.5.
        double scale = ((double) chartRenderer.getTemplateContext().getDpi()) / 96.0;

        //set up the data labels. first work out the step.
        Integer labelStep = null;
        if (c.xAxis().getTicks().length > 0) {
            // This uses integer division: a plot 600 wide with 12 ticks gives a step of 50, or 51
            // under J# after the 1.02 padding.
            labelStep = c.getPlotArea().getWidth() / c.xAxis().getTicks().length;
            //widen the step slightly under J#
              double magicPaddingNumber = 1.02;
             if (SystemWrapper.isJSharp())
                labelStep = (int)(labelStep * magicPaddingNumber);
        }

        // get checks dates first, then numbers, then strings. It is indexed by point, so each
        // series needs at least as many categories as values.
        class MultiArray {
            String[] stringLabels = ChartSeriesLayer.this.stringLabels;
            Date[] dateLabels = ChartSeriesLayer.this.dateLabels;
            double[] numericLabels = ChartSeriesLayer.this.numericLabels;

            Object get(int index) {
                if (dateLabels != null)
                    return dateLabels[index];
                else if (numericLabels != null)
                    return numericLabels[index];
                else
                    return stringLabels[index];
            }
        }
        MultiArray multiArray = new MultiArray();
        //create a text object for measuring label sizes
        TextBox measureText = c.addText(-9999, -9999, "");

        //apply the data labels
        for (int i = 0; i < categoryDataSet.getSeriesCount(); i++) {
            ChartPropsReader.DataLabelProps labelProps;
            //per series
            if (graph.getSeriesLabelProps().size() > i)
                labelProps = (ChartPropsReader.DataLabelProps) graph.getSeriesLabelProps().get(i);
            else
                //if not specified, we use the global set
                labelProps = graph.getDefaultLabelProps();

            // grouped charts added the series to the layer in reverse order
            String chartGrouping = graph.getGrouping().getValue();
            boolean grouped = !"stacked".equals(chartGrouping) && !"percentStacked".equals(chartGrouping);
            int seriesIndex = grouped ? categoryDataSet.getSeriesCount() - 1 - i : i;
            DataSet ds = areaLayer.getDataSet(seriesIndex);
            double[] seriesValues = (double[]) this.seriesValues.get(seriesIndex);
            for (int j = 0; j < seriesValues.length; j++) {
                //skip points ChartDirector treats as having no value
                if (ds.getValue(j) != 1.7E308) {
                    DataLabelLayout.layoutDataLabel(graph, valueAxis, areaLayer, seriesIndex, j,
                            seriesValues[j], categoryDataSet.getSeriesTitle(i), multiArray.get(j),
                            chartProps.getAxes(), labelProps, labelStep, scale, false, measureText);
                }
            }
        }
    }

}
