/*
 * Handles the adjust-handle list of a custom geometry: it links the element into the shape XML
 * tree and records it as the parent for the handle elements nested in it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class AhLstHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndAhLst = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The node is attached only when directly inside a:custGeom. ahLstNode is set regardless,
        // so AhPolarHandler and AhXYHandler always have a parent.
        if (outerElement.equals("a:custGeom"))
            parser.custGeomNode.addChild(ndAhLst);

        parser.ahLstNode = ndAhLst;

        // The handlers for the nested handle elements are installed after ahLstNode is set, so
        // that they find their parent.
        parser.setHandlers(PptxParser.ahLstHandlers);

    }

}
