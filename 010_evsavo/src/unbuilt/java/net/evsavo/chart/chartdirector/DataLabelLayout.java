package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.Chart;
import ChartDirector.Layer;
import ChartDirector.PlotArea;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.HashMap;

import net.evsavo.chart.chartml.AxisProps;
import net.evsavo.chart.chartml.LabelProps;
import net.evsavo.chart.chartml.XyChartProps;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Places one custom data label per point on a ChartDirector layer and nudges it according to the
 * ChartML position and chart type.
 */
public class DataLabelLayout
{
	// value axis margins already reserved per chart for outside-end labels on horizontal bars.
	private static HashMap<BaseChart, Integer> leftMargins = new HashMap<BaseChart, Integer>();
	private static HashMap<BaseChart, Integer> rightMargins = new HashMap<BaseChart, Integer>();

	/**
	 * Apply a data label to a single point and position it according to the label properties and the chart type.
	 * @param graph the chart being drawn.
	 * @param yAxis the value axis.
	 * @param layer layer to draw on.
	 * @param chart the chart the layer belongs to.
	 * @param dsInd - dataset index
	 * @param ptInd - point index
	 * @param yVal - value of the point
	 * @param serTitle - series title
	 * @param xval - category value of the point
	 * @param xyChartProps - axis properties of the chart
	 * @param labelProps - data-label properties.
	 * @param dlblMaxWidthPx - maximum width of the label in pixels, or null for no limit.
	 * @param dpiScaleFactor for font and location
	 * @param isBarOrientation - true if the bars are horizontal.
	 * @param measurer - text box used to measure the label text.
	 * @param baseDriver - the render driver.
	 */
	public static void applyDataLabel( net.evsavo.chart.chartml.props.ChartProps graph, Axis yAxis, Layer layer, BaseChart chart, int dsInd, int ptInd,  
												  double yVal, String serTitle, Object xval, XyChartProps xyChartProps,
												  LabelProps labelProps, Integer dlblMaxWidthPx,   
												  double dpiScaleFactor, boolean isBarOrientation, TextBox measurer, RenderDriver baseDriver) {
		// make sure we should be putting this on the chart.
		if ((labelProps == null) || (!labelProps.isEnabled()))
			return;
			
		// Calibri at size 10 is used when the label has no text properties, or they give no
		// typeface or size.
		String dlblTypeface = "Calibri";

		AxisProps vertAxLeft = xyChartProps.getVertAxisLeft();
		xyChartProps.getVertAxisRight();
		AxisProps horzAxBot = xyChartProps.getHorzAxisBottom();
		xyChartProps.getHorzAxisTop();
		// currently, we are ignoring secondary axis - we put everything on whatever the main is.
		
		double dlblFontSz = 10;

		String sFontSz = null;
		String sTypeface = null;
		if (labelProps.hasTextProperties()) {
			TextProperties defTxProps = labelProps.getTextProperties();
			if (sFontSz == null) {
				sFontSz = defTxProps.getRunProperties().getFontSize();
				if (sFontSz != null)
					dlblFontSz = FontSizes.parse(sFontSz);
			}
			if (sTypeface == null) {
				sTypeface = defTxProps.getRunProperties().getTypeface().getValue();
				if (sTypeface != null)
					dlblTypeface = sTypeface;
			}
		}

		measurer.setFontStyle(dlblTypeface);
		// Font size is in points times the DPI scale. For example, 10 at scale 1.5 gives 15.
		measurer.setFontSize(dlblFontSz * dpiScaleFactor);

		if (dlblMaxWidthPx != null)
			measurer.setMaxWidth(dlblMaxWidthPx);

		// build the specified text
		String sNumFmt = "General";
		if (labelProps.hasNumberFormat())
			sNumFmt = labelProps.getNumberFormat().getFormatCode();
		net.evsavo.format.number.NumberFormatter formatter = new net.evsavo.format.number.NumberFormatter(sNumFmt, true);
		net.evsavo.format.number.FormattedValue formatted = formatter.format(yVal);
		String sValue = formatted.getText();
		// Forces a leading minus for negative values even when the format code renders them
		// without one.
		if ((yVal < 0) && (!sValue.startsWith("-")))
			sValue = "-" + sValue;

		// The percent text comes from the raw value with no division by a total, so 0.25 gives
		// "25%" and 25 gives "2500%".
		formatter = new net.evsavo.format.number.NumberFormatter("0%", true);
		formatted = formatter.format(yVal);
		String sPercent = formatted.getText();

		StringBuffer dlblFormat = new StringBuffer();
		
		String separator = labelProps.getSeparator(false);

		// Tracks whether anything has been written yet, so the separator only goes between parts.
		// Series "S1" and value "12" with separator ", " give "S1, 12".
		boolean valBefore = false;
		if (labelProps.hasShowSeriesName() && labelProps.isShowSeriesName() && serTitle != null && !serTitle.isEmpty()) {
			dlblFormat.append(serTitle);
			valBefore = true;
		}
		if (labelProps.hasShowCategoryName() && labelProps.isShowCategoryName() && xval != null) {
			if (valBefore) {
				dlblFormat.append(separator);
			}
			dlblFormat.append(xval.toString());
			valBefore = true;
		}
		if (labelProps.hasShowValue() && labelProps.isShowValue()) {
			if (valBefore)
				dlblFormat.append(separator);
			dlblFormat.append(sValue);
			valBefore = true;
		}
		if (labelProps.hasShowPercent() && labelProps.isShowPercent()) {
			if (valBefore)
				dlblFormat.append(separator);
			dlblFormat.append(sPercent);
		}
		
		// The prefix is inserted after the parts are joined, so no separator ever comes before it.
		dlblFormat.insert(0, baseDriver.getStyles().getLabelPrefix(labelProps));
		
		String label = dlblFormat.toString();
		// The measurer gets the same typeface, scaled size, width limit and text as this label.
		// Its width and height then stand in for the drawn label's size in all positioning below.
		TextBox tbDataLabel = layer.addCustomDataLabel(dsInd, ptInd, label);
		if (dlblMaxWidthPx != null)
			tbDataLabel.setMaxWidth(dlblMaxWidthPx);
		
		// the measurer gets the same text so its size can be used for positioning
		measurer.setText(label);
		
		TextProperties textProps = labelProps.getTextProperties();
		if (textProps != null) {
			BaseFill fill = textProps.getRunProperties().getFill();
			if (fill != null) {
				int foreColor = (Integer) baseDriver.getStyles().getTextFillFactory().createFill(fill);
				tbDataLabel.setFontColor(foreColor);
			}
		}
		
		ShapeProps shapeProps = labelProps.getShapeProps();
		if (shapeProps != null) {
			if (shapeProps.getFill() != null) {
				int backColor = (Integer) baseDriver.getStyles().getShapeFillFactory().createFill(shapeProps.getFill());
				tbDataLabel.setBackground(backColor);
			}
		}

		// Only bar charts compute pixel positions from the axis. The other chart types set an
		// alignment or a fixed offset.
		if ("barChart".equals(graph.getChartType())) {
			double yMin = yAxis.getMinValue();
			double yMax = yAxis.getMaxValue();
			// Bar charts are assumed to be drawn on an XYChart, because the plot area and axes
			// come from it.
			XYChart xyChart = (XYChart)chart;
			
			// An explicit ctr always lands here. With no position set, stacked and percentStacked
			// bars also land here, but they only get the font and center alignment.
			if ("ctr".equals(labelProps.getPosition()) || (labelProps.getPosition() == null && ("stacked".equals(graph.getBarProps().getGrouping()) || "percentStacked".equals(graph.getBarProps().getGrouping())))) {
				// always centered if stacked or percentStacked with no position set
				tbDataLabel.setFontStyle(dlblTypeface);
				tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
				tbDataLabel.setAlignment(Chart.Center);
				// stacked bars keep the default label position
				if (!"stacked".equals(graph.getBarProps().getGrouping()) && !"percentStacked".equals(graph.getBarProps().getGrouping())) {
					if (isBarOrientation) {
						// center of the bar, kept inside the value axis range.
						double cVal;
						double baseLine = vertAxLeft.hasBaseline() ? vertAxLeft.getBaseline() : 0;
						// The baseline is clamped into the axis range before averaging with the
						// value. With yMin 0, baseline 0 and yVal 40, the center is 20. With
						// baseline 50, yMax 100 and yVal 20, it is 35.
						if (baseLine <= yMin)
							cVal = (yMin + yVal) / 2;
						else if (baseLine < yMax)
							cVal = (baseLine + yVal) / 2;
						else
							cVal = (yMax + yVal) / 2;
						// The label box is centered on the pixel of cVal. If an edge falls outside
						// the axis range, the box is shifted back by the overshoot. With width 60,
						// center 100 and yMin at pixel 80, the left edge is 70, so the shift is 10
						// to the right.
						int absLeftX = (int) (layer.getYCoor(cVal) - (measurer.getWidth() / 2.0));
						int absRightX = absLeftX + measurer.getWidth();
						if (absLeftX < layer.getYCoor(yMin)) { 
							// need to move to right
							int distToY = layer.getYCoor(yMin) - absLeftX;
							tbDataLabel.setPos(distToY, 0);
						} else if (absRightX > layer.getYCoor(yMax)) { 
							// need to move to left
							int distToY = absRightX - layer.getYCoor(yMax);
							tbDataLabel.setPos(-distToY, 0);
						}
					} else {
						double baseLine = horzAxBot.hasBaseline() ? horzAxBot.getBaseline() : 0;
						double cVal;
						// now position the data label center of the bar
						if (baseLine <= yMin)
							cVal = (yMin + yVal) / 2;
						else if (baseLine < yMax)
							cVal = (baseLine + yVal) / 2;
						else
							cVal = (yMax + yVal) / 2;
						// On a vertical value axis, yMin has the larger screen y. A bottom edge
						// below it therefore moves up, and a top edge above yMax moves down.
						int absTopY = (int) (layer.getYCoor(cVal) - (measurer.getHeight()) / 2.0);
						int absBotY = absTopY + measurer.getHeight();
						if (absBotY > layer.getYCoor(yMin)) {
							// need to move up
							int distToY = absBotY - layer.getYCoor(yMin);
							tbDataLabel.setPos(0, -distToY);
						} else if (absTopY < layer.getYCoor(yMax)) { 
							// need to move down
							int distToY = layer.getYCoor(yMax) - absTopY;
							tbDataLabel.setPos(0, distToY);
						}
					}
				}
			} else if ("inBase".equals(labelProps.getPosition())) {
				tbDataLabel.setFontStyle(dlblTypeface);
				tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
				if (isBarOrientation) {
					tbDataLabel.setAlignment(Chart.Left);
					// stacked bars keep the default label position
					if (!"stacked".equals(graph.getBarProps().getGrouping()) && !"percentStacked".equals(graph.getBarProps().getGrouping())) {
						int absLeftX;
						
						// baseline is the axis baseline if set, else 0
						double baseLine = vertAxLeft.hasBaseline() ? vertAxLeft.getBaseline() : 0;
						//find if line will be to right or left of baseline
						boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						if (extendsLeft) {					
							// label ends at the baseline, or at yMax if the baseline is beyond it
							if(baseLine < yMax) {
								absLeftX = layer.getYCoor(baseLine)-measurer.getWidth();
							} else {
								absLeftX = layer.getYCoor(yMax)-measurer.getWidth();
							}
						} else {
							// label starts at the baseline, or at yMin if the baseline is below it
							absLeftX = layer.getYCoor((baseLine > yMin) ? baseLine : yMin);
						}
						
						int absRightX = absLeftX + measurer.getWidth();
						if (absLeftX < layer.getYCoor(yMin)) {
							// need to move to right
							int distToY = layer.getYCoor(yMin) - absLeftX;
							tbDataLabel.setPos(distToY, 0);
						} else if (absRightX > layer.getYCoor(yMax)) { 
							// need to move to left
							int distToY = absRightX - layer.getYCoor(yMax);
							tbDataLabel.setPos(-distToY, 0);
						}
					}
				} else {
					tbDataLabel.setAlignment(Chart.BottomCenter);
					// stacked bars keep the default label position
					if (!"stacked".equals(graph.getBarProps().getGrouping()) && !"percentStacked".equals(graph.getBarProps().getGrouping())) {
						int absTopY;
						
						// baseline is the axis baseline if set, else 0
						double baseLine = horzAxBot.hasBaseline() ? horzAxBot.getBaseline() : 0;
						//find if bar will be above or below baseline
						boolean extendsDown = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						if (extendsDown) {
							// label starts at the baseline, or at yMax if the baseline is beyond it
							if (baseLine < yMax) {
								absTopY = layer.getYCoor(baseLine);
							} else {
								absTopY = layer.getYCoor(yMax);
							}
						} else {
							// label ends at the baseline, or at yMin if the baseline is below it
							if (baseLine > yMin) {
								absTopY = layer.getYCoor(baseLine) - measurer.getHeight();
							} else {
								absTopY = layer.getYCoor(yMin) - measurer.getHeight();
							}
						}
						int absBotY = absTopY + measurer.getHeight();
						if (absBotY > layer.getYCoor(yMin)) {
							// need to move up
							int distToY = absBotY - layer.getYCoor(yMin);
							tbDataLabel.setPos(0, -distToY);
						} else if (absTopY < layer.getYCoor(yMax)) { 
							// need to move down
							int distToY = layer.getYCoor(yMax) - absTopY;
							tbDataLabel.setPos(0, distToY);
						}
					}
				}
			} else if ("inEnd".equals(labelProps.getPosition())) {
				tbDataLabel.setFontStyle(dlblTypeface);
				tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
				// stacked bars keep the default label position
				if (!"stacked".equals(graph.getBarProps().getGrouping()) && !"percentStacked".equals(graph.getBarProps().getGrouping())) {
					if (isBarOrientation) {
						int absLeftX;
						
						double baseLine = vertAxLeft.hasBaseline() ? vertAxLeft.getBaseline() : 0;
						//find if line will be to right or left of baseline
						boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						// place the label inside the end of the bar, then keep it inside the value axis range
						int sign = extendsLeft ? 0 : -1;
						
						absLeftX = (int)layer.getYCoor(yVal) + (sign * measurer.getWidth());
						
						int absRightX = absLeftX + measurer.getWidth();

						if (absLeftX < layer.getYCoor(yMin)) {
							// need to move to right
							int distToY = layer.getYCoor(yMin) - absLeftX;
							tbDataLabel.setPos(distToY, 0);
						} else if (absRightX > layer.getYCoor(yMax)) { 
							// need to move to left
							int distToY = absRightX - layer.getYCoor(yMax);
							tbDataLabel.setPos(-distToY, 0);
						}
					} else {
						int absTopY;

						double baseLine = horzAxBot.hasBaseline() ? horzAxBot.getBaseline() : 0;
						//find if bar will be above or below baseline
						boolean extendsDown = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						// place the label inside the end of the bar, then keep it inside the value axis range
						int sign = extendsDown ? -1 : 0;
						
						absTopY = (int)layer.getYCoor(yVal) + (sign * measurer.getHeight());
						
						int absBotY = absTopY + measurer.getHeight();
						if (absBotY > layer.getYCoor(yMin)) {
							// need to move up
							int distToY = absBotY - layer.getYCoor(yMin);
							tbDataLabel.setPos(0, -distToY);
						} else if (absTopY < layer.getYCoor(yMax)) { 
							// need to move down
							int distToY = layer.getYCoor(yMax) - absTopY;
							tbDataLabel.setPos(0, distToY);
						}
					}
				}
			} else {
				// outEnd and any other position - the label goes outside the end of the bar
				
				if (isBarOrientation) {
					PlotArea pa = xyChart.getPlotArea();
					
					tbDataLabel.setFontStyle(dlblTypeface);
					tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

					int absLeftX;
					
					double baseLine = vertAxLeft.hasBaseline() ? vertAxLeft.getBaseline() : 0;
					//find if line will be to right or left of baseline
					boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
					// The offset of one label width pushes the label beyond the bar end. absLeftX
					// is where its left edge then lands, which the plot-area check below uses.
					if (extendsLeft) {
						int xOff = -(measurer.getWidth());
						tbDataLabel.setPos(xOff, 0);
						absLeftX = layer.getYCoor(yVal) - measurer.getWidth();
					} else {
						int xOff = measurer.getWidth();
						tbDataLabel.setPos(xOff, 0);
						absLeftX = layer.getYCoor(yVal);
					}
					
					int absRightX = absLeftX + measurer.getWidth();
					
					// Past the plot area the label cannot just be shifted, so the value axis
					// margin on that side grows instead. The recorded per-chart margin is kept as
					// the larger of old and new, so a later smaller label does not undo room made
					// for an earlier one.
					if (absLeftX < pa.getLeftX()) {
						// label goes past the left of the plot area - widen the axis margin on that side
						int distToY = pa.getLeftX() - absLeftX;
						int rightMar=0;
						if(leftMargins.containsKey(chart)) {
							int maxMar = Math.max(distToY, leftMargins.get(chart).intValue());
							distToY = maxMar;
						}
						leftMargins.put(chart, distToY);
						if(rightMargins.containsKey(chart)) {
							rightMar = rightMargins.get(chart).intValue();
						}
						// Keeps whatever margin is recorded for the right side while setting the
						// left one.
						xyChart.yAxis().setMargin(rightMar, distToY);
					} else if (absRightX > pa.getRightX()) { 
						// label goes past the right of the plot area - widen the axis margin on that side
						int distToY = absRightX - pa.getRightX();
						int leftMar=0;
						if(rightMargins.containsKey(chart)) {
							int maxMar = Math.max(distToY, rightMargins.get(chart).intValue());
							distToY = maxMar;
						}
						rightMargins.put(chart, distToY);
						if(leftMargins.containsKey(chart)) {
							leftMar = leftMargins.get(chart).intValue();
						}
						xyChart.yAxis().setMargin(distToY, leftMar);
					}
				} else {
					tbDataLabel.setFontStyle(dlblTypeface);
					tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
					double baseLine = horzAxBot.hasBaseline() ? horzAxBot.getBaseline() : 0;
					//find if bar will be above or below baseline
					boolean extendsDown = (yVal < baseLine) || ((yVal < yMin));
					int xOff;
					// Gap of half the font size beyond the label height. For example, 10pt at
					// scale 1.5 gives 7.5 px, added to the measured height.
					double spacer = (dlblFontSz * .5) * dpiScaleFactor;
					if (extendsDown) {
						xOff = (int) ((measurer.getHeight()) + spacer);
						tbDataLabel.setPos(0, xOff);
					} else {
						xOff = -(int) ((measurer.getHeight()) + spacer);
						tbDataLabel.setPos(0, xOff);
					}
					int absTopY = (int) layer.getYCoor(yVal) + (int)tbDataLabel.getTopY();
					int absBottomY = absTopY + measurer.getHeight();
					if (absTopY > layer.getYCoor(yMin)) { 
						int distToY = layer.getYCoor(yMin) - absTopY;
						PlotArea pa = xyChart.getPlotArea();
						
						xyChart.yAxis().setMargin(xyChart.xAxis().getThickness());
						
						int newTop = pa.getTopY() + distToY;
						int origRight = pa.getRightX();
						int origLeft = pa.getLeftX();
						int origBottom = pa.getBottomY();
						
						// pack with the new top, then correct for how far the other sides moved
						xyChart.packPlotArea(pa.getLeftX(), newTop, pa.getRightX(), pa.getBottomY());
						pa = xyChart.getPlotArea();
						int diffRight = origRight - pa.getRightX();
						int diffLeft = origLeft - pa.getLeftX();
						int diffBottom = origBottom - pa.getBottomY();
						xyChart.packPlotArea(origLeft+diffLeft, newTop, origRight+diffRight, origBottom+diffBottom);
					} else if (absBottomY < layer.getYCoor(yMax)) { 
						int distToY = absBottomY - layer.getYCoor(yMax);
						PlotArea pa = xyChart.getPlotArea();
						
						xyChart.yAxis().setMargin(xyChart.xAxis().getThickness());
						
						int newBottom = pa.getBottomY() - distToY;
						
						int origRight = pa.getRightX();
						int origLeft = pa.getLeftX();
						int origTop = pa.getTopY();
						
						pa = xyChart.getPlotArea();
						int diffRight = origRight - pa.getRightX();
						int diffLeft = origLeft - pa.getLeftX();
						int diffTop = origTop - pa.getBottomY();
					}
				}
			}
			
		} else if ("lineChart".equals(graph.getChartType()) || "scatterChart".equals(graph.getChartType())) {	
			tbDataLabel.setFontStyle(dlblTypeface);
			tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
			if ("ctr".equals(labelProps.getPosition())) {
				tbDataLabel.setAlignment(Chart.Center);
			} else if ("l".equals(labelProps.getPosition())) {
				tbDataLabel.setAlignment(Chart.Right);
			} else if(labelProps.getPosition() == null || "r".equals(labelProps.getPosition())) {
				tbDataLabel.setAlignment(Chart.Left);
			} else if("t".equals(labelProps.getPosition())) {
				// "t" lifts the label by 5 px and "b" lowers it by 20 px, both scaled by DPI.
				int newY = (int)tbDataLabel.getTopY() -(int)(5 * dpiScaleFactor);
				tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
			} else if("b".equals(labelProps.getPosition())) {
				int newY = (int)tbDataLabel.getTopY() +(int)(20* dpiScaleFactor);
				tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
			}
		} else if ("bubbleChart".equals(graph.getChartType())) {
			tbDataLabel.setFontStyle(dlblTypeface);
			tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
			if ("ctr".equals(labelProps.getPosition())) {
				tbDataLabel.setAlignment(Chart.Center);
			} else if ("l".equals(labelProps.getPosition())) {
				tbDataLabel.setAlignment(Chart.Right);
			} else if(labelProps.getPosition() == null || "r".equals(labelProps.getPosition())) {
				tbDataLabel.setAlignment(Chart.Left);
			} else if("b".equals(labelProps.getPosition())) {
				tbDataLabel.setAlignment(Chart.BottomCenter);
			}
		} else if ("areaChart".equals(graph.getChartType())) {
			tbDataLabel.setFontStyle(dlblTypeface);
			tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
			if ("stacked".equals(graph.getAreaProps().getGrouping()))
				tbDataLabel.setAlignment(Chart.Center);
			// outEnd on area charts only lifts the label by 20 px scaled by DPI.
			if("outEnd".equals(labelProps.getPosition())){
				int newY = (int)tbDataLabel.getTopY() -(int)(20 * dpiScaleFactor);
				tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
			}
		}
		
	}


}
