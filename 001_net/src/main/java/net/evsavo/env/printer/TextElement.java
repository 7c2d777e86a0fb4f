/*
 * Renders one run of text on a printed page in a fixed order: an optional background band, then
 * the glyphs in the element's colour and font, then strike-through and underline decorations. The
 * line supplies ascent, descent and space width. The character element supplies styling, and width
 * sets how far the background and decorations reach. Decoration offsets and stroke widths are
 * fixed values in the same units as x and y.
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
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;

public class TextElement implements Drawable {
	private String text;
	private float x;
	private float y;
	private ElementChar element;
	private String fontName;
	private ElementLine line;
	private int width;
	private float lineWidth;
	private ColorProperty background;
	private ColorProperty foreColor;
	private boolean adjustSpaces;

	/**
	 * These strokes are shared by all instances; each decoration method restores the caller's
	 * stroke when it finishes.
	 */
	private final static BasicStroke THIN_STROKE = new BasicStroke(10.0f);
	private final static BasicStroke THICK_STROKE = new BasicStroke(20.0f);

	public TextElement(String fontName, ElementLine line, ElementChar element, int x, int y, String text, int width, float lineWidth, ColorProperty background) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.element = element;
		this.fontName = fontName;
		this.line = line;
		this.width = width;
		this.lineWidth = lineWidth;
		this.adjustSpaces = false;
		this.background = background;
		foreColor = element.getForeColor();
	}

	@Override
	public void draw(Graphics2D g) {
		drawBackground(g);
		String actualText = text;
		// All-caps and small-caps both render as plain upper case at the full font size.
		if (element.getAllCaps().getValue() || element.getSmallCaps().getValue())
			actualText = text.toUpperCase();

		Font font = createFont();

		Color color = new Color(foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue());
		
		float actualWidth = width;

		g.setColor(color);

		g.setFont(font);
		g.drawString(actualText, x, y);

		drawStrikeThrough(g, actualWidth);

		drawUnderline(g, actualText, font, actualWidth);
	}

	private void drawBackground(Graphics2D g) {
		if (background != null) {
			g.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue()));
			// The band runs from ascent above the baseline to descent below it, so it covers the
			// full line height across width.
			g.fillRect((int) x, (int) (y - line.getAscent()), width, line.getAscent() + line.getDescent());
		}
	}

	private void drawUnderline(Graphics2D g, String text, Font font, float width) {
		// underline types: 0 none, 1 solid, 2 double, 3 words only, 4 thick
		if (element.getUnderline().getType().getValue() != 0) {

			if (adjustSpaces)
				width -= line.getSpaceWidth();

			// An unset underline colour falls back to the text's fore colour.
			ColorProperty ulColor = element.getUnderline().getColor().isSet()
			                        ? element.getUnderline().getColor()
			                        : element.getForeColor();
			Color color = new Color(ulColor.getRed(), ulColor.getGreen(), ulColor.getBlue());
			Color oldColor = g.getColor();
			g.setColor(color);

			Stroke stroke = g.getStroke();

			// A width of zero or less draws nothing, but the colour and stroke are still restored
			// below.
			if (width > 0) {
				int wordWidth;
				switch (element.getUnderline().getType().getValue()) {
					case 4 :
						g.setStroke(THICK_STROKE);
						g.drawLine((int) x, (int) (y + line.getDescent() - 28), (int) (x + width), (int) (y + line.getDescent() - 28));
						break;
					case 1 :
						g.setStroke(THIN_STROKE);
						g.drawLine((int) x, (int) (y + line.getDescent() - 28), (int) (x + width), (int) (y + line.getDescent() - 28));
						break;
					case 2 :
						g.setStroke(THIN_STROKE);
						g.drawLine((int) x, (int) (y + line.getDescent() - 28), (int) (x + width), (int) (y + line.getDescent() - 28));
						g.drawLine((int) x, (int) (y + line.getDescent() + 1), (int) (x + width), (int) (y + line.getDescent() + 1));
						break;
					case 3 :
						g.setStroke(THIN_STROKE);
						int index = 0;

						// Words-only mode walks the string and advances posX one space width per
						// space, drawing one segment per word at its measured width. For "ab  c"
						// it underlines "ab", advances past both spaces, then underlines "c".
						int spaceWidth = (int) font.getStringBounds(" ", g.getFontRenderContext()).getWidth();
						int posX = (int) x;

						while (index < text.length()) {
							while (index < text.length() && (text.charAt(index) == 0x20)) {
								index++;
								posX += spaceWidth;
							}

							if (index >= text.length())
								break;

							int index2 = text.indexOf(0x20, index);

							if (index2 == -1)
								index2 = text.length();

							wordWidth = (int) font.getStringBounds(text.substring(index, index2), g.getFontRenderContext()).getWidth();
							g.drawLine(posX, (int) (y + line.getDescent() - 28), (int) (posX + wordWidth), (int) (y + line.getDescent() - 28));
							posX += wordWidth + spaceWidth;
							index = index2 + 1;
						}
				}
			}
			g.setColor(oldColor);
			g.setStroke(stroke);
		}
	}

	private void drawStrikeThrough(Graphics2D g, float width) {
		Stroke oldStroke = g.getStroke();

		g.setStroke(THIN_STROKE);
		// strike-through types: 0 none, 1 single, 2 double
		if (element.getStrikeThrough().getValue() != 0) {
			// strikeY is a third of the ascent above the baseline, shifted 20 units down. With y
			// 1000 and ascent 300, strikeY is 920, and the double lines fall at 900 and 940.
			float strikeY = y - line.getAscent() / 3.0f + 20;
			switch (element.getStrikeThrough().getValue()) {
				case 1 :
					g.drawLine((int) x, (int) (strikeY), (int) (x + width), (int) (strikeY));
					break;
				case 2 :
					g.drawLine((int) x, (int) (strikeY - 20), (int) (x + width), (int) (strikeY - 20));
					g.drawLine((int) x, (int) (strikeY + 20), (int) (x + width), (int) (strikeY + 20));
					break;
			}
		}
		g.setStroke(oldStroke);
	}

	private Font createFont() {
		int style = Font.PLAIN;
		Map lookup = null;

		lookup = new HashMap ();

		if(element.isBold())
			lookup.put (TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

		if (element.isItalic())
			lookup.put (TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

		// Bold and italic are applied through deriveFont as weight and posture attributes. The
		// size is the displayed font size times 10, truncated, so 12 gives 120.
		Font font = new Font(fontName, style, (int) ((float)element.getDisplayedFontSize() * 10D));
		return font.deriveFont(lookup);
	}

	public String toString() {
		String s = "";
		return "(" + x + ", " + y + ", " + text + ")";
	}
}
