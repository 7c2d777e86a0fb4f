/*
 * Adds the element just opened to picNode only when its parent is a:sp3d. Under any other parent
 * the element is left unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class Shape3dHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts ) {
            XmlElement2 ier = parser.elementStack.getLast();
            String newt = parser.elementStack.parent().getTagName();
            if(newt.equals("a:sp3d"))
                parser.picNode.addChild(ier);
        }
    }
