/*
 * Attaches the element just opened to the current shape's non-visual properties. When no shape is
 * current it goes to the shape tree's nvGrpSpPr instead. Either way the parser then enters
 * placeholderProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class GroupNvHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();

        if (p.currentShape != null)
            p.currentShape.getNdNvSpPr().addChild(xe);
        else
            p.shapeTree.getNvGrpSpPr().addChild(xe);
        p.changeState(PptxParser.placeholderProps);
    }

}
