package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A child of a title, body, other or list style. It is added to the list styles.
 */
class TextStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        String myName = output.elementStack.getParent().getName();
        // Only children of the title, body, other or list style are added. listStyles is set by
        // ListStyleHandler.
        if (myName.equals("p:titleStyle") || myName.equals("p:otherStyle") || myName.equals("p:bodyStyle") || myName.equals("a:lstStyle"))
            output.listStyles.addChild(elem);
    }
}
