/*
 * Adds the txStyles element under the master's text styles node and keeps it as textStylesNode
 * while its children are parsed in STATE_TEXT_STYLES. The end tag clears that field.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for txStyles element.
 */
class TextStylesHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        context.textStylesNode = currentNode;
        context.master.getNdTxStyles().addChild(currentNode);
        context.setState(ParseContext.STATE_TEXT_STYLES);
    }

    @Override
    void handleEnd(ParseContext context, String tagName) {
        context.textStylesNode = null;
    }
}
