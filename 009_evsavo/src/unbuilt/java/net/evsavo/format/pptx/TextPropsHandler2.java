package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A color child. Added to the current color when its parent is a color choice.
 */
class TextPropsHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Only a color choice parent attaches the element to colorChild. Any other parent leaves
        // it unattached.
        Element2 elem = output.elementStack.getLast();

        // add the element
        if (StyleUtil.isColorChoice(output.elementStack.getParent().getName()))
            output.colorChild.addChild(elem);
    }
}
