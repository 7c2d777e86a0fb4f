package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;

/**
 * The interface which all measurers that support the Evsavo engine have to implement.
 *
 */
public interface FontMeasurer {

    /**
     * Reset the measurer (ie clear any caches, warned-about font names, etc),
     * ready for a new document.
     */
    public void reset();

    /**
     * Creates and returns a paragraph formatter.
     *
     * @return Pararaph formatter.
     */
    public LineBreaker createParaFormatter();

    /**
     * Get the information about a font for use in measuring.
     *
     * @param text       Text item to measure.
     * @param fontName   Font name.
     * @param fontSize   Font size.
     * @param encoding   Font encoding.
     * @return The BoxStyle is returned with as much as possible filled in (note not the width/height).
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    public BoxStyle getFontMetrics(String text, String fontName, float fontSize, int encoding)
            throws IOException, OutputLimitationException;

    /**
     * Measure a string of character.
     *
     * @param fontName   Font name.
     * @param fontSize   Font size.
     * @param encoding   Font encoding.
     * @param styles     Font styles.
     * @param str        String to measure.
     * @param trim       true if whitespace should be trimmed off before measuring.
     * @return Width of text.
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    public float measureWidth(String fontName, float fontSize, int encoding, int styles, String str,
                              boolean trim) throws IOException, OutputLimitationException;

    /**
     * Picks a font that can show the text when fontName may lack some of its characters. The
     * result may be fontName itself. Implementations are expected to use the same fallback choice
     * as measuring, so that measured and rendered glyphs agree.
     */
    public String selectFallbackFont(String fontName, String text);
}
