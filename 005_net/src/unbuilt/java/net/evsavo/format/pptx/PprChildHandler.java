package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Picks the target by the tag name from xmlStack.peek(): runContainer when isRunChildTag accepts
 * it, then pPrContainer for a:pPr, then defRPrContainer for a:defRPr; other tags attach nothing.
 */
class PprChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        String cameFrom = importer.xmlStack.peek().getTagName();

        if (importer.isRunChildTag(cameFrom))
            importer.runContainer.addChild(element);
        else if (cameFrom.equals("a:pPr"))
            importer.pPrContainer.addChild(element);
        else if (cameFrom.equals("a:defRPr"))
            importer.defRPrContainer.addChild(element);
    }
}
