/*
 * Appends the opened element to the current shape's non-visual properties and routes its children
 * through cNvCxnSpPrHandlers. currentShape must already be set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CxnSpPrHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndCNvCxnSpPr = parser.elementStack.getLast();
        parser.currentShape.getNvSpPr().addChild(ndCNvCxnSpPr);

        parser.setHandlers(PptxParser.cNvCxnSpPrHandlers);

    }

}
