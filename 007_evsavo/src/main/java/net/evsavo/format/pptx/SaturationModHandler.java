package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:satMod&gt; color modifier.
 */
class SaturationModHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndSatMod = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // The element is attached under colorNode only inside a color modifier. Elsewhere it is
        // left out of the tree.
        if (PptxNodeTypes.isColorTag(outerElement)) {
            handler.colorNode.addChild(ndSatMod);
        }
    }
}
