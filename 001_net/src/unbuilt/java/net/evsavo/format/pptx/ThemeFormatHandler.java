/*
 * Adds the element under the theme's format scheme node and makes it formatSchemeNode in
 * STATE_THEME_FORMAT. This class defines no end-tag handling, so nothing here clears
 * formatSchemeNode.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for ThemeElements.FormatScheme element.
 */
class ThemeFormatHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        context.theme.getNdFmtScheme().addChild(currentNode);
        context.formatSchemeNode = currentNode;
        context.setState(ParseContext.STATE_THEME_FORMAT);
    }
}
