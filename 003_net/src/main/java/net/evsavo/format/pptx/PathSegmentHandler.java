package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class PathSegmentHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 ier = parser.elementStack.getLast();
        String parentTagName = parser.elementStack.parent().getTagName();
        // Points are attached only under these four path commands. ptNode is the current
        // command set by PathHandler3.
        if(parentTagName.equals("a:cubicBezTo")||parentTagName.equals("a:quadBezTo")||parentTagName.equals("a:moveTo")||parentTagName.equals("a:lnTo"))
            parser.ptNode.addChild(ier);
    }
}
