/*
 * Chooses a fill or a packed color for each chart series or data point. When the theme or color
 * style is missing, or a fixed style id meets a matching theme, colors come from a palette chosen
 * by the number of data items. Otherwise the color style's color list and variation are applied to
 * the chart style's data-point fill or to a new solid fill. pickColor turns that fill into an int
 * through the FillBrush.
 */
package net.evsavo.chart;

import java.util.List;

import net.evsavo.chart.chartdirector.FillBrush;
import net.evsavo.chart.chartdirector.OfficeChartUtil;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ColorStyle;
import net.evsavo.document.DocHeader;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.drawingml.color.BaseColor;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.ColorTransformation;
import net.evsavo.format.drawingml.color.SolidFill;

public class SeriesFillPicker {
    private final FillBrush fillBrush;

    private ChartModel chart;
    private DocHeader header;
    private ColorStyle style;

    public SeriesFillPicker(ChartModel chart, FillBrush fillBrush) {
        this.style = chart.getColorStyle();
        this.header = chart.getHeader();
        this.chart = chart;
        this.fillBrush = fillBrush;
    }

    public int pickColor(int index, int dataCount) {
        if (usesHardcodedPalette()) {
            return paletteColor(index, dataCount);
        } else {
            BaseFill styleFill = createSeriesFill(index, dataCount);
            return (Integer)this.fillBrush.createFill(styleFill);
        }
    }

    public BaseFill createSeriesFill(int index, int dataCount) {

        if (usesHardcodedPalette()) {
            return SolidFill.createFromRgbInt(paletteColor(index, dataCount));

        } else {
            // Reached only when usesHardcodedPalette is false, which guarantees that style is not
            // null. Colors cycle by index: with six colors, index 7 uses colors.get(1).
            List<XmlValueProperty> colors = style.colors;
            String colorName = colors.get(index % colors.size()).getValue();

            ColorTransformation variation = style.getVariation(index, dataCount);

            BaseFill styleFill;
            if (!hasStyleFill()) {
                styleFill = new SolidFill();
            } else {
                styleFill = this.chart.getChartStyle().dataPoint.shapeProperties.getFill();
                // The placeholder color is replaced on this clone, not on the chart style's own
                // fill object.
                styleFill = (BaseFill) styleFill.clone();
            }

            BaseColor.SchemeColor replaceColor = new BaseColor.SchemeColor();
            replaceColor.assign(variation);
            replaceColor.themeName = colorName;

            styleFill.replacePlaceholderColor(replaceColor);

            return styleFill;
        }
    }

    private boolean hasStyleFill() {
        return this.chart.getChartStyle() != null &&
                this.chart.getChartStyle().dataPoint != null &&
                this.chart.getChartStyle().dataPoint.shapeProperties != null &&
                this.chart.getChartStyle().dataPoint.shapeProperties.getFill() != null &&
                !this.chart.getChartStyle().dataPoint.shapeProperties.isFillSet();
    }

    /**
     * dataCount selects the palette set: counts 1 to 30 use set dataCount-1, and higher counts use
     * set 29. dataCount must be at least 1, since 0 gives index -1. Example: dataCount 4 and index
     * 5 use set 3 at position 5 % 4 = 1, which wraps again by the set's length.
     */
    private int paletteColor(int index, int dataCount) {
        int[] hardcodedPalette = (int[]) OfficeChartUtil.colorSetsByCount[29];
        if (dataCount <= 30) {
            hardcodedPalette = (int[]) OfficeChartUtil.colorSetsByCount[dataCount - 1];
        }
        return hardcodedPalette[index % dataCount % hardcodedPalette.length];
    }

    /**
     * The theme checks come first, so getXml and getColor later run on a theme that is present,
     * and style is checked before its id is read. When both are present, the palette is used only
     * if the style id is -2 and the theme matches a fixed color-scheme name prefix and a fixed
     * accent1 value.
     */
    private boolean usesHardcodedPalette() {
        if ((this.header.getTheme() == null) || (this.header.getTheme().getXml() == null))
            return true;
        if (this.style == null)
            return true;

        String themeAccent1Color = this.header.getTheme().getColor("accent1").getValue();

        boolean is2010OfficeTheme = this.header.getTheme().getXml().contains("<a:clrScheme name=\"Office") && themeAccent1Color.equals("4F81BD");
        boolean isHardcodedStyle = this.style.id == -2;

        return isHardcodedStyle && is2010OfficeTheme;
    }

}
