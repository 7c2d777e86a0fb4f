package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementLine;
import net.evsavo.document.RgbColor;

/**
 * One run of text in a single character format, drawn at a baseline point with its background,
 * strikethrough and underline. Units are twentieths of a point, so the strokes of 10 and 20 are
 * half a point and one point wide.
 */
public class TextLine implements Drawable
{
    // Vertical offset of the underline above the bottom of the descent
    private static final int avgUnderlineY = 28;

    // The x,y point to draw the line at
    private float x, y;

    // The text to draw
    private String text;

    // The character formatting of this text
    private ElementChar charFormat;

    // The name of the font (e.g., Arial, Courier New)
    private String fontName;

    // The line that this text appears on
    private ElementLine line;

    // The width of the text
    private int width;

    // The extra amount of space in this line
    private float extra;

    // The background color
    private RgbColor background;

    // The text color
    private RgbColor foreColor;

    // TRUE if we should adjust the spaces and false if we should not
    private boolean adjustSpaces;

    // Draw a thin line used by the underline and strikethrough
    private static final BasicStroke thinStroke = new BasicStroke(10.0f);

    // Draw a thick line used by the underline
    private static final BasicStroke thickStroke = new BasicStroke(20.0f);

    /**
     * y is the baseline. The text color is read once here, while the underline color is read at
     * draw time.
     */
    public TextLine(String fontName, ElementLine line, ElementChar charFormat, int x, int y, String text, int width,
                    float extra, RgbColor background)
    {
        this.text = text;
        this.x = x;
        this.y = y;
        this.charFormat = charFormat;
        this.fontName = fontName;
        this.line = line;
        this.width = width;
        this.extra = extra;
        this.adjustSpaces = false;
        this.background = background;

        foreColor = charFormat.getForeColor().getValue();
    }

    public void draw(Graphics2D d)
    {
        // The background goes first so the text and lines are painted over it.
        drawBackground(d);

        String displayedText = text;

        // Small caps are rendered as full capitals at the same size.
        if (charFormat.getAllCaps().getValue() || charFormat.getSmallCaps().getValue())
        {
            displayedText = text.toUpperCase();
        }

        // Create the font and set the color
        Font font = createFont();
        Color color = new Color(foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue());

        // Decorations span the stored run width, not the measured width of displayedText.
        float strokeWidth = width;

        d.setColor(color);
        d.setFont(font);

        d.drawString(displayedText, x, y);

        drawStrikeThrough(d, strokeWidth);

        drawUnderline(d, displayedText, font, strokeWidth);
    }

    /**
     * Draw the background color behind the text
     * @param d  Place to draw the background color
     */
    private void drawBackground(Graphics2D d)
    {
        if (background != null)
        {
            d.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue()));
            // This fills from the top of the ascent to the bottom of the descent. With y 1000,
            // ascent 200 and descent 60, it starts at 800 and is 260 high.
            d.fillRect((int)x, (int)(y - line.getAscent()), width, line.getAscent() + line.getDescent());
        }
    }

    /**
     * Draw the underline
     * @param d             Place to draw the underline
     * @param displayedText The text to display (after running through any all caps or small caps)
     * @param font          The current font
     * @param strokeWidth   The width of the text
     */
    private void drawUnderline(Graphics2D d, String displayedText, Font font, float strokeWidth)
    {
        // The styles are 1 single, 2 double, 3 words only and 4 heavy. Other non-zero values draw
        // nothing, but color and stroke are still restored.
        if (charFormat.getUnderline().getValue() != 0)
        {
            // When adjusting spaces, leave the width of one space out of the underline
            if (adjustSpaces)
            {
                strokeWidth -= line.getSpaceWidth();
            }

            // Falls back to the text color when no underline color is set.
            RgbColor underlineColor = (charFormat.getUnderColor().isSet()) ?
                                        charFormat.getUnderColor().getValue() : charFormat.getForeColor().getValue();
            Color color = new Color(underlineColor.getRed(), underlineColor.getGreen(), underlineColor.getBlue());

            // Set the color of the underline
            Color prevColor = d.getColor();

            d.setColor(color);

            Stroke prevStroke = d.getStroke();

            // A zero or negative width skips drawing.
            if (strokeWidth > 0.0)
            {
                switch (charFormat.getUnderline().getValue())
                {
                    case 1:
                        // Single underline
                        d.setStroke(thinStroke);
                        // With y 1000 and descent 60, the line is at 1032.
                        d.drawLine((int)x, (int)(y + line.getDescent() - avgUnderlineY), (int)(x + strokeWidth),
                                   (int)(y + line.getDescent() - avgUnderlineY));
                        break;
                    case 2:
                        // Double underline
                        d.setStroke(thinStroke);
                        d.drawLine((int)x, (int)(y + line.getDescent() - avgUnderlineY), (int)(x + strokeWidth),
                                   (int)(y + line.getDescent() - avgUnderlineY));
                        // The second line is at y + descent + 1, 29 units below the first: 1061 in
                        // the example above.
                        d.drawLine((int)x, (int)(y + line.getDescent() + 1), (int)(x + strokeWidth),
                                   (int)(y + line.getDescent() + 1));
                        break;
                    case 3:
                        d.setStroke(thinStroke);

                        // Draw the underline under each word only
                        int prevX = 0;
                        // The space width is measured once in the current font and truncated to
                        // int, like each word width below.
                        int spaceWidth = (int)font.getStringBounds(" ", d.getFontRenderContext()).getWidth();
                        int pos = (int)x;

                        // prevX is a character index, while pos is the horizontal drawing
                        // position.
                        while (prevX < displayedText.length())
                        {
                            // Advance over the spaces by repeatedly incrementing prevX while the char is a space
                            while (prevX < displayedText.length() && displayedText.charAt(prevX) == ' ')
                            {
                                prevX++;
                                pos += spaceWidth;
                            }

                            // If we went past the end (i.e., we hit the end before the next word), we're done
                            if (prevX >= displayedText.length())
                            {
                                break;
                            }

                            // Find the next space starting at prevX
                            int nextX = displayedText.indexOf(' ', prevX);

                            if (nextX == -1)
                            {
                                nextX = displayedText.length();
                            }

                            // Print out the underline for the current word using prevX up until nextX
                            int wordWidth = (int)font.getStringBounds(displayedText.substring(prevX, nextX),
                                                                      d.getFontRenderContext()).getWidth();

                            d.drawLine(pos, (int)(y + line.getDescent() - avgUnderlineY), pos + wordWidth,
                                       (int)(y + line.getDescent() - avgUnderlineY));
                            pos += wordWidth + spaceWidth;
                            // This skips the space that ended the word. Its width was already
                            // added to pos above.
                            prevX = nextX + 1;
                        }
                        break;
                    case 4:
                        // For the heavy underline, we just draw a single underline, but it's thicker.
                        d.setStroke(thickStroke);
                        d.drawLine((int)x, (int)(y + line.getDescent() - avgUnderlineY), (int)(x + strokeWidth),
                                   (int)(y + line.getDescent() - avgUnderlineY));
                        break;
                }
            }

            // Reset the color to the previous color
            d.setColor(prevColor);
            d.setStroke(prevStroke);
        }
    }

    /**
     * Draw the strikethrough in the line
     * @param d            The place to draw the strikethrough
     * @param strokeWidth  The width of the text
     */
    private void drawStrikeThrough(Graphics2D d, float strokeWidth)
    {
        // The stroke is restored even when nothing is drawn, so the caller's stroke is unchanged.
        Stroke prevStroke = d.getStroke();

        // Set the thin stroke and save the old stroke to set back later
        d.setStroke(thinStroke);

        if (charFormat.getStrikeThrough().getValue() != 0)
        {
            // Draw the strikethrough in the middle of the character
            float avgStrikeThroughY = y - (line.getAscent() / 3.0f) + 20.0f;

            // Values other than 1 and 2 draw nothing.
            switch (charFormat.getStrikeThrough().getValue())
            {
                case 1:
                    // Single strikethrough
                    d.drawLine((int)x, (int)avgStrikeThroughY, (int)(x + strokeWidth), (int)avgStrikeThroughY);
                    break;
                case 2:
                    // Double strikethrough
                    d.drawLine((int)x, (int)(avgStrikeThroughY - 20), (int)(x + strokeWidth), (int)(avgStrikeThroughY
                                                                                                    - 20));
                    d.drawLine((int)x, (int)(avgStrikeThroughY + 20), (int)(x + strokeWidth), (int)(avgStrikeThroughY
                                                                                                    + 20));
                    break;
            }
        }

        d.setStroke(prevStroke);
    }

    /**
     * Create the Font based on the char format
     * @return The Font.
     */
    private Font createFont()
    {
        String fontName = null;
        // Charset 1 selects the second set of bold, italic and size settings
        int charset = (charFormat.getCharset().getValue() == 1) ? 1 : 0;
        Map attributes = new HashMap();

        // If the font is bold make the font bold.
        if (charFormat.getBold(charset).getValue())
        {
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }

        // If the font is italic make the font italic.
        if (charFormat.getItalic(charset).getValue())
        {
            // Oblique is requested rather than a true italic face.
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }

        // The size is multiplied by 10 and truncated, so a displayed size of 24 gives a 240-unit
        // font.
        return new Font(this.fontName, Font.PLAIN, (int)(((float)charFormat.getDisplayedFontSize(charset)) * 10.0))
            .deriveFont(attributes);
    }

    public String toString()
    {
        String s = "";

        s += "(" + x + ", " + y + ", " + text + ")";

        return s;
    }
}
