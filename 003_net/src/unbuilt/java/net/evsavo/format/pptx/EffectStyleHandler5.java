/*
 * Holds the element just opened as dk1Elem until its end, which clears it, and switches the parser
 * to STATE_EFFECT_STYLE_LIST.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class EffectStyleHandler5 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        // Only under a:effectStyleLst is the element added, through addToDescendent, into the
        // current theme's format scheme node.
        if (pptx.elementStack.getParent().getTagName().equals("a:effectStyleLst"))
            pptx.currentTheme.getNdFmtScheme().addToDescendent("a:effectStyleLst", last);
        pptx.setState(PptxParser.STATE_EFFECT_STYLE_LIST);
        pptx.dk1Elem = last;
    }

    @Override
    void endElement(PptxParser pptx, String name) {
        pptx.dk1Elem = null;
    }
}
