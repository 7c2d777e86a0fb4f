/*
 * Adds the element to colorChoices only when peek() names a color choice. A val attribute then
 * replaces a non-null currentColor with a copy carrying the parsed percentage in the third
 * copyWith slot.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class SchemeColorHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newChild = builder.elementStack.getLast();

        if (StyleUtil.isColorChoice(builder.elementStack.peek().getName())) {
            builder.colorChoices.addChild(newChild);

            String valStr = attributes.get("val");
            if (valStr != null && builder.currentColor != null) {
                builder.currentColor = builder.currentColor.copyWith(null, null, ColorProperty.parsePercentLum(valStr), null);
            }


        }
    }
}
