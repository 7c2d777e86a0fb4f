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
 * The interface to a page output writer.
 */
public interface PageWriter
{
    int getHeight();

    /**
     * Set the parent writer.
     *
     * @param parent The parent writer.
     */
    void setParent(PageWriter2 parent);

    /**
     * Set the current page geometry.
     *
     * @param pageWidth
     * @param pageHeight
     * @param leftMargin
     * @param topMargin
     * @param rightMargin
     * @param bottomMargin
     * @param sectionColor
     */
    void setPageProperties(int pageWidth, int pageHeight, int leftMargin, int topMargin, int rightMargin, int bottomMargin, RgbColor sectionColor);

    /**
     * Write the line.
     *
     * @param lineBuffer     - the collected elements for a single line
     * @param elementSection - current active section
     * @param elementMark    - current active bookmark
     * @param extraRect
     * @param elementPara
     * @param elementLine
     * @param elementChar
     * @param useLineFeed
     * @param indentBullet
     * @param justify
     * @param letterSpace
     * @throws IOException
     * @throws OutputLimitationException
     */
    void writeLineBuffer(ArrayList lineBuffer, ElementSection elementSection, ElementMark elementMark, RectangleInt extraRect, ElementPara elementPara, ElementLine elementLine, ElementChar elementChar, boolean useLineFeed, boolean indentBullet, boolean justify, float letterSpace) throws IOException, OutputLimitationException;

    /* 
     * An anchor for linking to a location.
     */
    void writeBookmark(ElementMark mark, int left, int top, int right, String[] ids);

    void writePict(ElementPict pict, int indent, ElementLink link, int scale) throws IOException;

    /**
     * Like the form writers, writing a PDF may also end with OutputLimitationException, not only
     * IOException.
     */
    void writePdf(ElementPdf pdf, ElementSection section, boolean usePdf) throws IOException, OutputLimitationException;

    boolean hasForms();

    void writeTextBox(RectangleInt rect, String text, String instruction, boolean multiline) throws IOException, OutputLimitationException;

    void writeList(RectangleInt rect, String text, int item, String[] lst, boolean undo) throws IOException, OutputLimitationException;

    void writeCheckBox(RectangleInt rect, String text, boolean checked, boolean undo) throws IOException, OutputLimitationException;

    void closeDocument();

    void writeEmptyPage() throws IOException, OutputLimitationException;

    void writeNewPage();


    void setBackgroundImage(int id, ElementSection section) throws IOException;

    /**
     * The measured width is returned as an int. Measuring can itself throw
     * OutputLimitationException.
     */
    int getTextWidth(ElementChar orig, String text) throws IOException, OutputLimitationException;


    /**
     * The path methods take float coordinates, while setPageProperties and the rectangle-based
     * writers take ints. Callers convert between them.
     */
    void lineTo(float left, float bottom);

    void stroke();

    void moveTo(float left, float bottom);

    void closePath();

    void fillStroke();

    void setLineWidth(float width);

    void setRGBColorStroke(int r, int g, int b);

    void setLineDash(float dashLen, float spaceLen, float start);

    void setLineDashOff();

    void setRGBColorFill(int r, int g, int b);

    void rectangle(float left, float bottom, float width, float height);

    /**
     * The colour here is given as three ints, not as an RgbColor as in setPageProperties.
     */
    void fillBackground(float left, float bottom, float right, float top, int r, int g, int b);
}
