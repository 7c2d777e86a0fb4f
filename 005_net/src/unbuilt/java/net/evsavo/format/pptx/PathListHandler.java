package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the element to the path when its parent is a:path and makes it the current path child.
 */
class PathListHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String parent = ((XmlElement) pptxImporter.xmlStack.get(pptxImporter.xmlStack.size() - 2)).getTagName();
        // The element is attached only under a:path. It becomes the current path child in every
        // case.
        if (parent.equals("a:path")) {
            pptxImporter.pathElement.addChild(xmlEl);
        }
        pptxImporter.pathChild = xmlEl;
        pptxImporter.setState(PptxImporter.STATE_PATH);
    }
}
