/*
 * Records the element just opened as cNvSpElem. When its parent is p:cSld, it also gives the
 * element to the current slide as its background node. The parser then moves to colorProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CSldHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.cNvSpElem = parser.elementStack.getLast();
        XmlElement ndCsld = parser.elementStack.getSecondLast();
        if (ndCsld.getTagName().equals("p:cSld"))
            parser.currentSlide.setNdBg(parser.cNvSpElem);
        parser.setState(PptxParser.colorProps);
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        // Cleared on end, so cNvSpElem holds the element only while it is open.
        parser.cNvSpElem = null;
    }
}
