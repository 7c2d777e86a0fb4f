/*
 * Appends each opened element, taken from the top of the element stack, to outlineElem regardless
 * of its parent.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:normAutofit
class KbChildHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.outlineElem.addChild(e);
    }
}
