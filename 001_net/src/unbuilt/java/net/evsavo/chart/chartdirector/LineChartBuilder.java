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
import java.util.List;

import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Adds a line graph to a ChartDirector XY chart.<p><p>
 */
public class LineChartBuilder extends GraphDriver {
	public static Logger logger = Logger.getLogger(LineChartBuilder.class);

    private Axis valueAxis;

    private LineLayer lineLayer;

    // the values of each series, kept for the data labels.
    private List seriesData = new ArrayList();

    /** the labels for the X (bottom) axis as Strings. */
    private String labels_s[];

    /** the labels for the X (bottom) axis as dates. */
    private Date labels_d[];

    /** the labels for the X (bottom) axis as numbers. */
    private double labels_n[];

    // currently a single box that is used.
    protected TextBox textBox = null;

    private CategoryGraphData.XYCategoryGraphDataSet graphDataSet;

    /**
     * Four segment lengths in units of the line width, packed by applyDashPattern. A series whose
     * pattern name is not in dashPatterns keeps its plain color.
     */
    static int[] sysDotPattern = new int[] {1, 1, 0, 0};
    static int[] sysDashPattern = new int[] {1, 3, 0, 0};
    static int[] dashPattern = new int[] {4, 4, 0, 0};
    static int[] dashDotPattern = new int[] {3, 1, 3, 4};
    static int[] lgDashPattern = new int[] {3, 8, 0, 0};
    static int[] lgDashDotPattern = new int[] {3, 1, 3, 8};
    static HashMap dashPatterns = new HashMap();

    static {
    	dashPatterns.put("sysDot", sysDotPattern);
    	dashPatterns.put("sysDash", sysDashPattern);
    	dashPatterns.put("dash", dashPattern);
    	dashPatterns.put("dashDot", dashDotPattern);
    	dashPatterns.put("lgDash", lgDashPattern);
    	dashPatterns.put("lgDashDot", lgDashDotPattern);
    }

    public LineChartBuilder(ChartPropsReader.Graph graph, XYChartDriver chartRenderer) {
        super(graph, chartRenderer);
    }

    @Override
    public void generateDataSets(int graphIndex) {
        // graphIndex must be a valid index into the data set's graphs.
        GraphDataSet ds = chartRenderer.getTemplateContext().getDataSet().graphs()[graphIndex];
        graphDataSet = new CategoryGraphData.XYCategoryGraphDataSet(ds);
        chartRenderer.addDataSet(graphDataSet);
    }

    @Override
    public void addLayers() throws TemplateParseException {
        XYChart chart = chartRenderer.getChart();
        ChartPropsReader chartProps = chartRenderer.getTemplateContext().getChartData();
        int cdpi = chartRenderer.getTemplateContext().getDpi();
        double ratio = cdpi/96.0;

    	// data combine method for the layer, 1 is stacked
    	int combineType = 0;

    	// the line chart display type - 'standard' or 'stacked'
        if ("stacked".equals(graph.getGrouping().getValue()))
            combineType = 1;

        // The yAxis2 check inside the series loop depends on this choice.
        if ("right".equals(graphDataSet.getAxisSide()))
            this.valueAxis = chart.yAxis2();
        else
            this.valueAxis = chart.yAxis();
        this.valueAxis.setLabelFormat("{value}");

        if ("between".equals(chartProps.getPlotArea().getValueAxis().getCrossBetween()))
            chart.xAxis().setIndent(true);

        // Add a line layer to the chart
        lineLayer = chart.addLineLayer2();
        // The layer is registered with the renderer before any data set is added to it.
        chartRenderer.addLayer(lineLayer);
        lineLayer.setDataCombineMethod(combineType);

        // 3 pixels at 96 dpi, 6 at 192 dpi.
        int lineWidth = (int)(3*ratio); // default
        lineLayer.setLineWidth(lineWidth);

    	// create the data sets for the line chart
        for (int i = 0; i < graphDataSet.getSeriesCount(); i++) {
            if (combineType == 1)
                throw new TemplateParseException("Stacked line graph not supported.");

            double[] values = graphDataSet.getValues(i);
            this.seriesData.add(values);
            DataSet dataSet = lineLayer.addDataSet(values);

            if (graphDataSet.hasMarker(i))
                dataSet.setDataSymbol(2, (int)(8*ratio));

            //set all the right y axis series
            if (this.valueAxis == chart.yAxis2()) {
                dataSet.setUseYAxis2();
            }

            // line width for this data set
        	Integer iLineWidth = (Integer)graphDataSet.getLineWidths().get(i);
            // The dash pattern is scaled by the series' own width when one is given, otherwise by
            // the layer default.
            int lineWidth2 = ((iLineWidth == null) ? lineWidth : (int)ChartTextUtil.minutesToPoints(iLineWidth.intValue(), cdpi));

            // Without a per series width, the layer width set above applies.
            if (iLineWidth != null)
                dataSet.setLineWidth((int)ChartTextUtil.minutesToPoints(iLineWidth.intValue(), cdpi));

            // data name for a specific line
            dataSet.setDataName((String)graphDataSet.getSeriesNames().get(i));

            // foreground color for a specific line, use the default one if not specified
            Integer argbColor = (Integer)graphDataSet.getColors().get(i);
            // Called for every series, even one with its own color. Each series therefore uses up
            // one palette entry, and later defaults keep their position.
            int defaultColor = chartRenderer.getNextColor();
            argbColor = ((argbColor == null) ? new Integer(defaultColor) : argbColor);

            String dashPatternName = (String)graphDataSet.getDashPatterns().get(i);
            if (dashPatternName != null && dashPatterns.containsKey(dashPatternName))
                argbColor = new Integer(applyDashPattern(argbColor.intValue(), dashPatternName, lineWidth2, chart));
            dataSet.setDataColor(argbColor.intValue());
        }

        // set categories as X (horizontal) labels
        ArrayList xAxis = graphDataSet.getCategories();
        if (graphDataSet.getCategories().size() > 0) {
            // 1 is numeric, 2 is text and 3 is dates. Any other type throws.
            switch (graphDataSet.getCategoryType()) {
                case 2:
                    // must duplicate (and convert) as casting from an array of objects to an array of Strings is unreliable
                    try
                    {
                        // toArray into a String[] throws ArrayStoreException when any category is
                        // not a String, which sends control to the copy below.
                        this.labels_s = (String[])xAxis.toArray(new String[xAxis.size()]);
                    }
                    catch (ArrayStoreException aE)
                    {
                        if(logger.isDebugEnabled())
                        {
                            logger.debug("Treating non-string data as string data in chart.");
                        }
                        this.labels_s = new String[xAxis.size()];
                        for (int j = 0; j < xAxis.size(); ++j) {
                            Object o = xAxis.get(j);
                            // Null categories stay null. Others use toString.
                            this.labels_s[j] = (o == null ? null : o.toString());

                        }
                    }
                    chart.xAxis().setLabels(this.labels_s);
                    break;
                case 1:
                    this.labels_n = new double[xAxis.size()];
                    for (int j = 0; j < this.labels_n.length; j++) {
                        // Every category must be a non-null Number here.
                        this.labels_n[j] = ((Number)xAxis.get(j)).doubleValue();
                    }
                    chart.xAxis().setLabels2(this.labels_n);
                    break;
                case 3:
                    this.labels_d = (Date[])setDateLabels(this, chart, this.lineLayer, chartProps, xAxis);
                    break;
                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        // set the y axis scale
        CategoryGraphData.XYCategoryGraphDataSetCollection collection = (CategoryGraphData.XYCategoryGraphDataSetCollection)chartRenderer.getDataSetCollection();
        Double minval = null;
        Double maxval = null;
        if (graphDataSet.getCategories().size() > 0) {
            if (combineType == 0) {
                minval = new Double(collection.getMin(graphDataSet.getAxisSide()));
                maxval = new Double(collection.getMax(graphDataSet.getAxisSide()));
            }
            else if (combineType == 1) {
    			minval = new Double(collection.getStackedMin(graphDataSet.getAxisSide()));
                maxval = new Double(collection.getStackedMax(graphDataSet.getAxisSide()));
            }
        }
        if (minval != null) {
            // User scaling is read from the axis this layer is plotted on.
            ChartPropsReader.Axis y1 = (this.valueAxis == chart.yAxis() ? chartProps.getPlotArea().getValueAxis() : chartProps.getPlotArea().getSecondaryValueAxis());
            double[] defset;
            double minor;
            if (!y1.hasScaling()) {
        		// calculateScale takes max before min. It returns the major unit, min and max in
        		// slots 0, 1 and 2. The minor unit is a fifth of the major unit.
        		defset = DataRangeUtil.calculateScale(maxval, minval);
                minor = defset[0]/5;
                this.valueAxis.setLinearScale(defset[1], defset[2], defset[0], minor);
            }
            else {
        		defset = DataRangeUtil.calculateScale(maxval, minval);
                // Each user setting overrides only its own value. The rest come from the
                // calculated scale.
                double min = defset[1];
                if (y1.hasMin())
                    min = y1.getMin();
                double max = defset[2];
                 if (y1.hasMax())
                    max = y1.getMax();
                double majorUnit = defset[0];
                 if (y1.hasMajorUnit())
                    majorUnit = y1.getMajorUnit();
                double minorUnit = majorUnit/5;
                 if (y1.hasMinorUnit())
                    minorUnit = y1.getMinorUnit();
                this.valueAxis.setLinearScale(min, max, majorUnit, minorUnit);
                defset = new double[] { majorUnit, min, max };
                minor = minorUnit;
            }
            // save the user x/y axis data
            Double dflt = new Double(Double.NaN);
            // Two quads are appended per layer: an all NaN one, then the scale applied to the axis.
            ValueQuad quad = new ValueQuad(dflt, dflt, dflt, dflt);
            chartRenderer.getTemplateContext().getChartXml().add(quad);
            Double yaxis1min = new Double(defset[1]);
            Double yaxis1max = new Double(defset[2]);
            Double yaxismin = new Double(defset[0]);
            Double yaxisminor = new Double(minor);
            quad = new ValueQuad(yaxis1min, yaxis1max, yaxismin, yaxisminor);
            chartRenderer.getTemplateContext().getChartXml().add(quad);
        }

        // set the x axis scale for a date axis
        if (collection.hasDateAxis() == true) {
            ChartPropsReader.Axis x = chartProps.getPlotArea().getCategoryAxis();
            java.util.Date[] dt = new Date[xAxis.size()];
            for (int j = 0; j < xAxis.size(); ++j)
                dt[j] = (java.util.Date)EvsavoWrapper.unbox(xAxis.get(j));
            setDateScale(chart, x, dt);
        }
    }

    /** Set the legend display keys - size, style, etc. */
    @Override
    public void setLegendKeyStyle() {
        XYChart chart = chartRenderer.getChart();
        ChartPropsReader chartProps = chartRenderer.getTemplateContext().getChartData();
        double dpiRatio = chartRenderer.getTemplateContext().getDpi()/96.0;
        // 30 by 5 pixels at 96 dpi, and 45 by 7 at 144 dpi.
        chart.getLegend().setKeySize((int)(30*dpiRatio), (int)(5*dpiRatio));
    }

    // add the data labels once the plot area is packed
    @Override
    public void adjustAfterPackPlotArea() {
    	XYChart chart = chartRenderer.getChart();
        ChartPropsReader chartProps = chartRenderer.getTemplateContext().getChartData();

        // maximum label width per tick, with a tolerance of 2% under J#
        double dpiRatio = chartRenderer.getTemplateContext().getDpi()/96.0;
        double tolerance = 1.02;
        Integer maxWidth = null;
        // This is integer division. A 500 pixel plot area with 12 ticks gives 41, and 41.82 under
        // J# truncates back to 41. With no ticks, maxWidth stays null.
        if (chart.xAxis().getTicks().length > 0) {
            maxWidth = (chart.getPlotArea().getWidth() / chart.xAxis().getTicks().length);
            if (SystemWrapper.isJSharp())
                maxWidth = (int)(maxWidth.intValue() * tolerance);
        }

        // Returns a date label when dates were set, else a number, else a string. Only the array
        // filled in addLayers is non-null.
        class MultiArray {
            String s_labels[] = LineChartBuilder.this.labels_s;
            Date d_labels[] = LineChartBuilder.this.labels_d;
            double n_labels[] = LineChartBuilder.this.labels_n;
            public Object get(int i) {
                if (d_labels != null)
                    return d_labels[i];
                if (n_labels != null)
                    return n_labels[i];
                return s_labels[i];
            }
        }
        MultiArray xLabels = new MultiArray();

        // Placed far outside the chart and shared by every layoutDataLabel call below.
        TextBox textBox = chart.addText(-9999, -9999, "");
        for (int i = 0; i < graphDataSet.getSeriesCount(); i++) {
        	ChartPropsReader.DataLabelProps dataLabelProps;
        	// A series without its own data label settings uses the graph's default settings.
        	if (graph.getDataLabelProps().size() > i)
        		dataLabelProps = (ChartPropsReader.DataLabelProps)graph.getDataLabelProps().get(i);
        	else
        		dataLabelProps = graph.getDefaultDataLabelProps();

            int j = i;
            DataSet dataSet = this.lineLayer.getDataSet(j);
            double yValue[] = (double[])this.seriesData.get(i);
            // a value of 1.7E308 means there is no point for that x value.
            for (int index = 0; index < yValue.length; ++index) {
                double dataValue = dataSet.getValue(index);
                if (dataValue != 1.7E308)
                    DataLabelLayout.layoutDataLabel(graph, this.valueAxis, lineLayer, j, index, yValue[index], graphDataSet.getSeriesLabel(j), xLabels.get(index), chartProps.getPlotArea(), dataLabelProps, maxWidth, dpiRatio, false, textBox);
            }
        }
    }

    /** add the dash pattern to the given color.
     * @param color the color (in rgb format) to add the pattern to.
     * @param patternName the name of the pattern required e.g."sysDot".
     * @param lineWidth the width in pixels of the line.
     * @return a new color with the pattern added. */
    public int applyDashPattern(int color, String patternName, int lineWidth, BaseChart chart) {
        // patternName must be a key of dashPatterns, which the caller checks before calling.
        int[] pattern = (int[])dashPatterns.get(patternName);
        int dashPat = 0;
        // add segments to pattern.
        for (int ind = 0; ind < 4; ++ind) {
            // Each segment length is multiplied by the line width and packed into its own byte,
            // lowest first, since 16 to the power 2*ind is 256 to the power ind. For "dash" at
            // width 3 this gives 12 + 12*256 = 3084. A product of 256 or more would spill into the
            // next byte.
            dashPat = (int)(dashPat + pattern[ind] * lineWidth * Math.pow(16, ind*2));
        }
        return chart.dashLineColor(color, dashPat);
    }
}
