package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class LnHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ln = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The parent picks the receiving node. Under any other parent the line is not attached,
        // yet it still becomes lnNode.
        if (outerElement.equals("p:spPr"))
            parser.currentShape.getSpPr().addChild(ln);
        else if (outerElement.equals("a:rPr"))
            parser.pPrNode.addChild(ln);
        else if (outerElement.equals("a:endParaRPr"))
            parser.endParaRPrNode.addChild(ln);

        parser.setHandlers(PptxParser.lnHandlers);

        parser.lnNode = ln;

    }

}
