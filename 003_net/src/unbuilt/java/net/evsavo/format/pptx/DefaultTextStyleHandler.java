/*
 * While the presentation's default text style is read, nvSpElem points at it and lvlStylesD
 * handlers take its levels. At the end nvSpElem is cleared and inPresentation is set to false.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

class DefaultTextStyleHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.nvSpElem = pptx.presentation.getDefaultTextStyle();
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.lvlStylesD);
    }

    @Override
    void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) throws TinyException, WordMLException {
        pptx.nvSpElem = null;
        pptx.inPresentation = false;
    }
}
