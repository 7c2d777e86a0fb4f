/*
 * Attaches the just-opened a:rect node to custGeomNode when its enclosing tag is a:custGeom. It
 * changes no handler set and keeps no state, so its children are dispatched by whatever handlers
 * are already in force.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:rect to the enclosing a:custGeom node.
 */
class GeomRectHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // getLast gives the element this call was made for.
        XmlElement2 ndRect = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // The node is attached to custGeomNode only when the parent is a:custGeom. Under any other
        // parent it is not attached here.
        if (outerElement.equals("a:custGeom"))
            parser.custGeomNode.addChild(ndRect);
    }

}
