package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:shade&gt; color modifier.
 */
class ShadeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndShade = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // The element is attached under colorNode only inside a color modifier. Elsewhere it is
        // left out of the tree.
        if (PptxNodeTypes.isColorTag(outerElement)) {
            handler.colorNode.addChild(ndShade);
        }
    }
}
