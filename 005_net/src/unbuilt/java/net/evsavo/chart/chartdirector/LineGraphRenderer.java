/*
 * Draws one line graph as a line layer on the shared XYChart held by the ChartContext. bindDataSet
 * must run first: it wraps the indexed ChartGraph from the renderer's data set and stores it in
 * the context. render then adds one ChartDirector data set per series with its colour, width,
 * symbol and dash style, binds x labels by type, sets the y scale and records it in the renderer's
 * ChartXmlBuffer, then sets up any date axis and data labels. Dash styles are looked up by name in
 * a static table of four-step line and space patterns, which are multiplied by the line width.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.DataSet;
import ChartDirector.LineLayer;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.evsavo.chart.ChartGraph;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * A line graph.
 */
public class LineGraphRenderer extends GraphDriver {
    public static Logger logger = Logger.getLogger(LineGraphRenderer.class);

    /**
     * Must be set by bindDataSet before render reads it.
     */
    private ChartData.XYCategoryGraphDataSet dataSet;

    /**
     * Line and space lengths in units of line width, with unused steps set to zero.
     */
    static int[] dashPattern = new int[] { 4, 4, 0, 0 };


    public LineGraphRenderer(ChartModel.Graph graph, ChartContext context) {
        super(graph, context);
    }

    @Override
    public void bindDataSet(int index) {
        // bind data to model (ChartContext gets this)
        ChartGraph gdata = context.getRenderer().getDataSet().graphs()[index];
        dataSet = new ChartData.XYCategoryGraphDataSet(gdata);
        // keep the bound model for this graph.
        context.setDataSet(dataSet);
    }

    @Override
    public void render() throws TemplateParseException {
        XYChart cxyc = context.getChart();
        ChartModel model = context.getRenderer().getChartModel();
        int dpi = context.getRenderer().getDpi();
        double scale = dpi / 96.0;
        Axis axis;

        // 0 draws the series overlapped and 1 stacks them; stacked grouping is refused inside the
        // series loop.
        int combineMethod = 0; // 'overlapped';
        if ("stacked".equals(graph.getGrouping().getValue()))
            combineMethod = 1; // stacked';

        // Series bound to the right axis use the secondary y axis, and that choice also picks the
        // axis definition that scales them.
        if ("right".equals(dataSet.getYAxis()))
            axis = cxyc.yAxis2();
        else
            axis = cxyc.yAxis();
        axis.setLabelFormat("{value}");

        // A value axis that crosses between categories is mapped to an indented x axis.
        if ("between".equals(model.getAxes().getValueAxis().getCrossBetween()))
            cxyc.xAxis().setIndent(true);

        LineLayer layer = cxyc.addLineLayer2();
        context.setLayer(layer);
        layer.setDataCombineMethod(combineMethod);
        // 3 pixels at 96 dpi and 6 at 192.
        int lineWidth = (int) (3.0 * scale);
        layer.setLineWidth(lineWidth);
        for (int curDataset = 0; curDataset < dataSet.getSeriesCount(); curDataset++) {
            // The check sits inside the loop, so a stacked graph with no series still renders.
            if (combineMethod == 1)
                throw new TemplateParseException("Stacked line graph not supported.");
            DataSet ds = layer.addDataSet(dataSet.getSeriesData(curDataset));
            // The symbol size is 8 scaled pixels.
            if (dataSet.hasDataSymbol(curDataset))
                ds.setDataSymbol(2, (int) (8 * scale));

            if (axis == cxyc.yAxis2())
                ds.setUseYAxis2();

			// A per-series width overrides the layer width and also sets the width used to scale
			// that series' dash pattern; without one, the dashes use the layer width.
			Integer o = (Integer) dataSet.getLineWidths().get(curDataset);
			int dslw = null == o ? lineWidth : (int) ChartScale.toPixels(o, dpi);
			if (null != o)
				ds.setLineWidth((int) ChartScale.toPixels(o, dpi));
            ds.setDataName((String) dataSet.getSeriesNames().get(curDataset));

            // The series colour takes precedence over the context's graph colour.
            Integer dsColor = (Integer) dataSet.getSeriesColors().get(curDataset);
			int color = -1;
			int graphColor = context.getGraphColor();
			if (dsColor != null)
				color = dsColor.intValue();
			else
				color = graphColor;
			String dn = (String) dataSet.getDashStyles().get(curDataset);
			// An unknown or missing dash name leaves the colour as a solid line.
			if (dn != null && dashPatterns.containsKey(dn))
				color = applyDashPattern(color, dn, dslw, cxyc);
            ds.setDataColor(color);
        }

        // bind all the x axis data.
        ArrayList sa = dataSet.getXValues();
        // Labels are bound only when there are x values: type 1 takes numeric date values, type 2
        // string labels, type 3 a numeric scale, and any other type throws.
        if (dataSet.getXValues().size() > 0)
            switch (dataSet.getXType()) {
                case 1: { // Types.DATE
                    double[] dates = new double[sa.size()];
                    for (int i = 0; i < dates.length; i++)
                        dates[i] = ((Number) sa.get(i)).doubleValue();
                    cxyc.xAxis().setLabels2(dates);
                }
                break;
                case 2: { //java.sql.Types.VARCHAR:  // telling it to set our column
                    String[] labels;
                    try {
                        // toArray throws ArrayStoreException when any value is not a String; the
                        // fallback converts each value with toString and keeps nulls.
                        labels = (String[]) sa.toArray(new String[sa.size()]);
                    } catch (ArrayStoreException e) {
                        if (logger.isDebugEnabled())
                            logger.debug("Treating non-string data as string data in chart.");
                        labels = new String[sa.size()];
                        for (int i = 0; i < sa.size(); i++) {
                            Object o = sa.get(i);
                            labels[i] = null == o ? null : o.toString();
                        }
                    }
                    cxyc.xAxis().setLabels(labels);
                }
                break;
                case 3: {// java.sql.Types.DOUBLE: // telling it to set our column
                    setNumericScale(this, cxyc, layer, model, sa);
                }
                break;
                default: {
                    throw new RuntimeException("Invalid column type.");
                }
            }

        // set y axis scale
        Double dmin = null, dmax = null;
        // The context's data sets must be an XY category collection; min and max come from that
        // collection for this graph's y axis.
        ChartData.XYCategoryGraphDataSetCollection gsc = (ChartData.XYCategoryGraphDataSetCollection) context.getDataSets();
        if (dataSet.getXValues().size() > 0) {
            if (combineMethod == 0) {
                dmax = new Double(gsc.getMax(dataSet.getYAxis()));
                dmin = new Double(gsc.getMin(dataSet.getYAxis()));
            } else if (combineMethod == 1) {
                dmax = new Double(gsc.getStackedMax(dataSet.getYAxis()));
                dmin = new Double(gsc.getStackedMin(dataSet.getYAxis()));
            }
        }
        // dmax stays null when there are no x values, and then no y scale is set here.
        if (dmax != null) {
            double[] yAxis = null;
            double yMinor;
            ChartModel.Axis axisDef = (axis == cxyc.yAxis() ? model.getAxes().getValueAxis() : model.getAxes().getSecondaryValueAxis());
            if (! axisDef.hasCustomScale()) {
                // calcScale returns the major step, min and max in that order; the minor step is a
                // fifth of the major, so a major of 20 gives 4.
                yAxis = AxisScaler.calcScale(dmin, dmax);
                yMinor = yAxis[0] / 5;
                axis.setLinearScale(yAxis[1], yAxis[2], yAxis[0], yMinor);
            } else {
                // Each custom value replaces only its matching computed value, and the default
                // minor step follows whichever major step is chosen.
                yAxis = AxisScaler.calcScale(dmin, dmax);
                double min = yAxis[1];
                if (axisDef.hasMin())
                    min = axisDef.getMin();
                double max = yAxis[2];
                if (axisDef.hasMax())
                    max = axisDef.getMax();
                double major = yAxis[0];
                if (axisDef.hasMajorUnit())
                    major = axisDef.getMajorUnit();
                double minor = major / 5;
                if (axisDef.hasMinorUnit())
                    minor = axisDef.getMinorUnit();
                axis.setLinearScale(min, max, major, minor);
                // Rebuilt in calcScale's order so the recorded scale holds the values that were
                // applied.
                yAxis = new double[] { major, min, max };
                yMinor = minor;
            }

            // record the scale.
            Double undefined = new Double(Double.NaN);
            // An all-NaN scale is added before the real one, so each line graph with a y scale
            // adds two entries to the buffer.
            AxisScale scale2 = new AxisScale(undefined, undefined, undefined, undefined);
            context.getRenderer().getChartXml().addAxisScale(scale2);
            AxisScale scale1 = new AxisScale(new Double(yAxis[1]), new Double(yAxis[2]), new Double(yAxis[0]), new Double(yMinor));
            context.getRenderer().getChartXml().addAxisScale(scale1);
        }

        // set up x axis date scale.
        if (gsc.hasDateAxis()) {
            ChartModel.Axis axis2 = model.getAxes().getCategoryAxis();
            Date[] dates = new Date[sa.size()];
            for (int i = 0; i < sa.size(); i++) {
                dates[i] = (Date) EvsavoWrapper.unbox(sa.get(i));
            }
			setDateScale(cxyc, axis2, dates);
        }

        // Data labels need both a data label entry in the graph and its shown flag.
        dataLabelsEnabled = null != graph.getDataLabels() && graph.getDataLabels().isShown();
        if (dataLabelsEnabled) {
            dataLabel = layer.setDataLabelStyle("Calibri", 10.0 * scale);
        }
	}

    @Override
    public void applyLayout() {

    }

    @Override
    public void reset() {
        XYChart cxyc = context.getChart();
        ChartModel model = context.getRenderer().getChartModel();
        double scale = context.getRenderer().getDpi() / 96.0;

        // Sets the legend keys to 30 by 5 scaled pixels.
        cxyc.getLegend().setKeySize((int) (30 * scale), (int) (5 * scale));
	}

	/**
	 * Packs the four pattern steps into one int, one byte per step, each step multiplied by the
	 * line width: for "dash" at width 3 this is 12 + 12*256 = 3084. dashName must be a key of
	 * dashPatterns. The packed value and the colour go to dashLineColor, and its result is the
	 * colour set on the data set.
	 */
	public int applyDashPattern(int color, String dashName, int lineWidth, BaseChart cxyc) {
		// Sigh, you have to define the pattern ( [line][space][line][space]..., then multiply by line width.
		int[] dp = (int[]) dashPatterns.get(dashName);
        int dashLineColor = 0;
        for (int j = 0; j < 4; j++)
        	dashLineColor += dp[j] * lineWidth * Math.pow(0x10, j * 2);
		
		// therefore this is what we really set
		return cxyc.dashLineColor(color, dashLineColor);
	}

	/**
	 * A step multiplied by the line width must stay below 256 to fit its byte; lgDash's 8 at width
	 * 32 would carry into the next step.
	 */
	static int[] sysDotPattern = new int[] { 1, 1, 0, 0 };
	static int[] sysDashPattern = new int[] { 1, 3, 0, 0 };
	static int[] dashDotPattern = new int[] { 3, 1, 3, 4 };
	static int[] lgDashPattern = new int[] { 3, 8, 0, 0 };
	static int[] lgDashDotPattern = new int[] { 3, 1, 3, 8 };

	/**
	 * Maps dash style names from the data set to their patterns; lookups are cast to int[].
	 */
	static HashMap dashPatterns = new HashMap();

	static {
		dashPatterns.put("sysDot", sysDotPattern);
		dashPatterns.put("sysDash", sysDashPattern);
		dashPatterns.put("dash", dashPattern);
		dashPatterns.put("dashDot", dashDotPattern);
		dashPatterns.put("lgDash", lgDashPattern);
		dashPatterns.put("lgDashDot", lgDashDotPattern);
	}
}
