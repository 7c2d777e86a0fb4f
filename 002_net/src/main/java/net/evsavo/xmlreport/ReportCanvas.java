package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.Locale;

/**
 * Canvas for drawing objects.
 */
public interface ReportCanvas {

    /**
     * Move the current point to this point.
     *
     * @param x x position.
     * @param y y position.
     */
    public void moveTo(int x, int y);

    /**
     * Draw a line from the current point to this point.
     *
     * @param x x position.
     * @param y y position.
     */
    public void lineTo(int x, int y);

    /**
     * Draw the given text at the given place.
     *
     * @param text  What to draw.
     * @param angle Angle of the text line.
     * @param x     x position.
     * @param y     y position.
     * @param align Alignment of the text.
     */
    public void drawText(String text, float angle, int x, int y, int align);

    /**
     * Set the locale the text will be in.
     *
     * @param locale The locale of the text.
     */
    public void setLocale(Locale locale);

    /**
     * Get the width of this canvas.
     *
     * @return The width of this canvas.
     */
    public int getWidth2();

    /**
     * Get the height of this canvas.
     *
     * @return The height of this canvas.
     */
    public int getHeight();

    /**
     * Return the given page.
     *
     * @param page      The page number.
     * @param cacheOnly Flag passed with the page request.
     * @return The page.
     */
    public TextMetrics getPage(int page, boolean cacheOnly) throws IOException;

    /**
     * Measure for the given width and page.
     *
     * @param width The width.
     * @param page  The page number.
     * @return The measured value.
     */
    public int measure(int width, int page) throws IOException;


}
