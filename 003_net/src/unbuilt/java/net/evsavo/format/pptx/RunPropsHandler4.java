/*
 * Attaches the started element under the shape's spPr, lnElem or effectElem when its parent is
 * p:spPr, a:rPr or a:endParaRPr. It then switches to lineProps and records the element as
 * defPPrElem.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunPropsHandler4 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        XmlElement el = (XmlElement) parser.elementStack.getLast();
        String elParentNode = parser.elementStack.getParent().getTagName();
        if (elParentNode.equals("p:spPr"))
            parser.currentShape.getNdSpPr().addChild(el);
        else if (elParentNode.equals("a:rPr"))
            parser.lnElem.addChild(el);
        else if (elParentNode.equals("a:endParaRPr"))
            parser.effectElem.addChild(el);
        // These two steps run for every parent, including one that matched no branch above.
        parser.setState(PptxParser.lineProps);
        parser.defPPrElem = el;
    }
}
