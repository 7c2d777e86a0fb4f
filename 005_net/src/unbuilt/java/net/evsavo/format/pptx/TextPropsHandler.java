/*
 * Attaches the current XML element to a run, a:pPr or a:defRPr container chosen from the tag name
 * of xmlStack.peek(), checking isRunChildTag first.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class TextPropsHandler extends OfficeMLHandler {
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

        // textPropsElem and TEXT_PROPS state are set even when no container took the element.
        importer.textPropsElem = element;
        importer.setState(PptxImporter.TEXT_PROPS);
    }
}
