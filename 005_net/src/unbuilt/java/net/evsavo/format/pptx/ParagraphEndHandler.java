/*
 * Records the current XML element as end-of-paragraph run properties on the current paragraph when
 * one exists, always appends it under paragraphParentElem, and keeps it in endParaRPrElem with
 * PARAGRAPH_END state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class ParagraphEndHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        if (importer.currentDocPos().para != null )
            importer.currentDocPos().para.setEndParaRPr(element);
        importer.paragraphParentElem.addChild(element);
        importer.endParaRPrElem = element;
        importer.setState(PptxImporter.PARAGRAPH_END);
    }

}
