/*
 * Appends the element to cNvPrElem only under a direct a:scene3d parent, but always records it as
 * solidFillElem and switches to rotProps2.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class Scene3dHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        if (p.elementStack.getParent().getTagName().equals("a:scene3d"))
            p.cNvPrElem.addChild(e);
        p.solidFillElem = e;
        p.setState(p.rotProps2);
    }
}
