/*
 * Declares the calls a layout-driven writer implements: style and border setup, writing of
 * positioned content, marks, pictures and embedded PDF elements, page and line control, and
 * low-level drawing with colors, line width, translation, rectangles and images. Geometry in the
 * drawing calls is float, while borders, colors and pixel sizes are ints.
 */
package net.evsavo.format;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.LinkedList;

import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;

/**
 * Writes the data formated as a report.
 */
public interface OutputWriter {

    int getState();

    void setStyle(DocumentLayoutBuilder style);

    void setBorders(int linewidthTop, int linewidthLeft, int linewidthBottom, int linewidthRight, int innerVert, int innerHoriz);

    /**
     * Only writeContent, writePicture, writePdf and close4 declare IOException, so implementations
     * of the drawing and page calls must deal with I/O failures themselves.
     */
    void writeContent(LinkedList scripts, ElementSection esect, ElementMark em, Rectangle rect, ElementPara epara, ElementLine eline,
                      ElementChar echar, int height, boolean tableCell, boolean reduceWidth, boolean hasLink, float charWidth) throws IOException;

    void writeMark(ElementMark em, int paraStyle, int frmStyle, int ds, String[] sds);

    void writePicture(ElementPict epict, int paraStyle, ElementLink elink, int frmStyle) throws IOException;

    /**
     * The one method here that may also throw OutputLimitationException.
     */
    void writePdf(ElementPdf elm, ElementSection esect, boolean visible) throws IOException, OutputLimitationException;

    void flush();

    void close4() throws IOException;

    void newPage();

    int measureText(ElementChar charStyle, String text);

    void moveTo(float ax, float ay);

    void endPage();

    void lineTo(float ax, float ay);

    void endLine();

    void beginGroup();

    void setLineWidth(float alinewidth);

    /**
     * Stroke color is given as separate red, green and blue ints here, and fill color the same way
     * through setFillColor.
     */
    void setColor(int ared, int agreen, int ablue);

    void setTranslation(float ax, float ay, float arotate);

    void endGroup();

    void setFillColor(int ared, int agreen, int ablue);

    void drawRect(float ax, float ay, float awidth, float aheight);

    void drawImageRect(float ax, float ay, float awidth, float aheight, int imgwidthpix, int imght, int degreesRotate);

}
