package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Extract a path list.
 */
class PathListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //      <a:custGeom>
        //          <a:avLst />
        //          <a:pathLst>
        XmlElement2 ndPathLst = par.elementStack.getLast();
        String outerElement = par.elementStack.getParent().getTagName();
        // Attached only under a:custGeom. pathLstNode is set for every parent, so PathHandler
        // adds each a:path to it.
        if (outerElement.equals("a:custGeom"))
            par.custGeomNode.addChild(ndPathLst);
        par.pathLstNode = ndPathLst;
        par.setHandlers(PptxParser.pathLstHandlers);
    }
}
