/*
 * Appends the opened element to lt1Node, which an enclosing handler must already have set, so this
 * fails if it is null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class DefRPrHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndDefRPr = parser.elementStack.getLast();
        parser.lt1Node.addChild(ndDefRPr);

    }

}
