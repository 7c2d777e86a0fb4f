package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Look for the 'descr' attribute; this is the alt text.
 */
class NonVisPrDescrHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        // The element being opened is the last entry on the stack; it is stored under the shape's
        // non-visual properties before the alt text is read.
        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        i.currentShape.getNonVisPr().addChild(child);

        // The 'descr' value is stored as returned, including when the attribute is absent.
        i.currentShape.setDescr(attributes.getAttribute("descr"));
    }

}
