/*
 * Attaches an a:extLst element to the list-style node when its parent is one of the three master
 * text styles or an a:lstStyle.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:extLst node.
 */
class ExtLstHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:extLst
        XmlElement2 ndExtLst = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getParentElement().getTagName();
        // All four parents share lstNode, which must be set before this runs; any other parent
        // drops the element.
        if (outerElement.equals("p:titleStyle") || outerElement.equals("p:otherStyle") || outerElement.equals("p:bodyStyle") || outerElement.equals("a:lstStyle"))
            parser.lstNode.addChild(ndExtLst);
    }
}
