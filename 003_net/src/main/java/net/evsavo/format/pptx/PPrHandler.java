package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class PPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        XmlElement2 pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        // Routes by parent: level tags, "a:pPr" and "a:defRPr" go to different holders. Other
        // parents attach nowhere.
        if (pptx.isLevelPPr(parent))
            pptx.lvlNode.addChild(last);
        else if (parent.equals("a:pPr"))
            pptx.runNode.addChild(last);
        else if (parent.equals("a:defRPr"))
            pptx.pPrNode.addChild(last);
    }
}
