/*
 * Adds the element on top of the XML stack to the body properties only when its direct parent is
 * a:bodyPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the children of a:bodyPr to the body properties element.
 */
class BodyPropsHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        // The top is popped so that peekLast sees the parent, then pushed back so the stack is
        // left as it was.
        pptxImporter.xmlStack.removeLast();
        String parent = pptxImporter.xmlStack.peekLast().getTagName();
        pptxImporter.xmlStack.addLast(xmlEl);
        if (parent.equals("a:bodyPr"))
            pptxImporter.bodyProps.addChild(xmlEl);
    }
}
