package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Shape guide (a:gd) under a:avLst or a:gdLst.
 */
class ShapeGuideHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //   <a:gd name="adj" fmla="val 49510"/>
        XmlElement2 ndGd = par.elementStack.getLast();
        // The parent tag picks the target: a:avLst adds to avLstNode, a:gdLst to rPrNode2; under any
        // other parent the guide is not attached.
        String outerElement = par.elementStack.getParent().getTagName();
        if (outerElement.equals("a:avLst"))
            par.avLstNode.addChild(ndGd);
        else if (outerElement.equals("a:gdLst"))
            par.rPrNode2.addChild(ndGd);
    }
}
