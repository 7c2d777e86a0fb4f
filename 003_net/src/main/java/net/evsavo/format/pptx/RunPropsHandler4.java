package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class RunPropsHandler4 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap atts)
    {
        XmlElement2 el = (XmlElement2) parser.elementStack.getLast();
        String elParentNode = parser.elementStack.getParent().getTagName();
        // The element is attached according to its parent: spPr, a:rPr or a:endParaRPr. Any other
        // parent leaves it unattached, but the state change and xfrmNode2 are set in every case.
        if (elParentNode.equals("p:spPr"))
            parser.currentShape.getSpPr().addChild(el);
        else if (elParentNode.equals("a:rPr"))
            parser.lnNode.addChild(el);
        else if (elParentNode.equals("a:endParaRPr"))
            parser.effectNode.addChild(el);
        parser.setHandlers(PptxParser.lnPropHandlers);
        parser.xfrmNode2 = el;
    }
}
