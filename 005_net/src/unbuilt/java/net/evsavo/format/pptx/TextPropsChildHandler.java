/*
 * Routes the current XML element by the tag name from xmlStack.peek(): runContainer first if
 * isRunChildTag accepts it, otherwise pPrContainer for a:pPr or defRPrContainer for a:defRPr, and
 * nothing for other tags.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class TextPropsChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        String lastElem = importer.xmlStack.peek().getTagName();
        if (importer.isRunChildTag(lastElem))
            importer.runContainer.addChild(element);
        else if (lastElem.equals("a:pPr"))
            importer.pPrContainer.addChild(element);
        else if (lastElem.equals("a:defRPr"))
            importer.defRPrContainer.addChild(element);
    }
}
