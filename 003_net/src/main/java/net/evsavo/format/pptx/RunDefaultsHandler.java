package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class RunDefaultsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap atts)
    {
        XmlElement2 el = (XmlElement2) parser.elementStack.getLast();
        String elParentNode = parser.elementStack.getParent().getTagName();
        // The target depends on the parent tag, which must be a level tag, a:pPr or a:defRPr, each
        // with its own parser element. Any other parent leaves the element unattached.
        if (parser.isLevelPPr(elParentNode))
            parser.lvlNode.addChild(el);
        else if (elParentNode.equals("a:pPr"))
            parser.runNode.addChild(el);
        else if (elParentNode.equals("a:defRPr"))
            parser.pPrNode.addChild(el);
    }
}
