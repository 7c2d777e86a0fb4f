/*
 * Records the element just opened as hfElem, appends it to clrMapElem unconditionally, and moves
 * the parser to guideProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;

class GroupChildHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.hfElem = parser.elementStack.getLast();
        parser.clrMapElem.addChild(parser.hfElem);
        parser.setState(PptxParser.guideProps);
    }
}
