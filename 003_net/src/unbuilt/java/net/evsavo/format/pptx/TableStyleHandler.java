/*
 * Keeps the element as avListElem and attaches it according to its parent. Under a:wholeTbl it
 * goes to nvPicElem, under a band style to blipFillElem (set by the band style handlers), under a
 * table style flag to locksElem, and otherwise nowhere. tableStyleState then handles its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// a:firstCol, a:firstRow, a:lastCol, a:lastRow 
class TableStyleHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        p.avListElem = (XmlElement)p.elementStack.getLast();
        String parentName = p.elementStack.getParent().getTagName(); 
        if (parentName.equals("a:wholeTbl"))
            p.nvPicElem.addChild(p.avListElem);
        else if (PptxUtil.isBandStyle(parentName))
            p.blipFillElem.addChild(p.avListElem);
        else if (PptxUtil.isTableStyleFlag(parentName))
            p.locksElem.addChild(p.avListElem);
        p.setState(p.tableStyleState);
    }
}
