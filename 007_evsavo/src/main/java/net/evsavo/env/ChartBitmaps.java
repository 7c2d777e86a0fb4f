package net.evsavo.env;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.Chart;
import ChartDirector.DrawArea;
import ChartDirector.Layer;
import ChartDirector.ScatterLayer;
import ChartDirector.XYChart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.evsavo.chart.chartdirector.ChartUnits;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.image.ImageHandler;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.log4j.Logger;

/**
 * This renders ChartDirector charts to bytes and adapts date, image and pattern arguments for
 * ChartDirector calls.
 */
public class ChartBitmaps {

    public static Logger logger = Logger.getLogger(ChartBitmaps.class);

    /**
     * Any NullPointerException from ChartDirector is rethrown as EvsavoRuntimeException.
     * targetDpi only affects the default case.
     */
    public static ByteArrayInputStream renderChartBytes(BaseChart chart, int bitmapFormat, int targetDpi)
    {
        try {
            byte[] chartBytes;

            switch (bitmapFormat) {
                case 10:
                    try {
                        // Force to UTF-8 because Java apparently reads SVG in as MacRoman and fails to parse essentially anything.
                        // Strip everything up to the end of the DOCTYPE declaration.
                        chartBytes = chart.makeChart2(5);
                        String svg = new String(chartBytes, "UTF-8");
                        // Everything up to and including the first '>' at or after "<!DOCTYPE" is
                        // dropped, so the kept text starts at the SVG root element.
                        int end = svg.indexOf(">", svg.indexOf("<!DOCTYPE"));
                        svg = svg.substring(end + 1).trim();
                        chartBytes = svg.getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        // Obviously, this shouldn't happen.
                        throw new EvsavoRuntimeException("Couldn't encode SVG file", e);
                    }
                    break;

                case 11:
                    // The resolution is fixed at 300 dpi, and targetDpi is ignored here.
                    chart.setOutputOptions("dpi=300");
                    chartBytes = chart.makeChart2(7);
                    break;

                default:
                    chartBytes = chart.makeChart2(Chart.PNG);

                    try {
                        // If rescaling fails, the unscaled render is returned with a warning
                        // rather than an error.
                        chartBytes = ImageHandler.rescalePNG(chartBytes, targetDpi).toByteArray();
                    }
                    catch (IOException e) {
                        // Could not create scaled image.
                        logger.warn("Could not rescale PNG for chart.", e);
                        return new ByteArrayInputStream(chartBytes);
                    }
                    break;
            }

            return new ByteArrayInputStream(chartBytes);
        } catch (NullPointerException e)
        {
            // ChartDirector likes to have the occasional null pointer exception.
            throw new EvsavoRuntimeException("Unknown chart director error while creating chart.", e);
        }
    }

    public static void setXAxisDateLabels(XYChart chart, java.util.Date[] dates) {
        chart.xAxis().setLabels2(dates);
    }

    public static void setLayerXDates(Layer layer, java.util.Date[] dates) {
        layer.setXData(dates);
    }

    public static void setAxisDateScale(Axis axis, java.util.Date startDate, java.util.Date endDate, double majorTickSeconds, double minorTickSeconds) {
        axis.setDateScale(startDate, endDate, majorTickSeconds, minorTickSeconds);
    }

    public static java.util.Date epochToDate(double epochSeconds) {
        return Chart.NTime(epochSeconds);
    }

    public static void setScatterSymbolImage(ScatterLayer scatterLayer, int dataSetInd, byte[] symbolImageData, int dpi, double dpiScaleFactor) throws IOException
    {
        // We have a byte[] that can be either a JPEG or PNG.
        // Re-export appropriately at the right scale factor.
        // ImageIO can handle conversion of JPEG to PNG, so it's just a matter of resizing it if necessary.

        BufferedImage img = ImageHandler.bitmapToImage(symbolImageData, 1);

        // Sizes are truncated, e.g. 33 px at a factor of 1.5 becomes 49 px. A result of 0 makes
        // the BufferedImage constructor throw IllegalArgumentException.
        int rszW = (int)(img.getWidth() * dpiScaleFactor);
        int rszH = (int)(img.getHeight() * dpiScaleFactor);
        // The ARGB type keeps transparency from the source symbol through the resize.
        BufferedImage imgResized = new BufferedImage(rszW, rszH, BufferedImage.TYPE_INT_ARGB); // keeps the alpha channel
            Graphics g = imgResized.createGraphics();
            g.drawImage(img, 0, 0, rszW, rszH, null);
            g.dispose();

        img = imgResized;
        // Assume target format is PNG, that's what ChartDirector wants as input anyway.
        symbolImageData = ImageHandler.imageToBitmap(img, dpi, 1);
        ByteArrayInputStream fs = new ByteArrayInputStream(symbolImageData);

        DrawArea d = new DrawArea();
        d.loadPNG(fs);

        // Set the symbol.
        scatterLayer.getDataSet(dataSetInd).setDataSymbol(d);
    }

    public  static int patternColorFromImage (byte[] imageInput, BaseChart chart) throws IOException, ImageReadException
    {
        BufferedImage image = Imaging.getBufferedImage(imageInput);
        int [] imageArray = new int[image.getWidth() * image.getHeight()];
        for (int row = 0; row < image.getWidth(); row++)
        {
            for (int col = 0; col < image.getHeight(); col++)
            {
                // new Color(int) ignores the alpha byte, so every pattern pixel is taken as
                // opaque.
                imageArray[row + col * image.getWidth()] = ChartUnits.colorToArgb(new Color(image.getRGB(row, col)));
            }
        }
        return  chart.patternColor(imageArray, image.getHeight());
    }
}
