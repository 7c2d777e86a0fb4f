/*
 * Appends the element to picElem only under a direct a:sp3d parent, yet always keeps it as
 * folHlinkElem and switches to colorProps3 for its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:contourClr, a:extrusionClr
class Sp3dHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        if (p.elementStack.getParent().getTagName().equals("a:sp3d"))
            p.picElem.addChild(e);
        p.folHlinkElem = e;
        p.setState(p.colorProps3);
    }
}
