package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.OutputLimitationException;

/**
 * Output device that the laid-out document elements are drawn to.
 */
public interface DocumentRenderer
    {
    /**
     * @return the current graphics state save level.
     */
    public int getSaveLevel();


    /**
     * Applies the given report builder's state to this renderer before the drawing calls that follow.
     */
    public void setState(AbstractReportBuilder state);


    /**
     * Draw a border.
     * @param boxTop the top edge of the border.
     * @param boxRight the right edge of the border.
     * @param boxBottom the bottom edge of the border.
     * @param boxLeft the left edge of the border.
     * @param borderWidth width of the border.
     * @param borderStyle border style.
     * @param borderColor the color of the border.
     */
    public void drawBorder(int boxTop, int boxRight, int boxBottom, int boxLeft, int borderWidth, int borderStyle, RgbColor borderColor);


    /**
     * Draw a text element.
     * @param sectionElements
     * @param section - the section that defines the current page
     * @param textMark
     * @param textBounds - where the text is drawn
     * @param para
     * @param line
     * @param elem
     * @param first
     * @param last
     * @param use_hyperlinks
     * @param destination
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    void drawElement(ArrayList sectionElements, ElementSection section, ElementMark textMark, RectangleInt textBounds,
                     ElementPara para, ElementLine line, ElementChar elem, boolean first, boolean last, boolean use_hyperlinks,
                     float destination) throws IOException, OutputLimitationException;

    /** Draw a mark.
     *
     * @param mark
     * @param xView
     * @param clip
     * @param paperSize
     * @param text
     */
    public void drawMark(ElementMark mark, int xView, int clip, int paperSize, String[] text);

    /**
     * Draw a picture.
     *
     * @param pict
     * @param xView
     * @param link - a link to draw (may be null)
     * @param clip
     * @throws java.io.IOException
     */
    void drawPicture(ElementPict pict, int xView, ElementLink link, int clip) throws IOException;

    /**
     * Draw a PDF page.
     *
     * @param pdf
     * @param section - section that the page is in
     * @param clip
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    void drawPdf(ElementPdf pdf, ElementSection section, boolean clip) throws IOException, OutputLimitationException;


    /**
     * @return true if this renderer supports clipping.
     */
    boolean hasClip();

    /**
     * Output text.
     *
     * @param extents bounding box of the text
     * @param text to print
     * @param font
     * @param addHyphen true if a hyphen is added to the text
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    void drawText(RectangleInt extents, String text, String font, boolean addHyphen) throws IOException, OutputLimitationException;

    /**
     * Output text.
     *
     * @param extents bounding box of the text
     * @param text to print
     * @param type how to print the text
     * @param defaultFonts
     * @param addHyphen true if a hyphen is added to the text
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    void drawText(RectangleInt extents, String text, int type, String[] defaultFonts, boolean addHyphen) throws IOException, OutputLimitationException;

    /**
     * Output text.
     *
     * @param extents bounding box of the text
     * @param text to print
     * @param bold true if this font is bold
     * @param italic true if this font is italic
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    void drawText(RectangleInt extents, String text, boolean bold, boolean italic) throws IOException, OutputLimitationException;


    /** Set the current path as the clip path.
     */
    public void clip();

    /**
     * Write out the finished page.
     *
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    void flush() throws IOException, OutputLimitationException;

    /** Clear the saved state.
     */
    public void reset();

    /**
     * Measure the width of a character element.
     * @param ec the character element to measure
     * @param font the font to measure with
     * @return the measured width
     */
    public int measureChar(ElementChar ec, String font) throws IOException, OutputLimitationException;

    /**
     * @param x
     * @param y
     */
    public void moveTo(float x, float y);

    /**
     * Stroke the current path.
     *
     */
    public void stroke();

    /**
     * Draw a line from the current point to the specified point.
     * @param x
     * @param y
     */
    public void lineTo(float x, float y);

    /**
     * Close the current path.
     *
     */
    public void closePath();

    /**
     * Fill the current path.
     *
     */
    public void fill();

    /**
     * Set the line width.
     * @param f
     */
    public void setLineWidth(float f);

    /**
     * Set the current color.
     *
     * @param red
     * @param green
     * @param blue
     */
    public void setColor(int red, int green, int blue);

    /**
     * Set the current color.
     *
     * @param red
     * @param green
     * @param blue
     */
    public void setColor(float red, float green, float blue);

    /**
     * Belongs with the path calls. moveTo, lineTo, closePath, rect and roundRect add to the
     * current path, and stroke, fill and clip use it. Call this before building a shape that
     * should not carry earlier segments.
     */
    public void newPath();

    /**
     * Set the current color for the fill.
     *
     * @param red
     * @param green
     * @param blue
     */
    public void setFillColor(int red, int green, int blue);

    /**
     * Add a rectangular path.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    void rect(float x, float y, float width, float height);

    /**
     * Add a rounded rectangular path.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param arcWidth
     * @param arcHeight
     * @param fudge
     */
    void roundRect(float x, float y, float width, float height, int arcWidth, int arcHeight, int fudge);

    }
