package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.Layer;
import ChartDirector.PlotArea;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.XYChartProps;
import net.evsavo.format.chartml.plot.PlotChart;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.numfmt.FormattedValue;
import net.evsavo.format.numfmt.NumberFormatter;

/**
 * Utility used to place data labels on a chart. It also applies the XML formatting to the labels.
 */
public class DataLabelPlacer {

    /**
     * Add the data label for a point in the chart.
     *
     * @param graph        chart group the data series belongs to
     * @param yAxis        yAxis of chart
     * @param layer        ChartDirector layer for the data series
     * @param chart        ChartDirector representation of the chart. Used to adjust scaling when bar
     *                     data labels larger than the plot area.
     * @param dsInd        Index of the data series in layer
     * @param ptInd        index of point in data series
     * @param yVal         data value of point (y axis)
     * @param serTitle     Series name (ser/tx)
     * @param xval         category value (cat)
     * @param xyChartProps properties of the chart axes
     * @param labelProps   properties for labels from top-level chart or ser, whichever is further down.
     *                     Only used if showing something - null if no label should be shown
     * @param dlblMaxWidthPx label max width in pixels or null if no limit
     * @param dpiScaleFactor factor to scale the font size, etc
     * @param isBarOrientation true if bar/columns are horizontal.
     * @param measurer TextBox, used to measure string so can position label
     * @param baseDriver driver supplying the label prefix and the fill colors
     */
    @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod", "OverlyNestedMethod"})
    public static void applyDataLabel(PlotChart graph, Axis yAxis, Layer layer, BaseChart chart, int dsInd, int ptInd,
                                      double yVal, String serTitle, Object xval, XYChartProps xyChartProps, DataLabelProps labelProps,
                                      Integer dlblMaxWidthPx, double dpiScaleFactor, boolean isBarOrientation, TextBox measurer, BaseDriver baseDriver) {
        // A null labelProps means no label. The method then adds nothing to the layer and changes
        // nothing on the chart.
        if ((labelProps == null) || !labelProps.isShowSomething())
            return;

        net.evsavo.format.chartml.Axis vertAxLeft = xyChartProps.getVertAxLeft();
        xyChartProps.getVertAxRight();
        net.evsavo.format.chartml.Axis horzAxBot = xyChartProps.getHorzAxBot();
        xyChartProps.getHorzAxTop();

        // These defaults are used when the labels have no text properties, or when those
        // properties leave the size or typeface unset.
        double dlblFontSz = 10;
        String dlblTypeface = "Calibri";
        String sFontSz = null;
        String sTypeface = null;
        if (labelProps.hasDefTxProps()) {
            TextProperties tp = labelProps.getTextProperties();
            if (sFontSz == null) {
                sFontSz = tp.getRunProperties().getFontSize();
                if (sFontSz != null)
                    dlblFontSz = ChartUtils.parseFontSize(sFontSz);
            }
            if (sTypeface == null) {
                sTypeface = tp.getRunProperties().getTypeface().getValue();
                if (sTypeface != null)
                    dlblTypeface = sTypeface;
            }
        }

        measurer.setFontStyle(dlblTypeface);
        // The measurer uses the same typeface and scaled size as the drawn label, so its width and
        // height match the label's box in the layout maths below.
        measurer.setFontSize(dlblFontSz * dpiScaleFactor);
        if (dlblMaxWidthPx != null)
            measurer.setMaxWidth(dlblMaxWidthPx);

        // "General" applies when the labels carry no number format.
        String sNumFmt = "General";
        if (labelProps.hasNumFmt())
            sNumFmt = labelProps.getNumFmt().getFormatCode();
        NumberFormatter formatter = new NumberFormatter(sNumFmt, true);
        FormattedValue formatted = formatter.format(yVal);
        String sValue = formatted.getText();
        // The number format may drop the minus sign, so it is added back to keep negative values
        // visibly negative. Example: -3 formatted as "3" becomes "-3".
        if ((yVal < 0) && !sValue.startsWith("-"))
            sValue = "-" + sValue;

        // The percent part always formats yVal itself with a 0% code, not a share of a total.
        formatter =  new NumberFormatter("0%" , true);
        formatted = formatter.format(yVal);
        String sPercent =  formatted.getText();

        StringBuffer dlblFormat = new StringBuffer();
        // A null separator falls back to ", ". An empty separator is kept as given, joining the
        // parts with nothing between them.
        String separator = labelProps.getSeparator() == null ? ", " : labelProps.getSeparator();
        boolean valBefore = false;

        // Parts are joined in a fixed order: series, category, value, percent. A separator goes
        // only between parts that are present. An empty series title is skipped, so the label
        // never starts with a separator. Example: "Sales, Q1, 42".
        if (labelProps.hasShowSerName() && labelProps.isShowSerName() && (serTitle != null) && !serTitle.isEmpty()) {
            dlblFormat.append(serTitle);
            valBefore = true;
        }
        if (labelProps.hasShowCatName() && labelProps.isShowCatName() && (xval != null)) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append(xval.toString());
            valBefore = true;
        }
        if (labelProps.hasShowVal() && labelProps.isShowVal()) {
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

        // prefix the label with the text supplied by the driver
        dlblFormat.insert(0, baseDriver.getRenderContext().getLabelPrefix());
        String label = dlblFormat.toString();
        // One custom label per point, addressed by series and point index in this layer.
        TextBox tbDataLabel = layer.addCustomDataLabel(dsInd, ptInd, label);
        if (dlblMaxWidthPx != null)
            tbDataLabel.setMaxWidth((int) dlblMaxWidthPx);
        // The measured text is the full label with its prefix, so measurements include it.
        measurer.setText(label);

        TextProperties textProps = labelProps.getTextProperties();
        if (textProps != null) {
            BaseFill fill = textProps.getRunProperties().getFill();
            if (fill != null) {
                // The fill factories return an untyped value. Here it is used as a ChartDirector
                // integer color.
                int foreColor = (Integer) baseDriver.getRenderContext().getFontColorFactory().createFill(fill);
                tbDataLabel.setFontColor(foreColor);
            }
        }

        ShapeProps shapeProps = labelProps.getShapeProps();
        if (shapeProps != null) {
            BaseFill fill = shapeProps.getFill();

            if (fill != null) {
                int backColor = (Integer) baseDriver.getRenderContext().getBackColorFactory().createFill(shapeProps.getFill());

                tbDataLabel.setBackground(backColor);
            }
        }

        // Bar labels need the value axis range and assume the chart is an XYChart. The other chart
        // types only set the font, alignment and a fixed offset.
        if ("barChart".equals(graph.getChartType())) {
            double yMin = yAxis.getMinValue(), yMax = yAxis.getMaxValue();
            XYChart xyChart = (XYChart) chart;

            // "ctr", or no position on a stacked or percentStacked bar chart, centres the label.
            // Stacked groupings get only the font and alignment. The overflow correction below
            // runs only for clustered bars.
            if ("ctr".equals(labelProps.getDlblPos()) || (labelProps.getDlblPos() == null && ("stacked".equals(graph.getBarGrouping().getValue()) || "percentStacked".equals(graph.getBarGrouping().getValue()))))   {
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
                tbDataLabel.setAlignment(5);

                if (!"stacked".equals(graph.getBarGrouping().getValue()) && !"percentStacked".equals(graph.getBarGrouping().getValue())) {

                    if (isBarOrientation) {
                        // The baseline is where the left axis crosses, or 0 if no crossing is set.
                        // It is clamped into [yMin, yMax], and cVal is the middle of the visible
                        // part of the bar. Example: yMin 0, yMax 100, baseline 0, yVal 60 gives
                        // cVal 30. With baseline 150 it is clamped to 100, giving 80.
                        double baseLine = vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
                        double cVal;
                        if (baseLine <= yMin)
                            cVal = (yMin + yVal) / 2;
                        else if (baseLine < yMax)
                            cVal = (baseLine + yVal) / 2;
                        else
                            cVal = (yMax + yVal) / 2;

                        // getYCoor maps a value along the value axis. Because bars here are
                        // horizontal, its result is used as an x pixel. The label's edges are
                        // estimated from the measured width, centred on cVal.
                        int absLeftX = (int) (layer.getYCoor(cVal) - measurer.getWidth() / 2.0);
                        int absRightX = absLeftX + measurer.getWidth();                          // new bar extents

                        // If the centred label would start left of the axis minimum, it is moved
                        // right by exactly the overlap. Example: absLeftX 40 with the axis edge at
                        // 50 gives setPos(10, 0). The right edge is checked only when the left one
                        // fits.
                        if (absLeftX < layer.getYCoor(yMin)) {            // new bar extend beyond left axis
                            int distToY = layer.getYCoor(yMin) - absLeftX;
                            tbDataLabel.setPos((int) distToY, 0);
                        } else if (absRightX > layer.getYCoor(yMax)) {    // new bar extend beyond right axis
                            int distToY = (int) (absRightX - layer.getYCoor(yMax));
                            tbDataLabel.setPos((int) -distToY, 0);
                        }
                    }
                    else {
                        double baseLine = horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
                        double cVal;
                        if (baseLine <= yMin)
                            cVal = (yMin + yVal) / 2;
                        else if (baseLine < yMax)
                            cVal = (baseLine + yVal) / 2;
                        else
                            cVal = (yMax + yVal) / 2;

                        // Pixel y grows downward, so yMin sits at the bottom. A label bottom
                        // greater than getYCoor(yMin) is below the axis and gets a negative
                        // (upward) shift.
                        int absTopY = (int) (layer.getYCoor(cVal) - measurer.getHeight()/2.0);
                        int absBotY = absTopY + measurer.getHeight();                      // new bar extent in Y axis direction

                        if (absBotY > layer.getYCoor(yMin)) {         // new bar extent beyond lower value axis bound
                            int distToY = absBotY - layer.getYCoor(yMin);
                            tbDataLabel.setPos(0, -distToY);
                        } else if (absTopY < layer.getYCoor(yMax)) {      // new bar extent beyond upper value axis bound
                            int distToY = layer.getYCoor(yMax) - absTopY;
                            tbDataLabel.setPos(0, distToY);
                        }
                    }
                }
            } else if ("inBase".equals(labelProps.getDlblPos())) {
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);
                if (isBarOrientation) {
                    tbDataLabel.setAlignment(4);

                    // stacked bars not handled
                    if (!"stacked".equals(graph.getBarGrouping().getValue()) && !"percentStacked".equals(graph.getBarGrouping().getValue())) {
                        double baseLine = vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
                        int absLeftX;
                        // negative bar label is to right of bar (near base), same as inside base
                        boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
                        if (extendsLeft) {                      // negative value so inside base, but if goes beyond min is outside instead
                            // end at the base line
                            if (baseLine < yMax)
                                absLeftX = layer.getYCoor(baseLine) - measurer.getWidth();
                            else
                                absLeftX = layer.getYCoor(yMax) - measurer.getWidth();
                        } else {                               // place text to right of baseline
                            if (baseLine > yMin)
                                absLeftX = layer.getYCoor(baseLine);
                            else
                                absLeftX = layer.getYCoor(yMin);
                        }

                        int absRightX = absLeftX + measurer.getWidth();
                        if (absLeftX < layer.getYCoor(yMin)) {            // new bar extend beyond left axis
                            int distToY = layer.getYCoor(yMin) - absLeftX;
                            tbDataLabel.setPos(distToY, 0);
                        } else if (absRightX > layer.getYCoor(yMax)) {    // new bar extend beyond right axis
                            int distToY = absRightX - layer.getYCoor(yMax);
                            tbDataLabel.setPos(-distToY, 0);
                        }
                    }
                } else {  // bars are vertical (column) type
                    tbDataLabel.setAlignment(2);

                    // stacked bars not handled
                    if (!"stacked".equals(graph.getBarGrouping().getValue()) && !"percentStacked".equals(graph.getBarGrouping().getValue())) {
                        double baseLine = horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
                        int absTopY;
                        // negative bar label is to top of bar (near base), same as inside base
                        boolean extendsDown = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
                        if (extendsDown) {                         // negative value so inside base, but if goes beyond min is outside instead
                            // start below base line
                            if (baseLine < yMax)
                                absTopY = layer.getYCoor(baseLine);
                            else
                                absTopY = layer.getYCoor(yMax);
                        } else {     // place text above base value
                            if (baseLine > yMin)
                                absTopY = layer.getYCoor(baseLine) - measurer.getHeight();
                            else
                                absTopY = layer.getYCoor(yMin) - measurer.getHeight();
                        }

                        int absBotY = absTopY + measurer.getHeight();
                        if (absBotY > layer.getYCoor(yMin)) {         // new bar extent beyond lower value axis bound
                            int distToY = absBotY - layer.getYCoor(yMin);
                            tbDataLabel.setPos((int) 0, (int) -distToY);
                        } else if (absTopY < layer.getYCoor(yMax)) {      // new bar extent beyond upper value axis bound
                            int distToY = layer.getYCoor(yMax) - absTopY;
                            tbDataLabel.setPos(0, (int) distToY);
                        }
                    }
                }
            } else if ("inEnd".equals(labelProps.getDlblPos())) {
                tbDataLabel.setFontStyle(dlblTypeface);
                tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

                if (!"stacked".equals(graph.getBarGrouping().getValue()) && !"percentStacked".equals(graph.getBarGrouping().getValue())) {
                    int absLeftX;
                    if (isBarOrientation) {
                        double baseLine = vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
                        // negative bar label is to right of bar
                        boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
                        // An offset of 0 starts the label at the bar end. An offset of -1 ends the
                        // label at the bar end. Either way it sits on the baseline side of the
                        // end.
                        int offsetSign = extendsLeft ? 0 : -1;
                        absLeftX = layer.getYCoor(yVal) + offsetSign * measurer.getWidth();
                        int absRightX = absLeftX + measurer.getWidth();
                        if (absLeftX < layer.getYCoor(yMin)) {            // new bar extend beyond left axis
                            int distToY = layer.getYCoor(yMin) - absLeftX;
                            tbDataLabel.setPos((int) distToY, (int) 0);
                        } else if (absRightX > layer.getYCoor(yMax)) {    // new bar extend beyond right axis
                            int distToY = absRightX - layer.getYCoor(yMax);
                            tbDataLabel.setPos(-distToY, 0);
                        }
                    } else  {  // bars are vertical (column) type

                        double baseLine = horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
                        // negative bar label is to top of bar
                        boolean extendsDown = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
                        // For a downward bar, -1 puts the label just above the bar end. For an
                        // upward bar, 0 starts the label at the bar end and extends it downward
                        // into the bar.
                        int offsetSign = extendsDown ? -1 : 0;
                        int absTopY = layer.getYCoor(yVal) + offsetSign * measurer.getHeight();
                        int absBotY = absTopY + measurer.getHeight();
                        if (absBotY > layer.getYCoor(yMin)) {         // new bar extent beyond lower value axis bound
                            int distToY = absBotY - layer.getYCoor(yMin);
                            tbDataLabel.setPos((int) 0, (int) -distToY);
                        } else if (absTopY < layer.getYCoor(yMax)) {      // new bar extent beyond upper value axis bound
                            int distToY = layer.getYCoor(yMax) - absTopY;
                            tbDataLabel.setPos(0, (int) distToY);
                        }
                    }
                }
            } else { // "outEnd"
                if (isBarOrientation) {
                    tbDataLabel.setFontStyle(dlblTypeface);
                    tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

                    double baseLine = vertAxLeft.hasCrossesAt() ? vertAxLeft.getCrossesAt() : 0;
                    int absLeftX;
                    // negative bar label is to left of bar end
                    boolean extendsLeft = (yVal < yMin) || ((yVal < baseLine) && (yVal >= yMin) && (yVal < yMax));
                    if (extendsLeft) {  // negative value so label to the left of the bar end
                        // Offsets are relative to the default label position. absLeftX is worked
                        // out separately from the bar-end pixel so it can be checked against the
                        // axis ends.
                        int xOff = (int) (-measurer.getWidth());
                        tbDataLabel.setPos(xOff, 0);
                        absLeftX = layer.getYCoor(yVal) - measurer.getWidth();
                    } else {                  // positive value so outside
                        int xOff = (int) (measurer.getWidth());
                        tbDataLabel.setPos(xOff, 0);
                        absLeftX = layer.getYCoor(yVal);
                    }

                    int absRightX = absLeftX + measurer.getWidth();                          // new bar extents
                    if (absLeftX < layer.getYCoor(yMin)) {            // new bar extend beyond left axis
                        int distToY = layer.getYCoor(yMin) - absLeftX;

                        // new bar extend beyond left axis so shift plot area to right
                        // take margin from x Axis (bottom) to shift plot area
                        PlotArea pa = xyChart.getPlotArea();
                        // The label sticks out past the left end of the value axis, so the plot
                        // area's left edge moves right by the overlap. packPlotArea can also move
                        // the other edges while it fits the axes. The second call measures how far
                        // each other edge moved and packs again with that amount added back, so in
                        // the end only the left edge changes. For example, if the right edge came
                        // back 4 px short, the second call asks for 4 px more.
                        xyChart.yAxis().setMargin(xyChart.xAxis().getThickness());
                        int newLeft = pa.getLeftX() + distToY;
                        int newRight= pa.getRightX();
                        int newTop = pa.getTopY();
                        int newBottom = pa.getBottomY();
                        xyChart.packPlotArea(pa.getLeftX() + distToY, pa.getTopY(), pa.getRightX(), pa.getBottomY());    // push plot area to right
                        pa = xyChart.getPlotArea();
                        int shiftX = newRight - pa.getRightX();
                        int shiftY = newTop - pa.getTopY();
                        int shiftY2 = newBottom - pa.getBottomY();
                        xyChart.packPlotArea(newLeft, newTop + shiftY, newRight + shiftX, newBottom + shiftY2);
                    } else if (absRightX > layer.getYCoor(yMax)) {    // new bar extend beyond right axis
                        int distToY = absRightX - layer.getYCoor(yMax);

                        // take left axis position from x axis (bottom)
                        PlotArea pa = xyChart.getPlotArea();
                        // The same two-pass repack, here pulling only the right edge in by the
                        // overlap.
                        xyChart.yAxis().setMargin(xyChart.xAxis().getThickness());

                        int newLeft = pa.getLeftX();
                        int newRight = pa.getRightX() -distToY;
                        int newTop = pa.getTopY();
                        int newBottom = pa.getBottomY();
                        xyChart.packPlotArea(pa.getLeftX(), pa.getTopY(), pa.getRightX() -distToY, pa.getBottomY());
                        pa = xyChart.getPlotArea();
                        int shiftX = newLeft - pa.getLeftX();
                        int shiftY = newTop - pa.getTopY();
                        int shiftY2 = newBottom - pa.getBottomY();
                        xyChart.packPlotArea(newLeft + shiftX, newTop + shiftY, newRight, newBottom + shiftY2);

                    }
                } else {                        // bars are vertical (column) type
                    tbDataLabel.setFontStyle(dlblTypeface);
                    tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

                    double baseLine = horzAxBot.hasCrossesAt() ? horzAxBot.getCrossesAt() : 0;
                    int absTopY;
                    // negative bar label is below the bar end
                    boolean extendsDown = (yVal < baseLine) || (yVal < yMin);

                    // The gap between the bar end and the label is half the font size, scaled.
                    // Example: 10pt at scale 2.0 gives a 10 px gap.
                    double spacer = (dlblFontSz * 0.5 * dpiScaleFactor);

                    if (extendsDown) {  // negative value so label below the bar end
                        int xOff = (int) (measurer.getHeight() + spacer);
                        tbDataLabel.setPos(0, xOff);
                    } else {                  // positive value so outside
                        int xOff = -(int) (measurer.getHeight() + spacer);
                        tbDataLabel.setPos(0, xOff);
                    }
                    // Takes the label's vertical offset from the bar end and adds it to the bar
                    // end's pixel position, to estimate where the label will land.
                    absTopY = layer.getYCoor(yVal) + tbDataLabel.getTopY();
                    int absBottomY = absTopY + tbDataLabel.getHeight();
                    if (absTopY < layer.getYCoor(yMax)) {
                        int distToY = layer.getYCoor(yMax) - absTopY;

                        // new text extend beyond upper value axis so shift plot area to below text
                        // take margin from x Axis (bottom) to shift plot area
                        PlotArea pa = xyChart.getPlotArea();
                        // Two-pass repack that moves only the top edge down by the overlap. The
                        // other three edges are restored to their earlier positions.
                        xyChart.yAxis().setMargin(xyChart.xAxis().getThickness());

                        int newLeft = pa.getLeftX();
                        int newRight = pa.getRightX();
                        int newTop = pa.getTopY() + distToY;
                        int newBottom = pa.getBottomY();
                        xyChart.packPlotArea(pa.getLeftX(), pa.getTopY() + distToY, pa.getRightX(), pa.getBottomY());    // push plot area down
                        pa = xyChart.getPlotArea();
                        int shiftX = newRight - pa.getRightX();
                        int shiftX2 = newLeft - pa.getLeftX();
                        int shiftY = newBottom - pa.getBottomY();
                        xyChart.packPlotArea(newLeft + shiftX2, newTop, newRight + shiftX, newBottom + shiftY);
                    } else if (absBottomY > layer.getYCoor(yMin)) {    // new text extend below lower axis
                        int distToY = absBottomY - layer.getYCoor(yMin);

                        // new text extend below lower axis so shift plot area to above text
                        // take margin from x Axis (bottom) to shift plot area
                        PlotArea pa = xyChart.getPlotArea();
                        // Two-pass repack that moves only the bottom edge up by the overlap. The
                        // other three edges are restored to their earlier positions.
                        xyChart.yAxis().setMargin(xyChart.xAxis().getThickness());

                        int newLeft = pa.getLeftX();
                        int newRight = pa.getRightX();
                        int newTop = pa.getTopY();
                        int newBottom = pa.getBottomY() -distToY;
                        xyChart.packPlotArea(pa.getLeftX(), pa.getTopY(), pa.getRightX(), newBottom);
                        pa = xyChart.getPlotArea();
                        int shiftX = newRight - pa.getRightX();
                        int shiftX2 = newLeft - pa.getLeftX();
                        int shiftY = newTop - pa.getTopY();
                        xyChart.packPlotArea(newLeft + shiftX2, newTop + shiftY, newRight + shiftX, newBottom);
                    }
                }
            }
        } else if ("lineChart".equals(graph.getChartType()) || "scatterChart".equals(graph.getChartType())) {
            tbDataLabel.setFontStyle(dlblTypeface);
            tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

            if ("ctr".equals(labelProps.getDlblPos()))
                tbDataLabel.setAlignment(5);
            else if ("l".equals(labelProps.getDlblPos()))
                tbDataLabel.setAlignment(6);
            else if (labelProps.getDlblPos() == null ||  "r".equals(labelProps.getDlblPos()))
                tbDataLabel.setAlignment(4);
            else {
                if ("t".equals(labelProps.getDlblPos())) {
                    // "t" and "b" nudge the default position by fixed pixel amounts scaled by DPI:
                    // up 5 for "t" and down 20 for "b". Any other position keeps the default.
                    int newY = tbDataLabel.getTopY() - (int) (5 * dpiScaleFactor);
                    tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
                } else if ("b".equals(labelProps.getDlblPos())) {
                    int newY = tbDataLabel.getTopY() + (int) (20 * dpiScaleFactor);
                    tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
                }

            }
        } else if ("bubbleChart".equals(graph.getChartType())) {
            tbDataLabel.setFontStyle(dlblTypeface);
            tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

            if ("ctr".equals(labelProps.getDlblPos()))
                tbDataLabel.setAlignment(5);
            else if ("l".equals(labelProps.getDlblPos()))
                tbDataLabel.setAlignment(6);
            else if (labelProps.getDlblPos() == null ||  "r".equals(labelProps.getDlblPos()))
                tbDataLabel.setAlignment(4);
            else {
                // "t" keeps the default alignment
                if ("b".equals(labelProps.getDlblPos())) {
                    tbDataLabel.setAlignment(2);
                }
            }
        } else if ("areaChart".equals(graph.getChartType())) {
            tbDataLabel.setFontStyle(dlblTypeface);
            tbDataLabel.setFontSize(dlblFontSz * dpiScaleFactor);

            // Only the area chart's stacked grouping centres labels. Other groupings keep the
            // default alignment.
            if ("stacked".equals(graph.getGrouping().getValue()))
                tbDataLabel.setAlignment(5);

            if ("outEnd".equals(labelProps.getDlblPos())) {
                // "outEnd" lifts the label 20 px (scaled) above its default position.
                int newY = tbDataLabel.getTopY()- (int) (20 * dpiScaleFactor);
                tbDataLabel.setPos(tbDataLabel.getLeftX(), newY);
            }
        }

    }

}
