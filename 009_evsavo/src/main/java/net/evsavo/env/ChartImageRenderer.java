/*
 * Turns a finished ChartDirector chart into image bytes, and wraps a few ChartDirector calls for
 * date axes, date data, scatter symbols and pattern colours. renderChart chooses the output path
 * from the rendering code. Code 10 strips the SVG preamble, code 11 sets 300 dpi before rendering,
 * and any other code renders a PNG and rescales it through ImageHandler. The symbol and pattern
 * helpers decode image bytes with ImageHandler or Commons Imaging and pass the resulting pixels
 * back to ChartDirector.
 */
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
import net.evsavo.format.IChartPart;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.log4j.Logger;

/**
 * Installation-dependent chart rendering helper methods
 */
public class ChartImageRenderer {

    public static Logger log = Logger.getLogger(ChartImageRenderer.class);

    /**
     * Renders a BaseChart into an image stream
     *
     * @param chart             The BaseChart produced by a chart creation external library (i.e. chartdirector)
     * @param chartRendering    The chart rendering type we want to generate (i.e. 10 for SVG, 11 for the
     *                          300 dpi output; anything else renders a PNG).
     * @param overSampleQuality The quality scalar used to rescale the PNG chart image.
     * @return A ByteArrayInputStream containing the chart image.
     */
    public static ByteArrayInputStream renderChart(IChartPart part,
                                                   BaseChart chart, int chartRendering, int overSampleQuality) {
        // A NullPointerException raised anywhere during rendering is rethrown as
        // EvsavoRuntimeException, so callers see one runtime type for library failures.
        try {
            byte[] data = null;
            switch (chartRendering) {
                case 10:
                    // we read it into a string to strip everything up to and including the DOCTYPE statement.
                    try {
                        data = chart.makeChart2(5);
                        String txt = new String(data, "UTF-8");
                        // If there is no DOCTYPE, indexOf returns -1 and the search for '>' starts
                        // at 0, so everything up to the first '>' is dropped. If there is no '>'
                        // at all, idx is -1 and the whole text is kept. For "<?xml ...?><!DOCTYPE
                        // svg ...><svg>..." the result starts at "<svg>".
                        int idx = txt.indexOf(">", txt.indexOf("<!DOCTYPE"));
                        txt = txt.substring(idx + 1);
                        data = txt.trim().getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new EvsavoRuntimeException("Couldn't encode SVG file", e);
                    }
                    break;

                case 11:
                    // The option is set before makeChart2 so that this render uses 300 dpi.
                    chart.setOutputOptions("dpi=300");
                    data = chart.makeChart2(7);
                    break;

                default:
                    data = chart.makeChart2(0);
                    try {
                        // rescale the PNG according to the quality scalar
                        data = ImageHandler.rescalePNG(data, overSampleQuality).toByteArray();
                    } catch (IOException e) {
                        log.warn("Could not rescale PNG for chart.", e);
                        // If rescaling fails, the unscaled PNG is returned instead of failing the
                        // chart.
                        return new ByteArrayInputStream(data);
                    }
                    break;
            }
            return new ByteArrayInputStream(data);
        }
        catch (NullPointerException e) {
            throw new EvsavoRuntimeException("Unknown chart director error while creating chart.", e);
        }
    }


    public static void setXAxisDates(XYChart chart, Date[] dates) {
        chart.xAxis().setLabels2(dates);
    }

    public static void setLayerDates(Layer layer, Date[] dates) {
        layer.setXData(dates);
    }

    public static void setAxisDateScale(Axis xAxis, Date startDate, Date endDate, double majorTick, double minorTick) {
        xAxis.setDateScale(startDate, endDate, majorTick, minorTick);
    }

    public static Date toChartDate(double date) {
        return Chart.NTime(date);
    }

    public static void setScatterSymbol(ScatterLayer scatter, int dataset, byte[] bytes, int dpi, double useScale) throws IOException {
        BufferedImage img = ImageHandler.bitmapToImage(bytes, 1);
        // Sizes are truncated: a 15 pixel side at scale 0.7 gives 10. A scale that truncates
        // either side to 0 makes the BufferedImage constructor throw IllegalArgumentException.
        int width = (int)(img.getWidth() * useScale);
        int height = (int)(img.getHeight() * useScale);
        BufferedImage useImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = useImg.createGraphics();
        graphics.drawImage(img, 0, 0, width, height, null);
        graphics.dispose();
        // The scaled image is re-encoded and then read back through loadPNG into the DrawArea used
        // as the data set's symbol.
        bytes = ImageHandler.imageToBitmap(useImg, dpi, 1);

        ByteArrayInputStream temp = new ByteArrayInputStream(bytes);
        DrawArea da = new DrawArea();
        da.loadPNG(temp);
        scatter.getDataSet(dataset).setDataSymbol(da);
    }

    public static int patternColorFromImage(byte[] bits, BaseChart c) throws IOException, ImageReadException {
        BufferedImage img = Imaging.getBufferedImage(bits);
        int[] colors = new int[img.getWidth() * img.getHeight()];
        for (int iX = 0; iX < img.getWidth(); iX++) {
            for (int iY = 0; iY < img.getHeight(); iY++) {
                // Pixels are stored row by row: in an image 4 pixels wide, pixel (1, 2) lands at 1
                // + 2*4 = 9. new Color(int) ignores the alpha byte, so every entry is opaque.
                colors[iX + iY * img.getWidth()] = ModifiedColorProperty.colorToArgb(new Color(img.getRGB(iX, iY)));
            }
        }
        // The image height is passed with the flat array so ChartDirector can split the array back
        // into rows.
        return c.patternColor(colors, img.getHeight());
    }
}
