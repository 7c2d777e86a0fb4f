package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectStyleHandler5 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        // Only direct children of "a:effectStyleLst" are added to the format scheme.
        if (pptx.elementStack.getParent().getTagName().equals("a:effectStyleLst"))
            pptx.themeContext.getFmtScheme().addDescendant("a:effectStyleLst", last);
        pptx.setHandlers(PptxParser.accent2Handlers);
        // pathLstNode holds this element only while it is open; endElement clears it.
        pptx.pathLstNode = last;
    }

    @Override
    void endElement(PptxParser pptx, String name) {
        pptx.pathLstNode = null;
    }
}
