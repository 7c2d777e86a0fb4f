package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Reads a luminance modifier value and creates a ColorProperty in the handlerResult based on the current ColorProperty
 * in handlerResult.
 */
class LumModHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndLumMod = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // Outside a color element nothing happens: the node is not attached and val is ignored.
        if (PptxNodeTypes.isColorTag(outerElement)) {
            parser.colorNode.addChild(ndLumMod);

            String tint = atts.getAttribute("val");
            // The tint is applied only when val is present and currentColor is already set. The node
            // is attached either way.
            if ((tint != null) && (parser.currentColor != null)) {
                parser.currentColor.setPptxThemeTint(tint);
            }
        }
    }
}
