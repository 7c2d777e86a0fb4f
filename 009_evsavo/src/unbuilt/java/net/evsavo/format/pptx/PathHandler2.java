package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A child of a geometry path. Added to the path list when directly under a:path and made the current path element.
 */
class PathHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // add the element
        if (output.elementStack.getParent().getName().equals("a:path"))
            output.pathList.addChild(elem);
        // Made the current path element for any parent. Only a direct child of a:path is added to
        // pathList.
        output.pathElement = elem;
        output.enterState(PptxOutputBuilder2.STATE_PATH);
    }

}
