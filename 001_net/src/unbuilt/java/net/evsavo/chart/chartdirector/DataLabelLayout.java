/*
 * Places one data label on a ChartDirector layer for a point of a chart model series. It builds
 * the label text from the series name, category, formatted value and percent, adds it as a custom
 * label at the given pixel point, then sets font, alignment and offset by chart type and label
 * position. The caller's textBox serves as a measuring copy: it gets the same font, width limit
 * and text. Its width and height drive the bar-chart shifts that keep a label inside the pixel
 * span of the axis minimum and maximum. Only bar charts use that axis range and the crossing
 * points read from the chart properties.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.Layer;
import ChartDirector.TextBox;

import net.evsavo.format.excel.ExcelNumberFormat;

public class DataLabelLayout {

    public static void layoutDataLabel(
        ChartModel.Graph graph,
        Axis axis,
        Layer layer,
        int x, int y, double value, String seriesName, Object categoryName,
        ChartModel.XYChartProps chartProps,
        ChartModel.DataLabelProps labelProps,
        Integer widthLimit,
        double fontScale,
        boolean verticalBars,
        TextBox textBox)
    {
        // Nothing is added to the layer when there are no label properties or none of their parts
        // is turned on.
        if (labelProps == null || !labelProps.isShowingAnything())
            return;

        ChartModel.Axis valAxisLeft = chartProps.getVertAxLeft2();
        ChartModel.Axis valAxisRight = chartProps.getVertAxRight2();
        ChartModel.Axis catAxisBottom = chartProps.getHorzAxBot2();
        ChartModel.Axis catAxisTop = chartProps.getHorzAxTop2();

        // Defaults used when the label has no text properties, or those leave size or typeface
        // unset; a size string that is set goes through FontSizeParser.
        double fontSize = 10;
        String fontFace = "Calibri";

        ChartModel.DefaultTextProperties dataLabelTextProps = null;
        String fontSizeFromDefTextProps = null;
        String typefaceFromDefTextProps = null;
        if (labelProps.hasTextProperties()) {
            dataLabelTextProps = labelProps.getTextProperties();
            if (null == fontSizeFromDefTextProps) {
                fontSizeFromDefTextProps = dataLabelTextProps.getFontSize();
                if (null != fontSizeFromDefTextProps) {
                    fontSize = FontSizeParser.parseFontSize(fontSizeFromDefTextProps);
                }
            }
            if (null == typefaceFromDefTextProps) {
                typefaceFromDefTextProps = dataLabelTextProps.getTypeface();
                if (null != typefaceFromDefTextProps) {
                    fontFace = typefaceFromDefTextProps;
                }
            }
        }

        // The measuring box gets the same font before its text is set, so its later width and
        // height match the drawn label.
        textBox.setFontStyle(fontFace);
        textBox.setFontSize(fontSize * fontScale); // scale down dataLabel size

        // Same width limit as the drawn label, so wrapping and measured size agree.
        if (widthLimit != null)
            textBox.setMaxWidth(widthLimit);
        // Without a number format the value uses the General code.
        String formatCode = "General";
        if (labelProps.hasNumberFormat()) {
            formatCode = labelProps.getNumberFormat().getFormatCode();
        }
        String valueFormatted = new ExcelNumberFormat(formatCode, true).format(value).getText();
        // The percent part formats the same raw value with the 0% code; no share of a total is
        // computed here.
        String percentFormatted = new ExcelNumberFormat("0%", true).format(value).getText();

        StringBuffer str = new StringBuffer();

        // Parts are joined in the fixed order series name, category, value, percent, with the
        // separator only between parts. For example, series Sales and category Q1 with the value
        // on give Sales, Q1, then the formatted value. An empty series name is skipped, and if
        // none of the four checks passes the text is empty.
        String sep = labelProps.getSeparator() != null ? labelProps.getSeparator() : ", ";
        boolean hasDetails = false;
        if (labelProps.hasShowSerName() && labelProps.isShowSerName() && seriesName != null && !seriesName.isEmpty()) {
            str.append(seriesName);
            hasDetails = true;
        }
        if (labelProps.hasShowCatName() && labelProps.isShowCatName() && categoryName != null) {
            if (hasDetails)
                str.append(sep);
            str.append(categoryName.toString());
            hasDetails = true;
        }
        if (labelProps.hasShowVal() && labelProps.isShowVal()) {
            if (hasDetails)
                str.append(sep);
            str.append(valueFormatted);
            hasDetails = true;
        }
        if (labelProps.hasShowPercent() && labelProps.isShowPercent()) {
            if (hasDetails)
                str.append(sep);
            str.append(percentFormatted);
            hasDetails = true;
        }
        
        String dataLabelText = str.toString();

        // The offsets passed to setPos below are built from zero or from this box's own getLeftX
        // and getTopY.
        TextBox dataLabel = layer.addCustomDataLabel(x, y, dataLabelText);
        if (widthLimit != null)
            dataLabel.setMaxWidth(widthLimit);
        textBox.setText(dataLabelText);


        // Chart types other than bar, line, scatter and area get the label with the layer's
        // defaults; no font, alignment or offset is set on it.
        if (!"barChart".equals(graph.getType()))
        {
            if (!"lineChart".equals(graph.getType()) && !"scatterChart".equals(graph.getType()))
            {
                if ("areaChart".equals(graph.getType()))
                {
                    dataLabel.setFontStyle(fontFace);
                    dataLabel.setFontSize(fontSize * fontScale); // scale down dataLabel size

                    if ("stacked".equals(graph.getAreaProps().getType()))
                    {
                        dataLabel.setAlignment(5);
                    }

                    // outEnd lifts the label by 20 pixels scaled by fontScale, for example 10
                    // pixels at a scale of 0.5.
                    if ("outEnd".equals(labelProps.getPosition()))
                    {
                        int offsetto =  20;  // hard-coded
                        int offset = (int)(offsetto * fontScale);
                        dataLabel.setPos(dataLabel.getLeftX(), dataLabel.getTopY() - (int)offset);
                    }
                }
            }
            else
            {
                dataLabel.setFontStyle(fontFace);
                dataLabel.setFontSize(fontSize * fontScale); // scale down dataLabel size
                                       
                // A missing position is handled like r.
                if ("ctr".equals(labelProps.getPosition()))
                {
                    dataLabel.setAlignment(5);
                }
                else if ("l".equals(labelProps.getPosition()))
                {
                    dataLabel.setAlignment(6);
                }
                else if ("r".equals(labelProps.getPosition()) || labelProps.getPosition() == null)
                {
                    dataLabel.setAlignment(4);
                }
                else if ("t".equals(labelProps.getPosition()))
                {
                    // t raises the label by 5 scaled pixels and b lowers it by 20 scaled pixels;
                    // any other position leaves it where it was added.
                    int offsetto =  5;
                    int offset = (int)(offsetto * fontScale);
                    dataLabel.setPos(dataLabel.getLeftX(), dataLabel.getTopY() - (int)offset);
                }
                else if ("b".equals(labelProps.getPosition()))
                {
                    int offsetto =  20;
                    int offset = (int)(offsetto * fontScale);
                    dataLabel.setPos(dataLabel.getLeftX(), dataLabel.getTopY() + (int)offset);
                }
            }
        }
        else
        {
            // This axis range bounds every bar-label clamp below, with pixel positions taken from
            // layer.getYCoor in both bar directions.
            double minX = axis.getMinValue();
            double maxX = axis.getMaxValue();
            // Centered labels are used for ctr, and also for stacked or percentStacked bars with
            // no position given. Stacked bars keep the plain centered label with no shift.
            if ("ctr".equals(labelProps.getPosition())
                    || (labelProps.getPosition() == null
                        && ("stacked".equals(graph.getBarProps().getType()) || "percentStacked".equals(graph.getBarProps().getType()))))
            {
                dataLabel.setFontStyle(fontFace);
                dataLabel.setFontSize(fontSize * fontScale); // scale down dataLabel size
                dataLabel.setAlignment(5);

                if (!"stacked".equals(graph.getBarProps().getType()) && !"percentStacked".equals(graph.getBarProps().getType()))
                {
                    if (verticalBars)
                    {
                        // Vertical bars measure against the left value axis crossing and
                        // horizontal bars against the bottom category axis crossing; with no
                        // crossing set, zero is used.
                        double valueXAxis = 0;
                        if (valAxisLeft.hasCrossesAt())
                            valueXAxis = valAxisLeft.getCrossesAt();

                        // middle between the value and the axis crossing, clamped to the axis range
                        double center;
                        // With minX 0, maxX 100 and value 60, a crossing of 0 or below gives
                        // center 30, a crossing of 40 gives 50, and a crossing of 100 or above
                        // gives 80.
                        if (valueXAxis <= minX)
                            center = (minX + value) / 2;
                        else if (valueXAxis < maxX)
                            center = (valueXAxis + value) / 2;
                        else
                            center = (maxX + value) / 2;
                        // The label's span is estimated from the measuring box's width, centered
                        // on the pixel of center.
                        int left = (int)(layer.getYCoor(center) - textBox.getWidth() / 2.0);
                        int right = left + (textBox.getWidth());

                        // If that span runs past the pixel of minX or of maxX, the label is
                        // shifted by the overshoot. Only one side is corrected, and minX is
                        // checked first.
                        if (left < layer.getYCoor(minX))
                            dataLabel.setPos((int)(layer.getYCoor(minX) - left), 0);
                        else if (right > layer.getYCoor(maxX))
                            dataLabel.setPos((int)(-(right - layer.getYCoor(maxX))), 0);
                    }
                    else
                    {
                        double valueXAxis = 0;
                        if (catAxisBottom.hasCrossesAt())
                            valueXAxis = catAxisBottom.getCrossesAt();

                        // middle between the value and the axis crossing, clamped to the axis range
                        double center;
                        if (valueXAxis <= minX)
                            center = (minX + value) / 2;
                        else if (valueXAxis < maxX)
                            center = (valueXAxis + value) / 2;
                        else
                            center = (maxX + value) / 2;
                        // Here the measuring box's height gives the span: its bottom edge is
                        // checked against the minX pixel first, then its top edge against the maxX
                        // pixel.
                        int top = (int)(layer.getYCoor(center) - textBox.getHeight() / 2.0);
                        int bottom = top + (textBox.getHeight());

                        if (bottom > layer.getYCoor(minX))
                            dataLabel.setPos(0, (int)(-(bottom - layer.getYCoor(minX))));
                        else if (top < layer.getYCoor(maxX))
                            dataLabel.setPos(0, (int)(layer.getYCoor(maxX) - top));
                    }
                }
            }
            else if ("inEnd".equals(labelProps.getPosition()))
            {
                dataLabel.setFontStyle(fontFace);
                dataLabel.setFontSize(fontSize * fontScale); // scale down dataLabel size
                if (!"stacked".equals(graph.getBarProps().getType()) && !"percentStacked".equals(graph.getBarProps().getType()))
                {
                    if (verticalBars)
                    {
                        double valueXAxis = 0;
                        if (valAxisLeft.hasCrossesAt())
                            valueXAxis = valAxisLeft.getCrossesAt();

                        // sign is true when the value lies below minX, or lies inside the axis
                        // range and below the crossing.
                        boolean sign = ((value < minX) || (value < valueXAxis && value >= minX && value < maxX));
                        // For inEnd the estimated span starts at the value pixel when sign is true
                        // and ends there otherwise. A width of 40 at pixel 300 gives 300 to 340,
                        // or 260 to 300.
                        int sign2 = sign ? 0 : -1;
                        int left = layer.getYCoor(value) + sign2 * textBox.getWidth();
                        int right =  left + textBox.getWidth();

                        if (left < layer.getYCoor(minX))
                            dataLabel.setPos((int)(layer.getYCoor(minX) - left), 0);
                        else if (right > layer.getYCoor(maxX))
                            dataLabel.setPos((int)(-(right - layer.getYCoor(maxX))), 0);
                    }
                    else
                    {
                        double valueXAxis = 0;
                        if (catAxisBottom.hasCrossesAt())
                            valueXAxis = catAxisBottom.getCrossesAt();

                        boolean sign = ((value < minX) || (value < valueXAxis && value >= minX && value < maxX));
                        // The horizontal case flips the factor: with sign true the span ends at
                        // the value pixel, otherwise it starts there.
                        int sign2 = sign ? -1 : 0;
                        int top = layer.getYCoor(value) + sign2 * textBox.getHeight();
                        int bottom = top + textBox.getHeight();

                        if (bottom > layer.getYCoor(minX))
                            dataLabel.setPos(0, (int)(-(bottom - layer.getYCoor(minX))));
                        else if (top < layer.getYCoor(maxX))
                            dataLabel.setPos(0, (int)(layer.getYCoor(maxX) - top));
                    }
                }
            }
            else if ("inBase".equals(labelProps.getPosition()))
            {
                dataLabel.setFontStyle(fontFace);
                dataLabel.setFontSize(fontSize * fontScale); // scale down dataLabel size
                if (verticalBars)
                {
                    // inBase anchors the span at the crossing pixel, or at the pixel of maxX or
                    // minX when the crossing falls outside the range. sign picks which side of
                    // that anchor the span lies on.
                    dataLabel.setAlignment(4);
                    if (!"stacked".equals(graph.getBarProps().getType()) && !"percentStacked".equals(graph.getBarProps().getType()))
                    {
                        double valueXAxis = 0;
                        if (valAxisLeft.hasCrossesAt())
                            valueXAxis = valAxisLeft.getCrossesAt();

                        boolean sign = ((value < minX) || (value < valueXAxis && value >= minX && value < maxX));
                        int left = 0;
                        if (sign)
                            left = (valueXAxis < maxX ? layer.getYCoor(valueXAxis) - textBox.getWidth() : layer.getYCoor(maxX) - textBox.getWidth());
                        else
                            left = (valueXAxis > minX ? layer.getYCoor(valueXAxis) : layer.getYCoor(minX));
                        int right =  left + textBox.getWidth();

                        if (left < layer.getYCoor(minX))
                            dataLabel.setPos((int)(layer.getYCoor(minX) - left), 0);
                        else if (right > layer.getYCoor(maxX))
                            dataLabel.setPos((int)(-(right - layer.getYCoor(maxX))), 0);
                    }
                }
                else
                {
                    // The horizontal inBase case uses alignment code 2 and the measuring box's
                    // height. The span starts at the anchor when sign is true and ends at it
                    // otherwise.
                    dataLabel.setAlignment(2);
                    if (!"stacked".equals(graph.getBarProps().getType()) && !"percentStacked".equals(graph.getBarProps().getType()))
                    {
                        double valueXAxis = 0;
                        if (catAxisBottom.hasCrossesAt())
                            valueXAxis = catAxisBottom.getCrossesAt();

                        boolean sign = ((value < minX) || (value < valueXAxis && value >= minX && value < maxX));
                        int top = 0;
                        if (sign)
                            top = (valueXAxis < maxX ? layer.getYCoor(valueXAxis) : layer.getYCoor(maxX));
                        else
                            top = (valueXAxis > minX ? layer.getYCoor(valueXAxis) - textBox.getHeight() : layer.getYCoor(minX) - textBox.getHeight());
                        int bottom =  top + textBox.getHeight();

                        if (bottom > layer.getYCoor(minX))
                            dataLabel.setPos(0, (int)(-(bottom - layer.getYCoor(minX))));
                        else if (top < layer.getYCoor(maxX))
                            dataLabel.setPos(0, (int)(layer.getYCoor(maxX) - top));
                    }
                }
            }
            else
            {
                // Any other bar position, outEnd included, offsets the label from the value point
                // by one label size.
                if (verticalBars)
                {
                    dataLabel.setFontStyle(fontFace);
                    dataLabel.setFontSize(fontSize * fontScale); // scale down dataLabel size

                    double valueXAxis = 0;
                    if (valAxisLeft.hasCrossesAt())
                        valueXAxis = valAxisLeft.getCrossesAt();

                    boolean sign = ((value < minX) || (value < valueXAxis && value >= minX && value < maxX));
                    int left = (sign ? layer.getYCoor(value) - textBox.getWidth() : layer.getYCoor(value));
                    int right = left + textBox.getWidth();
                    // The label is shifted by one measured width, negative when sign is true. The
                    // clamp then adds the overshoot to that offset, read back with getLeftX.
                    dataLabel.setPos((sign ? -textBox.getWidth() : textBox.getWidth()), 0);

                    if (left < layer.getYCoor(minX))
                        dataLabel.setPos((int)(dataLabel.getLeftX() + (layer.getYCoor(minX) - left)), 0);
                    else if (right > layer.getYCoor(maxX))
                        dataLabel.setPos((int)(dataLabel.getLeftX() - (right - layer.getYCoor(maxX))), 0);
                }
                else
                {
                    dataLabel.setFontStyle(fontFace);
                    dataLabel.setFontSize(fontSize * fontScale); // scale down dataLabel size

                    double valueXAxis = 0;
                    if (catAxisBottom.hasCrossesAt())
                        valueXAxis = catAxisBottom.getCrossesAt();

                    // below the bar when the value lies under the axis crossing or the axis minimum
                    boolean sign = ((value < valueXAxis) || (value < minX));
                    // The gap is half the scaled font size on top of the label height. With
                    // fontSize 10, fontScale 1 and a height of 14, the offset is 19 pixels,
                    // positive when sign is true and negative otherwise.
                    double valueDataLabel = fontSize * 0.5 * fontScale;
                    if (sign)
                        dataLabel.setPos(0, (int)(textBox.getHeight() + valueDataLabel));
                    else
                        dataLabel.setPos(0, -(int)(textBox.getHeight() + valueDataLabel));
                    // This clamp uses the drawn label's own offset and height, not the measuring
                    // box, and checks the maxX pixel first.
                    int top = layer.getYCoor(value) + dataLabel.getTopY();
                    int bottom = top + dataLabel.getHeight();

                    if (top < layer.getYCoor(maxX))
                        dataLabel.setPos(0, (int)(dataLabel.getTopY() + (layer.getYCoor(maxX) - top)));
                    else if (bottom > layer.getYCoor(minX))
                        dataLabel.setPos(0, (int)(dataLabel.getTopY() - (bottom - layer.getYCoor(minX))));
                }
            }
        }

    }
}
