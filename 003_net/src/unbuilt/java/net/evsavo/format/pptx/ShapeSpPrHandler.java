/*
 * Copies the start tag's attributes onto the current shape's spPr node, then lets spPrChildren
 * handle the children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class ShapeSpPrHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        p.currentShape.getNdSpPr().addAttributes(atts);
        p.setState(p.spPrChildren);
    }
}
