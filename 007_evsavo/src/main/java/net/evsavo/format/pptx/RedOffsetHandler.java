/*
 * Attaches a red offset element under the current color node when its parent is a color tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:redOff&gt; color modifier.
 */
class RedOffsetHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndRedOff = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // Elsewhere it is left out of the tree.
        if (PptxNodeTypes.isColorTag(outerElement)) {
            handler.colorNode.addChild(ndRedOff);
        }
    }
}
