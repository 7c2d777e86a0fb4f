/*
 * Appends the paragraph-list element to paraContainer and keeps it as currentParaList while it is
 * open, in PARA_LIST_STATE. The end tag clears currentParaList but does not change the state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParagraphListHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.paraContainer.addChild(elem);
        importer.currentParaList = elem;
        importer.enterState(PptxImporter.PARA_LIST_STATE);
    }

    @Override
    void onEndTag(PptxImporter importer, String rawName)
    {
        importer.currentParaList = null;
    }
}
