/*
 * Attaches an element to nvSpElem, the container that TxBodyHandler opened, only when peek shows a
 * title, other, body or list style tag. Under any other parent the element is not attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement elem = (XmlElement) parser.elementStack.getLast();
        String parentName = parser.elementStack.peek().getTagName();
        if (parentName.equals("p:titleStyle") || parentName.equals("p:otherStyle") ||
                parentName.equals("p:bodyStyle") || parentName.equals("a:lstStyle"))
            parser.nvSpElem.addChild(elem);
    }

}
