package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Position (a:pos) under a:ahPolar, a:ahXY or a:cxn.
 */
class ConnectionPointHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        XmlElement2 ndPos = par.elementStack.getLast();
        // a:ahPolar adds to ahPolarNode, a:ahXY to ahXYNode and a:cxn to runNode. Under any other
        // parent the position is dropped.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:ahPolar"))
            par.ahPolarNode.addChild(ndPos);
        else if (outerElement.equals("a:ahXY"))
            par.ahXYNode.addChild(ndPos);
        else if (outerElement.equals("a:cxn"))
            par.runNode.addChild(ndPos);
    }

}
