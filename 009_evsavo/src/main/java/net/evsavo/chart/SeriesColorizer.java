/*
 * Chooses the color or fill for each series group. When the theme counts as the default one,
 * colors come from a built-in palette chosen by group count; otherwise a theme color name is
 * cycled by group index, given the color style's variation, and put into the chart style's
 * data-point fill or a new solid fill.
 */
package net.evsavo.chart;

import java.util.List;

import net.evsavo.chart.chartdirector.ChartFillFactory;
import net.evsavo.chart.chartdirector.ChartUtil;
import net.evsavo.document.DocHeader;
import net.evsavo.document.xml.XmlValueProperty;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ColorStyle;
import net.evsavo.format.drawingml.color.BaseColor;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.ColorTransformation;
import net.evsavo.format.drawingml.color.SolidFill;

/**
 * Holds the logic for picking a series fill color.
 */
public class SeriesColorizer {

  private final ChartFillFactory director;

  private ColorStyle colorStyle;
  private DocHeader docHeader;
  private ChartML chartML;

  public SeriesColorizer(ChartML chartML, ChartFillFactory colorDirector) {
    this.colorStyle = chartML.getColorStyle();
    this.docHeader = chartML.getDocHeader();
    this.chartML = chartML;
    director = colorDirector;
  }

  /**
   * Returns an RGB int; in the themed case it relies on the fill factory returning an Integer for
   * the fill built by getFill.
   */
  public int getColor(int groupIndex, int numberOfGroups) {
    if (isThemeDefault()) {
      return getPaletteColor(groupIndex, numberOfGroups);
    } else {
      BaseFill fill = getFill(groupIndex, numberOfGroups);
      return (Integer) director.createFill(fill);
    }
  }

  public BaseFill getFill(int groupIndex, int numberOfGroups) {
    if (isThemeDefault()) {
      return SolidFill.createFromRgbInt(getPaletteColor(groupIndex, numberOfGroups));
    } else {
      List<XmlValueProperty> list = colorStyle.themeColors; // ("name" attributes)
      // Theme colors repeat cyclically: with 5 names, group 7 takes index 2; an empty list makes
      // the modulo throw ArithmeticException.
      XmlValueProperty themcolorName = list.get(groupIndex % list.size());
      ColorTransformation colorPerm = colorStyle.getVariationForIndex(groupIndex, numberOfGroups);
      BaseFill fill;
      if (hasStyledFill()) {
        // The placeholder color is replaced on the clone, not on the style's own fill object.
        fill = (BaseFill) chartML.getChartStyle().dataPointStyle.shapeProps.getFill().clone();
      } else {
        fill = new SolidFill();
      }
      BaseColor.SchemeColor xmlSchemeClr = new BaseColor.SchemeColor();
      xmlSchemeClr.assign(colorPerm);
      xmlSchemeClr.themeName = themcolorName.getValue();
      fill.replacePlaceholderColor(xmlSchemeClr);
      return fill;
    }
  }

  private boolean hasStyledFill() {
    return chartML.getChartStyle() != null &&
        chartML.getChartStyle().dataPointStyle != null &&
        chartML.getChartStyle().dataPointStyle.shapeProps != null
        && chartML.getChartStyle().dataPointStyle.shapeProps.getFill() != null
        && !chartML.getChartStyle().dataPointStyle.shapeProps.isFillSet();
  }

  /**
   * Picks a color from the built-in palettes, chosen by the number of groups.
   */
  private int getPaletteColor(int groupIndex, int numberOfGroups) {
    // More than 30 groups use the last palette; otherwise palette numberOfGroups - 1 is used, so
    // numberOfGroups must be at least 1. For 3 groups, group 4 takes palette 2, entry 1.
    int[] colors = (int[]) ChartUtil.SERIES_PALETTES[29];
    if (numberOfGroups <= 30) {
      colors = (int[]) ChartUtil.SERIES_PALETTES[numberOfGroups - 1];
    }
    return colors[groupIndex % numberOfGroups];
  }

  /**
   * True when the theme, its contents or the color style is missing; otherwise only when the style
   * id is -2 and the theme has the checked scheme name and accent1 value.
   */
  private boolean isThemeDefault() {
    if (docHeader.getTheme() == null || docHeader.getTheme().getFileContents() == null) {
      return true;
    }
    if (colorStyle == null) {
      return true;
    }
    String accent1Value = docHeader.getTheme().getThemeColor("accent1").getValue();
    boolean isOfficeTheme = docHeader.getTheme().getFileContents().contains("<a:clrScheme name=\"Office") &&
        accent1Value.equals("4F81BD");
    boolean isDefaultStyleIdCode = colorStyle.id == -2;
    return isDefaultStyleIdCode && isOfficeTheme;
  }
}
