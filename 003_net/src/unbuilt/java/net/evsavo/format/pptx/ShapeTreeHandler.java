/*
 * Loads the current slide's shape tree into the parser for the element's lifetime and hands the
 * children to shapeTreeProps. The end tag clears shapeTree.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

// p:??, for example:  p:spTree
class ShapeTreeHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        p.shapeTree = p.currentSlide.getShapeTreeInstance();
        p.setState(p.shapeTreeProps);
    }

    @Override
    void endElement(PptxParser p, String name)
    {
        p.shapeTree = null;
    }
}
