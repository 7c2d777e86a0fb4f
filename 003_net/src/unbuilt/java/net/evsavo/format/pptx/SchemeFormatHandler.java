/*
 * Adds the element to the current theme's format scheme node, exposes it as bgPrElem and switches
 * to lnProps. bgPrElem stays set until another handler replaces it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:effectStyles
class SchemeFormatHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.currentTheme.getNdFmtScheme().addChild(e);
        p.bgPrElem = e;
        p.setState(p.lnProps);
    }
}
