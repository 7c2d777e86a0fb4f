/*
 * Records a path command element. It is attached to pathNode only when it sits directly under
 * a:path. It always becomes pathCommandNode, where PathPointHandler adds its a:pt points.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Quadratic Bezier path command.
 */
class QuadBezierHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        XmlElement2 ndQuadBezTo = par.elementStack.getLast();
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:path"))
            par.pathNode.addChild(ndQuadBezTo);
        // Points are read with pathCmdHandlers.
        par.pathCommandNode = ndQuadBezTo;
        par.setHandlers(PptxParser.pathCmdHandlers);
    }
}
