/*
 * Attaches the opened element to the shape tree's group node and routes its children through
 * emptyHandlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GrpSpPrHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // Dispatch switches before the attachment, so nested elements are handled by
        // emptyHandlers.
        parser.setHandlers(PptxParser.emptyHandlers);

        XmlElement2 ndCNvGrpSpPr = parser.elementStack.getLast();
        // The group's properties are appended to shapeTree's group node.
        parser.shapeTree.getNvGrpSpPr().addChild(ndCNvGrpSpPr);

    }

}
