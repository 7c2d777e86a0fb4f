/*
 * Appends each opened element under the p:cNvGraphicFramePr descendant of the current shape's
 * non-visual properties node. A shape must therefore be current and already hold that descendant.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GraphicFrameLocksHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p,
                      String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.currentShape.getNdNvSpPr().getFirstDescendent("p:cNvGraphicFramePr").addChild(e);
    }
}
