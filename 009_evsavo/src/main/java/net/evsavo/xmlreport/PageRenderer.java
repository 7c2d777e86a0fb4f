package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;

/**
 * General interface for drawing content on a surface.
 */
public interface PageRenderer {

    /**
     * Interface fields are implicitly public static final, so these three are constants.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_FIT = 1;
    public static int MODE_STRETCH = 2;

    /**
	 * Get the layout for the specified string and font size.
	 *
	 * @param text the text to lay out.
     * @param fontName the font to use.
     * @param size the font size to use.
     * @param style the font style to use.
	 *
     * @returns The layout.
	 */
	net.evsavo.xmlreport.LineState getLayout(String text, String fontName, float size, int style) throws IOException, OutputLimitationException;

    /**
     * Measure how much space a string takes.
     *
     * @param text needing to be measured.
     * @param fontSize The size in points to use to do the measurement.
     * @param style font style.
     * @param baseFont font to use to measure.
     * @param fontName      name of font to use.
     * @param isList        true if measuring for a list.
     * @exception             IOException   if an I/O exception occurs.
     * @exception                  OutputLimitationException
     */
    float measureText(final String text, final float fontSize, final int style, final int baseFont, String fontName, final boolean isList) throws IOException, OutputLimitationException;

    /**
	 * Create a formatter for this engine.
	 *
	 * @return the formatter for this engine.
	 */
	TextLayout2 createFormatter();

    /**
	 * Get the font to use in place of fontName that has the glyphs of text.
	 *
	 * @param fontName the requested font.
     * @param text     the text to show.
	 *
     * @returns The font to use.
	 */
	String getFontWithGlyphs(String fontName, String text);

    /**
     * Flush any pending buffers.
     */
	void flush();

    /**
     * Check for feature support.
     *
     * @param feauture name of the feature.
     *
     * @return Returns true if this feature is supported.
     */
    boolean hasFeature(String feauture);
	
}
