/*
 * Routes the element on top of the XML stack to the polar handle, the XY handle or the connection
 * element. The choice depends on the tag of the element one below it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the children of a:ahPolar, a:ahXY and a:cxn to the matching element.
 */
class ConnectionHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String parent = ((XmlElement) pptxImporter.xmlStack.get(pptxImporter.xmlStack.size() - 2)).getTagName();
        // Any other parent tag leaves the element unattached.
        if (parent.equals("a:ahPolar"))
            pptxImporter.polarHandle.addChild(xmlEl);
        else if (parent.equals("a:ahXY"))
            pptxImporter.xyHandle.addChild(xmlEl);
        else if (parent.equals("a:cxn"))
            pptxImporter.connection.addChild(xmlEl);
    }
}
