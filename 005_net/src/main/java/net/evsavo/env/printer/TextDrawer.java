/*
 * Draws one run of text in a single character style. It paints an optional background band
 * spanning the line's ascent and descent, then the string in the style's color and font, then
 * strike-through and underline lines across the run's given width. The font point size is scaled
 * by ten, and the stroke widths and line offsets below are fixed numbers in that same coordinate
 * space. Each helper that changes the stroke or color on g2d saves it and restores it afterward.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;

public class TextDrawer implements Paintable {

    private String text;

    private float x;

    private float y;

    private ElementChar elementChar;

    private String fontName;

    private ElementLine line;

    private int width;

    private float lineWidth;

    private ColorProperty background;

    private ColorProperty foreColor;

    /**
     * Private and only ever assigned false in the constructor, so the space trim in drawUnderline
     * does not run.
     */
    private boolean adjustSpacing;

    /**
     * Stroke for thin lines (underline, strike through).
     */
    private final static BasicStroke thinStroke = new BasicStroke( 10f );

    /**
     * Stroke for thick underlines.
     */
    private final static BasicStroke thickStroke = new BasicStroke( 20f );

    public TextDrawer( String fontName, ElementLine line, ElementChar elementChar, int x, int y, String text, int width, float lineWidth, ColorProperty background )
    {
        this.text = text;
        this.x = x;
        this.y = y;
        this.elementChar = elementChar;
        this.fontName = fontName;
        this.line = line;
        this.width = width;
        this.lineWidth = lineWidth;
        adjustSpacing = false;
        this.background = background;
        // Fore color is captured once here, while the underline fallback rereads elementChar's
        // fore color at paint time.
        this.foreColor = elementChar.getForeColor();
    }

    @Override
    public void paint( Graphics2D g2d ) {
        // The background goes first so the glyphs land on top of it.
        drawBackground( g2d );

        String printString = this.text;
        // Both all-caps and small-caps uppercase the whole string; small caps gets no reduced size
        // here.
        if ( elementChar.getAllCaps().getValue() || elementChar.getSmallCaps().getValue() )
            printString = text.toUpperCase();

        Font printFont = createFont();

        // Only red, green and blue are copied, so the text is drawn opaque.
        Color color = new Color( foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue() );
        float justifyWidth;
        // Decoration length comes from the width passed in, not from measuring the string.
        justifyWidth = width;

        g2d.setColor( color );
        // Default font, size and bold, italics for this paragraph.
        g2d.setFont( printFont );
        g2d.drawString( printString, x, y );

        // Strike-through is drawn before the underline. Both use the uppercased string's baseline
        // position x, y.
        drawStrikeThrough( g2d, justifyWidth );
        drawUnderline( g2d, printString, printFont, justifyWidth );
    }

    private void drawBackground( Graphics2D g2d ) {
        if ( background != null ) {
            g2d.setColor( new Color( background.getRed(), background.getGreen(), background.getBlue() ) );
            // The band runs from ascent above the baseline to descent below it. For example, with
            // y 500, ascent 120 and descent 40, it covers y 380 to 540.
            g2d.fillRect( (int) x, (int) (y - line.getAscent()), width, line.getAscent() + line.getDescent() );
        }
    }

    private void drawUnderline( Graphics2D g2d, String txText, Font printFont, float justifyWidth )  {
        // UNDER_NONE is no underline
        if ( elementChar.getUnderline().getType().getValue() != UnderlineProperty.UNDER_NONE ) {
            if ( adjustSpacing ) // adjust end point so we're not under a space
                justifyWidth -= line.getSpaceWidth();

            // An underline with no color of its own falls back to the character's fore color.
            ColorProperty underLineColor = elementChar.getUnderline().getColor().isSet() ? elementChar.getUnderline().getColor() : elementChar.getForeColor();
            Color color = new Color( underLineColor.getRed(), underLineColor.getGreen(), underLineColor.getBlue() );
            Color origDrawColor = g2d.getColor();
            g2d.setColor( color );
            Stroke saveStroke = g2d.getStroke();

            // A width of zero or less draws nothing, but color and stroke are still restored
            // below.
            if ( justifyWidth > 0 ) {
                switch ( elementChar.getUnderline().getType().getValue() ) {
                    case UnderlineProperty.UNDER_SINGLE:
                        g2d.setStroke( thinStroke );
                        // The line sits at baseline plus descent minus 28. With y 500 and descent
                        // 40 that is 512.
                        g2d.drawLine( (int) x, (int) ((y + line.getDescent()) - 28f),
                                    (int) (x + justifyWidth), (int) ((y + line.getDescent()) - 28f) );
                        break;
                    case UnderlineProperty.UNDER_DOUBLE:
                        g2d.setStroke( thinStroke );
                        g2d.drawLine( (int) x, (int) ((y + line.getDescent()) - 28f),
                                    (int) (x + justifyWidth), (int) ((y + line.getDescent()) - 28f) );
                        // The second line of a double underline lies one unit below the descent,
                        // at 541 in the same example.
                        g2d.drawLine( (int) x, (int) (y + line.getDescent() + 1f),
                                    (int) (x + justifyWidth), (int) (y + line.getDescent() + 1f) );
                        break;
                    case UnderlineProperty.UNDER_WORDS: { // underline each word, skipping the spaces
                        g2d.setStroke( thinStroke );
                        int dashLength = 0;
                        // The space width is measured once and truncated; every space then
                        // advances drawX by that amount.
                        int spaceWidth = (int) printFont.getStringBounds( " ", g2d.getFontRenderContext() ).getWidth();
                        int drawX = (int) x;

                        // Each pass skips leading spaces, measures the next word, draws a dash
                        // under it, and then moves past the word and one space. For "ab  cd", "ab"
                        // is drawn and i jumps to 3. The inner loop then skips the second space,
                        // and "cd" starts two space widths after "ab".
                        for ( int i = 0; i < txText.length(); ) {
                            while ( i < txText.length() && txText.charAt( i ) == ' ' ) {
                                i++;
                                drawX += spaceWidth;
                            }

                            // found a word in this run.
                            if ( i >= txText.length() )
                                break; // end of run and no more words

                            // No further space means the word runs to the end of the string.
                            int nTmpPos = txText.indexOf( ' ', i );
                            if ( nTmpPos == -1 )
                                nTmpPos = txText.length();

                            // Calculate the width of the word.
                            String strWord = txText.substring( i, nTmpPos );
                            dashLength = (int) printFont.getStringBounds( strWord, g2d.getFontRenderContext() ).getWidth();

                            g2d.drawLine( drawX, (int) ((y + line.getDescent()) - 28f),
                                        drawX + dashLength, (int) ((y + line.getDescent()) - 28f) );

                            // Don't increment i, that was done above.
                            drawX += dashLength + spaceWidth;
                            // The single space after the word is consumed here because drawX
                            // already added its width.
                            i = nTmpPos + 1;
                        }
                        break;
                    }
                    case UnderlineProperty.UNDER_THICK:
                        g2d.setStroke( thickStroke );
                        g2d.drawLine( (int) x, (int) ((y + line.getDescent()) - 28f),
                             (int) (x + justifyWidth), (int) ((y + line.getDescent()) - 28f) );
                        break;
                }
            }
            g2d.setColor( origDrawColor );
            g2d.setStroke( saveStroke );
        }
   }

    private void drawStrikeThrough( Graphics2D g2d, float justifyWidth  ) {
        // The thin stroke is set even when there is no strike-through, and it is restored at the
        // end either way.
        Stroke saveStroke = g2d.getStroke();
        g2d.setStroke( thinStroke );
        // strike through text, 0 is none
        if ( elementChar.getStrikeThrough().getValue() != 0 ) {
            // With y 500 and ascent 120, strikeY is 500 − 40 + 20 = 480.
            float strikeY = y - line.getAscent() / 3f + 20; // try to take in line sizes and letters without descenders
            // Values other than 1 and 2 draw nothing.
            switch ( elementChar.getStrikeThrough().getValue() ) {
                case 1: // single
                    g2d.drawLine( (int) x,
                                (int) strikeY,
                                (int) (x + justifyWidth),
                                (int) strikeY );
                    break;
                case 2: // double
                    g2d.drawLine( (int) x,
                                (int) (strikeY - 20),
                                (int) (x + justifyWidth),
                                (int) (strikeY - 20) );
                    g2d.drawLine( (int) x,
                                (int) (strikeY + 20),
                                (int) (x + justifyWidth),
                                (int) (strikeY + 20) );
                    break;
            }
        }
        g2d.setStroke( saveStroke );
    }

    /**
     * Builds a font from the name at ten times the displayed size, truncated to int. A displayed
     * size of 12 gives 120.
     */
    private Font createFont() {
        Font printFont = null;
		Map<TextAttribute, Object> fontAttributes = new HashMap<TextAttribute, Object>();
		if ( elementChar.isBold() )
			fontAttributes.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
		if ( elementChar.isItalic() )
			fontAttributes.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );

        // The font starts plain; deriveFont then applies any bold or oblique attributes, and an
        // empty map leaves it plain.
        printFont = new Font( fontName,
							  Font.PLAIN,
							  (int) ((float) elementChar.getDisplayedFontSize() * 10.0)
				).deriveFont( fontAttributes );
        return printFont;
    }

    @Override
    public String toString() {
        String ret = "";
        return "(" + x + ", " + y + ", " + text + ")";
    }
}
