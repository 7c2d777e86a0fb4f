package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for path elements.
 */
class PathHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // Exact, case-sensitive match on the prefixed tag. Any other enclosing tag leaves the node
        // out of pathList.
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // add it to the path list only when the enclosing tag is a:path.
        if (context.elementStack.current().getTagName().equals("a:path"))
            context.pathList.addChild(currentNode);
    }
}
