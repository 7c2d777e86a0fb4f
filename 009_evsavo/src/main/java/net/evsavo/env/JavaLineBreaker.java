/*
 * Measures and breaks text with AWT fonts and LineBreakMeasurer. createFormatter hands out inner
 * runs that share the outer renderContext and font caches. setItems turns a run's fragments into
 * an AttributedString carrying weight, posture, family and size, and breakLine then consumes it
 * line by line. Font lookups go through a per-instance cache. Substitution warnings are logged
 * once per requested name through a static map, and glyph checks fall back to an ordered list of
 * backup fonts built in the constructor.
 */
package net.evsavo.env;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.FontAttributes;
import net.evsavo.util.StringUtils2;
import net.evsavo.xmlreport.LineState;
import net.evsavo.xmlreport.PageRenderer;
import net.evsavo.xmlreport.TextLayout2;
import net.evsavo.xmlreport.TextRunModel.CharFragment;
import net.evsavo.xmlreport.TextRunModel.Fragment;
import net.evsavo.xmlreport.TextRunModel.PlainTextRun;

import org.apache.log4j.Logger;

/**
 * Page renderer that uses the JVM's native line breaking. The constructor throws an exception where
 * Java-native linebreaking is not supported (Android).
 * 
 */
public class JavaLineBreaker implements PageRenderer {

	/**
	 * Identity transform, no antialiasing and fractional metrics. Every measurement and layout
	 * here uses this same context, so their widths agree.
	 */
	private FontRenderContext renderContext;
	private static Logger log = Logger.getLogger(JavaLineBreaker.class);
	/**
	 * Static, so it is shared by every instance. Because of it each requested font name is
	 * reported at most once until some instance calls flush.
	 */
	private static Map<String,String> fontNameCache = new HashMap<String,String>();
	/**
	 * Stays null if the reflective lookup fails, and registerFontSubstitution then only compares
	 * font names.
	 */
	private static Method registeredFontsMethod = null;
	static {
		try {
			registeredFontsMethod = Class.forName("sun.font.FontManager").getMethod("getRegisteredFonts");
		} catch (Exception err) {}
	}
	/**
	 * Keyed "name:style:size", so "Arial:1:12" holds bold Arial at 12.
	 */
	private Map<String,java.awt.Font> fontCache = new HashMap<String,java.awt.Font>();
	private java.util.List<java.awt.Font> backupFonts;
	private java.util.List<String> backupFontNames = new ArrayList<String>();
	/**
	 * Static flags, so each ignored-feature warning is logged once across all instances.
	 */
	private static boolean smallCapsWarned = false, scalingWarned = false, spacingWarned = false,
			hyphenationWarned = false;

	/** Create a line break engine that uses the native JVM line break engine.
	 */
	public JavaLineBreaker() {
		if (SystemWrapper.isAndroid())
			throw new UnsupportedOperationException("The Java line break engine is not supported on Android " +
					"(no java.awt.* support)");

		this.renderContext = new FontRenderContext(
			null,
			false,  // antialias
			true);  // useFractionalMetrics

		// A semicolon-separated list, trimmed per entry. "A; ;B" yields A and B, and an empty or
		// missing property falls back to the two default names.
		String fontNames = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
		if (fontNames != null && fontNames.length() > 0) {
			StringTokenizer sto = new StringTokenizer(fontNames, ";", false);
			while (sto.hasMoreTokens()) {
				String token = sto.nextToken().trim();
				if (token.length() > 0)
					this.backupFontNames.add(token);
			}
		} else {
			this.backupFontNames.add("MS Mincho");
			this.backupFontNames.add("Arial Unicode MS");
		}

		this.backupFonts = new ArrayList<java.awt.Font>();
		for (int ii = 0; ii < this.backupFontNames.size(); ii++) {
			String fontName = this.backupFontNames.get(ii);
			try {
				java.awt.Font font = getFont(fontName, java.awt.Font.PLAIN, 12);
				this.backupFonts.add(font);
			} catch (Exception err) {
				Diagnostics.throwIfDebug();
				// Removing the name and stepping ii back keeps backupFonts and backupFontNames
				// index-aligned, which getFontWithGlyphs relies on.
				this.backupFontNames.remove(ii);
				ii--;
				log.warn("the backup font " + fontName + " threw an exception when loading. It is not used.", err);
			}
		}
	}

	@Override
	public void flush () {
		// Clearing the backup lists makes getFontWithGlyphs return the requested font from then
		// on, and the static name map is cleared for every instance.
		fontNameCache.clear();
		this.fontCache.clear();
		this.backupFonts.clear();
		this.backupFontNames.clear();
	}

	@Override
	public TextLayout2 createFormatter() {
		return new JavaLineBreakRun();
	}
	
	@SuppressWarnings("unused")
	private class JavaLineBreakRun extends TextLayout2 {
		private AttributedString attributedText;
		private AttributedCharacterIterator charIterator;
		private LineBreakMeasurer lineMeasurer;

		public JavaLineBreakRun() {}

		@Override
		public void setItems(ArrayList<Fragment> items) {
			index = 0;
			this.items = items;
			StringBuilder sb = new StringBuilder(), sbDisplay = new StringBuilder();

			// collect the text and the display text (upper cased where requested, plain quotes)
			CharFragment lastFrag = null;
			// Display text uppercases a run when the nearest preceding CharFragment is all caps,
			// and it turns curly quotes into straight ones.
			for (Fragment frag : this.items) {
				String txt;
				if (frag instanceof CharFragment)
					lastFrag = (CharFragment)frag;
				if (!(frag instanceof PlainTextRun))
					continue;
				PlainTextRun ptr = (PlainTextRun) frag;
				txt = ptr.getText();
				sb.append(txt);
				if (lastFrag != null && lastFrag.isAllCaps())
					txt = txt.toUpperCase();
				sbDisplay.append(txt.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201c', '\"')
						.replace('\u201d', '\"'));
			}
			this.text = sb.toString();
			this.content = sbDisplay.toString();
			this.length = this.content.length();
			// With no text, no AttributedString or measurer is built.
			if (this.length == 0)
				return;

			this.attributedText = new AttributedString(this.content);
			java.util.Locale locale = null;
			CharFragment lastCf = null;
			int lastStart = 0, curStart = 0;
			for (Fragment frag : this.items) {
				if (frag instanceof PlainTextRun) {
					PlainTextRun ptr = (PlainTextRun) frag;
					curStart += ptr.getText().length();
					continue;
				}
				CharFragment cf = (CharFragment) frag;

				if (cf.isSmallCaps() && !smallCapsWarned) {
					log.warn("Small caps character formatting ignored by " +
							"Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
					smallCapsWarned = true;
				}
				if (cf.getScale() != 100 && !scalingWarned) {
					log.warn("Character scaling ignored by " +
							"Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
					scalingWarned = true;
				}
				if (cf.getSpacing() != 0 && !spacingWarned) {
					log.warn("Character spacing ignored by " +
							"Java line breaking. Set \"line.break=internal\" in your properties file to enable support");
					spacingWarned = true;
				}

				if (locale == null)
					locale = cf.getLocale();

				// Each CharFragment's attributes cover the text up to the next CharFragment. For
				// CF(bold) "Hi" CF(italic) "there", bold covers 0-2 and italic covers 2-7. Empty
				// ranges are skipped because AttributedString rejects them, and text before the
				// first CharFragment gets no attributes.
				if (lastCf != null && curStart > lastStart) {
					// commit the last attributes
					this.attributedText.addAttribute(TextAttribute.WEIGHT,
							lastCf.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR, lastStart, curStart);
					this.attributedText.addAttribute(TextAttribute.POSTURE,
							lastCf.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR, lastStart, curStart);
					String font = FontAttributes.getBaseName(lastCf.getFontName());
					registerFontSubstitution(font, null);
					this.attributedText.addAttribute(TextAttribute.FAMILY, font, lastStart, curStart);
					// The size is half the fragment's value: 24 gives 12.
					this.attributedText.addAttribute(TextAttribute.SIZE, lastCf.getFontSize() / 2.0f, lastStart, curStart);
					//other attributes (can be unsupported): SPAN, LIGATURES, EFFECT, SUPERSCRIPT...
				}

				lastCf = cf;
				lastStart = curStart;
			}

			// Commits the final fragment, which has no following CharFragment to trigger it.
			if (lastCf != null && curStart > lastStart) {
				// commit the last attributes
				this.attributedText.addAttribute(TextAttribute.WEIGHT,
						lastCf.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR, lastStart, curStart);
				this.attributedText.addAttribute(TextAttribute.POSTURE,
						lastCf.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR, lastStart, curStart);
				String font = FontAttributes.getBaseName(lastCf.getFontName());
				registerFontSubstitution(font, null);
				this.attributedText.addAttribute(TextAttribute.FAMILY, font, lastStart, curStart);
				this.attributedText.addAttribute(TextAttribute.SIZE, lastCf.getFontSize() / 2.0f, lastStart, curStart);
				//other attributes (can be unsupported): SPAN, LIGATURES, EFFECT, SUPERSCRIPT...
			}

			this.charIterator = this.attributedText.getIterator();
			// The first CharFragment's locale picks the line BreakIterator; the JVM default is
			// used when there is none.
			if (locale == null)
				locale = Locale.getDefault(); // Java line-breaking is locale aware!
			this.lineMeasurer = new LineBreakMeasurer(this.charIterator, BreakIterator.getLineInstance(locale),
					renderContext);
		}

		@Override
		protected void prepare () throws IOException, OutputLimitationException {
			throw new UnsupportedOperationException("not implemented");
		}

		@Override
		protected float measureSegment (LineState lm, CharFragment cf) throws IOException, OutputLimitationException {
			throw new UnsupportedOperationException("not implemented");
		}

		@Override
		public int getIndex() {
			// Reports 0 while no measurer exists; otherwise it reports the measurer's current
			// offset, which advances with each breakLine.
			return this.lineMeasurer != null ? this.lineMeasurer.getPosition() : 0;
		}

		@Override
		public int getLength() {
			return this.charIterator != null ? this.charIterator.getEndIndex() : 0;
		}

		@Override
		public LineState breakLine(int leftWidth, boolean forceBreak, boolean allowHyphen) {
			// The flag is set once, so hyphenation is warned about once across all instances.
			if (allowHyphen && !hyphenationWarned) {
				log.warn("Hyphenation ignored by Java line breaking. Set \"line.break=internal\" in your properties " +
						"file to enable support");
				hyphenationWarned = true;
			}
			// All AWT layout work in this class locks on TextLayout.class, so concurrent runs
			// never lay out at the same time.
			synchronized (java.awt.font.TextLayout.class) {
				java.awt.font.TextLayout lineLayout;
				// Widths arrive in twentieths, so 2400 becomes 120. With forceBreak, nextLayout
				// returns null when the whole next word does not fit; otherwise it returns at
				// least one character.
				if (forceBreak)
					lineLayout = this.lineMeasurer.nextLayout(leftWidth / 20f, this.charIterator.getEndIndex(), true);
				else
					lineLayout = this.lineMeasurer.nextLayout(leftWidth / 20f);
				// A null layout, at the end of text or when a required word does not fit, gives an
				// empty LineState.
				if (lineLayout == null)
					return new LineState();
				return new LineState(toLayoutMetrics(lineLayout));
			}
		}

		@Override
		public int measureWidth(int start, int end) {
			int width;
			// end is exclusive, so start 3 and end 8 measure chars 3 to 7. The
			// result is 20 times the advance, truncated: 36.57 becomes 731.
			if (start == end)
				return 0;
			synchronized(java.awt.font.TextLayout.class) {
				// Copies the attributes of only the requested subrange before measuring it.
				AttributedString text = new AttributedString(this.attributedText.getIterator(), start, end);
				width = (int)(new java.awt.font.TextLayout(text.getIterator(), renderContext).getAdvance() * 20.0);
			}
			return width;
		}
	}

	@Override
	public LineState getLayout(String text, String font, float size, int style) throws IOException {

		// The size is truncated, so 10.5 lays out at 10.
		java.awt.Font jfont = getFont(font, java.awt.Font.PLAIN, (int)size);
		registerFontSubstitution(font, jfont);
		LineState layout;
		synchronized (JavaLineBreaker.class) {
			layout = new LineState(toLayoutMetrics(new java.awt.font.TextLayout(text, jfont, renderContext)));
		}
		return layout;
	}

	private java.awt.Font getFont(String name, int style, int size) {
		String key = name + ':' + style + ':' + size;
		java.awt.Font font = this.fontCache.get(key);
		if (font != null)
			return font;
		font = new java.awt.Font(name, style, size);
		this.fontCache.put(key, font);
		return font;
	}

	@Override
	public float measureText(String font, float size, int requestedCharset, int style, String text, boolean trim) throws IOException {
		java.awt.Font ft = getFont(font, style, (int)size);
		registerFontSubstitution(font, ft);
		if (trim)
			text = text.trim();

		double width;
		width = ft.getStringBounds(text, this.renderContext).getWidth();
		return (float)width;
	}

	/**
	 * Reports support for any feature name.
	 */
	@Override
	public boolean hasFeature(String feat) {
		return true;
	}

	private void registerFontSubstitution(String font, java.awt.Font ft) {
		if (fontNameCache.containsKey(font))
			return;

		// The entry is stored before any checks, so a name is examined once even if the reflective
		// path fails.
		fontNameCache.put(font, ft == null ? font : ft.getFontName());
		if (ft == null)
			ft = getFont(font, java.awt.Font.PLAIN, 12);
		if (registeredFontsMethod == null) {
			// Without the reflective method, a differing actual font name is the only sign of
			// substitution.
			if (!ft.getFontName().equals(font))
				// Just report it
				log.warn("The requested font '" + font + "' does not exist on this system. Substituting " +
						"the font '" + ft.getFontName() + "'");
			return;
		}

		try {
			sun.font.Font2D[] fonts = (sun.font.Font2D[])registeredFontsMethod.invoke(null);
			for (sun.font.Font2D fnt : fonts) {
				if (fnt instanceof sun.font.CompositeFont) {
					String fntName = fnt.getFontName(java.util.Locale.getDefault());
					// Reports the family of the composite font's first slot when the resolved font
					// is a composite.
					if (fntName.equals(ft.getFontName())) {
						sun.font.CompositeFont composite = (sun.font.CompositeFont) fnt;
						sun.font.PhysicalFont slot = composite.getSlotFont(0);
						log.warn("The requested font '" + font + "' does not exist on this system. Substituting the font '" +
								slot.getFamilyName(java.util.Locale.getDefault()) + "'");
						break;
					}
				}
			}
		} catch (Exception err) {
			Diagnostics.throwIfDebug();
			// After one failure the reflective path is dropped for all later calls.
			registeredFontsMethod = null;
			log.warn("Exception calling FontManager.getRegisteredFonts()", err);
		}
	}

	@Override
	public String getFontWithGlyphs (String font, String text) {
		// With no backup fonts, the requested font is always returned.
		if (this.backupFonts.size() == 0) {
			Diagnostics.throwIfDebug();
			return font;
		}

		boolean isAscii = true;
		for (int ii = 0; ii < text.length(); ii++) {
			char c = text.charAt(ii);
			if (c <= 127 || (c & 0xff00) == 0xf000) { // we'll allow PUA as well
				continue;
			}
			isAscii = false;
			break;
		}
		if (isAscii)
			return font;

		boolean supportsFont = true;

		try {
			// does the requested font have the glyphs
			java.awt.Font fontToCheck = getFont(font, java.awt.Font.PLAIN, 12);
			// Steps by code point, so surrogate pairs are checked as one character.
			for (int ii = 0; ii < text.length(); ii += StringUtils2.charCountAt(text, ii)) {
				int code = StringUtils2.codePointAt(text, ii);
				if (code <= 127)
					continue;
				if (!fontToCheck.canDisplay(code)) {
					supportsFont = false;
					break;
				}
			}
			if (supportsFont)
				return font;

			// otherwise use the backup font that can display the most characters
			int count[] = new int[this.backupFonts.size()];
			for (int ii = 0; ii < text.length(); ii += StringUtils2.charCountAt(text, ii)) {
				int code = StringUtils2.codePointAt(text, ii);
				if (code <= 127)
					continue;
				for (int jj = 0; jj < count.length; jj++) {
					if (this.backupFonts.get(jj).canDisplay(code))
						count[jj]++;
				}
			}
			// Ties go to the earliest backup: counts 3, 5, 5 pick index 1. This relies on
			// backupFonts and backupFontNames staying index-aligned.
			int best = count[0];
			String fnt = this.backupFontNames.get(0);
			for (int ii = 1; ii < count.length; ii++) {
				if (count[ii] > best) {
					best = count[ii];
					fnt = this.backupFontNames.get(ii);
				}
			}
			return fnt;
		} catch (Exception err) {
			Diagnostics.throwIfDebug();
			// Any failure while checking glyphs falls back to the requested font.
			return font;
		}
	}

	private LineState toLayoutMetrics(java.awt.font.TextLayout layout) {
		LineState lm = new LineState();

		synchronized(java.awt.font.TextLayout.class) {
			// Copies the advance, character count, ascent, descent and leading into a fresh
			// LineState. Taking the lock here again is harmless because Java locks are reentrant.
			lm.setWidth(layout.getAdvance());
			lm.setSegments(layout.getCharacterCount());
			lm.setAscent(layout.getAscent());
			lm.setDescent(layout.getDescent());
			lm.setLeading(layout.getLeading());
		}

		return lm;
	}

}
