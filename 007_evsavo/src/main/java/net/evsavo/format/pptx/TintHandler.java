package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:tint&gt; color modifier and applies its "val" attribute to the current color.
 */
class TintHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the handler (parser) for this element
     * @param name       the name of the element
     * @param attrs       The attributes attached to the element.
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndTint = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // The tint is attached only under a color modifier parent. Elsewhere nothing is attached
        // or changed.
        if (PptxNodeTypes.isColorTag(outerElement)) {
            handler.colorNode.addChild(ndTint);
            String tint = attrs.getAttribute("val");
            // The color in currentColor takes the parsed percentage as its theme tint. With no val, or
            // no current color, nothing changes.
            if (tint != null && handler.currentColor != null)
                handler.currentColor.setPptxThemeTint(tint);
        }

    }
}
