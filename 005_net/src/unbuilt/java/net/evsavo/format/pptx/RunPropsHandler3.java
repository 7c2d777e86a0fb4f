package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the current XML element under the properties element matching the tag from xmlStack.peek():
 * runPropsElem for a:rPr, defRPrContainer for a:defRPr, endParaRPrElem for a:endParaRPr. Other
 * tags attach nothing, and each target must already be set.
 */
class RunPropsHandler3 extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        String cameFrom = importer.xmlStack.peek().getTagName();

        if (cameFrom.equals("a:rPr"))
            importer.runPropsElem.addChild(element);
        else if (cameFrom.equals("a:defRPr"))
            importer.defRPrContainer.addChild(element);
        else if (cameFrom.equals("a:endParaRPr"))
            importer.endParaRPrElem.addChild(element);

    }
}
