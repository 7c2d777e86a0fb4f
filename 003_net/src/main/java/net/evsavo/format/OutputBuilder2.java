/*
 * Declares, without implementation, the operations a page writer offers: placing laid-out lines,
 * marks, pictures, PDFs and text into rectangles, plus low-level vector drawing through path,
 * colour, line-width, clip and state-save calls. The interface holds no state of its own; a
 * builder is attached through setState, and each implementation decides how the calls map onto its
 * output.
 */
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

public interface OutputBuilder2 {
    int getDepth();

    void setState(AbstractReportBuilder state);

    void drawBorder(int anInt, int anInt1, int dx, int dy, int sides, int sidesNoRepeats, RgbColor color);

    /**
     * The line's content comes as an untyped ArrayList beside its section, paragraph, paragraph
     * mark and bounding rectangle, and the justification flags and indentLeft go straight to the
     * implementation.
     */
    void writeLine(ArrayList line, ElementSection sect, ElementMark mark, RectangleInt rect, ElementPara para, ElementLine eleLine, ElementChar paraMark, boolean pageJustify, boolean justify, boolean noRepeats, float indentLeft) throws IOException, OutputLimitationException;

    void writeMark(ElementMark ele, int prop, int val2, int x, String[] anchorsWritten);

    void writePicture(ElementPict elt, int x, ElementLink link, int y) throws IOException;

    void writePdf(ElementPdf pdf, ElementSection sect, boolean pageJustify) throws IOException, OutputLimitationException;

    boolean isEnabled();

    void writeTextBox(RectangleInt rect, String text, String bookmark, boolean pageJustify) throws IOException, OutputLimitationException;

    void writeCellText(RectangleInt rect, String text, int lineCount, String[] mark, boolean justify) throws IOException, OutputLimitationException;

    void writeBoxText(RectangleInt rect, String text, boolean close, boolean justify) throws IOException, OutputLimitationException;

    void beginGroup();

    void flushPending() throws IOException, OutputLimitationException;

    void endBlock();

    void beginSection(int type, ElementSection nextSect) throws IOException;

    /**
     * Returns an int width for str in the formatting of ch, and can throw the same I/O and
     * output-limit exceptions as the write methods, so callers that only measure must still handle
     * them.
     */
    int measureText(ElementChar ch, String str) throws IOException, OutputLimitationException;

    void moveTo(float v, float v1);

    void stroke();

    void lineTo(float v, float v1);

    void closePath();

    void fillPath();

    void setLineWidth(float width);

    /**
     * Colours here take three separate int components, unlike drawEllipse, whose colour is a
     * single int.
     */
    void setColor(int red, int green, int blue);

    void setTextSpacing(float v, float v1, float v2);

    void saveState();

    void setFillColor(int red, int green, int blue);

    void clipRect(float v, float v1, float v2, float v3);

    void drawEllipse(float x, float y, float v, float v1, int startAngle, int arcAngle, int color);
}
