/*
 * Adds the opened element to the current theme's format scheme node and exposes it as bgPrElem
 * while fillChoiceProps handle its children. The end tag resets bgPrElem to null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:fillStyleLst, a:lnStyleLst
class FormatSchemeHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.currentTheme.getNdFmtScheme().addChild(e);
        p.bgPrElem = e;
        p.setState(p.fillChoiceProps);
    }

    @Override
    void endElement(PptxParser p, String name)
    {
        p.bgPrElem = null;
    }
}
