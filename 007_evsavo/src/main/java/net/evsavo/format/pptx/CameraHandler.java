package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CameraHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 cameraNode = parser.elementStack.getLast();

        // Attached only when nested in a:scene3d. cameraNode is set either way, so child handlers
        // always have a target.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("a:scene3d")) {
            parser.colorNode.addChild(cameraNode);
        }

        parser.cameraNode = cameraNode;

        parser.setHandlers(PptxParser.cameraHandlers);
    }
}
