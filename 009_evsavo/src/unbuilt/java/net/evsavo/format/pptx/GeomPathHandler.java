package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A child of a geometry path. Added to the path list when directly under a:path.
 */
class GeomPathHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Unlike PathHandler2, this leaves pathElement and the state unchanged. Only a direct
        // child of a:path is added.
        Element2 elem = output.elementStack.getLast();

        // add the element
        if (output.elementStack.getParent().getName().equals("a:path"))
            output.pathList.addChild(elem);
    }

}
