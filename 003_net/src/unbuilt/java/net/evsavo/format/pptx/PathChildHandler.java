/*
 * Appends the opened element to effectStyleLstElem only when its direct parent is a:path; under
 * any other parent it stays unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:rect ...
class PathChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        if (p.elementStack.getParent().getTagName().equals("a:path"))
            p.effectStyleLstElem.addChild(e);
    }
}
