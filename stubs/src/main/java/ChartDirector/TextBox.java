// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * A text on the chart. Its size is that of its text in its font, measured with java.awt (the callers measure
 * labels with it), lines wrapped at the maximum width and turned by the font angle.
 */
public class TextBox extends Box {
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private String text;
    private String font;
    private double fontSize = 8;
    private double angle;
    private int maxWidth;

    TextBox(int x, int y, String text, String font, double fontSize) {
        super(x, y);
        this.text = text;
        this.font = font;
        this.fontSize = fontSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setFontStyle(String font) {
        this.font = font;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Ignored, so the colour is lost; in ChartDirector it sets the colour of the text.
     */
    public void setFontColor(int color) {
    }

    public void setFontAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Ignored; in ChartDirector it places the text within its box.
     */
    public void setAlignment(int alignment) {
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public int getWidth() {
        return width >= 0 ? width : (int) Math.ceil(measure()[0]);
    }

    @Override
    public int getHeight() {
        return height >= 0 ? height : (int) Math.ceil(measure()[1]);
    }

    private double[] measure() {
        if (text == null || text.isEmpty())
            return new double[] {0, 0};
        Font f = new Font(font == null || font.isEmpty() ? Font.SANS_SERIF : font, Font.PLAIN, 1).deriveFont((float) fontSize);
        double w = 0;
        double h = 0;
        for (String line : text.replaceAll("<\\*[^>]*\\*>", "").split("\n", -1)) {
            Rectangle2D bounds = f.getStringBounds(line, FRC);
            double lineWidth = bounds.getWidth();
            int rows = 1;
            if (maxWidth > 0 && lineWidth > maxWidth) {
                rows = (int) Math.ceil(lineWidth / maxWidth);
                lineWidth = maxWidth;
            }
            w = Math.max(w, lineWidth);
            h += rows * bounds.getHeight();
        }
        double r = Math.toRadians(angle);
        double cos = Math.abs(Math.cos(r));
        double sin = Math.abs(Math.sin(r));
        return new double[] {w * cos + h * sin, w * sin + h * cos};
    }

    /**
     * Ignored, so measure() still counts the whole text; ChartDirector cuts the text to this width
     * and line count.
     */
    public void setTruncate(int maxWidth, int maxLines) {
    }
}
