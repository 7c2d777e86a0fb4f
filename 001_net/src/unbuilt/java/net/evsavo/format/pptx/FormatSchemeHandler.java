/*
 * Adds the format scheme element under the theme's format scheme node, keeps it as
 * formatSchemeNode and switches to STATE_FORMAT_SCHEME. The end tag clears formatSchemeNode, so
 * later elements see no open scheme.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for FormatScheme element.
 */
class FormatSchemeHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        context.theme.getNdFmtScheme().addChild(currentNode);
        context.formatSchemeNode = currentNode;
        context.setState(ParseContext.STATE_FORMAT_SCHEME);
    }

    @Override
    void handleEnd(ParseContext context, String qName) {
        context.formatSchemeNode = null;
    }
}
