package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class SceneHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        // Camera children go to gradFillElem and light rig children to solidFillElem; others are
        // dropped.
        if (parentName.equals("a:camera"))
            p.gradFillElem.addChild(xe);
        else if (parentName.equals("a:lightRig"))
            p.solidFillNode.addChild(xe);
    }

}
