package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;

/**
 * General interface for drawing content on a surface.
 */
public interface PageRenderer {

    /**
     * Interface fields are implicitly public static final, so these three are constants.
     * createSection expects one of them as its sizingMode, and other values are outside that
     * contract.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_FIT = 1;
    public static int MODE_STRETCH = 2;

    /**
	 * Create a new section.
	 *
	 * @param id the ID of the section.
     * @param idParent ID of the parent section.
     * @param availableHeight used to size the section.
     * @param sizingMode Will be one of MODE_DEFAULT, MODE_FIT or MODE_STRETCH.
	 *
     * @returns A state object for this section.
	 */
	net.evsavo.xmlreport.LineState createSection(String id, String idParent, float availableHeight, int sizingMode) throws IOException, OutputLimitationException;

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
	 * Return the current position.
	 *
	 * @return the current position.
	 */
	TextLayout2 currentPosition();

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
