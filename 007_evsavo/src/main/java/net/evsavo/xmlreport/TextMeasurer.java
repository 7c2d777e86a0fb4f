package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;

/**
 * Object for measuring text for an output device.
 */
public interface TextMeasurer {
    /**
     * Header section.
     */
    int HEADER = 0;

    /**
     * Body section.
     */
    int BODY = 1;

    /**
     * Footnote section.
     */
    int FOOTNOTE = 2;

    /**
     * Measure the width and height of a piece of text in the given font and size.
     *
     * @param str      The text to be measured.
     * @param fontname The font to measure for.
     * @param fontsize The size of text to use, in points.
     * @param fonttype The type of font.
     * @return The metrics of the text.
     * @throws IOException             on font load error
     * @throws OutputLimitationException on an output limitation
     */
    TextMetrics measureText(String str, String fontname, float fontsize, int fonttype) throws IOException, OutputLimitationException;

    /**
     * Returns the width of the string using the font specified.
     *
     * @param fontname The font to use for measuring.
     * @param size     The size of the font to use, in points.
     * @param fonttype Type of font.
     * @param style    The style of font (bold/italic).
     * @param text     The text to get the width of.
     * @param justify  True to trim the text before measuring.
     * @return Width in points.
     * @throws IOException             on font load error
     * @throws OutputLimitationException on an output limitation
     */
    float measureWidth(String fontname, float size, int fonttype, int style, String text, boolean justify) throws IOException, OutputLimitationException;

    /**
     * Creates an object used for measuring and breaking lines of text.
     *
     * @return The object to do measuring/breaking.
     */
    LineBreaker createRunMeasurer();

    /**
     * Method to pick the font to use for a run of text. It is expected the majority of text is in the given font, but for any chars
     * that font is unable to display we may need to pick a different font.
     *
     * @param fontname Font for run.
     * @param text     Text to be printed.
     * @return The font to use for the text, possibly fontname.
     */
    String pickFontForText(String fontname, String text);

    /**
     * Clear out any cached internal structures.
     */
    void clear();

    /**
     * Return true if the given font exists on this system.
     *
     * @param fontname The font to check for.
     * @return True if exists, else false.
     */
    boolean hasFont(String fontname);
}
