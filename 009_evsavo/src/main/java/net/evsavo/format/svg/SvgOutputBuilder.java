package net.evsavo.format.svg;

import java.io.IOException;

import net.evsavo.document.Document;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.xmlreport.ProcessSvgAPI;

/**
 * Outlines the bounds of paragraphs, tabs, display elements and pictures as SVG rectangles on each
 * page, drawing through the SvgDocumentWriter handed to the superclass.
 */
public class SvgOutputBuilder extends AbstractReportBuilder {

    public static String svgNamespace = "http://www.w3.org/2000/svg";
    public static String xhtmlNamespace = "http://www.w3.org/1999/xhtml";

    private SvgDocumentWriter writer;

    /**
     * Creates an instance for generating SVG pages.
     *
     * @param document       the document
     * @param stream         the output stream.
     * @param pageView       the SVG processing API.
     */
    public SvgOutputBuilder(Document document, java.io.OutputStream stream, ProcessSvgAPI pageView)
            throws IOException, OutputLimitationException, TinyException {
        // The writer field stays null until setWriter runs, which SvgDocumentWriter.setState
        // does; any visit before that throws NullPointerException.
        super(document, pageView, new SvgDocumentWriter(document, stream));
    }

    public void setWriter(SvgDocumentWriter writer) {
        this.writer = writer;
    }

    /**
     * One svg root per page started so far, in page order; the writer's constructor already opens
     * the first page.
     */
    public XmlElement2[] initEmpty() {
        return writer.getPages();
    }

    @Override
    public void visitParaChar(ElementPara element, ElementChar ec) throws IOException, OutputLimitationException {
        super.visitParaChar(element, ec);
        RectangleInt ri = element.getRect();
        // The writer takes stroke before fill, so this is a green outline with no fill.
        writer.drawRect(ri.x, ri.y, ri.width, ri.height, "green", "none");
    }

    @Override
    public void visitDisplay(ElementDisplay element) throws IOException {
        super.visitDisplay(element);
        String color = "rgba(0,0,0,0.8)";
        // Uses the element's own x and width but the enclosing paragraph's top and height, so the
        // marker spans the paragraph's full height.
        ElementPara para = currentPara;
        int ph = para.getRect().height;
        writer.drawRect(element.getXPos(), para.getRect().y, element.getWidth(), ph, color, "rgba(0,0,0,0.02)");
        writer.drawText(element.getText(), element.getXPos(), element.getYPos());
        Element _el;
        for (_el = element; (_el != null) && (_el.getType() != Element.TYPE_CHAR); _el = _el.getPrev());
    }

    @Override
    public void visitTab(ElementTab element) throws IOException {
        super.visitTab(element);
        String color = "yellow";
        // Same shape as the display marker: paragraph top and height, the tab's position and width.
        ElementPara para = currentPara;
        int ph = para.getRect().height;
        writer.drawRect(element.getPosition(), para.getRect().y, element.getWidth(), ph, color, "rgba(255,255,0,0.1)");
    }

    @Override
    public void visitSection(ElementSection element) throws IOException, OutputLimitationException, TinyException {
        // Set before the superclass visits the section, so any reset() it triggers measures the
        // page from this section rather than the header's.
        writer.setSection(element);
        super.visitSection(element);
    }

    @Override
    public void visitPict(ElementPict element) throws IOException {
        super.visitPict(element);
        // Pictures are sized from their width and height rather than from bounds.
        writer.drawRect(element.getXPos(), element.getYPos(), element.getWidth().getValue(), element.getHeight().getValue(),
                "blue", "rgba(30,144,255,0.16)");
    }

}   // class
