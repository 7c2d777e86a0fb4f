/*
 * Attaches the lock element just opened, the last one on the element stack, to the current shape's
 * non-visual properties. Connectors take it under p:cNvCxnSpPr and all other shapes under
 * p:cNvSpPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class NonVisualLocksHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndSpLocks = parser.elementStack.getLast();
        if (parser.currentShape instanceof ConnectorShape)
            parser.currentShape.getNvSpPr().findDescendant("p:cNvCxnSpPr").addChild(ndSpLocks);
        else
            parser.currentShape.getNvSpPr().findDescendant("p:cNvSpPr").addChild(ndSpLocks);
    }
}
