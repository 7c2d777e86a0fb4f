/*
 * Appends the element just opened, the top of the parser's element stack, to runNode without
 * looking at its parent tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ParagraphPropsChildHandler  extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 ier = parser.elementStack.getLast();
        parser.runNode.addChild(ier);
    }
}
