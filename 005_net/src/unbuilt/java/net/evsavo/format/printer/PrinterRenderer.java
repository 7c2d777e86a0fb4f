/*
 * Turns laid-out document content and path and shape calls into drawable objects queued on
 * PrintPage pages of one PrintJob, which print() then sends to the printer. Text and pictures come
 * in through writeElements and writePicture. Lines and rectangles come through the path and
 * drawing calls, which scale coordinates by 20 and turn a y measured from the page bottom into one
 * measured from the top. The open page, the page geometry and the line state (width, colors,
 * clipping) are fields shared by all these calls. The constructor opens the first page, and each
 * later initPageWriter call opens another with the geometry stored at that moment.
 */
package net.evsavo.format.printer;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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
import net.evsavo.env.printer.BitmapImage;
import net.evsavo.env.printer.FilledRectangle;
import net.evsavo.env.printer.ImageDrawer;
import net.evsavo.env.printer.LineRecorder;
import net.evsavo.env.printer.PrintJob;
import net.evsavo.env.printer.PrintPage;
import net.evsavo.env.printer.PrinterException;
import net.evsavo.env.printer.TextDrawer;
import net.evsavo.format.DocumentRenderer;
import net.evsavo.format.GraphicsState;
import net.evsavo.xmlreport.ProcessPrinterAPI;

public class PrinterRenderer implements DocumentRenderer {
    private PrinterOutputBuilder builder;
    private Document document;
    private Color fillColor;
    private PrintJob printJob;
    private PrintPage printPage;
    private Color strokeColor;
    private float dashLength = 0.0f;
    private float lineWidth = 0.0f;
    private boolean clipping = false;
    private float dashPhase = 0.0f;
    /**
     * Collects the segments of the path being built; stroke() moves it onto the current page and
     * replaces it with an empty recorder.
     */
    private LineRecorder lineRecorder = new LineRecorder();
    private PageDimensions pageDimensions = null;
    /**
     * Counts pages opened so far, including the one the constructor opens, so it is 1 before any
     * later initPageWriter call.
     */
    private int pageNumber = 0;

    public PrinterRenderer(Document doc, ProcessPrinterAPI api) {
        // Starting colors are a white outline and a black fill for rules, until setStrokeColor or
        // setFillColor replace them.
        this.strokeColor = Color.white;
        this.fillColor = Color.black;
        if (SystemWrapper.isAndroid()) {
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
        }
        this.document = doc;
        // The job takes its printer and copy count from the API; initPageWriter adds pages to it.
        this.printJob = new PrintJob(api.getPrinter(), api.getCopies());
        // PageDimensions takes paper height before width, then the left, right, top and bottom
        // margins, all read from the header's section.
        this.pageDimensions = new PageDimensions(doc.getHeader().getSection().getPaperHeight().getValue(), doc.getHeader().getSection().getPaperWidth().getValue(), doc.getHeader().getSection().getMarginLeft().getValue(), doc.getHeader().getSection().getMarginRight().getValue(), doc.getHeader().getSection().getMarginTop().getValue(), doc.getHeader().getSection().getMarginBottom().getValue());
        // Opening the first page here means printPage exists before any write or draw call, which
        // flipY and the drawing methods rely on.
        initPageWriter();
    }

    @Override // net.evsavo.format.DocumentRenderer
    public int getPageNumber() {
        return this.pageNumber;
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void attachBuilder(GraphicsState builder) {
        this.builder = (PrinterOutputBuilder) builder;
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void resetGeometry(int paperWidth, int paperHeight, int marginLeft, int marginRight, int marginTop, int marginBottom, RgbColor pageBackground) {
        // Only replaces the stored geometry; the page already open keeps its size, and the new
        // values apply from the next initPageWriter call.
        this.pageDimensions = new PageDimensions(paperHeight, paperWidth, marginLeft, marginRight, marginTop, marginBottom);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void writeElements(ArrayList elements, ElementSection section, ElementMark mark, RectangleInt margin, ElementPara para, ElementLine line, ElementChar firstChar, boolean doLinks, boolean fast, boolean writing, float scaleFactor) throws IOException {
        if (elements.isEmpty()) {
            return;
        }
        Iterator iter = elements.iterator();
        // Formatting in effect for the following text: it starts as firstChar and is replaced by
        // each ElementChar met, so firstChar must not be null if text comes before the first
        // ElementChar. With [Char bold, Text "ab", Char italic, Text "cd"], "ab" is queued with
        // the bold format and "cd" with the italic one.
        ElementChar charFormat = firstChar;
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            // Link starts and link ends produce nothing on paper and are passed over.
            if (!(element instanceof ElementLink) && !(element instanceof ElementLinkEnd)) {
                if (element instanceof ElementChar) {
                    charFormat = (ElementChar) element;
                } else if (!(element instanceof ElementTab) && (element instanceof ElementText)) {
                    String toWrite = ((ElementText) element).getText();
                    // All-caps and small-caps are both printed as plain upper case, so "Total"
                    // becomes "TOTAL".
                    if (charFormat.getAllCaps().getValue() || charFormat.getSmallCaps().getValue()) {
                        toWrite = toWrite.toUpperCase();
                    }
                    String fontKey = charFormat.getFontName();
                    // A font key missing from the header font table is used as the name.
                    String fontName = (this.document.getHeader().getFont(fontKey) != null) ? this.document.getHeader().getFont(fontKey).getName() : fontKey;
                    int x = ((ElementText) element).getXPos();
                    int y = ((ElementText) element).getYPos();
                    int width = ((ElementText) element).getWidth();
                    ColorProperty background = null;
                    // The background comes from the character format first, then from the
                    // paragraph's background color, and otherwise stays null.
                    if (charFormat.getBackColor().isSet()) {
                        background = charFormat.getBackColor();
                    } else if (para != null && para.getProps().getBackground() != null && para.getProps().getBackground().getColorBackground().isSet()) {
                        background = para.getProps().getBackground().getColorBackground();
                    }
                    TextDrawer lineDrawer = new TextDrawer(fontName, line, charFormat, x, y, toWrite, width, scaleFactor, background);
                    this.printPage.addDrawable(lineDrawer);
                }
            }
        }
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void writeMark(ElementMark markup, int squeeze, int markInd, int scaleHor, String[] mark) {
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void writePicture(ElementPict picture, int picNum, ElementLink dataLink, int layer) throws IOException {
        // Image bytes and type come from the header's picture table at the element's index;
        // position and size come from the element, with height passed before width.
        DocHeader.PictData pd = this.document.getHeader().getPicture(picture.getImageIndex());
        BitmapImage bmpImage = new BitmapImage(pd.getData(), pd.getBitmapType(), picture.getXPos(), picture.getYPos(), picture.getHeight().getValue(), picture.getWidth().getValue(), picNum);
        ImageDrawer bmpDrawer = new ImageDrawer(bmpImage);
        this.printPage.addDrawableToLayer(bmpDrawer, layer);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void writePdf(ElementPdf picture, ElementSection section, boolean visible) throws IOException, OutputLimitationException {
    }

    @Override // net.evsavo.format.DocumentRenderer
    public boolean supportsFormFields() {
        return false;
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void writeTextField(RectangleInt margin, String htmlFieldName, String textName, boolean multiline) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void writeListField(RectangleInt margin, String htmlFieldName, int sel, String[] valList, boolean dropList) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void writeCheckBox(RectangleInt margin, String htmlFieldName, boolean checked, boolean radio) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in printer output");
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void print() {
        try {
            // The checked PrinterException is wrapped in an unchecked EvsavoRuntimeException
            // because print() declares no exceptions.
            this.printJob.print();
        } catch (PrinterException pe) {
            throw new EvsavoRuntimeException("An error occured while printing the report.", pe);
        }
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void endDocument() throws IOException {
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void initPageWriter() {
        // The new page takes the current pageDimensions, so a resetGeometry call must come first
        // to change the size of this page. The page joins the job at once and the counter goes up.
        this.printPage = new PrintPage(this.printJob, this.pageDimensions);
        this.printJob.addPage(this.printPage);
        this.pageNumber++;
    }

    @Override // net.evsavo.format.DocumentRenderer
    public int measureText(ElementChar charFormat, String toIwrite) {
        return 0;
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void moveTo(float x, float y) {
        float y2 = flipY(y);
        this.lineRecorder.addSegment(x * 20.0f, 20.0f * y2, this.lineWidth, this.fillColor, this.clipping, this.dashLength, this.dashPhase);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void stroke() {
        // The recorder, holding every segment added since the last stroke, becomes one drawable; a
        // new recorder takes its place so later segments go into the next drawable.
        this.printPage.addDrawable(this.lineRecorder);
        this.lineRecorder = new LineRecorder();
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void lineTo(float x, float y) {
        float y2 = flipY(y);
        this.lineRecorder.setOrigin(20.0f * x, 20.0f * y2);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void closePath() {
        this.lineRecorder.addSegment(this.lineRecorder.getWidth(), this.lineRecorder.getHeight(), this.lineWidth, this.fillColor, this.clipping, this.dashLength, this.dashPhase);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void endPath() {
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void setLineWidth(float width) {
        // Stored already multiplied by 20 to match the scaled coordinates, so a width of 0.5 is
        // kept as 10.
        this.lineWidth = 20.0f * width;
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void setFillColor(int red, int green, int blue) {
        this.fillColor = new Color(red, green, blue);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void setMiterLimit(float limit, float gap, float length) {
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void endClip() {
        // Segments added from now on carry the flag as false; segments already recorded got their
        // value when they were added.
        this.clipping = false;
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void setStrokeColor(int red, int green, int blue) {
        this.strokeColor = new Color(red, green, blue);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void drawRule(float x, float y, float width, float height) {
        // Flipping y + height rather than y gives the rectangle's top edge after the flip: on a
        // 792-high page a rule at y 100 with height 10 starts at 682, scaled to 13640. The outline
        // uses strokeColor, the fill uses fillColor, and the current line width applies.
        float y2 = flipY(y + height);
        FilledRectangle rect = new FilledRectangle(20.0f * x, 20.0f * y2, 20.0f * width, 20.0f * height, this.strokeColor, this.fillColor, this.lineWidth);
        this.printPage.addDrawable(rect);
    }

    @Override // net.evsavo.format.DocumentRenderer
    public void drawRectangle(float x, float y, float width, float height, int red, int green, int blue) {
        float y2 = flipY(y);
        Color col = new Color(red, green, blue);
        // Fill and outline use the same color with zero line width. Values are scaled by 20
        // like the other shapes.
        FilledRectangle rect = new FilledRectangle(20.0f * x, 20.0f * y2, 20.0f * width, 20.0f * height, col, col, 0.0f);
        this.printPage.addDrawable(rect);
    }

    // Converts a y coordinate measured from the bottom of the page into one measured from the top.
    private float flipY(float y) {
        float pageHeight = this.printPage.getPageHeight();
        // The page height is held in scaled units, so it is divided by 20 before subtracting: a
        // height of 15840 gives 792, and y 72 becomes 720.
        return pageHeight / 20.0f - y;
    }
}
