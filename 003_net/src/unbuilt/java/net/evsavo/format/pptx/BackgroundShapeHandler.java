/*
 * Keeps the started element in cxnElem while it is open: the element is attached under cNvSpElem
 * and the state becomes cNvSpState.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class BackgroundShapeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        parser.cxnElem = (XmlElement) parser.elementStack.getLast();
        parser.cNvSpElem.addChild(parser.cxnElem);
        parser.setState(PptxParser.cNvSpState);
    }

    @Override
    void endElement(PptxParser parser, String name)
    {
        // Cleared at the end tag, so ShapeStyleHandler4 adds under cxnElem only while this element
        // is open.
        parser.cxnElem = null;
    }
}
