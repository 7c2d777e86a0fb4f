package net.evsavo.format.printer;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.LinkedList;

import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.printer.BitmapImage;
import net.evsavo.env.printer.ImageShape;
import net.evsavo.env.printer.PolylineShape;
import net.evsavo.env.printer.PrintJob;
import net.evsavo.env.printer.PrintPage;
import net.evsavo.env.printer.PrinterException;
import net.evsavo.env.printer.RectShape;
import net.evsavo.env.printer.TextLine;
import net.evsavo.format.DocumentLayoutBuilder;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.format.OutputWriter;
import net.evsavo.xmlreport.ProcessPrinterAPI;

/**
 * Renders a report using the Printer API.
 */
public class PrinterRenderer implements OutputWriter {
    /**
     * Style used to print this document.
     */
    private PrinterOutputBuilder outputBuilder;

    /**
     * Print job used to hold each page to be printed.
     */
    private PrintJob printJob;

    /**
     * Current page being constructed.
     */
    private PrintPage page;

    /**
     * Document being processed.
     */
    private SubDocument document;

    /**
     * Page layout to use for the pages in this sub-document.
     */
    private PageLayout pageLayout;

    /**
     * Width of line to draw lines with, in twips.
     */
    private float lineWidth = 0;

    /**
     * True while in a group.
     */
    private boolean inGroup = false;

    /**
     * Dash offset passed with each line segment.
     */
    private float strokeOffset;

    /**
     * Dash length passed with each line segment.
     */
    private float strokeLength;

    /**
     * Color to output.
     */
    private Color foreColor = Color.black;

    /**
     * Current polyline(s) being built up. This may be comprised of multiple lines (or actual polylines).
     */
    private PolylineShape currentPolyline = new PolylineShape();

    /**
     * Fill color for rectangles.
     */
    private Color fillColor = Color.white;

    /**
     * Constructor.
     *
     * @param document the report being processed.
     * @param API The API being processed.
     */
    public PrinterRenderer(SubDocument document, ProcessPrinterAPI API) {
        this.document = document;
        // One job collects every page, and nothing is printed until flush.
        printJob = new PrintJob(API.getPrinter(), API.getCopies());
        // The initial layout comes from the header section in twips. setBorders can replace it
        // later.
        pageLayout = new PageLayout(
            document.getHeader().getSection().getPaperHeight().getValue(),
            document.getHeader().getSection().getPaperWidth().getValue(),
            document.getHeader().getSection().getMarginLeft().getValue(),
            document.getHeader().getSection().getMarginRight().getValue(),
            document.getHeader().getSection().getMarginTop().getValue(),
            document.getHeader().getSection().getMarginBottom().getValue());
        // A page exists from construction on, so drawing calls and getState never find page null.
        newPage();
    }

    /**
     * Return the height of the current page, in twips.
     */
    public int getState() {
        // This reports the current page height and no other state.
        return page.getHeight();
    }

    /**
     * Set (or re-set) the style (page layout).
     *
     * @param layout       the layout to manage the output file with.
     */
    public void setStyle(DocumentLayoutBuilder layout) {
        // Any builder that is not a PrinterOutputBuilder causes a ClassCastException.
        outputBuilder = (PrinterOutputBuilder) layout;
    }

    /**
     * Set (or re-set) the page paperWidth borders.
     *
     * @param paperWidth  width of the paper.
     * @param paperHeight height of the paper.
     * @param lm     left margin in twips.
     * @param rm     right margin in twips.
     * @param tm     top margin in twips
     * @param bm     bottom margin in twips
     */
    public void setBorders(int paperWidth, int paperHeight, int lm, int rm, int tm, int bm) {
        // Pages already created keep their old layout. Only pages created by newPage after this
        // call use the new one.
        pageLayout = new PageLayout(paperHeight, paperWidth, lm, rm, tm, bm);
    }

    /**
     * Write the content to the file.
     *
     * @param data      The TabData and associated tabs to output.
     * @param section
     * @param mark
     * @param bndBox    boundries to print in/on.
     * @param para
     * @param parent
     * @param character
     * @param linklen
     * @param wrappedText
     * @param isXxx
     * @param usesLeading
     * @param mlp         multiplier to modify spacing
     * @throws java.io.IOException
     */
    public void writeContent(LinkedList data, ElementSection section, ElementMark mark, Rectangle bndBox, ElementPara para, ElementLine parent, ElementChar character, int linklen, boolean wrappedText, boolean isXxx, boolean usesLeading, float mlp) throws IOException {
        if (data.isEmpty())
            return;

        // Elements are handled in order, and an ElementChar sets the style for the text that
        // follows it. Links, tabs and other element kinds draw nothing.
        for (Element elem : (LinkedList<Element>) data) {
            if (elem instanceof ElementLink || elem instanceof ElementLinkEnd)
                continue;

            if (elem instanceof ElementChar) {
                character = (ElementChar) elem;
                continue;
            }

            if (elem instanceof ElementTab)
                continue;

            if (!(elem instanceof ElementText))
                continue;

            String text = ((ElementText) elem).getText();
            // Small caps are printed as full upper case, the same as all caps.
            if (character.getAllCaps().getValue() || character.getSmallCaps().getValue())
                text = text.toUpperCase();

            // The character's charset selects which font slot is used. The name must exist in the
            // header, because the lookup result is dereferenced directly.
            String fontName = character.getFont(character.getCharset().getValue()).getValue();
            String font = document.getHeader().findFontByName(fontName).getDisplayName();
            int x = ((ElementText) elem).getXPos();
            int y = ((ElementText) elem).getYPos();
            int len = ((ElementText) elem).getWidth();
            ThemeColor bkColor = null;
            // The character's own back color takes precedence over the paragraph background. The
            // chosen color is passed to resolveAuto so an automatic foreground is resolved against
            // it.
            if (character.getBackColor().isSet())
                bkColor = character.getBackColor().getValue();
            else if (para != null && para.getProps().getBackground() != null && para.getProps().getBackground().getBackColor().isUseColor())
                bkColor = para.getProps().getBackground().getTrueBackgroundColor();
            if (bkColor != null)
                character.getForeColor().getValue().resolveAuto(bkColor);
            TextLine text2 = new TextLine(font, parent, character, x, y, text, len, mlp, bkColor);
            page.addDrawable(text2);
        }
    }

    /**
     * Write the instruction (mark) text to the file. Does nothing for the printer.
     *
     * @param mark      the instruction mark that had the text to write out.
     * @param ypos      the y position of the line on the page. If 0, is unknown.
     * @param height    height of the line on the page.
     * @param len
     * @param text      The text to write out.
     */
    public void writeMark(ElementMark mark, int ypos, int height, int len, String[] text) {
    }

    /**
     * Write the image to the file.
     *
     * @param pictData The image to output.
     * @param imageType see DocumentRenderer.bmpFORMAT_*.
     * @param link external link, or null if none.
     * @param uniqueId the index into the shape layer array of the overlay this is part of.
     * @throws IOException
     */
    public void writePicture(ElementPict pictData, int imageType, ElementLink link, int uniqueId) throws IOException {
        // The image index must be valid in the header's picture table.
        net.evsavo.document.DocumentSettings.PictData locPictData = document.getHeader().getPict(pictData.getImageIndex());
        BitmapImage bmpImage = new BitmapImage(locPictData.getData(), locPictData.getBitmapType(),
                pictData.getXPos(), pictData.getYPos(), pictData.getDisplayHeight(), pictData.getDisplayWidth() ,imageType);
        ImageShape imageShape = new ImageShape(bmpImage);
        // The image goes on the overlay layer named by uniqueId rather than the page's main
        // drawables.
        page.addDrawableToLayer(imageShape, uniqueId);
    }

    /**
     * Write the PDF to the file. Not supported for the printer.
     *
     * @param pictData The PDF to output.
     * @param section
     * @param isJdk13
     * @throws IOException
     * @throws OutputLimitationException
     */
    public void writePdf(ElementPdf pictData, ElementSection section, boolean isJdk13) throws IOException, OutputLimitationException {
        // TODO: writePdf
        return;
    }

    /**
     * Flush the writer.
     */
    public void flush() {
        try {
            // Prints the whole job at once. PrinterException is rethrown unchecked, so callers of
            // flush see no checked exception.
            printJob.print();
        } catch (PrinterException ex) {
            throw new EvsavoRuntimeException("An error occured while printing the report.", ex);
        }
        return;
    }

    /**
     * Close the file.
     *
     * @throws IOException
     */
    public void close4() throws IOException {
    }

    /**
     * Start a new page/paperWidth.
     */
    public void newPage() {
        // The new page takes whatever layout is current at this moment.
        page = new PrintPage(printJob, pageLayout);
        printJob.addPage(page);
    }

    /**
     * Get the length of the text (in this character style) in twips. For Printer, always returns 0.
     *
     * @param character The character style.
     * @param data The text to measure.
     * @return total width of the text, in twips.
     */
    public int measureText(ElementChar character, String data) {
        return 0;
    }

    /**
     * Add the current polyline to the page and start a new one.
     */
    public void endPage() {
        // Pending segments are attached to the page being ended. A fresh polyline is started so
        // later lines are not added to this page.
        page.addDrawable(currentPolyline);
        currentPolyline = new PolylineShape();
    }

    /**
     * Continue the current polyline to a location, using the current line width and color.
     *
     * @param x x val in pt * left = 0.0
     * @param y y val in pt * top = 0.0
     */
    public void moveTo(float x, float y) {
        // Points become twips by multiplying by 20. On a 15840-twip page (792 pt), y = 72 flips to
        // 720 pt and is stored as 14400 twips.
        y = flipY(y);
        currentPolyline.lineTo(x * 20, y * 20, lineWidth, foreColor, inGroup, strokeOffset, strokeLength);
    }

    // converts a y position in points to one measured from the other edge of the page
    private float flipY(float y) {
        // Page height is in twips, so dividing by 20 gives points before subtracting.
        return page.getHeight() / 20F - y;
    }

    /**
     * Move the pen of the current polyline to a location without drawing.
     *
     * @param x x val in pt * left = 0.0
     * @param y y val in pt * top = 0.0
     */
    public void lineTo(float x, float y) {
        y = flipY(y);
        currentPolyline.moveTo(x * 20, y * 20);
    }

    /**
     * End the line, closing it back to the starting point.
     */
    public void endLine() {
        // Closes back to the first point using the current width, color and dash settings.
        currentPolyline.lineTo(
                currentPolyline.getStartX(), currentPolyline.getStartY(),
                lineWidth, foreColor, inGroup, strokeOffset, strokeLength);
    }

    /**
     * Begin a group. Does nothing for the printer.
     */
    public void beginGroup() {
    }

    /**
     * Set the width of the line to be drawn or follow.
     *
     * @param width line width in points.
     */
    public void setLineWidth(float width) {
        // Stored in twips, e.g. 0.5 pt becomes 10 twips, and passed unchanged to every segment and
        // rectangle.
        lineWidth = width * 20; // convert to twips
    }

    /**
     * Set the current line color.
     *
     * @param r colour (0->255)
     * @param g colour (0->255)
     * @param b colour (0->255)
     */
    public void setColor(int r, int g, int b) {
        foreColor = new Color(r, g, b);
    }


    /**
     * Set the current translation. Not supported for the printer.
     */
    public void setTranslation(float lo, float my, float ho) {
    }

    /**
     * End the current group.
     */
    public void endGroup() {
        inGroup = false;
    }

    /**
     * Set the current fill color (remains set until set again).
     *
     * @param r colour (0->255)
     * @param g colour (0->255)
     * @param b colour (0->255)
     */
    public void setFillColor(int r, int g, int b) {
        fillColor = new Color(r, g, b);
    }


    /**
     * Draw a rectangle with the current fill color, line color and line width.
     *
     * @param height height of the rect
     * @param width  width of the rect
     * @param x      X location of the rect
     * @param y      Y location of the rect
     */
    public void drawRect(float x, float y, float width, float height) {
        float lx = x * 20;
        // The bottom edge (y + height) is flipped so the stored corner follows the flipped axis.
        // On a 792 pt page, y = 100 and height = 50 give 642 pt, i.e. 12840 twips.
        float ly = flipY(y + height) * 20;
        float lwidth = width * 20;
        float lheight = height * 20;

        // Fill is the last setFillColor (white by default). The outline uses the current line
        // color and twip width.
        RectShape shape = new RectShape(lx, ly, lwidth, lheight, fillColor, foreColor, lineWidth);
        page.addDrawable(shape);
    }


    /**
    * Create a rectangle filled and outlined with the given color
    *
    * @param x x val in pt, left = 0
    * @param y y val in pt, top = 0
    * @param width width in pt
    * @param height height in pt
    * @param r red value in range from 0 to 255
    * @param g green value in range from 0 to 255
    * @param b blue value in range from 0 to 255
    */
    public void drawImageRect(float x, float y, float width, float height, int r, int g, int b) {
        y = flipY(y);

        Color c = new Color(r, g, b);
        RectShape shape = new RectShape(x * 20, y * 20, width * 20, height * 20, c, c,0.0f);
        page.addDrawable(shape);
   }

}
