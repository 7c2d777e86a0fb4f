/*
 * Stores the element just opened as endParaElem and attaches it to prstGeomElem, runElem or
 * pPrElem for a level-tag, a:pPr or a:defRPr parent. The parser enters spacingProps whatever the
 * parent.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;

class RunPropsHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {

        parser.endParaElem = parser.elementStack.getLast();
        String newt = parser.elementStack.getSecondLast().getTagName();
        if (parser.isLevelTag(newt))
            parser.prstGeomElem.addChild(parser.endParaElem);
        else if (newt.equals("a:pPr")) {
            parser.runElem.addChild(parser.endParaElem);
        }
        else if (newt.equals("a:defRPr"))
            parser.pPrElem.addChild(parser.endParaElem);
        parser.setState(PptxParser.spacingProps);
    }
}
