/*
 * Chooses fill colors for chart data points. If the document has no theme contents or no color
 * style, or if it uses a color style with id -2 together with a theme whose scheme name starts
 * with "Office" and whose accent1 is 4F81BD, the color comes from a fixed palette table. Otherwise
 * the fill takes a theme color name, cycling through the color style's list, applies the style's
 * variation for the point's index, and places that color into a fill. getFillColor turns that fill
 * into an int through the fill factory.
 */
package net.evsavo.chart;

import java.util.List;

import net.evsavo.chart.chartdirector.ChartFillFactory;
import net.evsavo.chart.chartdirector.ChartUnits;
import net.evsavo.document.DocHeader;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ColorStyle;
import net.evsavo.format.drawingml.color.BaseColor;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.ColorTransformation;
import net.evsavo.format.drawingml.color.SolidFill;

public class DataPointColorizer {
    private final ChartFillFactory fillBrush;
    private ChartML chart;
    private DocHeader docHeader;
    private ColorStyle colorStyle;

    public DataPointColorizer(ChartML chart, ChartFillFactory fillBrush) {
        this.colorStyle = chart.getColorStyle();
        this.docHeader = chart.getDocHeader();
        this.chart = chart;
        this.fillBrush = fillBrush;
    }

    public int getFillColor(int index, int dataCount) {
        if (isLegacyOfficeTheme())
            return getPaletteColor(index, dataCount);

        BaseFill styleFill = createFill(index, dataCount);
        // The cast assumes the factory returns an Integer for this fill.
        return (Integer)fillBrush.createFill(styleFill);
    }

    public BaseFill createFill(int index, int dataCount) {
        if (isLegacyOfficeTheme())
            return SolidFill.createFromRgbInt(getPaletteColor(index, dataCount));

        List<XmlValueProperty> colors = colorStyle.themeColors;
        // Colors cycle by index. With six theme colors, index 7 uses colors[1].
        String colorName = colors.get(index % colors.size()).getValue();
        ColorTransformation variation = colorStyle.getVariationForIndex(index, dataCount);

        BaseFill styleFill;
        // When the data-point style holds a fill that is not marked as set, that fill is cloned,
        // so replacePlaceholderColor changes the copy instead of the chart style's own fill.
        if (!hasUnsetFill())
            styleFill = new SolidFill();
        else
        {
            styleFill = chart.getChartStyle().dataPointStyle.shapeProps.getFill();
            styleFill = (BaseFill)styleFill.clone();
        }

        BaseColor.SchemeColor replaceColor = new BaseColor.SchemeColor();
        replaceColor.assign(variation);
        replaceColor.themeName = colorName;
        styleFill.replacePlaceholderColor(replaceColor);
        return styleFill;
    }

    private boolean hasUnsetFill() {
        return chart.getChartStyle() != null
                && chart.getChartStyle().dataPointStyle != null
                && chart.getChartStyle().dataPointStyle.shapeProps != null
                && chart.getChartStyle().dataPointStyle.shapeProps.getFill() != null
                && !chart.getChartStyle().dataPointStyle.shapeProps.isFillSet();
    }

    private int getPaletteColor(int index, int dataCount) {
        // Row 29 is used when there are more than 30 points. Otherwise the row is chosen by the
        // point count, so dataCount 0 would index -1 and throw.
        int[] hardcodedPalette = (int[])ChartUnits.COLOR_TABLE[29];
        if (dataCount <= 30)
            hardcodedPalette = (int[])ChartUnits.COLOR_TABLE[dataCount - 1];
        // For example, with dataCount 5 and index 7, index % dataCount is 2, which is then wrapped
        // to the row's length.
        return hardcodedPalette[index % dataCount % hardcodedPalette.length];
    }

    private boolean isLegacyOfficeTheme()
    {
        if (docHeader.getTheme() == null
                || docHeader.getTheme().getFileContents() == null)
            return true;

        if (colorStyle == null)
            return true;

        // Assumes the theme defines accent1. A missing entry would fail on getValue.
        String themeAccent1Color = docHeader.getTheme().getThemeColor("accent1").getValue();
        boolean is2010OfficeTheme = docHeader.getTheme().getFileContents().contains("<a:clrScheme name=\"Office") &&
                                themeAccent1Color.equals("4F81BD");

        boolean isHardcodedStyle = colorStyle.id == -2;

        return isHardcodedStyle && is2010OfficeTheme;
    }
}
