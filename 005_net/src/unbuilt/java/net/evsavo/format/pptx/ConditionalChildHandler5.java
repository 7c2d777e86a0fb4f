/*
 * Adds a newly opened element to the importer's groupProps only when isTrackedTag accepts its
 * parent's tag name; otherwise nothing is recorded.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Keep track of any child of a tracked element.
 */
class ConditionalChildHandler5 extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        final XmlElement parent = i.xmlStack.getParent();
        if (i.isTrackedTag(parent.getTagName())) {
            i.groupProps.addChild(child);
        }
    }

}
