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
import java.util.Date;

import net.evsavo.chart.ModifiedColorProperty;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.datetime.LegacyDateParser;

import org.apache.commons.imaging.ImageReadException;
import org.apache.log4j.Logger;
import org.apache.commons.imaging.Imaging;

/**
 * ChartImages: helpers for building ChartDirector chart images and setting chart dates, symbols and patterns.
 */
public class ChartImages {

    public static Logger logger = Logger.getLogger(ChartImages.class);

    /**
     * Create a chart input stream based on the bitmap format specified. Default behavior is to create a PNG chart.
     *
     * @param chart        XYChart or other chart base class
     * @param bitmapFormat 10 creates SVG, 11 creates ChartDirector output format 7 at 300 dpi, anything else PNG.
     * @param targetDpi    DPI the PNG output is rescaled to.
     * @return ByteArrayInputStream containing relevant media type.
     */
    public static ByteArrayInputStream createChartStream(BaseChart chart, int bitmapFormat, int targetDpi) {

        byte[] chartBytes = null;

        try {
            switch (bitmapFormat) {
                case 10:
                    try {
                        // SVG output, with everything up to the end of the DOCTYPE declaration removed.
                        chartBytes = chart.makeChart2(5);
                        String svg = new String(chartBytes, "UTF-8");
                        // With no DOCTYPE, indexOf returns -1 and the search starts at 0, so the
                        // cut ends at the first '>' (for example the end of an XML declaration).
                        // With no '>' at all, end is -1 and nothing is cut.
                        int end = svg.indexOf(">", svg.indexOf("<!DOCTYPE"));
                        svg = svg.substring(end + 1).trim();
                        chartBytes = svg.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new EvsavoRuntimeException("Couldn't encode SVG file", e);
                    }
                    break;
                case 11:
                    // The dpi option is set before makeChart2 so that it applies to this output.
                    chart.setOutputOptions("dpi=300");
                    chartBytes = chart.makeChart2(7);
                    break;
                default:
                    chartBytes = chart.makeChart2(0);
                    try {
                        chartBytes = ImageHandler.imageToBitmap(ImageHandler.bitmapToImage(chartBytes, 1), targetDpi, 1);
                    } catch (IOException e) {
                        logger.warn("Could not rescale PNG for chart.", e);
                        // If rescaling fails, the unscaled PNG is returned rather than failing the
                        // chart.
                        return new ByteArrayInputStream(chartBytes);
                    }
                    break;
            }
            return new ByteArrayInputStream(chartBytes);
        } catch (NullPointerException e) {
            throw new EvsavoRuntimeException("Unknown chart director error while creating chart.", e);
        }
    }

    public static void setChartDates(XYChart chart, DateTimeValue[] dates) {
        chart.xAxis().setLabels2(LegacyDateParser.toDates(dates));
    }

    public static void setLayerDates(Layer layer, DateTimeValue[] dates) {
        layer.setXData(LegacyDateParser.toDates(dates));
    }

    public static void setAxisDateScale(Axis axis, DateTimeValue startDate, DateTimeValue endDate, double majorTickSeconds, double minorTickSeconds) {
        // Both dates are converted in local time.
        axis.setDateScale(startDate.toUtilDateLocal(), endDate.toUtilDateLocal(), majorTickSeconds, minorTickSeconds);
    }

    public static Date epochToDate(double epochSeconds) {
        return Chart.NTime(epochSeconds);
    }

    /**
     * Take an input image (in bitmap byte array format) and apply it as a scatter symbol.
     *
     * @param dpiScaleFactor The amount to scale to fit an appropriate DPI
     */
    public static void setScatterSymbol(ScatterLayer scatterLayer, int dataSetInd, byte[] symbolImageData, int dpi, double dpiScaleFactor)
            throws IOException {
        BufferedImage img = ImageHandler.bitmapToImage(symbolImageData, 1);

        // Scale image to fit appropriate DPI
        int rszW = (int) (img.getWidth() * dpiScaleFactor);
        int rszH = (int) (img.getHeight() * dpiScaleFactor);
        // ARGB keeps the source transparency in the resized symbol.
        BufferedImage imgResized = new BufferedImage(rszW, rszH, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = imgResized.createGraphics();
        graphics.drawImage(img, 0, 0, rszW, rszH, null);
        // Releases the graphics context once drawing is finished.
        graphics.dispose();
        img = imgResized;

        // Convert back into byte data for set symbol
        symbolImageData = ImageHandler.imageToBitmap(img, dpi, 1);

        ByteArrayInputStream imageStream = new ByteArrayInputStream(symbolImageData);
        DrawArea drawArea = new DrawArea();
        drawArea.loadPNG(imageStream);
        scatterLayer.getDataSet(dataSetInd).setDataSymbol(drawArea);

    }

    public static int patternColorFromImage(byte[] imageInput, BaseChart chart) throws IOException, ImageReadException {
        BufferedImage image = Imaging.getBufferedImage(imageInput);
        int[] imageArray = new int[image.getWidth() * image.getHeight()];

        // Pixels are stored row by row
        for (int row = 0; row < image.getWidth(); row++) {
            for (int col = 0; col < image.getHeight(); col++) {
                // Index is x + y * width; with width 4, pixel (1, 2) lands at 9. new Color(int)
                // drops the alpha, so every pixel becomes opaque.
                imageArray[row + col * image.getWidth()] = ModifiedColorProperty.colorToArgb(new Color(image.getRGB(row, col)));
            }
        }

        return chart.patternColor(imageArray, image.getHeight());
    }
}
