package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ParaPropHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        XmlElement2 pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        // Routes the element by parent: level tags, "a:pPr" and "a:defPPr" each go to a different
        // holder. Any other parent attaches nowhere.
        if (pptx.isLevelPPr(parent))
            pptx.lvlNode.addChild(last);
        else if (parent.equals("a:pPr"))
            pptx.runNode.addChild(last);
        else if (parent.equals("a:defPPr"))
            pptx.rPrNode2.addChild(last);
    }
}
