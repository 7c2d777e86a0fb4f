package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.Layer;
import ChartDirector.TextBox;

import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.XYChartProps;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.number.NumberFormatter;

/**
 * Applies data label properties to values and their markers in charts.
 * <p>
 * This class handles data label text composition, font settings, number formatting,
 * and positioning for bar, line, scatter, bubble and area charts.
 */
public class DataLabelRenderer {

	/**
	 * Applies data label properties to a value in the chart.
	 */
	public static void applyDataLabel(ChartProps chartProps, Axis axis, Layer layer, int col, int item, double value, String seriesName, Object category, XYChartProps xychart, DataLabelProps dataLabel, Integer xLabelRot, double scale, boolean isVert, TextBox textBox, ChartBuilder chartBuilder) {
		// Nothing is drawn unless at least one label part is enabled, so the axis lookups and
		// formatting below never run for hidden labels.
		if (dataLabel == null || !dataLabel.isShowSomething())
			return;

		// Only vertAxLeft and horzAxBot are read further down, for their crossing point. An axis
		// without crossesAt counts as crossing at 0.
		net.evsavo.format.chartml.Axis vertAxLeft = xychart.getVertAxLeft();
		net.evsavo.format.chartml.Axis vertAxRight = xychart.getVertAxRight();
		net.evsavo.format.chartml.Axis horzAxBot = xychart.getHorzAxBot();
		net.evsavo.format.chartml.Axis horzAxTop = xychart.getHorzAxTop();

		// What does it look like?
		double fontSize = 10;
		// These defaults apply when the label has no default text properties, or when the size or
		// typeface is absent.
		String fontStyle = "Calibri";

		if (dataLabel.hasDefTxProps()) {
			TextProperties txProps = dataLabel.getTextProperties();
			String str1 = txProps.getRunProperties().getFontSize();
			if (str1 != null)
				fontSize = ChartUtil.parseHundredths(str1);
			String typeface = txProps.getRunProperties().getTypeface().getValue();
			if (typeface != null)
				fontStyle = typeface;
		}
		textBox.setFontStyle(fontStyle);
		// The point size is multiplied by the render scale. For example, 10 at scale 1.5 gives 15.
		textBox.setFontSize(fontSize * scale);
		if (xLabelRot != null)
			textBox.setMaxWidth(xLabelRot);

		String val1 = "General";
		if (dataLabel.hasNumFmt())
			val1 = dataLabel.getNumFmt().getFormatCode();
		// The value is formatted with the label's own format code, falling back to "General".
		String label = new NumberFormatter(val1, true).format(value).getText();
		// A format code can print a negative value without its minus sign, so the sign is put
		// back.
		if ((value < 0) && !label.startsWith("-"))
			label = "-" + label;

		// The percent part uses "0%" on the raw value, so 0.25 becomes "25%".
		String pct = new NumberFormatter("0%", true).format(value).getText();

		StringBuffer sb = new StringBuffer();
		String sep = (dataLabel.getSeparator() == null ? ", " : dataLabel.getSeparator());
		// first records that some part was already appended, so the separator only goes between
		// parts. The order is series, category, value, percent, for example "Sales, Q1, 42".
		boolean first = false;
		// An empty series name is skipped so the label does not start with a separator.
		if (dataLabel.hasShowSerName() && dataLabel.isShowSerName() && (seriesName != null) && !seriesName.isEmpty()) {
			first = true;
			sb.append(seriesName);
		}
		if (dataLabel.hasShowCatName() && dataLabel.isShowCatName() && (category != null)) {
			if (first)
				sb.append(sep);
			first = true;
			sb.append(category.toString());
		}
		if (dataLabel.hasShowVal() && dataLabel.isShowVal()) {
			if (first)
				sb.append(sep);
			first = true;
			sb.append(label);
		}
		if (dataLabel.hasShowPercent() && dataLabel.isShowPercent()) {
			if (first)
				sb.append(sep);
			first = true;
			sb.append(pct);
		}

		// The prefix is added after composition, so no separator follows it.
		sb.insert(0, chartBuilder.getDriver().getLabelPrefix());
		label = sb.toString();

		// val is the label actually drawn. textBox only serves to measure it, and its width and
		// height are used as the label size in all placement below.
		TextBox val = layer.addCustomDataLabel(col, item, label);
		if (xLabelRot != null)
			val.setMaxWidth(xLabelRot);
		// The text must be set before any textBox.getWidth or getHeight call below, or the
		// measurements would not match this label.
		textBox.setText(label);
		TextProperties txProps = dataLabel.getTextProperties();
		if (txProps != null) {
			BaseFill tfill = txProps.getRunProperties().getFill();
			if (tfill != null)
				val.setFontColor((int) chartBuilder.getDriver().getFontFillFactory().createFill(tfill));
		}
		ShapeProps props = dataLabel.getShapeProps();
		if ((props != null) && (props.getFill() != null))
			val.setBackground((int) chartBuilder.getDriver().getShapeFillFactory().createFill(props.getFill()));

		// need to override alignment if centering
		if ("barChart".equals(chartProps.getChartType())) {
			double min = axis.getMinValue();
			double max = axis.getMaxValue();
			// A centred position is used when "ctr" is given, or when no position is given and the
			// bars are stacked or percent-stacked.
			if ("ctr".equals(dataLabel.getDlblPos()) || ((dataLabel.getDlblPos() == null) && ("stacked".equals(chartProps.getBarChartProps().getGrouping()) || "percentStacked".equals(chartProps.getBarChartProps().getGrouping())))) {
				val.setFontStyle(fontStyle);
				val.setFontSize(fontSize * scale);
				val.setAlignment(5); // center
				// Stacked bars keep the library's centred placement, with no offset from the axis
				// crossing.
				if (!"stacked".equals(chartProps.getBarChartProps().getGrouping()) && !"percentStacked".equals(chartProps.getBarChartProps().getGrouping())) {
					if (isVert) {
						double cross = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0;
						// midway between the axis crossing (kept inside the axis range) and the value
						double mid;
						// The crossing is clamped to [min, max] before the midpoint is taken. For
						// example, with min 0, max 100, cross -20 and value 60, mid is (0 + 60) /
						// 2 = 30.
						if (cross <= min)
							mid = (min + value) / 2.0;
						else if (cross < max)
							mid = (cross + value) / 2.0;
						else
							mid = (max + value) / 2.0;
						// In this branch the value axis runs horizontally: getYCoor gives an x
						// pixel, and the label is shifted only in x.
						int x = (int) (layer.getYCoor(mid) - textBox.getWidth() / 2.0);
						int x2 = x + textBox.getWidth();

						// if off-screen, then move it back on
						if (x < layer.getYCoor(min))
							val.setPos(layer.getYCoor(min) - x, 0);
						else if (x2 > layer.getYCoor(max))
							val.setPos(-(x2 - layer.getYCoor(max)), 0);
					} else {
						double cross = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0;
						// midway between the axis crossing (kept inside the axis range) and the value
						double mid;
						if (cross <= min)
							mid = (min + value) / 2.0;
						else if (cross < max)
							mid = (cross + value) / 2.0;
						else
							mid = (max + value) / 2.0;
						// Here pixel y grows downward, so min maps to the larger pixel. y2 beyond
						// getYCoor(min) means the label hangs below the plot.
						int y = (int) (layer.getYCoor(mid) - textBox.getHeight() / 2.0);
						int y2 = y + textBox.getHeight();

						// if off-screen, then move it back on
						if (y2 > layer.getYCoor(min))
							val.setPos(0, -(y2 - layer.getYCoor(min)));
						else if (y < layer.getYCoor(max))
							val.setPos(0, layer.getYCoor(max) - y);
					}
				}
			} else if ("inBase".equals(dataLabel.getDlblPos())) {
				val.setFontStyle(fontStyle);
				val.setFontSize(fontSize * scale);
				if (isVert) {
					val.setAlignment(4); // left
					if (!"stacked".equals(chartProps.getBarChartProps().getGrouping()) && !"percentStacked".equals(chartProps.getBarChartProps().getGrouping())) {
						double x = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0;
						double y;
						// A value counts as negative if it lies below the axis range, or below the
						// crossing while inside the range.
						if ((value < min) || ((value < x) && (value >= min) && (value < max))) {
							// the negatives go before the axis crossing
							y = (x < max) ? x : max;
							y = layer.getYCoor(y) - textBox.getWidth(); // textBox.getWidth() should actually be width of text in text box
						} else {
							// the positives go at the axis crossing
							y = (x > min) ? x : min;
							y = layer.getYCoor(y);
						}
						double y2 = y + textBox.getWidth();
						if (y < layer.getYCoor(min))
							val.setPos((int) (layer.getYCoor(min) - y), 0);
						else if (y2 > layer.getYCoor(max))
							val.setPos((int) (-(y2 - layer.getYCoor(max))), 0);
					}
				} else {
					val.setAlignment(2); // bottom
					if (!"stacked".equals(chartProps.getBarChartProps().getGrouping()) && !"percentStacked".equals(chartProps.getBarChartProps().getGrouping())) {
						double x = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0;
						double y;
						if ((value < min) || ((value < x) && (value >= min) && (value < max))) {
							// the negatives go at the axis crossing
							y = (x < max) ? x : max;
							y = layer.getYCoor(y);
						} else {
							// the positives go above the axis crossing
							y = (x > min) ? x : min;
							y = layer.getYCoor(y) - textBox.getHeight(); // textBox.getHeight() should actually be height of text in text box
						}
						double y2 = y + textBox.getHeight();
						if (y2 > layer.getYCoor(min))
							val.setPos(0, (int) (-(y2 - layer.getYCoor(min))));
						else if (y < layer.getYCoor(max))
							val.setPos(0, (int) (layer.getYCoor(max) - y));
					}
				}
			} else if ("inEnd".equals(dataLabel.getDlblPos())) {
				val.setFontStyle(fontStyle);
				val.setFontSize(fontSize * scale);
				if (!"stacked".equals(chartProps.getBarChartProps().getGrouping()) && !"percentStacked".equals(chartProps.getBarChartProps().getGrouping())) {
					if (isVert) {
						double x = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0;
						// Negatives keep their left edge at the value (dir 0). Positives shift
						// left by one box width so they sit inside the bar end.
						int dir = ((value < min) || ((value < x) && (value >= min) && (value < max))) ? 0 : -1;
						// positives are moved back by the width of the box
						x = layer.getYCoor(value) + dir * textBox.getWidth();
						if (x < layer.getYCoor(min))
							val.setPos((int) (layer.getYCoor(min) - x), 0);
						else if (x + textBox.getWidth() > layer.getYCoor(max))
							val.setPos((int) (-(x + textBox.getWidth() - layer.getYCoor(max))), 0);
					} else {
						double x = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0;
						// The signs are reversed from the vertical case because pixel y increases
						// downward.
						int dir = ((value < min) || ((value < x) && (value >= min) && (value < max))) ? -1 : 0;
						// negatives are moved back by the height of the box
						x = layer.getYCoor(value) + dir * textBox.getHeight();
						if (x + textBox.getHeight() > layer.getYCoor(min))
							val.setPos(0, (int) (-(x + textBox.getHeight() - layer.getYCoor(min))));
						else if (x < layer.getYCoor(max))
							val.setPos(0, (int) (layer.getYCoor(max) - x));
					}
				}
			} else {
				if (isVert) {
					val.setFontStyle(fontStyle);
					val.setFontSize(fontSize * scale);
					double x = (vertAxLeft.hasCrossesAt()) ? vertAxLeft.getCrossesAt() : 0;
					if ((value < min) || ((value < x) && (value >= min) && (value < max))) {
						// the negatives go at the start point, minus text width
						val.setPos((int) -textBox.getWidth(), 0);
						x = layer.getYCoor(value) - textBox.getWidth();
					} else {
						// the positives go at the end (top)
						val.setPos((int) textBox.getWidth(), 0);
						x = layer.getYCoor(value);
					}
					// if off-screen, then move it back on
					if (x < layer.getYCoor(min))
						val.setPos(val.getLeftX() + (int) (layer.getYCoor(min) - x), 0);
					else if (x + textBox.getWidth() > layer.getYCoor(max))
						val.setPos(val.getLeftX() - (int) (x + textBox.getWidth() - layer.getYCoor(max)), 0);
				} else {
					val.setFontStyle(fontStyle);
					val.setFontSize(fontSize * scale);
					double min1 = (horzAxBot.hasCrossesAt()) ? horzAxBot.getCrossesAt() : 0;
					// dir +1 moves the label down, below a negative bar. dir -1 moves it above a
					// positive one.
					int dir = ((value < min1) || (value < min)) ? +1 : -1;
					// the direction goes down if negative, up is positive
					double sepPix = fontSize * 0.5 * scale; // gap between the bar end and the label
					val.setPos(0, dir * (int) (textBox.getHeight() + sepPix));
					// Despite its name, x holds the label's top pixel y, used for clamping it
					// inside the plot.
					int x = layer.getYCoor(value) + val.getTopY();
					if (x < layer.getYCoor(max))
						val.setPos(0, val.getTopY() + (layer.getYCoor(max) - x));
					else if (x + val.getHeight() > layer.getYCoor(min))
						val.setPos(0, val.getTopY() - ((x + val.getHeight()) - layer.getYCoor(min)));
				}
			}
		} else if ("lineChart".equals(chartProps.getChartType()) || "scatterChart".equals(chartProps.getChartType())) {
			val.setFontStyle(fontStyle);
			val.setFontSize(fontSize * scale);
			if ("ctr".equals(dataLabel.getDlblPos()))
				val.setAlignment(5); // center
			else if ("l".equals(dataLabel.getDlblPos()))
				val.setAlignment(6); // right
			else if ((dataLabel.getDlblPos() == null) || "r".equals(dataLabel.getDlblPos()))
				val.setAlignment(4); // left
			else if ("t".equals(dataLabel.getDlblPos()))
				val.setPos(val.getLeftX(), val.getTopY() - (int) (5.0 * scale));
			else if ("b".equals(dataLabel.getDlblPos()))
				val.setPos(val.getLeftX(), val.getTopY() + (int) (20.0 * scale));
			// r left align
			// l r align
			// t pos up a little
		} else if ("bubbleChart".equals(chartProps.getChartType())) {
			val.setFontStyle(fontStyle);
			val.setFontSize(fontSize * scale);
			if ("ctr".equals(dataLabel.getDlblPos()))
				val.setAlignment(5); // center
			else if ("l".equals(dataLabel.getDlblPos()))
				val.setAlignment(6); // right
			else if ((dataLabel.getDlblPos() == null) || "r".equals(dataLabel.getDlblPos()))
				val.setAlignment(4); // left
			else if ("t".equals(dataLabel.getDlblPos())) {
				// do nothing yet
			} else if ("b".equals(dataLabel.getDlblPos()))
				val.setAlignment(2); // bottom
		} else if ("areaChart".equals(chartProps.getChartType())) {
			val.setFontStyle(fontStyle);
			val.setFontSize(fontSize * scale);
			if ("stacked".equals(chartProps.getAreaChartProps().getGrouping()))
				val.setAlignment(5); // center
			// "outEnd" raises the label by 20 pixels times scale, after any centring from
			// stacking.
			if ("outEnd".equals(dataLabel.getDlblPos()))
				val.setPos(val.getLeftX(), val.getTopY() - (int) (20.0 * scale));
		}
	}

}
