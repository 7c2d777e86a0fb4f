/*
 * Attaches the started element to a holder picked by its parent's tag, testing six tags in order.
 * It then records the element as defRPrElem and moves the parser to effectShadowProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ShapeStyleHandler4 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        XmlElement el = (XmlElement) parser.elementStack.getLast();
        // The first matching parent wins. Under p:bgPr the element goes to cxnElem, which
        // BackgroundShapeHandler sets only while its own element is open, and an unlisted parent
        // attaches nothing.
        String elParentNode = parser.elementStack.getParent().getTagName();
        if (elParentNode.equals("a:defRPr"))
            parser.pPrElem.addChild(el);
        else if (elParentNode.equals("a:rPr"))
            parser.lnElem.addChild(el);
        else if (elParentNode.equals("p:spPr"))
            parser.currentShape.getNdSpPr().addChild(el);
        else if (elParentNode.equals("a:endParaRPr"))
            parser.effectElem.addChild(el);
        else if (elParentNode.equals("p:bgPr"))
            parser.cxnElem.addChild(el);
        else if (elParentNode.equals("a:effectStyle"))
            parser.dk1Elem.addChild(el);
        // These last two steps run for every parent, matched or not.
        parser.defRPrElem = el;
        parser.setState(PptxParser.effectShadowProps);
    }
}
