package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Point (a:pt) of a path command.
 */
class PathPointHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        XmlElement2 ndPt = par.elementStack.getLast();
        String outerElement = par.elementStack.getParent().getTagName();
        // Only points under the four path commands are attached, to pathCommandNode, which
        // QuadBezierHandler sets.
        if (outerElement.equals("a:cubicBezTo") || outerElement.equals("a:quadBezTo") || outerElement.equals("a:moveTo") || outerElement.equals("a:lnTo"))
            par.pathCommandNode.addChild(ndPt);
    }
}
