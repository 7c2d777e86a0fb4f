package net.evsavo.format.printer;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.printer.BorderedRect;
import net.evsavo.env.printer.BitmapElement;
import net.evsavo.env.printer.BitmapPlacement;
import net.evsavo.env.printer.TextElement;
import net.evsavo.env.printer.LineGroup;
import net.evsavo.env.printer.DocumentPages;
import net.evsavo.env.printer.PrinterException;
import net.evsavo.env.printer.PagePrinter;
import net.evsavo.format.PageWriter;
import net.evsavo.format.PageWriter2;
import net.evsavo.xmlreport.ProcessPrinterAPI;

/**
 * Creates a printer version of a document.
 */
public class PrinterDocumentWriter implements PageWriter {
    private PrinterOutputBuilder outputBuilder;
    private Document document;
    /**
     * Already multiplied by 20, so it is in the same units as the scaled coordinates passed to
     * each line segment.
     */
    private float lineWidth = 0;
    private boolean dashed = false;
    private float dashOn, dashOff;
    private Color strokeColor = Color.BLACK;
    private Color fillColor = Color.WHITE;

    private DocumentPages documentPages;
    private PagePrinter pagePrinter;
    private PageLayout pageLayout;

    // Previous instructions are buffered so we can use LineGroup to draw complex lines
    private LineGroup currentPath = new LineGroup();

    /**
     * Create a printer document writer for the specified report document.
     *
     * @param document
     * @param pp
     */
    public PrinterDocumentWriter(Document document, ProcessPrinterAPI pp) {
        // Checked before any field is set, because this writer depends on java.awt classes such as
        // Color.
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
        this.document = document;
        documentPages = new DocumentPages(pp.getPrinter(), pp.getCopies());

        // The first section of the header sets the starting layout. PageLayout takes its arguments
        // in the order height, width, left, right, top, bottom.
        pageLayout = new PageLayout(document.getHeader().getSection().getPaperHeight().getValue(),
                document.getHeader().getSection().getPaperWidth().getValue(),
                document.getHeader().getSection().getMarginLeft().getValue(),
                document.getHeader().getSection().getMarginRight().getValue(),
                document.getHeader().getSection().getMarginTop().getValue(),
                document.getHeader().getSection().getMarginBottom().getValue());

        // Opens the first page so that pagePrinter is never null when getHeight, flipY or the
        // write methods run.
        writeNewPage();
    }

    /**
     * {@inheritDoc}
     */
    public int getHeight() {
        return pagePrinter.getPageHeight();
    }

    /**
     * {@inheritDoc}
     */
    public void setParent(PageWriter2 pz) {
        // The parent must be a PrinterOutputBuilder; any other PageWriter2 throws
        // ClassCastException here.
        outputBuilder = (PrinterOutputBuilder) pz;
    }

    /**
     * {@inheritDoc}
     */
    public void setPageProperties(int pageWidth, int pageHeight, int leftMargin, int rightMargin, int topMargin, int bottomMargin, RgbColor backColor) {
        // the page layout takes the height first
        pageLayout = new PageLayout(pageHeight, pageWidth, leftMargin, rightMargin, topMargin, bottomMargin);
    }

    /**
     * {@inheritDoc}
     */
    public void writeLineBuffer(ArrayList elems, ElementSection section, ElementMark body, RectangleInt cropRect, ElementPara bward, ElementLine line, ElementChar CF, boolean inTextbox, boolean dropcap, boolean wrapSpace, float spaceWidth) throws IOException {
        // An empty buffer adds nothing to the page.
        if (elems.isEmpty())
            return;

        // CF carries across iterations. Each ElementChar sets the format for the text after it,
        // and the CF passed in applies until the first one, so it must be non-null if text comes
        // first.
        for (Element elem : (ArrayList<Element>) elems) {
            // Link start and end markers add nothing to the printed page.
            if (elem instanceof ElementLink || elem instanceof ElementLinkEnd) {
                //linking not supported for printer format
            } else if (elem instanceof ElementChar) {
                CF = (ElementChar) elem;
            } else if (elem instanceof ElementTab) {

            } else if (elem instanceof ElementText) {
                String text = ((ElementText) elem).getText();

                // Small caps prints as plain upper case, at the same size as all caps.
                if (CF.getAllCaps().getValue() || CF.getSmallCaps().getValue())
                    text = text.toUpperCase();

                String fontKey = CF.getFontName();
                // The character format holds a key into the header font table, not the face name.
                String fontName = (document.getHeader().getFont(fontKey) != null) ? document.getHeader().getFont(fontKey).getName() : fontKey;

                int x = ((ElementText) elem).getXPos();
                int y = ((ElementText) elem).getYPos();
                int width = ((ElementText) elem).getWidth();

                //determine background color
                ColorProperty backColor = null;
                // The character back color takes precedence. The paragraph background is used only
                // when it exists and its color is set; otherwise there is no background.
                if (CF.getBackColor().isSet()) {
                    backColor = CF.getBackColor();
                } else if (bward != null && bward.getProps().getBackground() != null) {
                    if (bward.getProps().getBackground().getColorBackground().isSet()) {
                        backColor = bward.getProps().getBackground().getColorBackground();
                    }
                }

                // Text positions are used as given, with no flipY and no scaling by 20, unlike the
                // vector drawing methods below.
                TextElement te = new TextElement(fontName, line, CF, x, y, text, width, spaceWidth, backColor);
                pagePrinter.addElement(te);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeBookmark(ElementMark mark, int x, int y, int bookmarkLevel, String[] prefixes) {
    }

    /**
     * {@inheritDoc}
     */
    public void writePict(ElementPict pict, int sectionId, ElementLink linkRef, int pY) throws IOException {
        DocHeader.PictData pictData = document.getHeader().getPicture(pict.getImageIndex());

        byte[] pictByteData = pictData.getData();
        BitmapPlacement ep = new BitmapPlacement(pictByteData, pictData.getBitmapType(), pict.getXPos(), pict.getYPos(),
                pict.getHeight().getValue(), pict.getWidth().getValue(), sectionId);

        BitmapElement be = new BitmapElement(ep);
        // Pictures are placed using pY, unlike the other elements.
        pagePrinter.addElement(be, pY);
    }

    /**
     * {@inheritDoc}
     */
    public void writePdf(ElementPdf elem, ElementSection section, boolean inForm) throws IOException, OutputLimitationException {
        //TODO: printing pdfs not yet supported
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasForms() {
        // The form field writers below always throw, so this must stay false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void writeTextBox(RectangleInt pos, String textboxName, String value, boolean copyTag) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    /**
     * {@inheritDoc}
     */
    public void writeList(RectangleInt pos, String name, int selected, String[] contents, boolean ignore) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    /**
     * {@inheritDoc}
     */
    public void writeCheckBox(RectangleInt pos, String name, boolean checked, boolean copyTag) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    /**
     * {@inheritDoc}
     */
    public void closeDocument() {
        try {
            // Nothing reaches the printer until here; every page is buffered in documentPages. The
            // checked PrinterException is wrapped in an unchecked one.
            documentPages.print();
        } catch (PrinterException pe) {
            throw new EvsavoRuntimeException("An error occured while printing the report.", pe);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeEmptyPage() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    public void writeNewPage() {
        // A page takes the pageLayout current at this call. Later setPageProperties calls affect
        // only pages created after them.
        pagePrinter = new PagePrinter(documentPages, pageLayout);
        documentPages.addPage(pagePrinter);
    }

    /**
     * {@inheritDoc}
     */
    public void setBackgroundImage(int sectionId, ElementSection section) throws IOException {
        pagePrinter.addBackground(document, section, sectionId);
    }

    /**
     * {@inheritDoc}
     */
    public int getTextWidth(ElementChar ec, String text) {
        //TODO: Will this be needed for printing (for use w/ FittedRectangle)?
        return 0;
    }

    /**
     * Lines are buffered until stroke() is called.
     * The buffered path is then added to the page (so we can add a line of multiple segments in one).
     */
    public void stroke() {
        // The whole buffered path becomes one element, then an empty group starts. Segments added
        // after the last stroke() are never drawn.
        pagePrinter.addElement(currentPath);
        currentPath = new LineGroup();
    }

    /**
     * Rectangles are added directly.
     */
    public void rectangle(float llx, float lly, float width, float height) {
        // The top edge is flipped, then everything is scaled by 20. Example: page height 15840
        // gives 792; lly 100 and height 50 give y = (792 - 150) * 20 = 12840.
        BorderedRect rect = new BorderedRect(llx * 20f, flipY(lly + height) * 20f, width * 20f, height * 20f, fillColor, strokeColor, lineWidth);
        pagePrinter.addElement(rect);
    }

    /**
     * Add a line segment to the current line.
     *
     * @param fx x coordinate of point, points per inch.
     * @param fy y coordinate of point, points per inch.
     */
    public void lineTo(float fx, float fy) {
        fy = flipY(fy);
        // The flip happens before scaling because flipY works in unscaled units.
        currentPath.lineTo(fx * 20, fy * 20, lineWidth, strokeColor, dashed, dashOn, dashOff);
    }

    /**
     * Start a new line.
     *
     * @param fx x coordinate of point, points per inch.
     * @param fy y coordinate of point, points per inch.
     */
    public void moveTo(float fx, float fy) {
        fy = flipY(fy);
        currentPath.moveTo(fx * 20, fy * 20);
    }

    /**
     * Closes the current line by drawing a straight line from the last point to
     * the start of the current line.
     */
    public void closePath() {
        // The start point is already flipped and scaled, so it is passed unchanged.
        currentPath.lineTo(currentPath.getStartX(), currentPath.getStartY(), lineWidth, strokeColor, dashed, dashOn, dashOff);
    }

    /**
     * {@inheritDoc}
     */
    public void fillStroke() {
        // not supported for printer output
    }

    /**
     * Fill the specified rectangle specified color.
     *
     * @param x, y, w, h - rectangle to fill.
     */
    public void fillBackground(float x, float y, float w, float h, int red, int green, int blue) {
        y = flipY(y + h);
        Color fillBgColor = new Color(red, green, blue);
        // The fill color is also used as the border color, with a border width of 0.
        BorderedRect rect = new BorderedRect(x * 20f, y * 20f, w * 20f, h * 20f, fillBgColor, fillBgColor, 0);
        pagePrinter.addElement(rect);
    }

    /**
     * {@inheritDoc}
     */
    public void setRGBColorStroke(int red, int green, int blue) {
        strokeColor = new Color(red, green, blue);
    }

    /**
     * Set the width of lines. The width is stored multiplied by 20, the scale used for the page coordinates here.
     *
     * @param width - width, user coordinates
     */
    public void setLineWidth(float width) {
        // Example: width 0.5 is stored as 10.
        lineWidth = width * 20;
    }

    /**
     * {@inheritDoc}
     */
    public void setLineDashOff() {
        dashed = false;
    }

    /**
     * {@inheritDoc}
     */
    public void setLineDash(float on, float off, float phase) {
        //TODO: handle line dashing
    }

    /**
     * {@inheritDoc}
     */
    public void setRGBColorFill(int red, int green, int blue) {
        fillColor = new Color(red, green, blue);
    }

    // target printer is upside down
    private float flipY(float val) {
        // The page height is divided by 20 to bring it back to user units before subtracting.
        // Example: 15840 / 20 = 792, so val 100 becomes 692.
        float ph = pagePrinter.getPageHeight() / 20f;
        return ph - val;
    }
}
