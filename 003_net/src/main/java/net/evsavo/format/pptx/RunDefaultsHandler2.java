package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class RunDefaultsHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        // Placement depends on the direct parent's tag; any other parent drops the element.
        if (p.isLevelPPr(parentName))
            p.lvlNode.addChild(xe);
        else if (parentName.equals("a:pPr"))
            p.runNode.addChild(xe);
        else if (parentName.equals("a:defRPr"))
            p.pPrNode.addChild(xe);
    }

}
