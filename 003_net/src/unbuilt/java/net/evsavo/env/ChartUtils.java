/*
 * Helpers around ChartDirector charts. renderChartImage renders a chart, redraws it onto a
 * transparent canvas with an optional plain or rounded border, then scales the PNG by chartScale
 * through ImageHandler. The other methods pass dates, scales and a custom scatter symbol image
 * through to ChartDirector objects. Border drawing needs java.awt, so on Android rescaleBorder
 * returns the image bytes unchanged.
 */
package net.evsavo.env;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import net.evsavo.chart.chartdirector.SeriesTables;

public class ChartUtils {

    public static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ChartUtils.class);

    public static ByteArrayInputStream renderChartImage(ChartDirector.BaseChart baseChart, int chartScale, int chartRegionW, int chartRegionH, int chartBorderWidth, String chartBorderColor, boolean roundBorder) {
        byte[] imgData = baseChart.makeChart2(0);
        // Region and border sizes are passed through SeriesTables.fractionOfDay with chartScale
        // and truncated to int before drawing.
        int dx = (int) SeriesTables.fractionOfDay(chartRegionW, chartScale);
        int dy = (int) SeriesTables.fractionOfDay(chartRegionH, chartScale);
        int dz = (int) SeriesTables.fractionOfDay(chartBorderWidth, chartScale);
        try {
            imgData = rescaleBorder(new ByteArrayInputStream(imgData), dx, dy, dz, chartBorderColor, roundBorder);
            imgData = net.evsavo.env.image.ImageHandler.rescalePNG(imgData, chartScale).toByteArray();
        } catch (IOException expObj) {
            net.evsavo.env.DebugTrace.trace(); // shouldn't happen
            logger.warn("Could not rescale PNG for chart.", expObj);
            return new ByteArrayInputStream(imgData);
        }
        return new ByteArrayInputStream(imgData);
    }

    public static void setXAxisLabels(ChartDirector.XYChart chart, Date[] labels) {
        chart.xAxis().setLabels2(labels);
    }

    public static void setLayerXData(ChartDirector.Layer layer, Date[] xData) {
        layer.setXData(xData);
    }

    public static void setAxisDateScale(ChartDirector.Axis axis, Date minDate, Date maxDate, double majorTick, double minorTick) {
        axis.setDateScale(minDate, maxDate, majorTick, minorTick);
    }

    private static byte[] rescaleBorder(ByteArrayInputStream png, int w, int h, int borderWidth, String borderColor, boolean round) throws IOException {
        if (SystemWrapper.isAndroid()) {
            net.evsavo.env.DebugTrace.trace();
            logger.warn("Chart borders are not supported on Android (no java.awt.* support)");
            byte[] data = new byte[png.available()];
            png.read(data);
            return data;
        } else {
            java.awt.image.BufferedImage bi;
            try {
                bi = javax.imageio.ImageIO.read(png);
            } catch (IOException expObj) {
                net.evsavo.env.DebugTrace.trace();
                java.lang.String log = "Error adding border to chart (read)."; //$NON-NLS-1$
                logger.error(log, expObj);
                throw new RuntimeException(log + " " + expObj.getMessage()); //$NON-NLS-1$
            }

            int xoff;
            int yoff;
            int width;
            int height;
            if (borderColor == null) {
                xoff = 0;
                yoff = 0;
                width = w;
                height = h;
            } else {
                // With a border colour, every branch gives a canvas of w + borderWidth - 1 by h +
                // borderWidth - 1, with the chart offset by borderWidth / 2. Width 4 gives offset
                // 2 and w + 3; width 5 gives offset 2 and w + 4. A width of 0 takes the even
                // branch and gives w - 1.
                if (borderWidth == 1) {
                    xoff = 0;
                    yoff = 0;
                    width = w;
                    height = h;
                } else if ((borderWidth % 2) == 0) {
                    xoff = (borderWidth / 2);
                    yoff = (borderWidth / 2);
                    width = xoff + w + ((borderWidth / 2) - 1);
                    height = yoff + h + ((borderWidth / 2) - 1);
                } else {
                    xoff = (borderWidth / 2);
                    yoff = (borderWidth / 2);
                    width = xoff + w + (borderWidth / 2);
                    height = yoff + h + (borderWidth / 2);
                }
            }
            int arc = 90;

            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = img.createGraphics();
            // The chart is clipped to a rounded rectangle with 90-pixel arcs. The clip is then
            // reset to the whole canvas so the border stroke below is not cut off. Corners outside
            // the clip stay transparent because the canvas is ARGB.
            if (round)
                g.setClip(new java.awt.geom.RoundRectangle2D.Float(xoff, yoff, w, h, arc, arc));
            g.drawImage(bi, xoff, yoff, null);
            if (round)
                g.setClip(0, 0, width, height);

            if (borderColor != null) {
                // borderColor must be hex digits without a prefix, or Color.decode throws
                // NumberFormatException. The stroke is centred on the rectangle edge, so half of
                // it falls into the margin added above. w - 1 and h - 1 are used because drawRect
                // covers width + 1 pixels.
                g.setColor(java.awt.Color.decode("0x" + borderColor)); //$NON-NLS-1$
                g.setStroke(new java.awt.BasicStroke(borderWidth));
                if (round)
                    g.drawRoundRect(xoff, yoff, w - 1, h - 1, arc, arc);
                else
                    g.drawRect(xoff, yoff, w - 1, h - 1);
            }

            java.io.ByteArrayOutputStream buff = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(img, "png", buff); //$NON-NLS-1$
            } catch (IOException expObj) {
                net.evsavo.env.DebugTrace.trace();
                java.lang.String log = "Error adding border to chart (write)."; //$NON-NLS-1$
                logger.error(log, expObj);
                throw new RuntimeException(log + " " + expObj.getMessage()); //$NON-NLS-1$
            }
            return buff.toByteArray();
        }
    }

  public static Date toChartDate(double d){
        return ChartDirector.Chart.NTime(d);
    }

    public static void addScatterSymbol(ChartDirector.ScatterLayer scatter, int index, byte[] imageData, int nColors, double scale)throws IOException{
        java.awt.Image awtImage = net.evsavo.env.image.ImageHandler.bitmapToImage(imageData, 1);
        // The decoded image is scaled by scale and truncated. A scale that makes either size 0
        // makes the BufferedImage constructor throw IllegalArgumentException.
        int width = (int)(awtImage.getWidth(null) * scale);
        int height = (int)(awtImage.getHeight(null) * scale);
        java.awt.image.BufferedImage uiImage = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = uiImage.createGraphics();
        g.drawImage(awtImage, 0, 0, width, height, null);
        g.dispose();
        byte[] bitmapArray = net.evsavo.env.image.ImageHandler.imageToBitmap(uiImage, nColors, 1);
        ByteArrayInputStream istream = new ByteArrayInputStream(bitmapArray);

        // The rescaled bitmap, reduced to nColors by imageToBitmap, is loaded through loadPNG and
        // set as the symbol of data set index.
        ChartDirector.DrawArea pngdraw = new ChartDirector.DrawArea();
        pngdraw.loadPNG(istream);
        scatter.getDataSet(index).setDataSymbol(pngdraw);
    }
}
