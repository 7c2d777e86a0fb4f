/*
 * Records a guide list so its guides can be collected. The node joins custGeomNode when directly
 * inside a:custGeom and is kept in rPrNode2. The guide-list handlers then take over its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Guide list (a:gdLst), usually under a:custGeom.
 */
class GdLstHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // <a:custGeom>
        //     <a:gdLst>
        XmlElement2 ndGdLst = par.elementStack.getLast();
        String outerElement = par.elementStack.getParent().getTagName();
        // Attached to custGeomNode only under a:custGeom.
        if (outerElement.equals("a:custGeom"))
            par.custGeomNode.addChild(ndGdLst);
        // Set for every parent, so ShapeGuideHandler can add each a:gd of this list to it.
        par.rPrNode2 = ndGdLst;
        // Switching last means the children already see rPrNode2 set to this list.
        par.setHandlers(PptxParser.gdLstHandlers);
    }
}
