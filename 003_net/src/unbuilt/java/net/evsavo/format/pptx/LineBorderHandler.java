/*
 * Routes each opened element by its parent's tag. Under a:lnB, a:lnT, a:lnR, a:lnL, a:lnBlToTr or
 * a:lnTlToBr it goes to cxnSpElem, and under a:ln it goes to defPPrElem. Under any other parent it
 * is not attached anywhere.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:lnBlToTr
class LineBorderHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        String parentName = p.elementStack.getParent().getTagName();

        if (parentName.equals("a:lnB"))
            p.cxnSpElem.addChild(e);
        else if (parentName.equals("a:lnT"))
            p.cxnSpElem.addChild(e);
        else if (parentName.equals("a:lnR"))
            p.cxnSpElem.addChild(e);
        else if (parentName.equals("a:lnL"))
            p.cxnSpElem.addChild(e);
        else if (parentName.equals("a:lnBlToTr"))
            p.cxnSpElem.addChild(e);
        else if (parentName.equals("a:lnTlToBr"))
            p.cxnSpElem.addChild(e);
        else if (parentName.equals("a:ln"))
            p.defPPrElem.addChild(e);
    }
}
