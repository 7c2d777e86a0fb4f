package net.evsavo.chart.chartdirector;

import ChartDirector.TextBox;

import java.awt.Dimension;

import net.evsavo.chart.chartml.AxisElements;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Handles measuring ChartBuilder texts and legend.
 */
public class ChartTextMeasurer extends net.evsavo.chart.TextMeasurer {

    /**
     * Null when the single-argument constructor is used; every measure method dereferences it.
     */
    private CDChartDriver driver;

    public ChartTextMeasurer(CDChartDriver driver, AxisElements chartml) {
        super(chartml);
        this.driver = driver;
    }

    public ChartTextMeasurer(AxisElements chartml) {
        super(chartml);
    }

    /**
     * Measure the width/height of the text in the given style.
     *
     * @param textProperties The style for the text.
     * @param text The text.
     * @return The width/height of the text in twips.
     */
    @Override
    public Dimension measureText(TextProperties textProperties, String text) {
        TextBox measuringBox = createMeasuringBox(textProperties, text);
        return new Dimension((int)Units.convert(measuringBox.getWidth(), driver.baseDriver.getDpi()),
                (int)Units.convert(measuringBox.getHeight(), driver.baseDriver.getDpi()));
    }

    /**
     * Measure the width/height of the text in the given style when the text is wrapped to fit a certain width.
     *
     * @param textProperties The style for the text.
     * @param text The text.
     * @param maxWidthPx the width to wrap the text to (in pixels).
     * @return The width/height of the text in twips.
     */
    @Override
    public Dimension measureTextWrapped(TextProperties textProperties, String text, int maxWidthPx) {
        TextBox measuringBox = createMeasuringBox(textProperties, text);
        // A width of -1 means no wrapping.
        if (maxWidthPx != -1)
            measuringBox.setMaxWidth(maxWidthPx);
        return new Dimension((int)Units.convert(measuringBox.getWidth(), driver.baseDriver.getDpi()),
                (int)Units.convert(measuringBox.getHeight(), driver.baseDriver.getDpi()));
    }

    /**
     * Create a text box suitable for measuring text.
     *
     * @param textProperties The text style.
     * @param text The text.
     * @return The measuring box.
     */
    private TextBox createMeasuringBox(TextProperties textProperties, String text) {
        TextRunProperties runProperties = textProperties.getRunProperties();

        final double fontSize = runProperties.getFontSizePts() * driver.baseDriver.getDpiScale();
        // Each call adds a text box to the chart, placed far outside the visible area so that it
        // can be measured without showing.
        TextBox measuringBox = driver.chart.addText(-9999, -9999, text,
                runProperties.getTypeface().getValue(), fontSize);

        // A transparent background with border 0 keeps the box from affecting the size it reports.
        measuringBox.setBackground(0xff000000, 0);

        // Rotate the box if it is to always be sideways.
        int angle = Units.toDegrees(textProperties.getBodyProperties().getRotation(), false);
        measuringBox.setFontAngle(angle);

        return measuringBox;
    }

    /**
     * Measure the width/height of the chart's legend.
     *
     * @param legend The chartml legend.
     * @return The width/height of the legend in twips.
     */
    @Override
    public Dimension measureLegend(net.evsavo.chart.chartml.ChartLegend legend) {
        int width = driver.chart.getLegend().getWidth();
        int height = driver.chart.getLegend().getHeight();
        // The legend's pixel size is converted at a fixed 300, not at the driver's dpi.
        return new Dimension((int) Units.convert(width, 300), (int) Units.convert(height, 300));
    }
}
