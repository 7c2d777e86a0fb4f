package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectStyleHandler4 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 xe = parser.elementStack.getLast();
        // The parent tag picks the holder. Under any other parent, the element is attached nowhere
        // but still becomes latinElem.
        String parent = parser.elementStack.parent().getTagName();
        if(parent.equals("a:effectStyle"))
            parser.pathLstNode.addChild(xe);
        else if(parent.equals("a:bodyPr"))
            parser.lstStyleNode2.addChild(xe);
        parser.latinNode = xe;
        parser.setHandlers(PptxParser.rotHandlers);
    }
}
