package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Extract a path.
 */
class PathHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //  <a:pathLst>
        //      <a:path w="440151" h="412427">
        //          <a:moveTo>
        XmlElement2 ndPath = par.elementStack.getLast();
        // Under a:pathLst the path joins pathLstNode, which PathListHandler sets. Under
        // a:gradFill it joins gradFillNode.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:pathLst"))
            par.pathLstNode.addChild(ndPath);
        else if (outerElement.equals("a:gradFill"))
            // <a:path path="circle">                               path under gradFill.
            //                <a:fillToRect l="-90000" t="50000" r="100000" b="150000" />
            par.gradFillNode.addChild(ndPath);

        // Set for every parent so QuadBezierHandler adds commands to this path.
        par.pathNode = ndPath;
        par.setHandlers(PptxParser.pathHandlers);
    }
}
