package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the shape tree of the current style context.
 *
 */
class ElementCollector extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap){
        // Enters the style context state before the element joins the shape tree;
        // ShapeTreeAddHandler adds elements without changing state.
        builder.pushState(PptxOutputBuilder2.STATE_STYLE_CONTEXT);
        Element2 parent = builder.elementStack.getLast();
        builder.currentStyleContext.getShapeTree().addChild(parent);
    }
}
