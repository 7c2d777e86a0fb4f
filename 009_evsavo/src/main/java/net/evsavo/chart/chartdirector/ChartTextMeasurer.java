/*
 * Measures text and legend sizes for ChartLayout by letting ChartDirector size real text boxes on
 * the driver's chart. Pixel sizes are converted through ChartUtil.scaleValue with 300. Only the
 * two-argument constructor sets the driver that every measuring method reads.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.TextBox;

import java.awt.Dimension;

import net.evsavo.chart.ChartLayout;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.Legend;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;

public class ChartTextMeasurer extends ChartLayout {
    private CDChartDriver driver;

    public ChartTextMeasurer(CDChartDriver driver,ChartML chartML){
        super(chartML);
        this.driver = driver;
    }

    public ChartTextMeasurer(ChartML chartML) {
        super(chartML);
    }

    @Override
    public Dimension measureText(TextProperties textProps, String text) {
            TextBox textBox = createTextBox(textProps,text);
            // Width and height are converted separately and truncated to int.
            return new Dimension((int)ChartUtil.scaleValue(textBox.getWidth(),300),(int)ChartUtil.scaleValue(textBox.getHeight(),300));
    }

    @Override
    public Dimension measureText(TextProperties textProps, String text, int maxWidthTwips) {
        TextBox textBox = createTextBox(textProps,text);
        // A value of -1 means no limit; any other value caps the box width before its size is
        // read.
        if(maxWidthTwips!=-1){
            textBox.setMaxWidth(maxWidthTwips);
        }
        return new Dimension((int)ChartUtil.scaleValue(textBox.getWidth(),300),(int)ChartUtil.scaleValue(textBox.getHeight(),300));
    }

    /**
     * Adds an off-chart text box used only for measuring the text.
     */
    private TextBox createTextBox(TextProperties textProps,String text){
        TextRunProperties textRunProperties = textProps.getRunProperties();
        String font = textRunProperties.getTypeface().getValue();
        // The font size in points is multiplied by the base driver's DPI scale, so measurements
        // follow the render resolution.
        double size = textRunProperties.getFontSizePts()* driver.baseDriver.getDpiScale();

        // Placed at -9999 to stay out of view; each measurement adds one more text box to the
        // chart.
        TextBox textBox = driver.chart.addText(-9999,-9999,text,font,size);
        textBox.setBackground(0xff000000,0);
        // Rotation is applied so the measured box reflects the rotated text's extent.
        double degrees = ChartUtil.parseTimeZoneOffset(textProps.getBodyProperties().getRotation(),false);
        textBox.setFontAngle(degrees);


        return textBox;

    }

    @Override
    public Dimension measureLegend(Legend legend) {
        // The Legend argument is not read; the size comes from the legend already on the driver's
        // chart.
        int w = driver.chart.getLegend().getWidth();
        int h = driver.chart.getLegend().getHeight();
        return new Dimension((int)ChartUtil.scaleValue(w,300),(int)ChartUtil.scaleValue(h,300));
    }
}
