/*
 * Routes the current XML element by the tag name from xmlStack.peek(): to runContainer if
 * isRunChildTag accepts it, else to pPrContainer for a:pPr or defPPrContainer for a:defPPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class DefaultPprChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        String lastElem = importer.xmlStack.peek().getTagName();
        // The run check comes first, so it wins if it also accepts either named tag.
        if (importer.isRunChildTag(lastElem))
            importer.runContainer.addChild(element);
        else if (lastElem.equals("a:pPr"))
            importer.pPrContainer.addChild(element);
        else if (lastElem.equals("a:defPPr"))
            importer.defPPrContainer.addChild(element);
    }
}
