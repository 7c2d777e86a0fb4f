package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Child element of the 3D shape properties, stored as the second 3D child.
 */
class Sp3dEffectHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // add the element
        if (output.elementStack.getParent().getName().equals("a:sp3d"))
            output.sp3dElement.addChild(elem);
        // Stored as the second 3D child for any parent. Only a direct child of a:sp3d is added to
        // sp3dElement.
        output.sp3dSecond = elem;
        output.enterState(PptxOutputBuilder2.STATE_SP3D_SECOND);
    }
}
