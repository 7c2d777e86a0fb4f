package net.evsavo.env;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.FontAttributes;
import net.evsavo.xmlreport.BoxStyle;
import net.evsavo.xmlreport.FontMeasurer;
import net.evsavo.xmlreport.LineBreaker;
import net.evsavo.xmlreport.ValueTypes;

import org.apache.log4j.Logger;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;

// ===============================================================================
// JavaTextLayoutEngine
// ===============================================================================

public class JavaTextLayoutEngine implements FontMeasurer
    {
    // --- static fields ------------------------------------------------------
    static private Logger logger = Logger.getLogger(JavaTextLayoutEngine.class);
    /**
     * Static and shared by all instances, so each requested font name is checked for substitution
     * only once per JVM. reset() clears it, after which warnings can appear again.
     */
    static private Map fontNames = new HashMap();//we only want to give one warning per missing font.

    /**
     * Looked up by reflection because FontManager is an internal JDK class. If the lookup fails,
     * this stays null and warnIfSubstituted falls back to a plain name comparison.
     */
    static private Method registeredFontsMethod = null;
    static
        {
        try
            {
            Class fontMgr = Class.forName("sun.font.FontManager");
            registeredFontsMethod = fontMgr.getMethod("getRegisteredFonts", new Class[]{});
            }
        catch (Exception e)
            {
            }
        }


    // --- defaults -----------------------------------------------------------

    private FontRenderContext fontRenderContext;
    private Map fontCache = new HashMap();
    private List fallbackFonts;
    private List fallbackFontNames = new ArrayList();

    private static boolean smallCapsWarned = false;
    private static boolean scalingWarned = false;
    private static boolean spacingWarned = false;
    private static boolean hyphenationWarned = false;

    // --- constructors -------------------------------------------------------

    public JavaTextLayoutEngine()
        {
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("The Java line break engine is not supported on Android (no java.awt.* support)");
        // Identity transform, no antialiasing, fractional metrics on, so widths are not rounded to
        // whole pixels.
        fontRenderContext = new FontRenderContext(null, false, true);

		String strFontNames = EvsavoWrapper.getProperty("check.for.glyphs.fontnames");
		// An unset or empty property gives the default list. A set property fully replaces it.
		if (strFontNames == null || strFontNames.length() <= 0)
			{
			//if this property is unset, default to these fonts.
			fallbackFontNames.add("MS Mincho");
			fallbackFontNames.add("Arial Unicode MS");
			}
		else
			{
			// Names are separated by semicolons, trimmed, and blank entries dropped; "A; ;B "
			// yields "A" and "B".
			StringTokenizer st = new StringTokenizer(strFontNames, ";", false);
			while (st.hasMoreTokens())
				{
				String strFontName = st.nextToken().trim();
				if (strFontName.length() > 0)
					fallbackFontNames.add(strFontName);
				}
			}

        fallbackFonts = new ArrayList();
        // fallbackFontNames and fallbackFonts must stay index-aligned, because selectFallbackFont
        // maps a count index back to a name.
        for (int fontIndex = 0; fontIndex < fallbackFontNames.size(); fontIndex++)
            {
            String fn = (String)fallbackFontNames.get(fontIndex);

            try
               {
                fallbackFonts.add(getFont(fn, Font.PLAIN, 12));

                }
            catch (Exception e)
                {
                //bad font - remove and move on.
                DebugTrace.trace();
                fallbackFontNames.remove(fontIndex);
                // Step back after the removal so the name that shifted into this slot is not
                // skipped.
                fontIndex--;
                logger.warn("the backup font " + fn + " threw an exception when loading. It is not used.", e);
                }
            }

        }

    /**
     * Clears the cached fonts and the fallback font lists.
     */
    @Override
    public void reset()
        {
        // The fallback lists are not refilled here, so after reset selectFallbackFont returns the
        // font passed in.
        fontNames.clear();
        fontCache.clear();
        fallbackFonts.clear();
        fallbackFontNames.clear();
        }


    // --- get functions ------------------------------------------------------

    /**
     * Get a paragraph breaker to break paragrahs into lines.
     *
     * @return The paragraph breaker.
     */
    @Override
    public LineBreaker createParaFormatter()
        {
        return new ParaFormatterJava();
        }

    /**
     * Get information about the given text in the given font.
     *
     * @param text  The text.
     * @param font  The font name.
     * @param size  The font size.
     * @return Information about the given text in the given font.
     */
    @Override
    public BoxStyle getFontMetrics(String text, String font, float size, int style)  throws IOException
        {
        // The size is truncated to whole points; 10.5 becomes 10.
        Font jfont = getFont(font, Font.PLAIN, (int)size);
        warnIfSubstituted(font, jfont);

        BoxStyle run;
        // Serialized on the class lock; toBoxStyle then takes the TextLayout.class lock inside it.
        synchronized (JavaTextLayoutEngine.class)
            {
            TextLayout tl = new TextLayout(text, jfont, fontRenderContext);
            run = new BoxStyle(toBoxStyle(tl));
            }
        return run;
        }


    private Font getFont(final String name, final int style, final int size)
    {
        // One cache entry per name, style and size; bold Arial at 12 is "Arial:1:12". The map is
        // per instance and unsynchronized.
        final String key = name + ':' + style + ':' + size;
        Font result = (Font) fontCache.get(key);
        if (result == null)
        {
            result = new Font(name, style, size);
            fontCache.put(key, result);
        }
        return result;
    }


    /**
     * Get the width of the given text.
     *
     * @param font  The font name.
     * @param size  The font size.
     * @param minWidth  Not used.
     * @param style  The font style.
     * @param text  The text.
     * @param trim  If the blanks round the text should be removed before measuring.
     * @return The width of the given text.
     */
    @Override
    public float measureWidth(String font, float size, int minWidth, int style, String text, boolean trim)  throws IOException
        {
        //**************************************************************************************************
        //if you update this, check if you should update ParaFormatterJava.measureWidth() (quite similar)
        //**************************************************************************************************
        Font jfont = getFont(font, style, (int)size);
        warnIfSubstituted(font, jfont);
        // With trim, leading and trailing blanks add no width.
        if (trim)
			text = text.trim();
        return (float)jfont.getStringBounds(text, fontRenderContext).getWidth();
        }

    /**
     * Return a font name that can be used to display the text (the font glyph set) - the font name may be the same as the one passed in.
     *
     * @param font  The font name we would normally use.
     * @param text  The text that we want to show.
     * @return The font that will display the text - may be the font passed in. If none can display it, the passed in font is returned.
     */
    @Override
    public String selectFallbackFont(String font, String text)
        {
        if (fallbackFonts.size() == 0)
            {
            DebugTrace.trace();
            //if our list of fallback fonts is empty, just return the default font.
            return font;
            }

		//first check if any of the characters are outside "old ascii" range
		boolean isAllAscii = true;
        // Characters in 0xF000-0xF0FF (Private Use Area) count as ASCII here, so text made only of
        // them keeps the requested font.
        for (int index = 0; index < text.length(); index++)
            {
            char c = text.charAt(index);
            //characters in the 0xF0xx range are not treated as non-ascii.
            if (c > 127 && (c & 0xff00) != 0xf000)
                {
                isAllAscii = false;
                break;
                }
            }
        if (isAllAscii)
        	return font;

        boolean isAllFont = true;
		try
			{
			//next check if the font can display all of the characters
            Font jfont = getFont(font, Font.PLAIN, 12);
			// Only characters above 127 are tested; plain ASCII is assumed to be displayable by
			// the requested font.
			for (int index = 0; index < text.length(); index++)
				{
				char c = text.charAt(index);
                if (c > 127 && !jfont.canDisplay(c))
					{
					isAllFont = false;
					break;
					}
				}
			if (isAllFont)
				return font;

			// count[i] is how many non-ASCII characters fallback font i can display.
			int[] count = new int[fallbackFonts.size()];
			// check text characters against our fonts and get a count.
			for (int index = 0; index < text.length(); index++)
				{
				char c = text.charAt(index);
				if (c > 127)
					{
					for (int findex = 0; findex < count.length; findex++)
						{
						Font ffont = (Font)fallbackFonts.get(findex);
						if (ffont.canDisplay(c))
							count[findex]++;
						}
					}
				}

			// now find the highest count
			int mostcount = count[0];
            String bestFont = (String)fallbackFontNames.get(0);
			// Strict ">" means a tie goes to the earlier font in the list; counts [3,5,5] pick
			// index 1. A fallback name is returned even when every count is zero.
			for (int findex = 1; findex < count.length; findex++)
				{
				if (count[findex] > mostcount)
					{
					mostcount = count[findex];
                    bestFont = (String)fallbackFontNames.get(findex);
					}
				}
			return bestFont;
			}
		catch (Exception e)
			{
			//something went wrong - return passed in font name
            DebugTrace.trace();
            // Any failure during the checks leaves the requested font in use.
            return font;
			}
        }

    /**
     * Logs at most one substitution warning per requested name.
     */
    private void warnIfSubstituted(final String name, final Font font) {
        if (fontNames.containsKey(name)) {
            //we have already warned for this name.
            return;
        }
        // The name is recorded before checking, so a name that fails the check is not checked
        // again either.
        fontNames.put(name, font == null ? name : font.getFontName());

        // With no font given, a plain 12-point instance is built only to see which font Java
        // resolves the name to.
        final Font useFont = font == null ? getFont(name, Font.PLAIN, 12) : font;
        if (registeredFontsMethod == null) {
            // Without FontManager, a resolved name that differs from the requested one is taken as
            // a substitution.
            if (!useFont.getFontName().equals(name))
                logger.warn("The requested font '" + name + "' does not exist on this system. Substituting the font '" + useFont.getFontName() + "'");
            return;
        }

        try
            {
            Font2D[] fonts;
            fonts = (Font2D[])registeredFontsMethod.invoke(null, new Object[]{});
            for (int findex = 0; findex < fonts.length; findex++)
                {
                Font2D f2d = fonts[findex];
                // A missing family resolves to a logical composite font. Its first slot names the
                // physical font actually used. No warning is logged unless a matching composite is
                // found.
                if (f2d instanceof CompositeFont)
                    {
                    CompositeFont cf = (CompositeFont)f2d;
                    if (cf.getFontName(Locale.getDefault()).equals(useFont.getFontName())) {
                        final PhysicalFont physicalFont = cf.getSlotFont(0);
                        logger.warn("The requested font '" + name + "' does not exist on this system. Substituting the font '" + physicalFont.getFamilyName(Locale.getDefault()) + "'");
                        break;
                        }
                    }
                }
            }
        catch (Exception e)
            {
            DebugTrace.trace();
            // After one failure, later calls use the name comparison instead of retrying the
            // reflective call.
            registeredFontsMethod = null;
            logger.warn("Exception calling FontManager.getRegisteredFonts()", e);
            }
    }

    /**
     * The returned value has: Advance left->right;
     * Level (character count); Margins: left=ascent; top: descent; right: leading.
     *
     * @param tl  The text layout to measure.
     * @return The metrics of the layout.
     */
    private BoxStyle toBoxStyle(final TextLayout tl) {
        BoxStyle ret = new BoxStyle();
        // Same lock as breakLine and ParaFormatterJava.measureWidth, so TextLayout work is
        // serialized across threads.
        synchronized (TextLayout.class)
            {
            ret.setOpacity(tl.getAdvance());
            ret.setLevel(tl.getCharacterCount());
            ret.setLeftMargin(tl.getAscent());
            ret.setTopMargin(tl.getDescent());
            ret.setRightMargin(tl.getLeading());
            }
        return ret;
    }

    // ===============================================================================
    // Class ParaFormatterJava
    // ===============================================================================

    /**
     * This can be used to break multiple lines in a paragraph, potentially in a non-rectangular area.
     */
    private class ParaFormatterJava extends LineBreaker
        {
        private AttributedString attributedText;
        private AttributedCharacterIterator textIterator;
        private LineBreakMeasurer lineBreaker;

        /**
         * Set the items but do not break them up.
         *
         * @param items The items to break into lines.
         */
        @Override
        public void setItems(ArrayList items)
            {
            // Each new item list restarts from the beginning.
            position = 0;
            this.items = items;

            StringBuilder sbRaw = new StringBuilder();
            StringBuilder sbText = new StringBuilder();
            ValueTypes.Format prevFormat = null;
            for (Iterator iter = this.items.iterator(); iter.hasNext();)
				{
				Object item = iter.next();
                if (item instanceof ValueTypes.Format)
                    {
                    prevFormat = (ValueTypes.Format)item;
                    continue;
                    }
                if (!(item instanceof ValueTypes.Text))
                    continue;

                // name keeps the raw text; text gets all-caps and quote replacements applied.
                String sitem = ((ValueTypes.Text)item).getText();//original
                sbRaw.append(sitem);
                if (prevFormat != null && prevFormat.isAllCaps())
					sitem = sitem.toUpperCase();
				//replace unicode characters with standard ascii equivalents in some places
				sitem = sitem.replace('\u2018', '\'');
				// Each swap replaces one char with one char, so quote replacement leaves the
				// length unchanged.
				sitem = sitem.replace('\u2019', '\'');
				sitem = sitem.replace('\u201C', '\"');
				sitem = sitem.replace('\u201D', '\"');

                sbText.append(sitem);
				}
            name = sbRaw.toString();
            text = sbText.toString();

            end = text.length();
            // Empty text leaves attributedText and lineBreaker unset, and getPosition and getEnd
            // then return 0.
            if (end == 0)
                //there is no text
                return;

            attributedText = new AttributedString(text);

            Locale locale = null;
            prevFormat = null;
            int index0 = 0;
            int index = 0;
            // Offsets come from raw item lengths. Each format item closes the run [index0, index)
            // using the format that preceded it; text before the first format gets no attributes.
            for (Iterator iter = this.items.iterator(); iter.hasNext();)
                {
                Object item = iter.next();
                if (item instanceof ValueTypes.Text)
                    {
                    index += ((ValueTypes.Text)item).getText().length();
                    continue;
                    }

                ValueTypes.Format curFormat = (ValueTypes.Format)item;
                // These warnings are static flags, so each is logged once per JVM.
                if (curFormat.isSmallCaps() && !smallCapsWarned)
                    {
                    logger.warn("Small caps character formatting ignored by Java line breaking." +
                        " Set \"line.break=internal\" in your properties file to enable support");
                    smallCapsWarned = true;
                    }

				if (curFormat.getCharScale() != 100 && !scalingWarned)
					{
					logger.warn("Character scaling ignored by Java line breaking." +
						" Set \"line.break=internal\" in your properties file to enable support");
					scalingWarned = true;
					}

				if (curFormat.getCharSpacing() != 0 && !spacingWarned)
					{
					logger.warn("Character spacing ignored by Java line breaking." +
						" Set \"line.break=internal\" in your properties file to enable support");
					spacingWarned = true;
					}

                // Line-break rules use the locale of the first format item only.
                if (locale == null)
	                locale = curFormat.getLocale();

                // Skips empty runs, such as two format items with no text between them.
                if (prevFormat != null && index > index0)
                    {
                    attributedText.addAttribute(TextAttribute.WEIGHT, (prevFormat.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR), index0, index);
                    attributedText.addAttribute(TextAttribute.POSTURE, (prevFormat.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR), index0, index);
                    String fontname = FontAttributes.getBaseName(prevFormat.getFontName());
                    warnIfSubstituted(fontname, null);
                    attributedText.addAttribute(TextAttribute.FAMILY, fontname, index0, index);

                    //the stored size is halved for the layout.
                    float size = prevFormat.getFontSize()/2F;
                    attributedText.addAttribute(TextAttribute.SIZE, size, index0, index);
                    }
                index0 = index;
                prevFormat = curFormat;
                }
            // Applies the last format to the trailing run, which no later format item closes.
            if (prevFormat != null && index > index0)
                {
                attributedText.addAttribute(TextAttribute.WEIGHT, (prevFormat.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR), index0, index);
                attributedText.addAttribute(TextAttribute.POSTURE, (prevFormat.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR), index0, index);
                String fontname = FontAttributes.getBaseName(prevFormat.getFontName());
                warnIfSubstituted(fontname, null);
                attributedText.addAttribute(TextAttribute.FAMILY, fontname, index0, index);

                //the stored size is halved for the layout.
                float size = prevFormat.getFontSize()/2F;
                attributedText.addAttribute(TextAttribute.SIZE, size, index0, index);
                }

            textIterator = attributedText.getIterator();
	        // With no format items at all, the default locale is used.
	        if (locale == null)
		        locale = Locale.getDefault();
            lineBreaker = new LineBreakMeasurer(textIterator, BreakIterator.getLineInstance(locale), fontRenderContext);
            }

        /**
         * Not supported by this engine.
         */
        @Override
        protected void measure()  throws IOException, OutputLimitationException
            {
            throw new UnsupportedOperationException("not implemented");
            }

        /**
         * Not supported by this engine.
         *
         * @param prevFmt  The previous formatting before the new one.
         * @param format The new formatting.
         * @return Never returns.
         */
        @Override
        protected float measureFormat(BoxStyle prevFmt, ValueTypes.Format format)  throws IOException, OutputLimitationException
            {
            throw new UnsupportedOperationException("not implemented");
            }

        /**
         * Get the current position;
         *
         * @return The position to continue from.
         */
        @Override
        public int getPosition()
            {
            // Position in text characters, or 0 before any non-empty text is set.
            return lineBreaker != null ? lineBreaker.getPosition() : 0;
            }

		/**
		 * Get the end of the text.
		 *
		 * @return The end of the text.
		 */
		@Override
		public int getEnd()
			{
			return textIterator != null ? textIterator.getEndIndex() : 0;
			}

        /**
         * Return the next "breaking rectangle"
         *
         * @param width  The "width" of the region - meaning different things depending on the table type.
         * @param limitToEnd  If the break should be limited to the current end.
         * @param hyphenate If soft hyphens should be used to help split words.
         * @return The "rectangle" that was broken.
         */
         @Override
         public BoxStyle breakLine(int width, boolean limitToEnd, boolean hyphenate)
             {
             if (hyphenate && !hyphenationWarned)
                {
                logger.warn("Hyphenation ignored by Java line breaking." +
                    " Set \"line.break=internal\" in your properties file to enable support");
				hyphenationWarned = true;
                }
             TextLayout tl;
             synchronized (TextLayout.class)
                 {
                 // With limitToEnd, requireNextWord is true: a word that does not fit gives a null
                 // layout rather than a split word.
                 if (limitToEnd)
                     tl = lineBreaker.nextLayout(width / 20F, textIterator.getEndIndex(), true);
                 else
                     tl = lineBreaker.nextLayout(width / 20F);
                 }
             // A null layout is reported as an empty BoxStyle rather than null.
             if (tl == null)
                 return new BoxStyle();

            return new BoxStyle(toBoxStyle(tl));
            }

        /**
         * Get the width of the given text.
         *
         * @param index  The starting character.
         * @param lastIndex  The ending character.
         * @return The "width".
         */
        @Override
        public int measureWidth(int index, int lastIndex)
            {
            // An empty range returns early, because TextLayout rejects zero-length text.
            if (index == lastIndex)
                return 0;
            int width;
            //if you update this, check if you should update JavaTextLayoutEngine.measureWidth() (quite similar)
            synchronized (TextLayout.class)
                {
                // The sub-range keeps the fonts, sizes and weights set in setItems.
                AttributedString attribs = new AttributedString(attributedText.getIterator(), index, lastIndex);
                TextLayout tl = new TextLayout(attribs.getIterator(), fontRenderContext);
        	    // Converted back to twentieths and truncated; an advance of 36.66 gives 733.
        	    width = (int)(tl.getAdvance() * 20.0);
            	}
            return width;
            }

        }


}
