package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;

/**
 * Abstraction of a layout engine.
 */
public interface ReportLayoutEngine
{

    /**
     * Get the layout for the specified string and font size.
     *
     * @param text   the text to layout.
     * @param locale the locale for this string.
     * @param size   the font size to use.
     * @param style  the font style to use.
     * @return the layout.
     * @throws IOException                if there is an I/O (file read) error.
     * @throws OutputLimitationException  if there is an unrecoverable error.
     */
    public LayoutResult getLayout(String text, String locale, float size, int style) throws IOException, OutputLimitationException;

    /**
     * Get the length of the text string in points, when displayed as the specified size, style, and font.
     *
     * @param text             the text string.
     * @param size             the font size to use.
     * @param style            the font style to use.
     * @param startPositionPct the percentage through the string to start at.
     * @param workingFontName  the font to use.
     * @param cmap             embeddable or cmap fonts
     * @return the length of the string in points.
     * @throws IOException                if there is an I/O (file read) error.
     * @throws OutputLimitationException  if there is an unrecoverable error.
     */
    public float getWidth(String text, float size, int style, int startPositionPct, String workingFontName, boolean cmap) throws IOException, OutputLimitationException;

    /**
     * Create a formatter for this engine.
     *
     * @return the formatter for this engine.
     */
    public LayoutFormatter createFormatter();

   /**
    * Get the preferred font to use in place of workingFontName that
    * should have the chars of text.
    * 
    * @param workingFontName the base font.
    * @param text the text string.
    * @return the font to use.
    */
   public String getFontWithGlyphs(String workingFontName, String text);

    /**
     * Close (release) this instance.
     */
    public void close();

}
