/*
 * Routes a newly opened element into one of two shared property collections on the importer,
 * chosen by its parent's tag. Children of any of the six cell border line elements go to
 * lineProps, and children of p:bgPr go to backgroundProps. An element with any other parent is not
 * attached here.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Add children of cell border lines to the line properties and children of
 * p:bgPr to the background properties.
 */
class BorderBackgroundHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        // The last entry on xmlStack is treated as the element being opened, and getParent as the
        // element that contains it.
        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        final XmlElement parent = i.xmlStack.getParent();
        final String parentTag = parent.getTagName();
        // Bottom, top, right, left and both diagonal borders all feed the same lineProps, so this
        // handler does not keep which edge a child came from.
        if (parentTag.equals("a:lnB")) {
            i.lineProps.addChild(child);
        } else if (parentTag.equals("a:lnT")) {
            i.lineProps.addChild(child);
        } else if (parentTag.equals("a:lnR")) {
            i.lineProps.addChild(child);
        } else if (parentTag.equals("a:lnL")) {
            i.lineProps.addChild(child);
        } else if (parentTag.equals("a:lnBlToTr")) {
            i.lineProps.addChild(child);
        } else if (parentTag.equals("a:lnTlToBr")) {
            i.lineProps.addChild(child);
        } else if (parentTag.equals("p:bgPr")) {
            i.backgroundProps.addChild(child);
        }
    }
}
