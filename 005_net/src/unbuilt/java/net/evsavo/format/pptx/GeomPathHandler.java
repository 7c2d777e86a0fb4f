package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

import java.util.Iterator;

/**
 * Adds the element to the path when its parent is a:path and makes it the current path child.
 */
class GeomPathHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        Iterator<?> it = pptxImporter.xmlStack.descendingIterator();
        it.next();
        String parent = ((XmlElement) it.next()).getTagName();
        // The element is attached only under a:path. It becomes the current path child in every
        // case.
        if (parent.equals("a:path")) {
            pptxImporter.pathElement.addChild(xmlEl);
        }
        pptxImporter.pathChild = xmlEl;
        pptxImporter.setState(PptxImporter.STATE_PATH);
    }
}
