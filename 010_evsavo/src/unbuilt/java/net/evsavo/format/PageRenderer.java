package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.env.OutputLimitationException;

/**
 * Drawing surface for page-based output. It has draw methods for text, pictures, shapes, PDFs and
 * form fields, plus lower-level path methods that take float coordinates.
 */
public interface PageRenderer {
    /**
     * Links this renderer to the page output builder it works with.
     */
    public void setPageBuilder(PageOutputBuilder pageBuilder);

    public void drawBox(int x, int y, int w, int h, int x2, int y2, RgbColor color);

    public void renderLine(ArrayList<Element> beforeList, ElementSection parent, ElementMark mark, RectangleInt rect, ElementPara paraPrev, ElementLine line, ElementChar prevChar, int shadeWidth, float prevTabWidth) throws IOException, OutputLimitationException;

    public void drawMark(ElementMark mark, int dx, int y, int descent, String[] strUps);

    public void drawPict(int leftIndent, RectangleInt rect, ElementPict fld, int xRotate, ElementLink link, int x) throws IOException;

    public void drawShape(ElementShape fld, Theme theme) throws IOException;

    public void drawPdf(ElementPdf fld, ElementSection parent, boolean delayed) throws IOException, OutputLimitationException;

    public boolean isDrawing();

    public void drawText(RectangleInt rect, ElementParaProps paraProp, ElementChar fontChar, String strFont, String str, boolean fullPos, boolean drawUnderlines) throws IOException, OutputLimitationException;

    public void drawField(RectangleInt rect, String name, int maxChar, String[] list, boolean isInput, ElementChar fontChar) throws IOException, OutputLimitationException;

    public void drawCheckBox(RectangleInt rect, IElementFormCheckBox fld) throws IOException, OutputLimitationException;

    /**
     * Begins a new page.
     *
     * @throws IOException on error writing to output stream
     */
    public void beginPage() throws IOException;

    /**
     * Ends a page. At this point, the page's size should be set in the Page object - this saves it.
     *
     * @throws java.io.IOException
     * @throws net.evsavo.env.OutputLimitationException
     */
    public void endPage() throws IOException, OutputLimitationException;

    /**
     * Called when all the pages have been drawn.
     *
     * @throws java.io.IOException
     */
    public void finishOutput() throws IOException;

    /**
     * Called before a section when it is about to be drawn. This gives the Renderer a chance to setup for the section it is about to draw.
     *
     * @param pageStart First page this section will be on (0..n).
     * @param elem      The ElementSection about to be drawn.
     * @throws java.io.IOException
     */
    public void beginSection(int pageStart, ElementSection elem) throws IOException;

    /**
     * Interface members are implicitly public, so this method is as public as the others.
     */
    int getPageNumber();

    public int measureText(ElementChar fontChar, String s) throws IOException, OutputLimitationException;

    public void moveTo(float x, float y);

    public void closePath();

    public void lineTo(float x, float y);

    public void fillPath();

    public void setLineWidth(float width);

    /**
     * Set the color to use on drawing.
     *
     * @param r 0..255
     * @param g 0..255
     * @param b 0..255
     */
    public void setColor(int r, int g, int b);

    /**
     * Takes float components, unlike setColor, whose own doc gives 0..255 integers per channel.
     */
    public void setRgb(float red, float green, float blue);

    public void strokePath();

    public void newPath();

    /**
     * Takes the same integer channels as setColor.
     */
    public void setFillColor(int r, int g, int b);

    public void rectangle(float left, float top, float width, float height);

    /**
     * Draws an arc from 3 o'clock in a clockwise direction
     *
     * @param left        left of destination rectangle
     * @param top         top of destination rectangle
     * @param width       width of destination rectangle
     * @param height      height of destination rectangle
     * @param startingArc 90 right, 0 left, 180 is right - degrees, counterclockwise
     * @param clockwise   90 up, 180 down - degrees, clockwise
     */
    public void drawArc(float left, float top, float width, float height, int startingArc, int clockwise, int twip);

    public void restoreState();

}
