package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * <a:effectLst>
 * <a:outerShdw dist="38100" dir="2700000" algn="ctr" rotWithShape="0">
 * <a:srgbClr val="000000"><a:alpha val="30000"/></a:srgbClr>
 * </a:outerShdw>
 */
class OuterShadowHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        XmlElement2 ndOuterShdw = par.elementStack.getLast();
        String outerElement = par.elementStack.getParent().getTagName();
        // Attached to effectLstNode only under a:effectLst. picNode is set for every parent, so the
        // shadow color lands there.
        if (outerElement.equals("a:effectLst"))
            par.effectLstNode.addChild(ndOuterShdw);
        par.picNode = ndOuterShdw;
        par.setHandlers(PptxParser.outerShdwHandlers);
    }
}
