package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementEoln;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class LineBreakHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement e = importer.xmlStack.getLast();
        // paragraphXml must have been set by TextParagraphHandler, so a:br is only handled inside
        // a paragraph.
        importer.paragraphXml.addChild(e);
        importer.lineBreakElement = e;
        // The document gets an end-of-line only inside a text body. The XML is kept either way.
        if (importer.inTextBody)
            importer.getDocPos().container.add(new ElementEoln(1));
        importer.setState(PptxImporter.LINE_BREAK);
    }
}
