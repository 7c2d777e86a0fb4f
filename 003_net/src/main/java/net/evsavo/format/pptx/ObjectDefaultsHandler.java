/*
 * On element start, records the innermost element on the parser's stack as the theme context's
 * object defaults.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class ObjectDefaultsHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        pptx.themeContext.setObjectDefaults(pptx.elementStack.getLast());
    }
}
