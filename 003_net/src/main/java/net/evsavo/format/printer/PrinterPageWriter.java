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
import net.evsavo.env.printer.FilledRectangle;
import net.evsavo.env.printer.ImageDrawer;
import net.evsavo.env.printer.BitmapImage;
import net.evsavo.env.printer.TextDrawer;
import net.evsavo.env.printer.LineSegmentLayer;
import net.evsavo.env.printer.PrinterException;
import net.evsavo.env.printer.ReportPage;
import net.evsavo.env.printer.ReportPrintJob;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.format.OutputBuilder2;
import net.evsavo.xmlreport.ProcessPrinterAPI;

/**
 * Receives calls describing a document page and turns them into pages on the print job.
 */
public class PrinterPageWriter implements OutputBuilder2 {

    /**
     * Set by setState. The cast there means only a PrinterOutputBuilder may be passed.
     */
    private PrinterOutputBuilder builder;

    private ReportPrintJob printJob;
    /**
     * The page currently being filled. endBlock replaces it, and the constructor guarantees it is
     * never null afterwards.
     */
    private ReportPage page;
    private Document document;
    private PageLayout scaleMath;

    // current stroke settings
    private float lineWidth = 0;
    private boolean dashed = false;
    private float dashPhase;
    private float dashLength;
    private Color strokeColor = Color.black;
    /**
     * Collects segments until stroke() hands the layer to the page.
     */
    private LineSegmentLayer layer = new LineSegmentLayer();
    /**
     * Only clipRect uses this colour.
     */
    private Color fillColor = Color.white;

    /**
     * Paper size and margins come from the document's first section. The first page is created
     * here, so every later call can use the page field.
     */
    public PrinterPageWriter(Document doc, ProcessPrinterAPI api) {

        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");

        document = doc;

        printJob = new ReportPrintJob(api.getPrinter(), api.getPrinterConfiguration());
        // PageLayout takes height before width, then left, right, top and bottom. drawBorder uses
        // the same order.
        this.scaleMath = new PageLayout(
                                      document.getHeader().getSection().getPaperHeight().getValue(),
                                      document.getHeader().getSection().getPaperWidth().getValue(),
                                      document.getHeader().getSection().getMarginLeft().getValue(),
                                      document.getHeader().getSection().getMarginRight().getValue(),
                                      document.getHeader().getSection().getMarginTop().getValue(),
                                      document.getHeader().getSection().getMarginBottom().getValue()
                      );
        // Starts the first page. getDepth, writeLine and the path calls dereference page and would
        // fail without it.
        endBlock();
    }

    /**
     * Get the current depth of the page so far.
     *
     * @return current depth in TWIPs.
     */
    @Override
    public int getDepth() {
        // This is the full height of the current page, not how far content has reached.
        return (page.getPageHeight());
    }

    /**
     * Report that the controller changed state.
     *
     * @param rr reference to the new report builder.
     */
    @Override
    public void setState(AbstractReportBuilder rr) {
        builder = (PrinterOutputBuilder) rr;
    }

    /**
     * When a section is about to be created, this is called. The size of the section is passed in.
     *
     * @param pageWidth    Section width in twips.
     * @param pageHeight   Section height in twips.
     * @param leftMarg     Left margin (in twips) of the section.
     * @param rightMarg    Right margin (in twips) of the section.
     * @param topMarg      Top margin (in twips) of the section.
     * @param bottomMarg   Bottom margin (in twips) of the section.
     * @param pageColor    Page background color, unused here.
     */
    @Override
    public void drawBorder(int pageWidth, int pageHeight, int leftMarg,
                           int rightMarg, int topMarg, int bottomMarg, RgbColor pageColor) {
        // The current page keeps the PageLayout it was built with. Only pages started by later
        // endBlock calls get these sizes.
        scaleMath = new PageLayout(
                                  pageHeight, pageWidth, leftMarg, rightMarg, topMarg, bottomMarg
                );
    }


    /**
     * Writes a line of text elements to the current page.
     *
     * @param msgList    List of elements to add to the page. Only ElementChar and ElementText are used.
     * @param prevSec    Unused element here - section.
     * @param prevMark   Unused element here - mark.
     * @param rectangle  Unused element here - clipping rectangle.
     * @param curpara    Current paragraph, used for its background color.
     * @param curLine    Element for the line settings (margins, etc.).
     * @param initialCur Element for the initial character settings for this line (before the ones in text).
     * @param en         Unused.
     * @param sd         Unused.
     * @param nobreak    Unused.
     * @param texttifStart Passed on to the text line.
     *
     * @exception IOException if error writing.
     */
    @Override
    public void writeLine( ArrayList msgList, ElementSection prevSec,
                          ElementMark prevMark, RectangleInt rectangle, ElementPara curpara,
                          ElementLine curLine, ElementChar initialCur, boolean en, boolean sd,
                          boolean nobreak, float texttifStart
                        ) throws IOException {

        // With nothing to draw, no text line is added to the page.
        if (msgList.isEmpty())
            return;

        // Each ElementChar in the list replaces these settings for the text that follows it.
        ElementChar lastChar = initialCur;

        for (Object msgListItem : msgList) {
            Element element = (Element) msgListItem;
            // ignore these; we deal with the target directly.
            if (element instanceof ElementLink)
                continue;
            if (element instanceof ElementLinkEnd)
                continue;

            if (element instanceof ElementChar) {
                // pickup character settings in between text
                lastChar = (ElementChar) element;
            }
            else if (element instanceof ElementTab) {
                // tabs are not drawn
            }
            else if (element instanceof ElementText) {
                String text = ((ElementText)element).getText();
                // Small caps are printed as full uppercase, the same as all caps.
                if (lastChar.getAllCaps().getValue() || lastChar.getSmallCaps().getValue())
                    text = text.toUpperCase();

                String fontName = lastChar.getFontName();
                // The run's font name is mapped through the document header's font table before
                // printing.
                if (document.getHeader().getFont(fontName) != null)
                    fontName = document.getHeader().getFont(fontName).getName();

                int x = ((ElementText) element).getXPos();
                int y = ((ElementText) element).getYPos();
                int width = ((ElementText) element).getWidth();

                ColorProperty highlightColor = null;
                // A run background colour takes precedence over the paragraph background. With
                // neither set, no highlight is drawn.
                if (lastChar.getBackColor().isSet()) {
                    // run background color
                    highlightColor = lastChar.getBackColor();
                } else if (curpara != null && curpara.getProps().getBackground() != null && curpara.getProps().getBackground().getColorBackground().isSet()) {
                    // else paragraph background color
                    highlightColor = curpara.getProps().getBackground().getColorBackground();
                }

                TextDrawer sle = new TextDrawer(fontName, curLine, lastChar, x, y, text, width, texttifStart, highlightColor);
                page.addShape(sle);
            }
        }
    }

    @Override
    public void writeMark(ElementMark mark, int imageIndex, int zOrder, int iLevel, String content[]) {
    }

    /**
     * @param pict       the picture element to add.
     * @param imageIndex passed on to the printed image.
     * @param action     Unused.
     * @param zOrder     Order of the picture on the page.
     *
     * @exception IOException        if error writing.
     */
    @Override
    public void writePicture(ElementPict pict, int imageIndex, ElementLink action, int zOrder)
            throws IOException {
        // The picture data is looked up by the element's own image index. The imageIndex argument
        // is only passed on to the printed image.
        DocHeader.PictData data = document.getHeader().getPicture(pict.getImageIndex());
        // PrintImage takes the height before the width.
        BitmapImage image = new BitmapImage(data.getData(), data.getBitmapType(), pict.getXPos(), pict.getYPos(), pict.getHeight().getValue(), pict.getWidth().getValue(), imageIndex);
        ImageDrawer bis = new ImageDrawer(image);
        page.addShapeToLayer(bis, zOrder);
    }

    @Override
    public void writePdf(ElementPdf pdf, ElementSection curSec, boolean flowDirectionText)
            throws IOException, OutputLimitationException {

    }

    @Override
    public boolean isEnabled() {
        return (false);
    }

    /**
     * Write a text box to the current page. Not supported for printer output.
     *
     * @param rectangle Rectangle, in twips, for this text box.
     * @param name      Name of box.
     * @param text      Initial text in box.
     * @param borders   If true, draw borders around box.
     *
     * @exception IOException        if unable to write.
     * @exception OutputLimitationException if output limits are exceeded.
     */
    @Override
    public void writeTextBox(RectangleInt rectangle, String name, String text, boolean borders)
            throws IOException, OutputLimitationException {
        // Form fields throw an unchecked exception rather than one of the declared exceptions.
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    /**
     * Write a list box to the current page. Not supported for printer output.
     *
     * @param rectangle      Rectangle, in twips, for this box.
     * @param name           Name of box.
     * @param countItems     Number of items in allItems.
     * @param allItems       Items for this dropdown.
     * @param notDropdown    If true, list is not dropdown.
     *
     * @exception IOException        if unable to write.
     * @exception OutputLimitationException if output limits are exceeded.
     */
    @Override
    public void writeCellText(RectangleInt rectangle, String name, int countItems,
                              String[] allItems, boolean notDropdown
                             )
            throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    /**
     * Write a check box to the current page. Not supported for printer output.
     *
     * @param rectangle Rectangle, in twips, for this box.
     * @param name      Name of box.
     * @param check     If true, draw check border around box.
     * @param checked   If true, draw a mark in the box to show it is checked.
     *
     * @exception IOException        if unable to write.
     * @exception OutputLimitationException if output limits are exceeded.
     */
    @Override
    public void writeBoxText(RectangleInt rectangle, String name, boolean check, boolean checked)
            throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    /**
     * Sends the pages to the printer.
     */
    @Override
    public void beginGroup() {

        try{
            // Prints every page added to the job so far, including the one created in the
            // constructor.
            printJob.print();
        }
        catch (PrinterException e){
           // A PrinterException is wrapped so it can pass through a method that declares no
           // checked exceptions.
           throw new EvsavoRuntimeException("An error occured while printing the report.",e);
        }
     }

    /**
     * Call this when all output has been done.
     *
     * @throws java.io.IOException if unable to write.
     */
    @Override
    public void flushPending() throws IOException {
    }

    /**
     * Starts a new page and adds it to the print job.
     */
    @Override
    public void endBlock() {
        // The page joins the job as soon as it is created, so each call adds one page even if
        // nothing is drawn on it.
        page = new ReportPage( printJob, scaleMath );
        printJob.addPage( page );
    }

    @Override
    public void beginSection(int pageIndex, ElementSection section) throws IOException {
        page.addBackground(document, section, pageIndex);
    }

    @Override
    public int measureText(ElementChar settings, String text) {
        return 0;
    }

    @Override
    public void moveTo(float pdfX, float pdfY) {
        // Input is in PDF points with a bottom-left origin. The page is in twips with a top-left
        // origin, and 1 point is 20 twips.
        float y = toPageY(pdfY);
        this.layer.addSegment(pdfX*20, y*20, lineWidth, strokeColor, dashed, dashPhase, dashLength);
    }

    @Override
    public void stroke() {
        // A fresh layer follows, so later segments do not land in the layer already handed to the
        // page.
        page.addShape( layer );
        layer = new LineSegmentLayer();
    }

    // flips a y position measured from the bottom into one measured from the top
    private float toPageY(float pdfY) {
        // Page height is in twips, so dividing by 20 gives points. For example, a 15840-twip page
        // is 792 pt high, and pdfY 72 maps to 720 pt.
        return (page.getPageHeight() / 20.0F) - pdfY;
    }

    @Override
    public void lineTo(float pdfX, float pdfY) {
        float y = toPageY(pdfY);
        this.layer.reset( pdfX * 20, y * 20);
    }

    @Override
    public void closePath() {
        // Adds a segment back to the layer's starting point with the current stroke settings.
        this.layer.addSegment(layer.getStartX(), layer.getStartY(), lineWidth, strokeColor, dashed, dashPhase, dashLength);
    }

    @Override
    public void fillPath() {
    }

    @Override
    public void setLineWidth(float pdfWidth) {
        // Points to twips. For example, 0.5 pt becomes 10.
        this.lineWidth = pdfWidth * 20;
    }

    @Override
    public void setColor(int red, int green, int blue) {
        // java.awt.Color throws IllegalArgumentException for any component outside 0 to 255.
        this.strokeColor = new Color( red, green, blue);
    }

    @Override
    public void setTextSpacing(float characterSpacing, float wordSpacing, float lineSpacing) {
    }

    @Override
    public void saveState() {
        // This only turns dashing off. No other stroke setting is saved or restored.
        dashed = false;
    }

    @Override
    public void setFillColor(int red, int green, int blue) {
        fillColor = new Color( red, green, blue);
    }

    @Override
    public void clipRect(float x, float y, float width, float height) {
        // drawn as a filled, outlined rectangle.
        FilledRectangle shape = new FilledRectangle( x * 20, toPageY(y + height) * 20, width * 20, height * 20, fillColor, strokeColor, lineWidth);
        page.addShape( shape );
    }

    @Override
    public void drawEllipse(float x, float y, float width, float height, int red, int green, int blue) {
        y = toPageY(y);
        Color c = new Color(red,green,blue);

        // Fill and outline use the same colour, with a zero line width.
        FilledRectangle shape = new FilledRectangle( x * 20, y * 20, width * 20, height * 20, c, c, 0);
        page.addShape( shape );
    }
}
