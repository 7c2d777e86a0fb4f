/*
 * Stores the opened element, taken from the top of xmlStack, as the master data's slide layout ID
 * list, replacing any list stored before.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Save the slide layout ID list.
 */
class SldLayoutIdLstHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter i, String elementName, OfficeMLAttributes attributes) {
        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        i.masterData.sldLayoutIdLst = child;
    }
}
