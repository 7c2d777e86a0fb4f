/*
 * Tracks an element read in an effect style list: it is kept in effectStyleListElem with the
 * importer in EFFECT_STYLE_LIST state, and the reference is cleared to null when the element ends.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class EffectStyleListHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        // an element directly under a:effectStyleLst is registered with the theme's format scheme
        if (importer.xmlStack.peek().getTagName().equals("a:effectStyleLst"))
            PptxImporter.registerStyleList(importer.currentTheme.getFmtScheme(), "a:effectStyleLst",
                element);
        // State and effectStyleListElem are set even when the parent check above fails.
        importer.setState(PptxImporter.EFFECT_STYLE_LIST);
        importer.effectStyleListElem = element;
    }

    @Override
    void onEndTag(PptxImporter importer, String qName) {
        importer.effectStyleListElem = null;
    }
}
