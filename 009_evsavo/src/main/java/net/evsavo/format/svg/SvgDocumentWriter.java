/*
 * Builds an XHTML document in memory in which each page is an inline SVG element, and writes it
 * out as XML when beginGroup is called. The constructor creates the html and body skeleton and
 * calls reset, which opens the first page; each later flushPending or endBlock call opens another
 * page. The element stack is shared state: the body sits at the bottom, and while a page is open
 * that page's svg and its g group sit above it, so createElement and the draw helpers add shapes
 * to the current page group. SvgOutputBuilder calls drawRect and drawText to outline paragraphs,
 * tabs, display elements and pictures, once setState has linked the two objects.
 */
package net.evsavo.format.svg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.evsavo.document.Document;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.format.OutputBuilder2;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Internal class used by SvgOutputBuilder to translate from document element model to structured XML.
 */
class SvgDocumentWriter implements OutputBuilder2 {

    /**
     * Set by setState; the same builder receives this writer back through setWriter.
     */
    private SvgOutputBuilder builder;
    private final Document document;
    private final java.io.OutputStream stream;
    /**
     * Section whose paper size and margins the next reset uses; null until setSection or the first
     * getSection call, which falls back to the header section.
     */
    private ElementSection section;
    /**
     * Page geometry fields: the constructor fills them from the header section and drawBorder
     * replaces them; getDepth reports pageHeight.
     */
    private int pageWidth;
    private int pageHeight;
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    private int bottomMargin;
    private XmlDocument xmlDocument;
    /**
     * Insertion path with the body at the bottom and the open page's svg and g above it; the top
     * element is the parent for every new shape.
     */
    private Stack<XmlElement2> elementStack;
    /**
     * Root svg element of each page opened by reset, in creation order; its size plus one numbers
     * the next page label.
     */
    private List<XmlElement2> pages;

    /**
     * Adds a child in the SVG namespace; used for the page root, its group and every shape.
     */
    static XmlElement2 addSvgElement(XmlElement2 parent, String name) {
        return parent.addChild(SvgOutputBuilder.svgNamespace, name);
    }

    /**
     * Adds a child in the XHTML namespace; used for the body and the page label divs.
     */
    static XmlElement2 addXhtmlElement(XmlElement2 parent, String name) {
        return parent.addChild(SvgOutputBuilder.xhtmlNamespace, name);
    }

    /**
     * Creates an empty XHTML document containing a body element.
     */
    public SvgDocumentWriter(Document document, java.io.OutputStream stream) throws TinyException {
        this.document = document;
        this.stream = stream;
        pages = new ArrayList<XmlElement2>();

        // These fields start from the header section and drawBorder overwrites them; reset() does
        // not read them and measures from getSection() instead.
        ElementSection section = document.getHeader().getSection();
        pageWidth = section.getPaperWidth().getValue();
        pageHeight = section.getPaperHeight().getValue();
        leftMargin = section.getMarginLeft().getValue();
        rightMargin = section.getMarginRight().getValue();
        topMargin = section.getMarginTop().getValue();
        bottomMargin = section.getMarginBottom().getValue();

        xmlDocument = XmlDocument.parse("<?xml version='1.0'?><html></html>");
        XmlElement2 _xhtmlBody = addXhtmlElement(xmlDocument.getRoot(), "body");
        elementStack = new Stack<XmlElement2>();
        // The body is the permanent bottom of the stack; reset pops back down to it but never
        // removes it.
        elementStack.push(_xhtmlBody);

        // Opens page 1, so drawing calls made before any flush already have a group to draw into.
        reset();
    }

    /**
     * Lazily falls back to the header section, so a writer that never receives visitSection still
     * has geometry for reset.
     */
    private ElementSection getSection() {
        if (section == null)
            setSection(document.getHeader().getSection());
        return section;
    }

    public void setSection(ElementSection section) {
        this.section = section;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Returns the recorded page roots as a new array in page order; SvgOutputBuilder.initEmpty
     * hands this out.
     */
    public XmlElement2[] getPages() { return pages.toArray(new XmlElement2[pages.size()]); }

    private XmlElement2 getCurrentParent() {
        return elementStack.peek();
    }

    XmlElement2 createElement(String name) {
        return SvgDocumentWriter.addSvgElement(getCurrentParent(), name);
    }

    /**
     * Draws a box in document units with a fixed stroke width of 5; stroke and fill take any SVG
     * paint string, such as "none" or an rgba() value, and the element is returned to the caller.
     */
    XmlElement2 drawRect(int x, int y, int width, int height, String stroke, String fill) {
        XmlElement2 e = createElement("rect");
        e.addAttribute2("x", String.valueOf(x));
        e.addAttribute2("y", String.valueOf(y));
        e.addAttribute2("width", String.valueOf(width));
        e.addAttribute2("height", String.valueOf(height));
        e.addAttribute2("fill", fill);
        e.addAttribute2("stroke", stroke);
        e.addAttribute2("stroke-width", String.valueOf(5));
        return e;
    }

    XmlElement2 drawLine(int x1, int y1, int x2, int y2, String stroke) {
        XmlElement2 e = createElement("line");
        e.addAttribute2("x1", String.valueOf(x1));
        e.addAttribute2("x2", String.valueOf(x2));
        e.addAttribute2("y1", String.valueOf(y1));
        e.addAttribute2("y2", String.valueOf(y2));
        e.addAttribute2("stroke", stroke);
        e.addAttribute2("stroke-width", String.valueOf(5));
        return e;
    }

    /**
     * Places the text at point x, y, which SVG treats as the baseline start, and stores it as a
     * CDATA section so characters like < and & need no escaping.
     */
    XmlElement2 drawText(String text, int x, int y) {
        XmlElement2 e = createElement("text");
        e.addAttribute2("x", String.valueOf(x));
        e.addAttribute2("y", String.valueOf(y));
        e.addCData(text);
        return e;
    }

    /**
     * Pretty-prints a dom4j document with the XML declaration kept, closing the XMLWriter when
     * done.
     */
    protected void writeDocument(java.io.OutputStream s, org.dom4j.Document document) throws IOException {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setSuppressDeclaration(false);
        XMLWriter w = new XMLWriter(s, format);
        w.write(document);
        w.close();
    }

    public XmlDocument getXmlDocument() {
        return xmlDocument;
    }

    @Override
    public int getDepth() {
        // Reports the page height last set by the constructor or by drawBorder, not the current
        // section's height.
        return this.pageHeight;
    }

    @Override
    public void writeMark(ElementMark bookmark, int page, int x, int y, String[] extensions) {
        System.out.format("writeBookmark()\n");
    }

    @Override
    public void saveState() {
        System.out.println("writeContentToStream");
    }

    @Override
    public void beginGroup() {
        // Serializes the whole XML document built so far, every page included, to the stream and
        // flushes it; any failure is wrapped in a RuntimeException because this method declares no
        // checked exception.
        try {
            xmlDocument.write(stream);
            stream.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLineWidth(float width) {
        System.out.format("setLineWidth(w=%.2f)\n", width);
    }

    @Override
    public void clipRect(float x, float y, float w, float h) {
        System.out.format("rectangle(x=%.2f, y=%.2f, w=%.2f, h=%.2f)\n", x, y, w, h);
    }

    @Override
    public void moveTo(float x, float y) {
        System.out.format("lineTo(x=%.2f, y=%.2f)\n", x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        System.out.format("moveTo(x=%.2f, y=%.2f)\n", x, y);
    }

    @Override
    public void closePath() {
        System.out.format("closePath()\n");
    }

    @Override
    public void stroke() {
        System.out.format("stroke()\n");
    }

    @Override
    public void fillPath() {
        System.out.format("fillStroke()\n");
    }

    @Override
    public void setColor(int r, int g, int b) {
        System.out.format("setRGBColorStroke(r=%d, g=%d, b=%d)\n", r, g, b);
    }

    @Override
    public void setFillColor(int r, int g, int b) {
        System.out.format("setRGBColorFill(r=%d, g=%d, b=%d)\n", r, g, b);
    }

    @Override
    public void setTextSpacing(float matrix0, float matrix1, float matrix2) {
        System.out.format("setLineDash(on=%.2f, off=%.2f, phase=%.2f)\n", matrix0, matrix1, matrix2);
    }

    public void restoreState() {
        System.out.format("setLineDashOff()\n");
    }

    @Override
    public void drawBorder(int pageX, int pageY, int xLeft, int xRight, int yTop, int yBottom, RgbColor backgroundColor) {
        // Only stores the values; of these, only pageHeight is read anywhere here, by getDepth.
        pageWidth = pageX;
        pageHeight = pageY;
        leftMargin = xLeft;
        rightMargin = xRight;
        topMargin = yTop;
        bottomMargin = yBottom;
    }

    @Override
    public void setState(AbstractReportBuilder pageBuilder) {
        // The cast throws ClassCastException for any other builder type; linking both ways lets
        // the builder's visit methods draw into this writer's current page.
        builder = (SvgOutputBuilder) pageBuilder;
        builder.setWriter(this);
    }

    @Override
    public void drawEllipse(float x, float y, float w, float h, int strokeRgb, int lineWidth, int fillRgb) {
        System.out.format("fillBackground(x=%.2f, y=%.2f, w=%.2f, h=%.2f, r=%d, g=%d, b=%d)\n", x, y, w, h, strokeRgb, lineWidth, fillRgb);
    }

    @Override
    public void writePicture(ElementPict pic, int polyClipOffset, ElementLink link, int totalPages) throws IOException {
    }

    public void writeShape(ElementShape element, Theme polyTheme) throws IOException {
    }

    @Override
    public void writePdf(ElementPdf pdf, ElementSection section, boolean maintainAspect) throws IOException, OutputLimitationException {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void writeTextBox(RectangleInt textBounds, String text, String url, boolean force_underline) throws IOException, OutputLimitationException {
    }

    @Override
    public int measureText(ElementChar ec, String text) throws IOException, OutputLimitationException {
        return 0;
    }

    @Override
    public void writeLine(ArrayList elements, ElementSection header, ElementMark bookmark, RectangleInt ri, ElementPara paraParm, ElementLine lineParm, ElementChar ecParm, boolean pageJustify, boolean justify, boolean noRepeats, float nextLineAdjust) throws IOException, OutputLimitationException {

    }

    @Override
    public void writeCellText(RectangleInt bounds, String option, int border, String[] extensions, boolean editable) throws IOException, OutputLimitationException {

    }

    @Override
    public void writeBoxText(RectangleInt bounds, String name, boolean check, boolean checked) throws IOException, OutputLimitationException {

    }

    @Override
    public void flushPending() throws IOException, OutputLimitationException {
        // A page left empty opens a fresh page; output itself happens only in beginGroup.
        reset();
    }

    @Override
    public void endBlock() {
        // Ending a block starts a new page the same way flushPending does.
        reset();
    }

    public void reset() {
        // unbox the stack up to the point where we can reset the page
        ElementSection section = getSection();
        // Page geometry comes from the current section, not from the fields that drawBorder sets.
        int pageProfile_pageWidth = section.getPaperWidth().getValue();
        int pageProfile_pageHeight = section.getPaperHeight().getValue();
        int pageProfile_leftMargin = section.getMarginLeft().getValue();
        int pageProfile_rightMargin = section.getMarginRight().getValue();
        int pageProfile_topMargin = section.getMarginTop().getValue();
        int pageProfile_bottomMargin = section.getMarginBottom().getValue();
        // With a page open, the stack holds body, svg and g, and the two pops return to the body
        // so the new page becomes a sibling of the old one rather than nesting inside it; on the
        // first call from the constructor the top is the body and nothing is popped.
        XmlElement2 top = elementStack.peek();
        if (top.getName().equals("g")) {
            elementStack.pop();
            elementStack.pop();
            top = elementStack.peek();
        }
        // Label shown above each page, numbered from one: with two pages already recorded it reads
        // "Page 3".
        XmlElement2 div = addXhtmlElement(top, "div");
        div.addText2("Page "+String.valueOf(pages.size() + 1));
        div.addAttribute2("style", "padding-top: 1.5rem; padding-bottom: 0.5rem; color: rgba(0,0,0,0.36)");
        XmlElement2 svgRoot = addSvgElement(top, "svg");
        // The viewBox is in document units, so every coordinate drawn on this page shares units
        // with the section's paper size and margins.
        svgRoot.addAttribute2("viewBox", String.format("0 0 %d %d", pageProfile_pageWidth, pageProfile_pageHeight));
        elementStack.push(svgRoot);
        // Only the svg root is recorded as the page; the g pushed next is where shapes land.
        pages.add(svgRoot);
        XmlElement2 _svg = addSvgElement(svgRoot, "g");
        elementStack.push(_svg);
        int leftMarginX = pageProfile_leftMargin;
        // Right and bottom margins are distances from the far edges, so they become coordinates by
        // subtraction: a page 12240 wide with a 1440 right margin puts that guide at x = 10800.
        int rightMarginX = pageProfile_pageWidth - pageProfile_rightMargin;
        int topMarginY = pageProfile_topMargin;
        int bottomMarginY = pageProfile_pageHeight - pageProfile_bottomMargin;

        // Draws the grey page edge first, then red margin guides that run across the full width or
        // height of the page.
        drawRect(0, 0, pageProfile_pageWidth, pageProfile_pageHeight, "grey", "none");
        drawLine(leftMarginX, 0, leftMarginX, pageProfile_pageHeight, "red");
        drawLine(rightMarginX, 0, rightMarginX, pageProfile_pageHeight, "red");
        drawLine(0, topMarginY, pageProfile_pageWidth, topMarginY, "red");
        drawLine(0, bottomMarginY, pageProfile_pageWidth, bottomMarginY, "red");
        // Blue box around the content area, sized to what remains after both margins, for example
        // 12240 - 1440 - 1440 = 9360 wide.
        drawRect(pageProfile_leftMargin, pageProfile_topMargin,
                pageProfile_pageWidth - pageProfile_leftMargin - pageProfile_rightMargin,
                pageProfile_pageHeight - pageProfile_topMargin - pageProfile_bottomMargin,
                "blue",
                "none");
    }

    @Override
    public void beginSection(int backgroundColor, ElementSection section) throws IOException {
        System.out.format("setBackgroundImage()\n");
    }

}   // class
