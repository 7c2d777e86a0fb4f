package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Master extension list.
 */
class ThemeObjectDefaultsHandler extends ElementHandler {
    /**
     * Handlers are not switched, so the extension list's children use the current set.
     */
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {

        // <p:sldMaster>
        //      <p:extLst>
        par.themeContext.setObjectDefaults(par.elementStack.getLast());
    }
}
