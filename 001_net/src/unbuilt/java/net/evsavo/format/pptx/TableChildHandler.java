/*
 * Adds each started element as a child of tableBodyNode, which an earlier handler must already
 * have set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for elements within a Table.
 */
class TableChildHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement node = (XmlElement) context.elementStack.getLast();
        context.tableBodyNode.addChild(node);
    }
}
