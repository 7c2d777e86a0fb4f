/*
 * Turns a chart tag and a dataset into a JFreeChart chart. createChart reads the type attribute as
 * "type:subtype", lower-cased and trimmed, and dispatches on the main type either to a
 * ChartFactory call or to createBarChart and createContourChart. The subtype selects variants such
 * as stacked, 3D, exploded, markers, smooth or the stock tick style. The title and axis labels
 * come from optional attributes and are null when missing or blank. The dataset is cast to
 * whatever interface the chosen chart kind needs, so a dataset of the wrong shape fails with a
 * ClassCastException.
 */
package net.evsavo.chart.jfreechart;

import net.evsavo.chart.ChartStyle2;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.ChartTag;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.ColorBar;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.ContourPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.CandlestickRenderer;
import org.jfree.chart.renderer.xy.HighLowRenderer;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.contour.ContourDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.TextAnchor;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

/**
 * Builds JFreeChart charts from a chart tag and its dataset.<p>
 *
 */

 public class JFreeChartBuilder {

	/**
	 * Not instantiable; all entry points are static.
	 */
	private JFreeChartBuilder() {
	}

	/**
	 * Builds the chart for the tag's type attribute; an unrecognised main type ends in a
	 * RuntimeException instead of a null chart.
	 */
	public static JFreeChart createChart(ChartTag chartTag, Dataset data) {
		String type = chartTag.getAttribute(ChartTag.indexProperty("graph{0}-type", 0)).toLowerCase().trim();
		// Splits at the first colon, so "column:3d-clustered" gives sType "column" and sSubType
		// "3d-clustered", while "pie" gives sType "pie" and an empty subtype.
		int pos = type.indexOf(':');
		String sType = (pos == -1 ? type : type.substring(0, pos).trim());
		String sSubType = (pos == -1 ? "" : type.substring(pos + 1).trim());
		// Only subtypes that start with "3d-" count as 3D; "clustered-3d" would not.
		boolean bDeep3D = sSubType.startsWith("3d-");

		// Each label is null when its attribute is absent or only whitespace, and JFreeChart then
		// draws no title or axis label.
		String title = ChartStyle2.getNonEmptyAttribute(chartTag, "chart-title");
		String categoryLabel = ChartStyle2.getNonEmptyAttribute(chartTag, "x-label");
		String valueLabel = ChartStyle2.getNonEmptyAttribute(chartTag, "y-label");
		String colorLabel = ChartStyle2.getNonEmptyAttribute(chartTag, "z-label");

		JFreeChart chart;
		if (sType.equals("area")) {
			// TimeSeriesCollection is itself an XYDataset, so it must be tested before the
			// XYDataset branch below. Time-series area charts swap the default line renderer for
			// an area renderer and ignore any "stacked" subtype.
			if (data instanceof TimeSeriesCollection) {
				chart = ChartFactory.createTimeSeriesChart(title, categoryLabel, valueLabel, (XYDataset) data, true, false, false);
                final XYAreaRenderer renderer = new XYAreaRenderer();
                chart.getXYPlot().setRenderer(renderer);
				return chart;
			}

			// The stacked subtype only affects category data; XY data always gets a plain XY area
			// chart.
			boolean stacked = sSubType.indexOf("stacked") != -1;
			if (data instanceof XYDataset) {
				chart = ChartFactory.createXYAreaChart(title, categoryLabel, valueLabel, (XYDataset) data, PlotOrientation.VERTICAL, true, false, false);
			} else if (stacked) {
				chart = ChartFactory.createStackedAreaChart(title, categoryLabel, valueLabel, (CategoryDataset) data, PlotOrientation.VERTICAL, true, false, false);
			} else {
				chart = ChartFactory.createAreaChart(title, categoryLabel, valueLabel, (CategoryDataset) data, PlotOrientation.VERTICAL, true, false, false);
			}
			return chart;
		} else if (sType.equals("bar") || sType.equals("column")) {
			return createBarChart(sType, sSubType, data, title, categoryLabel, valueLabel);
		} else if (sType.equals("bubble")) {
			// Bubble charts are laid out horizontally, and the replacement renderer scales bubble
			// size against both axes, not just one.
			chart = ChartFactory.createBubbleChart(title, categoryLabel, valueLabel, (XYZDataset) data, PlotOrientation.HORIZONTAL, true, false, false);
                final XYBubbleRenderer renderer = new XYBubbleRenderer(XYBubbleRenderer.SCALE_ON_BOTH_AXES);
                chart.getXYPlot().setRenderer(renderer);
			return chart;
		} else if (sType.equals("doughnut") || sType.equals("pie")) {
			// A doughnut ignores the subtype, so 3D and multiple-pie variants only apply to "pie".
			if (sType.equals("doughnut"))
				chart = ChartFactory.createRingChart(title, (PieDataset) data, true, false, false);
			else if (bDeep3D) {
				if (data instanceof CategoryDataset)
					chart = ChartFactory.createMultiplePieChart3D(title, (CategoryDataset) data, TableOrder.BY_ROW, true, false, false);
				else
					chart = ChartFactory.createPieChart3D(title, (PieDataset) data, true, false, false);
			} else {
				if (data instanceof CategoryDataset)
					chart = ChartFactory.createMultiplePieChart(title, (CategoryDataset) data, TableOrder.BY_ROW, true, false, false);
				else
					chart = ChartFactory.createPieChart(title, (PieDataset) data, true, false, false);
			}

			// Explode the largest slice by its share of the total.
			if (sSubType.indexOf("exploded") != -1) {
				// Finds the largest slice and the total. Example: values 2, 5 and 3 give pos1 1,
				// max 5 and total 10, so slice 1 is exploded by 0.5. Double.MIN_VALUE is the
				// smallest positive double, so when every value is zero or negative, or there are
				// no items, pos1 stays -1 and nothing is exploded.
				int pos1 = -1;
				double max = Double.MIN_VALUE;
				double total = 0;
				for (int index = 0; index < ((PieDataset) data).getItemCount(); index++) {
					double val = ((PieDataset) data).getValue(index).doubleValue();
					if (val > max) {
						pos1 = index;
						max = val;
					}
					total += val;
				}
				if (pos1 != -1)
					((PiePlot)chart.getPlot()).setExplodePercent(pos1, max / total);
			}

			return chart;
        } else if (sType.equals("line")) {
			if (data instanceof TimeSeriesCollection) {
				chart = ChartFactory.createTimeSeriesChart(title, categoryLabel, valueLabel, (XYDataset) data, true, false, false);
            } else if (data instanceof XYDataset) {
				chart = ChartFactory.createXYLineChart(title, categoryLabel, valueLabel, (XYDataset) data, PlotOrientation.VERTICAL, true, false, false);
			} else if (bDeep3D) {
				DebugTrap.check();
				chart = ChartFactory.createLineChart3D(title, categoryLabel, valueLabel, (CategoryDataset) data, PlotOrientation.VERTICAL, true, false, false);
			} else {
				chart = ChartFactory.createLineChart(title, categoryLabel, valueLabel, (CategoryDataset) data, PlotOrientation.VERTICAL, true, false, false);
			}

            // Shapes are shown only when the subtype contains "markers"; a line chart whose
            // renderer is neither of these two classes keeps its default shapes.
            Plot plot = chart.getPlot();
            if (plot instanceof CategoryPlot && ((CategoryPlot)plot).getRenderer() instanceof LineAndShapeRenderer)
                ((LineAndShapeRenderer)((CategoryPlot)plot).getRenderer()).setShapesVisible(sSubType.indexOf("markers") != -1);
            else if (plot instanceof XYPlot && ((XYPlot)plot).getRenderer() instanceof XYLineAndShapeRenderer)
                ((XYLineAndShapeRenderer)((XYPlot)plot).getRenderer()).setShapesVisible(sSubType.indexOf("markers") != -1);

			return chart;
		} else if (sType.equals("radar")) {
			// Radar is drawn as a polar chart, which takes no axis labels.
			chart = ChartFactory.createPolarChart(title, (XYDataset) data, true, false, false);
			return chart;
		} else if (sType.equals("scatter")) {
			if (data instanceof TimeSeriesCollection)
				chart = ChartFactory.createTimeSeriesChart(title, categoryLabel, valueLabel, (XYDataset) data, true, false, false);
			else
				chart = ChartFactory.createScatterPlot(title, categoryLabel, valueLabel, (XYDataset) data, PlotOrientation.VERTICAL, true, false, false);

			// Scatter plots show markers by default, meaning an empty subtype, or when "markers"
			// is named. "smooth" is tested before "straight", so a subtype that contains both
			// draws each series as one path. A subtype with neither hides the connecting lines.
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) ((XYPlot) chart.getPlot()).getRenderer();
			if (sSubType.length() == 0 || sSubType.indexOf("markers") != -1)
				renderer.setShapesVisible(true);
			else
				renderer.setShapesVisible(false);
			if (sSubType.indexOf("smooth") != -1) {
				renderer.setLinesVisible(true);
				renderer.setDrawSeriesLineAsPath(true);
			} else if (sSubType.indexOf("straight") != -1) {
				renderer.setLinesVisible(true);
                renderer.setDrawSeriesLineAsPath(false);
			} else
				renderer.setLinesVisible(false);

			return chart;
		} else if (sType.endsWith("stock")) {
			// Any type that ends in "stock" lands here, and an empty subtype defaults to "hlc".
			if (sSubType.length() == 0)
				sSubType = "hlc";

			// Only the exact subtypes "ohlc" and "ohlcv" give candlesticks, and the volume bars
			// appear only when the subtype contains 'v'.
			if (sSubType.equals("ohlc") || sSubType.equals("ohlcv")) {
				chart = ChartFactory.createCandlestickChart(title, categoryLabel, valueLabel, (OHLCDataset) data, true);
				CandlestickRenderer renderer = (CandlestickRenderer) ((XYPlot) chart.getPlot()).getRenderer();
                renderer.setDrawVolume(sSubType.indexOf('v') != -1);
				return chart;
			}

			// All other subtypes give a high-low chart whose ticks follow the letters present.
			// "hlc" draws close ticks only, "ohlcv-x" draws both, and "hl" draws neither.
			chart = ChartFactory.createHighLowChart(title, categoryLabel, valueLabel, (OHLCDataset) data, true);
            HighLowRenderer renderer = (HighLowRenderer) ((XYPlot) chart.getPlot()).getRenderer();
			renderer.setDrawOpenTicks(sSubType.indexOf('o') != -1);
            renderer.setDrawCloseTicks(sSubType.indexOf('c') != -1);
			return chart;
		} else if (sType.equals("surface")) {
			return createContourChart(sType, sSubType, data, title, categoryLabel, valueLabel, colorLabel);
		}

		// The message carries the full raw type string, subtype included.
		throw new RuntimeException("JFreeChart does not support type " + type);
	}

	/**
	 * Builds a contour plot by hand because it needs a colour bar as its third axis; the dataset
	 * must be a ContourDataset.
	 */
	private static JFreeChart createContourChart(String cType, String cSubType, Dataset data, String title, String categoryLabel, String valueLabel, String colorLabel) {
		ValueAxis xAxis;
		if (data instanceof TimeSeriesCollection)
			xAxis = new DateAxis(categoryLabel);
		else {
			// A numeric x axis does not force zero into its range and has no margins, so the plot
			// spans exactly the data's x extent.
			xAxis = new NumberAxis(categoryLabel);
			((NumberAxis)xAxis).setAutoRangeIncludesZero(false);
			xAxis.setLowerMargin(0.0);
			xAxis.setUpperMargin(0.0);
		}
		NumberAxis yAxis = new NumberAxis(valueLabel);
		yAxis.setAutoRangeIncludesZero(false);

		// The colour bar's axis runs low to high and shows tick marks, giving a readable value
		// scale for the colours.
		ColorBar colorAxis = new ColorBar(colorLabel);
		colorAxis.getAxis().setInverted(false);
		colorAxis.getAxis().setTickMarksVisible(true);

        final ContourPlot plot = new ContourPlot((ContourDataset) data, xAxis, yAxis, colorAxis);

		return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
	}

	/**
	 * Builds a bar chart from explicit axes and a renderer: "bar" lies horizontal and "column"
	 * stands vertical. Time-series data gets a date axis, other XY data gets a numeric axis, and
	 * category data gets a category axis, 3D when the subtype starts with "3d-".
	 */
	private static JFreeChart createBarChart(String chartType, String chartSubType, Dataset data, String title, String categoryLabel, String valueLabel) {
        PlotOrientation orientation = chartType.equals("bar") ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;

        boolean bDeep3D = chartSubType != null && chartSubType.startsWith("3d-");

        ValueAxis yAxis = (!bDeep3D ? new NumberAxis(valueLabel) : new NumberAxis3D(valueLabel));
		Object xAxis;
		if (data instanceof TimeSeriesCollection)
			xAxis = new DateAxis(categoryLabel);
		else if (data instanceof XYDataset) {
			xAxis = new NumberAxis(categoryLabel);
			((NumberAxis) xAxis).setAutoRangeIncludesZero(false);
		} else
			xAxis = (!bDeep3D ? new CategoryAxis(categoryLabel) : new CategoryAxis3D(categoryLabel));
        // Whether the x axis is a value axis decides between the XY and category renderer families
        // below.
        final boolean bXYChart = (xAxis instanceof ValueAxis);

        Object renderer = null;
        // No subtype or "clustered" gives plain bars. "100-stacked" scales each stack to
        // percentages only for category data. The 3D renderers are used only for category data,
        // and "cylinder" anywhere in the subtype wins next. Anything else, such as "3d-clustered"
        // on XY data, falls back to plain bars.
        if (chartSubType == null || chartSubType.length() == 0 || chartSubType.equals("clustered"))
            if (bXYChart)
                renderer = new XYBarRenderer();
            else
                renderer = new BarRenderer();
        else if (chartSubType.equals("stacked") || chartSubType.equals("100-stacked")) {
            if (bXYChart)
                renderer = new StackedXYBarRenderer();
            else {
                renderer = new StackedBarRenderer();
                if (chartSubType.equals("100-stacked"))
                    ((StackedBarRenderer)renderer).setRenderAsPercentages(true);
            }
        } else if (!bXYChart && chartSubType.equals("3d-clustered"))
			renderer = new BarRenderer3D();
		else if (!bXYChart && (chartSubType.equals("3d-stacked") || chartSubType.equals("3d-100-stacked")))
			renderer = new StackedBarRenderer3D();
		else if (chartSubType.indexOf("cylinder") != -1)
			renderer = new CylinderBarRenderer();
		else if (bXYChart)
			renderer = new XYBarRenderer();
		else
			renderer = new BarRenderer();

        // Item labels sit beyond the bar's end: right of positive and left of negative bars when
        // horizontal, above positive and below negative bars when vertical.
        if (orientation == PlotOrientation.HORIZONTAL) {
            ((AbstractRenderer)renderer).setPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT));
            ((AbstractRenderer)renderer).setNegativeItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT));
        } else if (orientation == PlotOrientation.VERTICAL) {
            ((AbstractRenderer)renderer).setPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));
            ((AbstractRenderer)renderer).setNegativeItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER));
        }

        // The renderer's family picks the plot type, and the x axis is cast to match it.
        if (renderer instanceof CategoryItemRenderer) {
            CategoryPlot plot = new CategoryPlot((CategoryDataset) data, (CategoryAxis) xAxis, yAxis, (CategoryItemRenderer) renderer);
            plot.setOrientation(orientation);
            // In JFreeChart the 3D bar renderers, including the stacked 3D and cylinder ones, all
            // extend BarRenderer3D. Horizontal 3D bars draw rows and columns in descending order,
            // and alpha 0.75 makes bars 75% opaque so that hidden ones stay partly visible.
            if (renderer instanceof BarRenderer3D) {
                if (orientation == PlotOrientation.HORIZONTAL) {
                    plot.setRowRenderingOrder(SortOrder.DESCENDING);
                    plot.setColumnRenderingOrder(SortOrder.DESCENDING);
                }
                plot.setForegroundAlpha(0.75f);
            }

            return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        } else {
            // XY bar data keeps its value x axis, with the same orientation and a legend shown.
            XYPlot plot = new XYPlot((XYDataset) data, (ValueAxis) xAxis, yAxis, (XYItemRenderer) renderer);
            plot.setOrientation(orientation);

            return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        }
    }

}
