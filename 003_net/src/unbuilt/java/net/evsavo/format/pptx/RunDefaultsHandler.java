/*
 * Places the started element using the same three-way test as ParagraphPropsHandler2. Level tags
 * go to prstGeomElem, a:pPr to runElem and a:defRPr to pPrElem, and any other parent attaches
 * nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunDefaultsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        XmlElement el = (XmlElement) parser.elementStack.getLast();
        String elParentNode = parser.elementStack.getParent().getTagName();
        // Checked first, so the literal tag tests run only for parents that isLevelTag rejects.
        if (parser.isLevelTag(elParentNode))
            parser.prstGeomElem.addChild(el);
        else if (elParentNode.equals("a:pPr"))
            parser.runElem.addChild(el);
        else if (elParentNode.equals("a:defRPr"))
            parser.pPrElem.addChild(el);
    }
}
