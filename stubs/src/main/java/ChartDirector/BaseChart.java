// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/** A chart of a given size. Its image is blank: PNG (0), SVG (5) or PDF (7), the formats the callers ask for. */
public class BaseChart {
    private final int width;
    private final int height;
    private LegendBox legend;

    BaseChart(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBackground(int color) {
    }

    public void setAntiAlias(boolean antiAlias, int mode) {
    }

    public void setRoundedFrame(int color, int radius) {
    }

    public void setThickFrame(int thickness, int color) {
    }

    public void setOutputOptions(String options) {
    }

    public TextBox addTitle(String text) {
        return new TextBox(0, 0, text, null, 12);
    }

    /**
     * The alignment is ignored here; ChartDirector places the title by it.
     */
    public TextBox addTitle2(int alignment, String text) {
        return addTitle(text);
    }

    public TextBox addText(int x, int y, String text, String font, double fontSize) {
        return new TextBox(x, y, text, font, fontSize);
    }

    /**
     * The vertical flag is ignored here; ChartDirector lays the legend keys out in a column when
     * it is true.
     */
    public LegendBox addLegend(int x, int y, boolean vertical) {
        legend = new LegendBox(x, y);
        return legend;
    }

    public LegendBox getLegend() {
        return legend != null ? legend : addLegend(0, 0, true);
    }

    public LegendBox layoutLegend() {
        return getLegend();
    }

    // colour effects: the stand-in paints nothing, so each stands for its first colour
    public int dashLineColor(int color, int dashPattern) {
        return color;
    }

    public int gradientColor(int[] colors) {
        return first(colors);
    }

    public int linearGradientColor2(int x0, int y0, int x1, int y1, int[] colors) {
        return first(colors);
    }

    public int radialGradientColor2(int cx, int cy, int rx, int ry, int[] colors) {
        return first(colors);
    }

    public int patternColor(int[] pixels, int height) {
        return first(pixels);
    }

    private static int first(int[] colors) {
        return colors != null && colors.length > 0 ? colors[0] : Chart.Transparent;
    }

    /**
     * Always a blank image of the chart's size here, while ChartDirector renders the chart in the
     * asked format; any other format code throws in this stub.
     */
    public byte[] makeChart2(int format) {
        switch (format) {
            case 0:
                try {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB), "png", png);
                    return png.toByteArray();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            case 5:
                return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" "
                        + "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\""
                        + width + "\" height=\"" + height + "\"/>\n").getBytes(StandardCharsets.UTF_8);
            case 7:
                return blankPdf();
            default:
                throw new IllegalArgumentException("chart image format " + format + " is not made by the chart stand-in");
        }
    }

    /** One blank page of the chart's size, in points. */
    private byte[] blankPdf() {
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + width + " " + height + "]>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
