package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Theme object defaults (a:objectDefaults).
 */
class ThemeObjectDefaultsHandler extends ElementHandler {
    /**
     * Handlers are not switched, so the object defaults' children use the current set.
     */
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {

        // <a:theme>
        //      <a:objectDefaults>
        par.themeContext.setObjectDefaults(par.elementStack.getLast());
    }
}
