package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class DefaultParaPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        // Set before attaching, so ColorHandler can attach a nested buClr to accentElem.
        parser.accentElem = parser.elementStack.getLast();
        XmlElement2 ier = parser.elementStack.parent();
        String newt = ier.getTagName();
        // Under any parent other than a level tag, a:pPr or a:defPPr, the element is left
        // unattached.
        if (parser.isLevelPPr(newt))
            parser.prstGeomElem.addChild(parser.accentElem);
        else if (newt.equals("a:pPr")) {
            parser.runNode.addChild(parser.accentElem);
        }
        else if (newt.equals("a:defPPr"))
            parser.rPrNode2.addChild(parser.accentElem);
        parser.setHandlers(PptxParser.schemeClrProps);
    }
}
