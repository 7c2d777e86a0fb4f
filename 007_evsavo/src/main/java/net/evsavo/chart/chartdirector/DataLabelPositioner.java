package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.Chart;
import ChartDirector.Layer;
import ChartDirector.TextBox;

import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.XYChartProps;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.number.Color2;
import net.evsavo.format.number.NumberFormatter;

/**
 * Adds data labels to a ChartDirector layer and positions them.
 */
public class DataLabelPositioner {

	/**
	 * Adds a data label for a data point and positions it.
	 *
	 * @param graph              Chart node that this label is going into.
	 * @param yAxis              Y axis for graphing this label.
	 * @param layer              Layer to add the label to.
	 * @param dsInd              Data set index.
	 * @param ptInd              Data point index.
	 * @param yVal               Value it is located at.
	 * @param serTitle           Series title the label is for or null.
	 * @param xval               X value for the category it is for or null.
	 * @param xyChartProps       Chart properties.
	 * @param labelProps         Data label properties.
	 * @param dlblMaxWidthPx     Max width label can occupy.
	 * @param dpiScaleFactor     Scale factor for the rendering DPI.
	 * @param isBarOrientation   True if this is a bar chart that is laid out from left to right.
	 * @param measurer           Textbox to use for measuring label.
	 * @param baseDriver         Renderer supplying the label prefix and fills.
	 */
	public static void positionDataLabel(ChartProps graph, Axis yAxis, Layer layer, int dsInd, int ptInd, double yVal, String serTitle, Object xval, XYChartProps xyChartProps, DataLabelProps labelProps, Integer dlblMaxWidthPx, double dpiScaleFactor, boolean isBarOrientation, TextBox measurer, ChartRenderer baseDriver) {
		// When there is nothing to show, no label is added and the measurer is left untouched.
		if (labelProps == null || !labelProps.isShowSomething())
			return;

		net.evsavo.format.chartml.Axis vertAxLeft = xyChartProps.getVertAxLeft();
		@SuppressWarnings("unused")
		net.evsavo.format.chartml.Axis vertAxRight = xyChartProps.getVertAxRight();
		net.evsavo.format.chartml.Axis horzAxBot = xyChartProps.getHorzAxBot();
		@SuppressWarnings("unused")
		net.evsavo.format.chartml.Axis horzAxTop = xyChartProps.getHorzAxTop();

		// 10 pt Calibri is used unless the default text properties set a size or typeface.
		double dlblFontSz = 10;
		String dlblTypeface = "Calibri";
		String sFontSz = null;
		String sTypeface = null;
		if (labelProps.hasDefTxProps()) {
			/* Read the font size and typeface from the default text properties, if set. */
			TextProperties defTxProps = labelProps.getTextProperties();
			if (sFontSz == null) {
				sFontSz = defTxProps.getRunProperties().getFontSize();
				if (sFontSz != null)
					dlblFontSz = ChartUnits.parseFontSize(sFontSz);
			}
			if (sTypeface == null) {
				sTypeface = defTxProps.getRunProperties().getTypeface().getValue();
				if (sTypeface != null)
					dlblTypeface = sTypeface;
			}
		}

		measurer.setFontStyle(dlblTypeface);
		// The measurer gets the label's font, scaled by the DPI factor, so its width and height
		// match the rendered label.
		measurer.setFontSize(dlblFontSz * dpiScaleFactor);
		if (dlblMaxWidthPx != null)
			measurer.setMaxWidth(dlblMaxWidthPx);

		String sNumFmt = "General";
		if (labelProps.hasNumFmt())
			sNumFmt = labelProps.getNumFmt().getFormatCode();
		NumberFormatter formatter = new NumberFormatter(sNumFmt, true);
		Color2 formatted = formatter.format(yVal);
		String sValue = formatted.getLabel();
		// A negative value whose formatted text has no leading minus gets one prepended, so -3
		// never shows as 3.
		if ((yVal < 0) && (!sValue.startsWith("-")))
			sValue = "-" + sValue;

		formatter = new NumberFormatter("0%", true);
		formatted = formatter.format(yVal);
		String sPercent = formatted.getLabel();

		// Parts go in a fixed order: series name, category, value, percent. valBefore decides
		// whether a separator is needed, and an empty series title or a null category adds neither
		// text nor separator.
		StringBuffer dlblFormat = new StringBuffer();
		String separator = (labelProps.getSeparator() == null ? ", " : labelProps.getSeparator());
		boolean valBefore = false;
		if (labelProps.hasShowSerName() && labelProps.isShowSerName()) {
			if ((serTitle != null) && (!serTitle.isEmpty())) {
				dlblFormat.append(serTitle);
				valBefore = true;
			}
		}
		if (labelProps.hasShowCatName() && labelProps.isShowCatName()) {
			if (xval != null) {
				if (valBefore)
					dlblFormat.append(separator);
				dlblFormat.append(xval.toString());
				valBefore = true;
			}
		}
		if (labelProps.hasShowVal() && labelProps.isShowVal()) {
			if (valBefore)
				dlblFormat.append(separator);
			dlblFormat.append(sValue);
			valBefore = true;
		}
		if ((labelProps.hasShowPercent() && labelProps.isShowPercent())) {
			if (valBefore)
				dlblFormat.append(separator);
			dlblFormat.append(sPercent);
		}
		// The prefix goes in front after the parts are joined, so it precedes the series name.
		dlblFormat.insert(0, baseDriver.getDriver().getDataLabelText());

		String label = dlblFormat.toString();
		// The same max width goes on the label and the measurer, so both wrap the same way.
		TextBox tbDataLabel = layer.addCustomDataLabel(dsInd, ptInd, label);
		if (dlblMaxWidthPx != null)
			tbDataLabel.setMaxWidth(dlblMaxWidthPx);
		// All later width and height readings measure this exact label text.
		measurer.setText(label);

		TextProperties textProps = labelProps.getTextProperties();
		if (textProps != null) {
			BaseFill fill = textProps.getRunProperties().getFill();
			if (fill != null) {
				// The fill result is cast to an int colour for ChartDirector.
				int foreColor = (int) baseDriver.getDriver().getFormatHelper().createFill(fill);
				tbDataLabel.setFontColor(foreColor);
			}
		}

		ShapeProps shapeProps = labelProps.getShapeProps();
		if (shapeProps != null) {
			if (shapeProps.getFill() != null) {
				int backColor = (int) baseDriver.getDriver().getHelper().createFill(shapeProps.getFill());
				tbDataLabel.setBackground(backColor);
			}
		}

		// Adjust the label position for each chart type.
		if ("barChart".equals(graph.getChartType())) {
			double yMin = yAxis.getMinValue();
			double yMax = yAxis.getMaxValue();

			// Centering applies when the position is "ctr", or when no position is given on a
			// stacked or percentStacked bar chart.
			if ("ctr".equals(labelProps.getDlblPos()) ||
					((labelProps.getDlblPos() == null) &&
							("stacked".equals(graph.getBarChartProps().getGrouping()) ||
									("percentStacked".equals(graph.getBarChartProps().getGrouping()))))) {

				tbDataLabel.setFontStyle(dlblTypeface);
				tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
				tbDataLabel.setAlignment(Chart.Center);

				if ("stacked".equals(graph.getBarChartProps().getGrouping()) ||
						("percentStacked".equals(graph.getBarChartProps().getGrouping()))) {
					// Stacked bars keep the ChartDirector position.
				}
				else {
					// Center the label between the base line and the value, then keep it inside the plot area.
					double baseLine;
					if (isBarOrientation)
						baseLine =
								vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
					else
						baseLine =
								horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
					// cVal is the midpoint between the bar's base and its value, with the base
					// clamped into [yMin, yMax]. With yMin 0, yMax 100 and yVal 60, a base line of
					// 0 gives 30 and a base line of 150 gives 80.
					double cVal;
					if (baseLine <= yMin)
						cVal = (yMin + yVal) / 2.0;
					else if (baseLine < yMax)
						cVal = (baseLine + yVal) / 2.0;
					else
						cVal = (yMax + yVal) / 2.0;
					int absRightX;
					int absLeftX;
					if (isBarOrientation) {
						// The left edge is the centre pixel minus half the measured width. Only a
						// label that crosses a plot edge gets an offset, equal to its overshoot.
						absLeftX =
								(int) (layer.getYCoor(cVal) - (measurer.getWidth() / 2.0));
						absRightX = absLeftX + measurer.getWidth();
						if (absLeftX < layer.getYCoor(yMin)) {
							int distToY =
									layer.getYCoor(yMin) - absLeftX;
							tbDataLabel.setPos(distToY, 0);
						}
						else if (absRightX > layer.getYCoor(yMax)) {
							int distToY =
									absRightX - layer.getYCoor(yMax);
							tbDataLabel.setPos(-distToY, 0);
						}
					}
					else {
						// Pixel y grows downward, so getYCoor(yMin) is the plot bottom. Here
						// absBotY is the smaller pixel y of the label box and absTopY the larger,
						// so a larger absTopY means the label hangs below the plot.
						int absBotY =
								(int) (layer.getYCoor(cVal) - (measurer.getHeight() / 2.0));
						int absTopY = absBotY + measurer.getHeight();
						if (absTopY > layer.getYCoor(yMin)) {
							int distToY =
									absTopY - layer.getYCoor(yMin);
							tbDataLabel.setPos(0, -distToY);
						}
						else if (absBotY < layer.getYCoor(yMax)) {
							int distToY =
									layer.getYCoor(yMax) - absBotY;
							tbDataLabel.setPos(0, distToY);
						}
					}
				}
			}
			else if ("inBase".equals(labelProps.getDlblPos())) {
				tbDataLabel.setFontStyle(dlblTypeface);
				tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

				if (isBarOrientation) {
					tbDataLabel.setAlignment(Chart.Left);

					if (("stacked".equals(graph.getBarChartProps().getGrouping())) ||
							("percentStacked".equals(graph.getBarChartProps().getGrouping()))) {
						// Stacked bars keep the ChartDirector position.
					}
					else {
						double baseLine =
								vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
						// A bar extends left when its value is below yMin, or inside the axis
						// range and below the base line. A value at or above yMax never counts.
						boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						int absLeftX;
						if (extendsLeft) {
							// A leftward bar's label ends at the base line and any other bar's
							// label starts there. When the base line lies outside the range, it is
							// clamped to the nearer axis end.
							if (baseLine < yMax)
								absLeftX = layer.getYCoor(baseLine) - measurer.getWidth();
							else
								absLeftX =
										layer.getYCoor(yMax) -
												measurer.getWidth();
						}
						else {
							if (baseLine > yMin)
								absLeftX = layer.getYCoor(baseLine);
							else
								absLeftX = layer.getYCoor(yMin);
						}
						int absRightX = absLeftX + measurer.getWidth();
						if (absLeftX < layer.getYCoor(yMin)) {
							// Ran off left margin.  Bring back in to
							// left margin.
							int distToY = layer.getYCoor(yMin) - absLeftX;
							tbDataLabel.setPos(distToY, 0);
						}
						else if (absRightX > layer.getYCoor(yMax)) {
							// Ran off right margin.  Bring back in to
							// right margin.
							int distToY = absRightX - layer.getYCoor(yMax);
							tbDataLabel.setPos(-distToY, 0);
						}
					}
				}
				else {
					tbDataLabel.setAlignment(Chart.Bottom);

					if (("stacked".equals(graph.getBarChartProps().getGrouping())) ||
							("percentStacked".equals(graph.getBarChartProps().getGrouping()))) {
						// Stacked bars keep the ChartDirector position.
					}
					else {
						double baseLine =
								horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
						// A downward bar's label hangs from the base line, and any other bar's
						// label sits on top of it. The base line is clamped the same way.
						boolean extendsDown = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						int absBottomY;
						if (extendsDown) {
							if (baseLine < yMax)
								absBottomY =
										layer.getYCoor(baseLine);
							else
								absBottomY =
										layer.getYCoor(yMax);
						}
						else {
							if (baseLine > yMin)
								absBottomY =
										layer.getYCoor(baseLine) - measurer.getHeight();
							else
								absBottomY =
										layer.getYCoor(yMin) - measurer.getHeight();
						}

						int absUpperY = absBottomY + measurer.getHeight();
						if (absUpperY > layer.getYCoor(yMin)) {
							// Ran off bottom margin.  Bring back in to
							// bottom margin.
							int distToY =
									absUpperY - layer.getYCoor(yMin);
							tbDataLabel.setPos(0, -distToY);
						}
						else if (absBottomY < layer.getYCoor(yMax)) {
							// Ran off top margin.  Bring back in to
							// top margin.
							int distToY =
									layer.getYCoor(yMax) - absBottomY;
							tbDataLabel.setPos(0, distToY);
						}
					}
				}
			}
			else if ("inEnd".equals(labelProps.getDlblPos())) {
				tbDataLabel.setFontStyle(dlblTypeface);
				tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

				if (("stacked".equals(graph.getBarChartProps().getGrouping())) ||
						("percentStacked".equals(graph.getBarChartProps().getGrouping()))) {
					// Stacked bars keep the ChartDirector position.
				}
				else {
					if (isBarOrientation) {
						double baseLine =
								vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
						boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						// inEnd keeps the label inside the bar end: it starts at the value for a
						// leftward bar and ends at the value otherwise.
						int absLeftX =
								layer.getYCoor(yVal) +
										(extendsLeft ? 0 : -measurer.getWidth());
						int absRightX = absLeftX + measurer.getWidth();
						if (absLeftX < layer.getYCoor(yMin)) {
							// Ran off left margin.  Bring back in to
							// left margin.
							int distToY = layer.getYCoor(yMin) - absLeftX;
							tbDataLabel.setPos(distToY, 0);
						}
						else if (absRightX > layer.getYCoor(yMax)) {
							// Ran off right margin.  Bring back in to
							// right margin.
							int distToY = absRightX - layer.getYCoor(yMax);
							tbDataLabel.setPos(-distToY, 0);
						}
					}
					else {
						double baseLine =
								horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
						boolean extendsDown = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
						// Pixel y grows downward, so a downward bar's label box lies just above
						// the value pixel and inside the bar.
						int absBottomY =
								layer.getYCoor(yVal) +
										(extendsDown ? -measurer.getHeight() : 0);
						int absUpperY = absBottomY + measurer.getHeight();
						if (absUpperY > layer.getYCoor(yMin)) {
							// Ran off bottom margin.  Bring back in to
							// bottom margin.
							int distToY =
									absUpperY - layer.getYCoor(yMin);
							tbDataLabel.setPos(0, -distToY);
						}
						else if (absBottomY < layer.getYCoor(yMax)) {
							// Ran off top margin.  Bring back in to
							// top margin.
							int distToY =
									layer.getYCoor(yMax) - absBottomY;
							tbDataLabel.setPos(0, distToY);
						}
					}
				}
			}
			else {
				// Other positions put the label just outside the bar end, offset by one full
				// measured width away from the bar.
				if (isBarOrientation) {
					tbDataLabel.setFontStyle(dlblTypeface);
					tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
					double baseLine =
							vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
					boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
					int absLeftX;
					if (extendsLeft) {
						int xOff = -measurer.getWidth();
						tbDataLabel.setPos(xOff, 0);
						absLeftX = layer.getYCoor(yVal) - measurer.getWidth();
					}
					else {
						int xOff = measurer.getWidth();
						tbDataLabel.setPos(xOff, 0);
						absLeftX = layer.getYCoor(yVal);
					}
					int absRightX = absLeftX + measurer.getWidth();
					if (absLeftX < layer.getYCoor(yMin)) {
						// Ran off left margin.  Bring back in to
						// left margin.
						int distToY = layer.getYCoor(yMin) - absLeftX;
						// setPos was already called above, so the correction is added to the
						// current left offset instead of replacing it.
						tbDataLabel.setPos(tbDataLabel.getLeftX() + distToY, 0);
					}
					else if (absRightX > layer.getYCoor(yMax)) {
						// Ran off right margin.  Bring back in to
						// right margin.
						int distToY = absRightX - layer.getYCoor(yMax);
						tbDataLabel.setPos(tbDataLabel.getLeftX() - distToY, 0);
					}
				}
				else {
					tbDataLabel.setFontStyle(dlblTypeface);
					tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
					double baseLine =
							horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
					// Unlike the other branches, there is no range check here: any value below the
					// base line or below yMin counts as extending down.
					boolean extendsDown = (yVal < baseLine) || (yVal < yMin);
					// Offset the label by its height plus half the font size.
					double spacer = dlblFontSz * 0.5 * dpiScaleFactor;
					if (extendsDown) {
						int xOff =
								(int) (measurer.getHeight() + spacer);
						tbDataLabel.setPos(0, xOff);
					}
					else {
						int xOff =
								-(int) (measurer.getHeight() + spacer);
						tbDataLabel.setPos(0, xOff);
					}
					int absTopY =
							layer.getYCoor(yVal) + tbDataLabel.getTopY();
					int absBottomY =
							absTopY + tbDataLabel.getHeight();
					if (absTopY < layer.getYCoor(yMax)) {
						// Ran off top of label margin.  Bring back in to
						// top margin.
						int distToY =
								layer.getYCoor(yMax) - absTopY;
						tbDataLabel.setPos(0, tbDataLabel.getTopY() + distToY);
					}
					else if (absBottomY > layer.getYCoor(yMin)) {
						// Ran off bottom margin.  Bring back in to
						// bottom margin.
						int distToY =
								absBottomY - layer.getYCoor(yMin);
						tbDataLabel.setPos(0, tbDataLabel.getTopY() - distToY);
					}
				}
			}
		}
		else if ("lineChart".equals(graph.getChartType()) ||
				"scatterChart".equals(graph.getChartType())) {
			// Apply the label position for line and scatter charts.
			tbDataLabel.setFontStyle(dlblTypeface);
			tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

			if ("ctr".equals(labelProps.getDlblPos()))
				tbDataLabel.setAlignment(Chart.Center);
			else if ("l".equals(labelProps.getDlblPos()))
				tbDataLabel.setAlignment(Chart.Right);
			else if ((labelProps.getDlblPos() == null) ||
					("r".equals(labelProps.getDlblPos())))
				tbDataLabel.setAlignment(Chart.Left);
			else if ("t".equals(labelProps.getDlblPos())) {
				// At scale 2, "t" moves the label up 10 px and "b" moves it down 40 px.
				int newY = tbDataLabel.getTopY() - (int) (5 * dpiScaleFactor);
				tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
			}
			else if ("b".equals(labelProps.getDlblPos())) {
				int newY = tbDataLabel.getTopY() + (int) (20 * dpiScaleFactor);
				tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
			}
		}
		else if ("bubbleChart".equals(graph.getChartType())) {
			tbDataLabel.setFontStyle(dlblTypeface);
			tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

			if ("ctr".equals(labelProps.getDlblPos()))
				tbDataLabel.setAlignment(Chart.Center);
			else if ("l".equals(labelProps.getDlblPos()))
				tbDataLabel.setAlignment(Chart.Right);
			else if ((labelProps.getDlblPos() == null) ||
					("r".equals(labelProps.getDlblPos())))
				tbDataLabel.setAlignment(Chart.Left);
			else if ("t".equals(labelProps.getDlblPos())) {
				// Top keeps the ChartDirector position.
			}
			else if ("b".equals(labelProps.getDlblPos())) {
				tbDataLabel.setAlignment(Chart.Bottom);
			}
		}
		else if ("areaChart".equals(graph.getChartType())) {
			tbDataLabel.setFontStyle(dlblTypeface);
			tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

			// Area charts read getGrouping, not getBarGrouping. outEnd lifts the label by 20 px
			// times the scale factor.
			if ("stacked".equals(graph.getAreaChartProps().getGrouping()))
				tbDataLabel.setAlignment(Chart.Center);
			if ("outEnd".equals(labelProps.getDlblPos()))
				tbDataLabel.setPos(tbDataLabel.getLeftX(), tbDataLabel.getTopY() - (int) (20 * dpiScaleFactor));
		}
	}
}
