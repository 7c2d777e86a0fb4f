/*
 * Attaches a rotation element to the camera or light rig node stored earlier, chosen by the
 * enclosing tag name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:rot&gt; element inside a &lt;a:camera&gt; or &lt;a:lightRig&gt; element.
 */
class SceneRotationHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndRot = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // Under any other parent the element is not attached.
        if (outerElement.equals("a:camera")) {
            handler.cameraNode.addChild(ndRot);
        } else if (outerElement.equals("a:lightRig")) {
            handler.lightRigNode.addChild(ndRot);
        }
    }
}
