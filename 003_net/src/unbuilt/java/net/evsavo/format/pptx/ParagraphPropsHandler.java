/*
 * Appends the element just opened to prstGeomElem under a level tag, to runElem under a:pPr, or to
 * pPrElem under a:defRPr. Under other parents it is not attached, and the parser state never
 * changes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParagraphPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();

        String parentTagName = parser.elementStack.getSecondLast().getTagName();
        if (parser.isLevelTag(parentTagName))
            parser.prstGeomElem.addChild(ier);
        else if (parentTagName.equals("a:pPr"))
            parser.runElem.addChild(ier);
        else if (parentTagName.equals("a:defRPr"))
            parser.pPrElem.addChild(ier);
    }
}
