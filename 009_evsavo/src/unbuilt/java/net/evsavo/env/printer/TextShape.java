/*
 * Renders one run of text from an ElementChar at a baseline point, applying its caps, bold,
 * italic, colors, run direction, right alignment, strike-through and underline. The draw method
 * paints the optional background, builds the font, rotates about the baseline start, draws the
 * text, adds strike and underline across the stored width, then rotates back. Text in the font
 * named Bar-Code 39 is instead placed one glyph at a time. Background and decorations take their
 * vertical sizes from the owning ElementLine.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;

/**
 * A shape for displaying text
 * <p/>
 * 
 */
public class TextShape implements Drawable {

	private String text; // The text to display
	private float x, y; // Coordinates of the start of its baseline
	private ElementChar element;
	private String fontName;
	/**
	 * Supplies the ascent, descent and right indent that size the background box and place the
	 * decoration lines.
	 */
	private ElementLine line;
	/**
	 * Span used for background, strike and underline; a right-aligned draw narrows it to the
	 * measured string width.
	 */
	private int width;
	private float angle;
	private ColorProperty background;
    private ColorProperty foreground;
	private boolean reduceWidth;

    /**
     * Stroke widths in the coordinate units: 10 for thin rules and strikes, 20 for the thick
     * underline.
     */
    private static final BasicStroke thinStroke = new BasicStroke(10);
    private static final BasicStroke thickStroke = new BasicStroke(20);

    /**
	 * @param fontName
	 *            The name of the font to display the text in
	 * @param line
	 *            The line the text is on.
	 * @param element
	 *            The element this belongs to.
	 * @param x
	 *            The x coordinate of the start of the text baseline
	 * @param y
	 *            The y coordinate of the start of the text baseline
	 * @param text The text to display
	 * @param width
	 *            The width of the text
	 * @param angle
	 *            The angle to display the text at
	 * @param background
	 *            The text background color
	 */
	public TextShape(String fontName, ElementLine line, ElementChar element, int x, int y, String text,
			int width, float angle, ColorProperty background) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.element = element;
		this.fontName = fontName;
		this.line = line;
		this.width = width;
		this.angle = angle;
		reduceWidth = false;
		this.background = background;
        // Element must be non-null, since its foreground color is read here and its flags are read
        // on every draw.
        this.foreground = element.getForegroundColor();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.env.printer.Drawable#draw(java.awt.Graphics2D)
	 */
	public int draw(Graphics2D g2d) {
		String drawText = this.text;
        // The background goes down first so glyphs and rules paint over it.
        fillBackground(g2d);

		// Small caps are rendered as full capitals with no size change.
		if (this.element.isAllCaps() || this.element.isSmallCaps()) {
			drawText = this.text.toUpperCase();
		}

        Font font = createFont();

		DocHeader header = element.getHeader();
        RgbColor rgbColor = foreground.resolve(header.getTheme(), null);
        g2d.setColor(new Color(rgbColor.getRed(), rgbColor.getGreen(), rgbColor.getBlue()));

        g2d.setFont(font);
		// Metrics are taken after setFont, so they measure the styled font used for alignment and
		// barcode spacing.
		FontMetrics fm = g2d.getFontMetrics();

        // The angle is in degrees and negated, so a positive angle turns the text counterclockwise
        // on a y-down device, pivoting on the baseline start.
        double a = 0 - Math.toRadians(angle);
        g2d.rotate(a, x, y);
        // The pivot is kept because x can move for right alignment, and the undo rotation must use
        // the same pivot.
        float pivotX = x;

        // Stays 0 for normal text; only the barcode path reports a width.
        int actualWidth = 0;

		// Draw the text
		if (this.fontName == null || !this.fontName.equals("Bar-Code 39")) {

            Map<TextAttribute, Object> map = new HashMap<>();

            boolean ltr = element.isLeftToRight();
            map.put(TextAttribute.RUN_DIRECTION, ltr ? TextAttribute.RUN_DIRECTION_LTR : TextAttribute.RUN_DIRECTION_RTL);

            map.put(TextAttribute.FONT, font);

            AttributedString it = new AttributedString(drawText, map);

            // right-aligned paragraph: move the text to the right edge
            if (this.element != null && this.element.getPara() != null && this.element.getPara().getParaProperties() != null
                    && this.element.getPara().getParaProperties().getAlignment() != null
                    && this.element.getPara().getParaProperties().getAlignment().getCode() == 'r') {
                // Example: width 2000 and a string 1500 wide give diff 500, so x moves right by
                // 500 and width drops to 1500, keeping strike and underline under the glyphs.
                int strWidth = fm.stringWidth(drawText);
                int diff = width - strWidth;
                x += diff;
                width = strWidth;
            }

            g2d.drawString(it.getIterator(), x, y);
            map.clear();
        }
		else
		{
			// Each advance is the char width divided by 1.75 and truncated, so a glyph 175 wide
			// moves the next one by 100.
			int charSpace = 0;
			for (int i=0; i<drawText.length(); i++)
			{
				g2d.drawString(drawText.substring(i, i+1), x + charSpace, y);
				int cw = fm.charWidth(drawText.charAt(i));
				charSpace += (int)(cw / 1.75);
			}
            // Strike and underline below still use the stored width, not this total.
            actualWidth = charSpace;
        }

		// Apply strike-through
        drawStrike(g2d, width);

		// Apply underline
        drawUnderline(g2d, drawText, font, width);

        // Undoing the rotation about the same pivot lets later shapes draw unrotated.
        g2d.rotate(0 - a, pivotX, y);

        return actualWidth;
	}

    private void fillBackground(Graphics2D g2d) {
        // The box spans from the line's maximum ascent above the baseline to its descent below, so
        // runs on one line share a box height.
        if (background != null) {
            DocHeader header = element.getHeader();
            RgbColor rgbColor = background.resolve(header.getTheme(), null);
            g2d.setColor(new Color(rgbColor.getRed(), rgbColor.getGreen(), rgbColor.getBlue()));
            g2d.fillRect((int) x, (int) (y - line.getMaxAscent()), width,
                     line.getMaxAscent() + line.getDescent());
        }
    }

    private void drawUnderline(Graphics2D g2d, String drawText, Font font, float width) {
        // Type 0 means no underline; codes other than 11 to 14 swap color and stroke in and out
        // but draw nothing.
        if (element.getUnderline().getType() != 0) {
            if (reduceWidth) {
                width -= (float) line.getRightIndent();
            }

            // Color falls back from the underline's own color to the element color, then to black,
            // so prop is never null when resolved.
            ColorProperty prop = element.getUnderline().getColor();
            if (prop == null) {
                prop = element.getColor();
            }
            if (prop == null) {
                prop = new ColorProperty(RgbColor.BLACK);
            }
            // The ancestor from getParentOfType(0) must be a Document, or this cast throws.
            DocHeader header = ((Document) element.getParentOfType(0)).getHeader();
            RgbColor rgbColor = prop.resolve(header.getTheme(), null);
            Color underlineColor = new Color(rgbColor.getRed(), rgbColor.getGreen(), rgbColor.getBlue());

            // Color and stroke are saved here and restored below, leaving the graphics state as it
            // was.
            Color oldColor = g2d.getColor();
            g2d.setColor(underlineColor);

            Stroke oldStroke = g2d.getStroke();
            // A zero or negative width skips drawing but still restores color and stroke.
            if (width > 0) {
                switch (element.getUnderline().getType()) {
                case 11: // two thin lines
                    g2d.setStroke(thinStroke);
                    // The single rule sits at descent minus 28 below the baseline, e.g. descent 60
                    // gives y + 32; the second line of type 11 sits at descent plus 1.
                    g2d.drawLine((int) x, (int) (y + line.getDescent() - 20 - 8),
                     (int) (x + width), (int) (y + line.getDescent() - 20 - 8));
                    g2d.drawLine((int) x, (int) (y + line.getDescent() + 1), (int) (x + width),
                               (int) (y + line.getDescent() + 1));
                    break;
                case 12: // one thin line
                    g2d.setStroke(thinStroke);
                    g2d.drawLine((int) x, (int) (y + line.getDescent() - 20 - 8),
                     (int) (x + width), (int) (y + line.getDescent() - 20 - 8));
                    break;
                case 13: // one thick line
                    g2d.setStroke(thickStroke);
                    g2d.drawLine((int) x, (int) (y + line.getDescent() - 20 - 8),
                     (int) (x + width), (int) (y + line.getDescent() - 20 - 8));
                    break;
                case 14: // words only
                    g2d.setStroke(thinStroke);
                    // For "  ab cd", two leading spaces advance currentPos by two space widths,
                    // "ab" is underlined, currentPos moves past it and one space, then "cd" is
                    // underlined.
                    int space = 0;
                    FontRenderContext ctxSpace = g2d.getFontRenderContext();
                    int spaceWidth = (int) font.getStringBounds(" ", ctxSpace).getWidth();
                    int currentPos = (int) x;
                    for (int i = 0; i < drawText.length();) {
                        while ((i < drawText.length()) && (drawText.charAt(i) == ' ')) {
                            // don't underline initial spaces
                            i++;
                            currentPos += spaceWidth;
                        }
                        if (i >= drawText.length()) {
                            break;
                        }
                        int i2 = drawText.indexOf(' ', i);
                        if (i2 == -1) {
                            i2 = drawText.length();
                        }
                        // work out where word currentPos is...
                        FontRenderContext ctxWord = g2d.getFontRenderContext();
                        String word = drawText.substring(i, i2);
                        int wordWidth = (int) font.getStringBounds(word, ctxWord).getWidth();

                        g2d.drawLine(currentPos, (int) (y + line.getDescent() - 20 - 8),
                                 currentPos + wordWidth, (int) (y + line.getDescent() - 20 - 8));
                        currentPos += wordWidth + spaceWidth;
                        // Steps over the single space at i2; further spaces are consumed by the
                        // inner loop, and i past the end stops the loop.
                        i = i2 + 1;
                    }
                    break;
                default:
                    break;
                }
            }
            g2d.setColor(oldColor);
            g2d.setStroke(oldStroke);
        }
    }

    private void drawStrike(Graphics2D g2d, float width) {
        // The thin stroke is set before the type check and restored after; the color is untouched,
        // so strikes use the text color.
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(thinStroke);
        if (element.getStrikeType() != 0) {
            // Ascent 300 gives ycentre y - 80; the double strike draws 20 either side of that.
            float ycentre = y - (line.getAscent() / 3.0F) + 20;
            switch (element.getStrikeType()) {
            case 1: // single
                g2d.drawLine((int) x, (int) ycentre, (int) (x + width), (int) ycentre);
                break;
            case 2: // double
                g2d.drawLine((int) x, (int) (ycentre - 20), (int) (x + width), (int) (ycentre - 20));
                g2d.drawLine((int) x, (int) (ycentre + 20), (int) (x + width), (int) (ycentre + 20));
                break;
            default:
                break;
            }
        }
        g2d.setStroke(oldStroke);
    }

    private Font createFont() {
        Map<TextAttribute, Object> map = new HashMap<>();
        if (element.isBold()) {
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (element.isItalic()) {
            map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        // Size is multiplied by 10 and truncated, so 12 becomes 120; a null fontName yields the
        // default family, and bold and italic are applied by deriveFont.
        return new Font(fontName, 0, (int) ((float) element.getFontSize() * 10.0)).deriveFont(map);
    }

    @Override
	public String toString() {
		String ans = "";

		// Debug form shows the baseline point and text, e.g. (100.0, 200.0, Total).
		ans = "(" + this.x + ", " + this.y + ", " + this.text + ")";

		return ans;
	}

}
