/*
 * Appends the element to the current shape's non-visual shape properties node and switches the
 * parser to connectorLocksProps for its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class NvSpPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement nvSpPr = (XmlElement) parser.elementStack.getLast();
        parser.currentShape.getNdNvSpPr().addChild(nvSpPr);
        parser.setState(PptxParser.connectorLocksProps);
    }
}
