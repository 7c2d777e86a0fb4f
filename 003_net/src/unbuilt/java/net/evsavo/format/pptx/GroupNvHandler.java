/*
 * Switches the parser to emptyProps for the element's children and appends the element to the
 * shape tree's group non-visual properties node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GroupNvHandler extends ElementHandler
{
    /**
     * p:cNvPr, p:cNvCxnSpPr, a:ea
     */
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        p.setState(p.emptyProps);

        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.shapeTree.getNvGrpSpPr().addChild(e);
    }
}
