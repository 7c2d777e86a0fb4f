/*
 * Adds the just-opened mapping element to the color map override node held by ownerContext.
 * getClrMapOvr must return a non-null node here.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class MasterClrMappingHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 clrMapOver = parser.ownerContext.getClrMapOvr();
        // The node is appended to the override node that ClrMapOvrHandler stored on ownerContext.
        clrMapOver.addChild(parser.elementStack.getLast());

    }

}
