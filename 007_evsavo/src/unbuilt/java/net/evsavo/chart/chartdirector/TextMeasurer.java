/*
 * Measures text and legend sizes on a ChartDirector chart. Both measureText overloads build a
 * throwaway text box through createMeasuringBox, read its size and convert each side with
 * twipsToPixels at a fixed 300 dpi. measureLegend reads the legend the chart already holds. The
 * driver must be supplied, because every measuring method reads driver.chart.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.TextBox;

import java.awt.Dimension;

import net.evsavo.chart.BaseTextMeasurer;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.Legend;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * This class has the ability to measure the height and width of text. 
 * 
 */
public class TextMeasurer extends BaseTextMeasurer {

  private CDChartDriver driver;

  /**
   * Creates this object.
   * 
   * @param driver
   *          The driver that is in use. Cannot be null.
   * @param chartml
   *          The parsed ChartML for the chart.
   */
  public TextMeasurer(CDChartDriver driver, ChartML chartml) {
    super(chartml);
    this.driver = driver;
  }

  public TextMeasurer(ChartML chartml) {
    super(chartml);
  }

  @Override
  public Dimension measureText(TextProperties textProperties, String text) {
    final TextBox measuringBox = createMeasuringBox(textProperties, text);
    Dimension d =
        new Dimension((int) ChartUnits.twipsToPixels((int) measuringBox.getWidth(), 300), (int) ChartUnits
            .twipsToPixels((int) measuringBox.getHeight(), 300));
    return d;
  }

  @Override
  public Dimension measureText(TextProperties textProperties, String text, int maxWidthPx) {
    final TextBox measuringBox = createMeasuringBox(textProperties, text);
    // A maxWidthPx of -1 leaves the width unlimited; any other value caps the box width before its
    // size is read.
    if (maxWidthPx != -1)
      measuringBox.setMaxWidth(maxWidthPx);
    Dimension d =
        new Dimension((int) ChartUnits.twipsToPixels((int) measuringBox.getWidth(), 300), (int) ChartUnits
            .twipsToPixels((int) measuringBox.getHeight(), 300));
    return d;
  }

  private TextBox createMeasuringBox(TextProperties textProperties, String text) {
    TextRunProperties runProperties = textProperties.getRunProperties();
    // Points are scaled by the driver's dpi factor, so 10pt with a scale of 2.0 becomes 20.
    double fontSize = runProperties.getFontSizePts() * driver.baseDriver.getDpiScale();
    // The position far outside the chart keeps the measuring text out of the visible image.
    TextBox measuringBox =
        driver.chart.addText(-9999, -9999, text, runProperties.getTypeface().getValue(), fontSize);

    measuringBox.setBackground(-16777216, 0);
    int angle = ChartUnits.toChartAngle(textProperties.getBodyProperties().getRotation(), false);
    measuringBox.setFontAngle(angle);
    return measuringBox;
  }

  @Override
  public Dimension measureLegend(Legend legend) {
    // Uses the legend ChartDirector has already built, so this must run after a legend is added to
    // the chart.
    int width = driver.chart.getLegend().getWidth();
    int height = driver.chart.getLegend().getHeight();
    Dimension d =
        new Dimension((int) ChartUnits.twipsToPixels(width, 300), (int) ChartUnits.twipsToPixels(height, 300));
    return d;
  }

}
