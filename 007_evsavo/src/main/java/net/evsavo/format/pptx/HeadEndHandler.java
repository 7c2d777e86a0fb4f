/*
 * Attaches an a:headEnd element to buFontNode whatever its parent, so buFontNode must be set
 * whenever a head end is read.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
*  Handles an a:headEnd node.
*/

class HeadEndHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {

        XmlElement2 ndHeadEnd = parser.elementStack.getLast();

        parser.buFontNode.addChild(ndHeadEnd);

    }
}
