/*
 * Supplies font metrics, text widths and backup-font choice for report layout, measuring through
 * CachedFont instances kept in one per-instance cache. The constructor loads the fonts, then
 * builds two parallel lists: backup font names and their loaded fonts, which must stay
 * index-aligned because getFontWithGlyphs reads a name by the position of the font that won. The
 * inner paragraph formatter must have prepare called before buildCharWidths, which fills
 * per-character widths lazily and only once per prepare. close clears the caches, including the
 * static set of fonts already warned about, which all instances share.
 */
package pdf;

import fonts.CachedFont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.xmlreport.FormatTypes;
import net.evsavo.xmlreport.ParaFormatter;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ReportLayoutEngine;
import net.evsavo.xmlreport.TextLayout;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Font metrics and glyph lookups for the report layout.
 *
 */
public class FontGlyphService implements ReportLayoutEngine {

	// fonts already warned about for zero-width glyphs.
	private static Map warnedFonts = new HashMap();

	/**
	 * Cache handed to every CachedFont.getInstance call, so each font and size combination is
	 * loaded once per service instance.
	 */
	private Map<String, CachedFont> loadedFonts = new HashMap();

	/**
	 * Loaded backup fonts; entry n always belongs to fontNames entry n.
	 */
	private List<CachedFont> glyphFonts;
	private List<String> fontNames = new ArrayList<String>();
	private static Logger logger = Logger.getLogger(FontGlyphService.class);

	/**
	 * constructor. Loads the fonts, then the backup fonts used for missing glyphs.
	 */
	public FontGlyphService() {
		// A NoClassDefFoundError is logged and printed, then rethrown, so no service is built
		// without the font classes.
		try {
			ProcessPdf.loadFonts(1);
		} catch (NoClassDefFoundError e) {
			synchronized(this) {
				String s = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
				logger.fatal(s, e);
				System.err.println(s);
			}
			throw e;
		}

		String x = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
		// The two default backup fonts are used when the property is unset; "no", ignoring case and
		// surrounding spaces, turns backup fonts off.
		if (x==null) {
			fontNames.add("MS Mincho"); // sorry for hard-coding the name of a Japanese font here.
			fontNames.add("Arial Unicode MS"); // a font with a very large part of the Unicode set.
		} else if (!x.toLowerCase().trim().equals("no")) {
			Checks.trap();
			// Names are split on semicolons, and blank entries are skipped, so "A; ;B" yields the
			// two names A and B.
			StringTokenizer t = new StringTokenizer(x, ";", false);
			while (t.hasMoreTokens()) {
				String name = t.nextToken().trim();
				if (name.length() > 0)
					fontNames.add(name);
			}
		}

		// A backup font that fails to load is removed from fontNames, and i is stepped back so the
		// next name is not skipped; this keeps both lists index-aligned.
		glyphFonts = new ArrayList<CachedFont>();
		for (int i = 0; i<fontNames.size(); i++) {
			String name = fontNames.get(i);
			try {
				CachedFont fontInst = CachedFont.getInstance(loadedFonts, name, 12f, 4, 0);
				glyphFonts.add(fontInst);
			} catch (Exception e) { // remove backup fonts that can't be loaded.
				Checks.trap();
				fontNames.remove(i--);
				logger.warn("the backup font "+name+" threw an exception when loading. It is not used.", e);
			}
		}
	}

	@Override
	public void close() {
		// warnedFonts is static, so clearing it lets a zero-width warning appear again for a font
		// that any instance already reported.
		warnedFonts.clear();
		loadedFonts.clear();
		glyphFonts.clear();
		fontNames.clear();
	}

	@Override
	public ParaFormatter createFormatter() {
		return new ParaFormatterIText();
	}

	@Override
	public TextLayout getLayout( String text, String font, float size, int styling ) throws IOException, OutputLimitationException {

		// Ascent, descent and leading are stored as absolute values, whatever sign the font
		// reports.
		CachedFont fontInst = CachedFont.getInstance(loadedFonts, font, size, styling, 0);
		TextLayout layout = new TextLayout();
		layout.setAscent(Math.abs(fontInst.getMetric(9, size)));
		layout.setDescent(Math.abs(fontInst.getMetric(10, size)));
		layout.setLeading(Math.abs(fontInst.getMetric(11, size)));
		layout.setWidth(fontInst.getStringWidth( text, size ));
		layout.setLength(text.length());
		return layout;
	}

	@Override
	public float getWidth( String font, float size, int styling, int underline, String text, boolean useOnlyPrintable ) throws IOException, OutputLimitationException {
		CachedFont fontInst = CachedFont.getInstance(loadedFonts, font, size, styling, underline);
		// With useOnlyPrintable, leading and trailing whitespace is left out of the width.
		if (useOnlyPrintable) text = text.trim();
		return fontInst.getStringWidth(text, size);
	}

	/**
	 * returns a String for font. For instance, if font is English, and text is Japanese, then this function might return "MS Mincho"
	 */
	@Override
	public String getFontWithGlyphs(String font, String text) {
		// With no usable backup fonts, the requested font is returned unchanged.
		if (glyphFonts.size()==0) {
			Checks.trap();
			return font;
		}

		boolean asciiOnly = true;
		for (int k=0; k<text.length(); k++) {
			// Characters above 0x7F count as non-ASCII unless their high byte is 0xF0, so text
			// made only of ASCII and 0xF000-0xF0FF characters skips every glyph lookup.
			if (text.charAt(k)>'\u007f' && (text.charAt(k)&0xFF00)!=0xF000) {
				asciiOnly = false;
				break;
			}
		}
		if (asciiOnly) return font; // only ASCII or 0xF0xx chars, no need to check.

		boolean canUseFont = true;
		// if the font has all the glyphs use it, else use the backup font with the most matches
		try {
			CachedFont fontInst = CachedFont.getInstance(loadedFonts, font, 12f, 4, 0);
			for (int k=0; k<text.length(); k++) {
				// Here 0xF0xx characters are checked like any other non-ASCII character, so one of
				// them that the font lacks also forces a backup font.
				if (text.charAt(k)>'\u007f' && !fontInst.charExists(text.charAt(k))) {
					canUseFont = false;
					break;
				}
			}
			if (canUseFont) return font;
			// Counts, for each backup font, how many non-ASCII characters of the text it can draw;
			// a character repeated three times counts three times.
			int[] gotOne = new int[glyphFonts.size()];
			for (int k=0; k<text.length(); k++) {
				if (text.charAt(k)>'\u007f') {
					for (int n=0; n<gotOne.length; n++) {
						if (glyphFonts.get(n).charExists(text.charAt(k))) {
							gotOne[n]++;
						}
					}
				}
			}
			int bestNumber = gotOne[0];
			String bestName = fontNames.get(0);
			// Only a strictly larger count replaces the leader, so ties go to the earlier backup
			// font; counts [3, 5, 5] pick the second name.
			for (int n=1; n<gotOne.length; n++) {
				if (gotOne[n]>bestNumber) {
					bestNumber = gotOne[n];
					bestName = fontNames.get(n);
				}
			}
			return bestName;
		} catch (Exception ugh) {
			Checks.trap();
			return font;
		}
	}
	// paragraph formatter that measures the characters with the loaded fonts.
	private  class ParaFormatterIText  extends ParaFormatter {

		@Override
		public void prepare(ArrayList list) {
			// Resets the formatter for a new item list and drops old widths, so the next
			// buildCharWidths call measures again.
			position = 0;
			items = list;
			StringBuilder raw = new StringBuilder();
			StringBuilder plain = new StringBuilder();
			for (FormatTypes.Base item : (ArrayList<FormatTypes.Base>) items) {
				if (!(item instanceof FormatTypes.Text))
					continue;
				String txt = ((FormatTypes.Text)item).getText();
				raw.append(txt);
				for (int k=0; k<txt.length(); k++) {
					char c = txt.charAt(k);
					// chars in the 0xF000-0xF0FF range are reduced to their low byte
					if ((c&0xFF00)==0xF000)
						plain.append((char)(c&0xFF));
					else
						plain.append(c);
				}
			}
			rawText = raw.toString();
			plainText = plain.toString();
			// Each character maps to one character, so length also equals the length of rawText.
			length = plain.length();
			charWidths = null;
		}

		@Override
		protected void buildCharWidths() throws IOException, OutputLimitationException {
			if (charWidths!=null) return;

			// Expects a Format item before the first Text item, since format is used as soon as
			// the first character is reached.
			charWidths = new float[length];
			FormatTypes.Format format = null;
			FormatTypes.Format lastFormat = null;
			int formatEnd = 0;
			int itemPos = 0;
			boolean needFontSetup = true;
			CachedFont fontInst = null;
			CachedFont fontNegativeParens = null;
			float size = 0f;
			float size2 = 0f;
			float decimals = 0f;
			float customWidth = 0f;
			int formatPos = 0;
			float endWidth = 0f;

			for (int k=0; k<length; k++) {
				// get to the correct element
				while (true) {
					// Reads items until the Text runs read so far cover index k; a Format met on
					// the way becomes the current format and forces font setup.
					if (formatEnd>k || itemPos>=items.size())
						break;
					FormatTypes.Base item = (FormatTypes.Base)items.get(itemPos++);
					if (item instanceof FormatTypes.Format) {
						lastFormat = format;
						format = (FormatTypes.Format)item;
						needFontSetup = true;
					} else {// is Text
						String txt = ((FormatTypes.Text)item).getText();
						formatEnd += txt.length();
					}
				}
				// do the setup if we need to.
				if (needFontSetup) {
					boolean needNewFont = true;
					if (fontInst!=null && lastFormat!=null) {
						// The font is kept when pattern and both digit values match, and small
						// caps is either off now or was already on; then formatPos and endWidth
						// carry over and measuring continues as one run.
						if (format.getPattern().equals(lastFormat.getPattern()) &&
							(!format.getNegativeParens() || lastFormat.getNegativeParens()) &&
							format.getMinDigits()==lastFormat.getMinDigits() &&
							format.getMaxDigits()==lastFormat.getMaxDigits()) {
							needNewFont = false;
						}
					}
					if (needNewFont) {
						int basicStyles = 0;
						if (format.getDefault())
							basicStyles = basicStyles | 1;
						if (format.getGrouping())
							basicStyles = basicStyles | 2;
						// assure the size is set
						size = format.getMinDigits();
						// The size value is halved, so a value of 24 gives a 12-point font.
						size = size/2f;
						fontInst = CachedFont.getInstance(loadedFonts, format.getPattern(), size, format.getMaxDigits(), basicStyles);
						if (!format.getNegativeParens()) {
							size2 = size;
							fontNegativeParens = null;
						} else {
							// Small-caps formats also load a reduced-size font, used to measure
							// lowercase letters as capitals.
							size2 = ElementChar.reduceFontSizeForSmallCaps(format.getMinDigits()) / 2f;
							fontNegativeParens = CachedFont.getInstance(loadedFonts, format.getPattern(), size2, format.getMaxDigits(), basicStyles);
						}
						formatPos = k;
						endWidth = 0f;
					}
					// For example, a decimals value of 100 gives a factor of 1.0, and a width
					// value of 40 adds 2.0 to each character.
					decimals = format.getDecimals() / 100f; // a % value
					customWidth = format.getWidth() / 20f;
					needFontSetup = false;
				}


				float width = 0f;
				boolean fontInstZeroWidthLocal = false;
				char c = plainText.charAt(k);
				if (Character.isLetterOrDigit(c)) {
					// A letter or digit with no positive width is given the width of two spaces,
					// and each pattern is warned about once across all instances.
					width = fontInst.getCharWidth(c, size);
					if (width<=0 ) {
						fontInstZeroWidthLocal = true;
						width = endWidth+fontInst.getCharWidth(' ', size)*2;
						if (!warnedFonts.containsKey(format.getPattern())) {
							warnedFonts.put(format.getPattern(), format.getPattern());
                            logger.warn("font " + format.getPattern() + " returns zero width for some glyphs. Using 2x width of space for those glyphs");
						}
					}
				}
				if (!fontInstZeroWidthLocal) {
					if (format.getNegativeParens() && Character.isLowerCase(c)) {
						// display as small capitals.
						width = endWidth + fontNegativeParens.getCharWidth(Character.toUpperCase(c), size2);
					} else {
						// process the entire string in fontInst.
						width = fontInst.getStringWidth(plainText.substring(formatPos, k+1), size);
					}
				}
				float width2 = width - endWidth;
				// A character that adds no width keeps zero and does not get the custom spacing.
				if (width2 == 0f) {
					charWidths[k] = 0f;
				} else {
					charWidths[k] = (width2*decimals)+customWidth;
				}
				endWidth = width;
			}

		}

		@Override
		protected float applyFormattingChange( TextLayout layout, FormatTypes.Format format ) throws IOException, OutputLimitationException {
			// Builds the font exactly as buildCharWidths does, raises the layout's ascent, descent
			// and leading to at least this font's values, and returns the width of '-' in that
			// font.
			int basicStyles = 0;
			if (format.getDefault())
				basicStyles = basicStyles | 1;
			if (format.getGrouping())
				basicStyles = basicStyles | 2;
			float size = format.getMinDigits();
			size = size/2f;
			CachedFont fontInst = CachedFont.getInstance(loadedFonts, format.getPattern(), size, format.getMaxDigits(), basicStyles);
			float ast_l = fontInst.getCharWidth('-', size);
			layout.setAscent(Math.max(layout.getAscent(), Math.abs(fontInst.getMetric(9, size))));
			layout.setDescent(Math.max(layout.getDescent(), Math.abs(fontInst.getMetric(10, size))));
			layout.setLeading(Math.max(layout.getLeading(), Math.abs(fontInst.getMetric(11, size))));
			return ast_l;
		}
	}

}
