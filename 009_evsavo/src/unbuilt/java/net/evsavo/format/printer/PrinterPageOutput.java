/*
 * Turns the pages laid out by PageOutputBuilder into printer jobs through ReportPrintJob. Each
 * page is a PrintPage built by reset from the current pageSetup and filled with TextShape,
 * ImageShape, PathShape and RectShape objects as the builder calls the drawing methods; endPage
 * asks the job to print. Drawing coordinates are scaled by 20, and y is flipped against the paper
 * height by toDeviceY. The path calls share currentPath, lineWidth, penColor and clipped until
 * strokePath hands the path to the page. When the API names a first-page printer, the first job
 * goes to it and later jobs go to the main printer.
 */
package net.evsavo.format.printer;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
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
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.printer.ImageShape;
import net.evsavo.env.printer.PathShape;
import net.evsavo.env.printer.PositionedImage;
import net.evsavo.env.printer.PrintPage;
import net.evsavo.env.printer.PrinterException;
import net.evsavo.env.printer.RectShape;
import net.evsavo.env.printer.ReportPrintJob;
import net.evsavo.env.printer.TextShape;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.PageRenderer;
import net.evsavo.xmlreport.ProcessPrinterAPI;

import org.apache.log4j.Logger;

/**
 * The printer implementation of the PageRenderer interface. These are the functions the PageOutputBuilder class
 * expects of an output.
 */
public class PrinterPageOutput implements PageRenderer {

    private static Logger logger = Logger.getLogger(PrinterPageOutput.class);

    /**
     * Set by attachOutput.
     */
    private PrinterOutputBuilder builder;
    private ReportPrintJob printer;
    private PrintPage pageRenderer;
    private Document document;
    private PageSetup pageSetup;

    /**
     * Stored already scaled by 20; see setLineWidth2.
     */
    private float lineWidth = 0;
    /**
     * Passed with each path segment and cleared by restoreState.
     */
    private boolean clipped = false;

    private ProcessPrinterAPI api;

    private float marginX;
    private float marginY;
    private Color penColor = Color.black;

    /**
     * We collect coordinate data for path related functions (moveTo2, lineTo2, strokePath, etc) here.
     */
    private PathShape currentPath = new PathShape();
    /**
     * The color used to fill rectangles.
     */
    private Color fillColor = Color.white;

    /**
     * Counts reset calls. The constructor's own reset makes it 1, and reset uses it to tell the
     * first page from later ones.
     */
    int pageCount = 0;

    public PrinterPageOutput(Document document, ProcessPrinterAPI api) {
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
        this.document = document;
        this.api = api;

        // The first job goes to the first-page printer when one is set, otherwise straight to the
        // main printer.
        printer = new ReportPrintJob(
                api.getFirstPagePrinter() != null ? api.getFirstPagePrinter() : api.getPrinter(),
                api.getPrinterConfiguration());

        // PageSetup takes height before width. The margins come from the main section, with 1
        // passed to the top and bottom margin getters.
        pageSetup = new PageSetup(document.getHeader().getMainSection().getPageHeight().getValue(),
                document.getHeader().getMainSection().getPageWidth().getValue(),
                document.getHeader().getMainSection().getTopMargin(1),
                document.getHeader().getMainSection().getBottomMargin(1),
                document.getHeader().getMainSection().getLeftMargin(),
                document.getHeader().getMainSection().getRightMargin());
        // Creates the first PrintPage so drawing calls have a page to draw on. pageCount becomes 1
        // here, so the first-page job is not printed yet.
        reset();
    }

    /*
     * @see net.evsavo.format.PageRenderer#getPageIndex()
     */
    @Override
    public int getPageIndex() {
        return pageRenderer.getPaperHeight();
    }

    /**
     * Attach to the PageOutputBuilder object.
     *
     * @param builder the PageOutputBuilder associated with the object.
     */
    @Override
    public void attachOutput(PageOutputBuilder builder) {
        // Any other builder type fails this cast with ClassCastException.
        this.builder = (PrinterOutputBuilder) builder;
    }

    @Override
    public void fillRect(final int pageWidth, final int pageHeight, final int topMargin, final int bottomMargin, final int leftMargin, final int rightMargin, final RgbColor color) {
        // Only the page geometry is kept. The current page keeps its setup, and the next reset
        // builds its PrintPage from this one.
        pageSetup = new PageSetup(pageHeight, pageWidth, topMargin, bottomMargin, leftMargin, rightMargin);
    }

    /**
     * write out all the elements.
     *
     * @param elements      the elements we write out.
     * @param section       the section it is in.
     * @param markElement   the mark element calling it (or null).
     * @param area          the area it has to fit into.
     * @param paragraph     the paragraph it is in.
     * @param line          the line it is in.
     * @param lastCharProps the character properties to assume initially.
     * @param offset        the offset into the DList to start
     * @param gotoPage      the absolute position we are suppose to be at.
     * @throws java.io.IOException on error.
     */
    @Override
    public void writeElements(ArrayList<Element> elements, ElementSection section, ElementMark markElement, RectangleInt area,
            ElementPara paragraph, ElementLine line, ElementChar lastCharProps, int offset, float gotoPage) throws IOException {
        // With nothing to draw, the merger is not run on an empty list.
        if (elements.isEmpty())
            return;

        // Texts following character properties come back joined, so each merged string becomes one
        // TextShape.
        List<Element> fixedElements = ElementMerger.merge(elements);

        for (Element element : fixedElements) {
            // Only character properties and text are handled; other element types are passed over
            // without output.
            switch (element.getType()) {
                case 3: // character properties
                    // Reassigning the parameter affects only this call; the caller's value stays
                    // as it was.
                    lastCharProps = (ElementChar) element;
                    break;
                case 9: // text
                    ElementText textElement = (ElementText) element;

                    String fontName = null;
                    String charProp = null;
                    if (lastCharProps != null)
                        charProp = lastCharProps.getFontName();

                    // fontName stays null when no font of that name is found in the document
                    // header.
                    FontAttributes attribute = document.getHeader().findFontByName(charProp);
                    if (attribute != null) {
                        fontName = attribute.getName();
                    }

                    int x = textElement.getX();
                    int y = textElement.getY();

                    ColorProperty colorProperty = null;
                    if (lastCharProps != null && lastCharProps.getColor() != null) {
                        Diagnostics.check();
                        Theme theme = null;
                        if (section.getDocHeader() != null)
                            theme = section.getDocHeader().getTheme();
                        // The colour is resolved against the section's theme; theme is null when
                        // the section has no document header.
                        colorProperty = new ColorProperty(lastCharProps.getColor().resolve(theme, lastCharProps));
                    }

                    TextShape text = new TextShape(
                            fontName,
                            line,
                            lastCharProps,
                            x, y,
                            textElement.getText(),
                            textElement.getTextWidth(),
                            gotoPage,
                            colorProperty);

                    // Goes onto the current page, the one built by the latest reset.
                    pageRenderer.addElement(text);
            }
        }

        fixedElements.clear();
    }

    @Override
    public void writeMark(ElementMark mark, int x, int y, int h, String[] markInfo) {
    }

    @Override
    public void writePicture(int allCount, RectangleInt area, ElementPict pict, int lastOrder, ElementLink link, int sectionType) throws IOException {
        // The image data is looked up in the document header by the picture's cache key. lastOrder
        // travels with the image, and sectionType picks the layer it is added to.
        DocHeader.PictData pictData = document.getHeader().getPicture(pict.getCache());

        PositionedImage positionedImage = new PositionedImage(pictData.getData(),
                pictData.getFormat2(),
                pict.getX(),
                pict.getY(),
                pict.getWidth(),
                pict.getHeight(),
                lastOrder);
        ImageShape image = new ImageShape(positionedImage);
        pageRenderer.addElementToLayer(image, sectionType);
    }

    @Override
    /*
     * @see net.evsavo.format.PageRenderer#writeShape(net.evsavo.document.element.drawing.ElementShape, net.evsavo.document.Theme)
     */
    public void writeShape(ElementShape shapeToDraw, Theme theme) throws IOException {
    }

    @Override
    /**
     * @see net.evsavo.format.PageRenderer#writePdf(net.evsavo.document.element.ElementPdf, net.evsavo.document.element.ElementSection, boolean)
     */
    public void writePdf(ElementPdf pdfElem, ElementSection section, boolean landscape) throws IOException, OutputLimitationException {
    }

    @Override
    /**
     * @see net.evsavo.format.PageRenderer#hasPendingOutput()
     */
    public boolean hasPendingOutput() {
        return false;
    }

    /*
     * @see net.evsavo.format.PageRenderer#writeText(net.evsavo.document.RectangleInt, net.evsavo.document.element.ElementParaProps, net.evsavo.document.element.ElementChar, java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public void writeText(RectangleInt loc, ElementParaProps paraProps, ElementChar charProps, String name, String value, boolean selects, boolean radioBtn) throws IOException, OutputLimitationException {
        // Form fields cannot be printed, so each of the three form methods throws an unchecked
        // EvsavoRuntimeException instead of drawing.
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override
    /*
     * @see net.evsavo.format.PageRenderer#writeField(net.evsavo.document.RectangleInt, java.lang.String, int, java.lang.String[], boolean)
     */
    public void writeField(RectangleInt region, String fontName, int fontSize, String[] options, boolean textField) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override
    /*
     * @see net.evsavo.format.PageRenderer#writeCheckBox(net.evsavo.document.RectangleInt, net.evsavo.document.element.IElementFormCheckBox)
     */
    public void writeCheckBox(RectangleInt region, IElementFormCheckBox cb) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override
    public void endPage() {
        try {
            // A PrinterException is wrapped in the unchecked EvsavoRuntimeException, since this
            // method declares no checked exception.
            printer.print();
        } catch (PrinterException e) {
            throw new EvsavoRuntimeException("An error occured while printing the report.", e);
        }
    }

    @Override
    /**
     * @see net.evsavo.format.PageRenderer#close()
     */
    public void close() throws IOException {
    }

    @Override
    /**
     * @see net.evsavo.format.PageRenderer#reset()
     */
    public void reset() {
        pageCount++;

        // With a first-page printer, every reset after the first prints the job built so far and
        // starts a new job on the main printer. Example: the constructor's reset makes pageCount 1
        // and does nothing here. The next reset makes it 2, prints the first-page job and
        // switches, and the check holds again on later resets too.
        if (api.getFirstPagePrinter() != null && pageCount > 1) {
            try {
                printer.print();
            } catch (PrinterException e) {
                logger.error("Failed to print first page with printer \"" + api.getFirstPagePrinter() + "\"", e);
                // The failure is logged with the printer name before it is rethrown unchecked.
                throw new EvsavoRuntimeException(e.getMessage(), e);
            }

            printer = new ReportPrintJob(api.getPrinter(), api.getPrinterConfiguration());
        }

        // The new page uses the latest pageSetup and is added to whichever job is current after
        // the switch above.
        this.pageRenderer = new PrintPage(printer, pageSetup);
        printer.addPage(pageRenderer);
    }

    /*
     * @see net.evsavo.format.PageRenderer#writeSection(int, net.evsavo.document.element.ElementSection)
     */
    @Override
    public void writeSection(int order, ElementSection section) throws IOException {
        // The section's picture is drawn onto the current page at the given order.
        this.pageRenderer.addPicture(document, section, order);
    }

    /*
     * @see net.evsavo.format.PageRenderer#measureText(net.evsavo.document.element.ElementChar, java.lang.String)
     */
    @Override
    public int measureText(final ElementChar charStart, final String text) {
        return 0;
    }

    /**
     * @see net.evsavo.format.PageRenderer#moveTo2(float, float)
     */
    @Override
    public void moveTo2(float x, float y) {
        y = toDeviceY(y);

        // Appends a segment to currentPath with the current width, colour and clip flag, after y
        // has been flipped and both coordinates scaled by 20.
        currentPath.lineTo(x * 20f, y * 20f, lineWidth, penColor, clipped, marginX, marginY);
    }

    /**
     * @see net.evsavo.format.PageRenderer#strokePath()
     */
    @Override
    public void strokePath() {
        // The accumulated path goes to the current page and a fresh PathShape starts, so later
        // segments form a separate shape.
        this.pageRenderer.addElement(currentPath);
        currentPath = new PathShape();
    }

    /**
     * @see net.evsavo.format.PageRenderer#lineTo2(float, float)
     */
    @Override
    public void lineTo2(float x, float y) {
        y = toDeviceY(y);

        currentPath.moveTo(x * 20f, y * 20f);
    }

    /**
     * @see net.evsavo.format.PageRenderer#closePath2()
     */
    @Override
    public void closePath2() {
        // Adds a segment back to the path's starting point with the current pen settings.
        currentPath.lineTo(currentPath.getStartX(), currentPath.getStartY(), lineWidth, penColor, clipped, marginX, marginY);
    }

    /**
     * @see net.evsavo.format.PageRenderer#fillPath()
     */
    @Override
    public void fillPath() {
    }

    /**
     * @see net.evsavo.format.PageRenderer#setLineWidth2(float)
     */
    @Override
    public void setLineWidth2(final float defaultLineWidth) {
        // Example: 0.5 is stored as 10, the same factor the coordinates get.
        lineWidth = defaultLineWidth * 20f;
    }

    /*
     * @see net.evsavo.format.PageRenderer#setColor(int, int, int)
     */
    @Override
    public void setColor(int red, int green, int blue) {
        penColor = new Color(red, green, blue);
    }

    /**
     * @see net.evsavo.format.PageRenderer#scale(float, float, float)
     */
    @Override
    public void scale(float scaleX, float scaleY, float scaleZ) {
    }

    /**
     * @see net.evsavo.format.PageRenderer#restoreState()
     */
    @Override
    public void restoreState() {
        // clipped is only cleared here; saveState records nothing.
        clipped = false;
    }

    /*
     * @see net.evsavo.format.PageRenderer#setFillColor(int, int, int)
     */
    @Override
    public void setFillColor(int red, int green, int blue) {
        fillColor = new Color(red, green, blue);
    }

    /**
     * @see net.evsavo.format.PageRenderer#clipRect(float, float, float, float)
     */
    @Override
    public void clipRect(float x, float y, float w, float h) {
        // The edge at y + h is flipped because after the flip it becomes the rectangle's top edge.
        // Example: a paper height of 15840 gives 792 after dividing by 20; with y 100 and h 50,
        // toDeviceY(150) is 642, so the rectangle's y is 12840. It is filled with fillColor and
        // outlined with penColor and lineWidth.
        RectShape rs = new RectShape(x * 20f, toDeviceY(y + h) * 20f, w * 20f, h * 20f
                , fillColor, penColor, lineWidth);
        this.pageRenderer.addElement(rs);
    }

    @Override
    public void drawEllipse(float x, float y, float w, float h, int red, int green, int blue) {
        y = toDeviceY(y);

        Color mid_color = new Color(red, green, blue);
        // Drawn as a RectShape over the box, filled and outlined in the given colour with line
        // width 0.
        RectShape el = new RectShape(x, y, w, h, mid_color, mid_color, 0);
        this.pageRenderer.addElement(el);
    }


    /**
     * @see net.evsavo.format.PageRenderer#saveState()
     */
    @Override
    public void saveState() {
    }

    /**
     * Converts the physical coordinate system to the logical coordinate system.
     *
     * @param y the y coordinator in physical coordinate system.
     * @return the y coordinator in logical coordinate system.
     */
    private float toDeviceY(float y) {
        // The paper height is divided by 20 to return to the caller's units before subtracting.
        // Example: a height of 15840 and y 100 give 792 minus 100, which is 692.
        return pageRenderer.getPaperHeight() / 20f - y;
    }

}
