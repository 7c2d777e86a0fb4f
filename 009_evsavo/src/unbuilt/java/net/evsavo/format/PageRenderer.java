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
 * This handles rendering a single page.
 */
public interface PageRenderer {

    public void attachOutput(PageOutputBuilder pageOut);

    // draw a line in the given color.
    public void drawLine(int x1, int y1, int x2, int y2, int width, int style, RgbColor color);

    /**
     * writeElements, writeText, writeField, writeCheckBox, writePdf, measureText and close can
     * also throw OutputLimitationException, so callers must handle it as well as IOException.
     */
    public void writeElements(ArrayList<Element> elements, ElementSection sect, ElementMark hr, RectangleInt bodyRect, ElementPara directParaProps, ElementLine paraNum,
                              ElementChar directCharProps, int index, float yOffset) throws IOException, OutputLimitationException;

    // write a page mark.
    public void writeMark(ElementMark mark, int totalPages, int pageNum, int sectionPages, String[] seq);

    // write a picture.
    public void writePicture(int imageIndex, RectangleInt rectBounds, ElementPict pict, int offsetX,
                             ElementLink eLink, int flags) throws IOException;

    // write a shape.
    public void writeShape(ElementShape shape, Theme theme) throws IOException;

    public void writePdf(ElementPdf pdf, ElementSection sect, boolean anchor) throws IOException, OutputLimitationException;

    // true if there is anything pending in this page.
    public boolean hasPendingOutput();

    // write a line of text.
    public void writeText(RectangleInt rectBounds, ElementParaProps paraProps, ElementChar charProps, String text, String instrText, boolean anchor, boolean hyphenate) throws IOException, OutputLimitationException;

    /** Start writing a field.
     @param  rectBounds  Bounds of the field.
     @param  name        Field name.
     @param  type        Field type.
     @param  data        Field data. For a text field, this is the value, all other fields have a single value (list) saved as an array of strings.                
     @param  isMapped    If true, this is a mapped FORMFIELD that needs to be cloned afterwards.
     */
    public void writeField(RectangleInt rectBounds, String name, int type, String[] data, boolean isMapped) throws IOException, OutputLimitationException;

    /** Write a form field checkbox. */
    public void writeCheckBox(RectangleInt rectBounds, IElementFormCheckBox checkBox) throws IOException, OutputLimitationException ;

    /** End page.
     */
    public void endPage();

    /** We have reached the end of the page. Write any pending output to the file.
     */
    public void close() throws IOException, OutputLimitationException;

    /** Reset back to the blank page. Everything is initialized as expected. */
    public void reset();

    /** Write a section header/footer.
     @param  flags   Flags determining what to write.
     @param  sect    Section properties.
     */
    public void writeSection(int flags, ElementSection sect) throws IOException;

    /** Measure the length of the given string. */
    public int measureText(ElementChar charProps, String text) throws IOException, OutputLimitationException;

    /**
     * The path methods take float coordinates, while drawLine and the RectangleInt writers take
     * ints.
     */
    public void moveTo2(float m, float m1);

    public void setLineWidth2(float cx);
    public void lineTo2(float x, float y);
    public void closePath2();

    public void fillPath();
    public void strokePath();
    public void restoreState();
    public void saveState();
    /**
     * setColor and setFillColor take int components and setRgbColor takes float components, so
     * values for one form cannot be passed unchanged to the other.
     */
    public void setColor(int r, int g, int b);
    public void setRgbColor(float r, float g, float b);
    public void setFillColor(int r, int g, int b);
    public void scale(float translateX, float translateY, float scaleX /* rx */, float scaleY /* ry */);
    /**
     * drawEllipse takes its line color as one int, not as separate components like setColor.
     */
    public void drawEllipse(float x, float y, float cx, float cy, int startAngle, int sweepAngle, int lineColor);
    public int getPageIndex();
}
