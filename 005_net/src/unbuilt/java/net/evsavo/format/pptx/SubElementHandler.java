package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Add this element to the current group and keep track of it.
 */
class SubElementHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        // The state is set before the element is attached to the current group.
        i.setState(i.GROUP);
        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        i.currentGroup.addChild(child);
        i.currentGroupElement = child;
    }
}
