/*
 * Adds the current stack element into the current theme's font-scheme node through
 * addToDescendent, passing parser.lastRunText with it, so attributes parsed later are stored
 * there.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * handles font scheme element.
 */
class FontSchemeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      parser.currentTheme.getNdFontScheme().addToDescendent(parser.lastRunText, element);  // will assign attributes while parsing
    }
}
