package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A color child. Added to the current color when its parent is a color choice.
 */
class TextPropsHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // The element goes to colorChild only under a color choice, and is left out otherwise.
        Element2 elem = output.elementStack.getLast();
        // add the element
        if (StyleUtil.isColorChoice(output.elementStack.getParent().getName()))
            output.colorChild.addChild(elem);
    }
}
