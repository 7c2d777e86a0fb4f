package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A color child. Added to the current color when its parent is a color choice.
 */
class TextPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // colorChild receives the element only when the parent is a color choice. Other parents
        // leave it unattached.
        Element2 elem = output.elementStack.getLast();
        // add the element
        if (StyleUtil.isColorChoice(output.elementStack.getParent().getName()))
            output.colorChild.addChild(elem);
    }
}
