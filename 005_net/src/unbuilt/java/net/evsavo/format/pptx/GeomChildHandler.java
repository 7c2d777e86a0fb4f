package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

import java.util.Iterator;

/**
 * Adds the element to the current child parent when its parent tag is accepted.
 */
class GeomChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        Iterator<?> it = pptxImporter.xmlStack.descendingIterator();
        it.next();
        String parent = ((XmlElement) it.next()).getTagName();
        // The element is attached only when acceptsChild allows the parent tag. Otherwise it is
        // left unattached.
        if (pptxImporter.acceptsChild(parent))
            pptxImporter.childParent.addChild(xmlEl);
    }
}
