package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Records the element just opened as the current theme's object defaults node, without changing
 * handlers.
 */
class ObjectDefaultsHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        pptx.currentTheme.setNdObjectDefaults((XmlElement) pptx.elementStack.getLast());
    }
}
