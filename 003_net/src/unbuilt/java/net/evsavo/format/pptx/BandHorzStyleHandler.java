/*
 * Opens the band2Horz table style. The element becomes blipFillElem and a child of headElem, a
 * fresh TableStyle is started, and bandStyleProps handle the children. The end tag stores that
 * style in tableStyles under band2Horz.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class BandHorzStyleHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.blipFillElem = e;
        p.headElem.addChild(e);
        p.tableStyle = new TableStyle("band2Horz");
        p.setState(p.bandStyleProps);
    }

    @Override
    public void endElement(PptxParser p, String name) throws TinyException
    {
        p.tableStyles.setTableStyle("band2Horz", p.tableStyle);
    }
}
