/*
 * Attaches a tile rectangle element to the stored gradient fill node, but only when it sits
 * directly inside a:gradFill.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:tileRect&gt; element of a &lt;a:gradFill&gt;.
 */
class GradientTileRectHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {

        XmlElement2 ndTileRect = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // Under any other parent the element stays out of the tree.
        if (outerElement.equals("a:gradFill")) {
            handler.gradFillNode.addChild(ndTileRect);
        }
    }
}
