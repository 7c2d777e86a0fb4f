package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:lightRig to the enclosing a:scene3d node.
 */
class LightRigHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndLightRig = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // The node is attached to scene3dNode only under a:scene3d. lightRigNode and lightRigHandlers are
        // set whatever the parent is.
        if (outerElement.equals("a:scene3d"))
            parser.scene3dNode.addChild(ndLightRig);

        parser.lightRigNode = ndLightRig;
        parser.setHandlers(PptxParser.lightRigHandlers);
    }

}
