/*
 * Keeps bulletVisible true from this element's start until its end. On start, the element is
 * appended to the first element on the stack, and the parser moves to masterStyleProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class SpanHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.bulletVisible = true;
        XmlElement elemen = parser.elementStack.getFirst();
        elemen.addChild(parser.elementStack.getLast());
        parser.setState(PptxParser.masterStyleProps);
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        parser.bulletVisible = false;
    }
}
