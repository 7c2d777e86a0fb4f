package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/*
 * Adds the element to the color choices when its parent is a color choice.
 */
class ShapeTextRunHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attr)  {

        Element2 newChild = builder.elementStack.getLast();

        // Only elements whose peeked stack entry is a color choice are added to colorChoices.
        if (StyleUtil.isColorChoice(builder.elementStack.peek().getName())) {
            builder.colorChoices.addChild(newChild);
        }
    }
}
