/*
 * Appends the element just opened to a node picked by its parent's tag: csNode under a:avLst,
 * lnRefNode under a:gdLst. Under any other parent it is not attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GeometryListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 ier = parser.elementStack.getLast();
        String pt = parser.elementStack.parent().getTagName();
        if (pt.equals("a:avLst"))
            parser.csNode.addChild(ier);
        else if (pt.equals("a:gdLst"))
            parser.lnRefNode.addChild(ier);
    }
}
