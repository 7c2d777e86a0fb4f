package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:extrusionClr node.
 */
class ExtrusionClrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // <a:extrusionClr
        XmlElement2 ndExtrusionClr = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();
        // Attached only under a:sp3d, but extrusionClrNode always points here for the color
        // children.
        if (outerElement.equals("a:sp3d"))
            parser.sp3dNode.addChild(ndExtrusionClr);

        parser.extrusionClrNode = ndExtrusionClr;
        parser.setHandlers(parser.extrusionClrHandlers);
    }
}
