/*
 * When peek() names a color choice, appends the element to colorChoices. If a val attribute and
 * currentColor both exist, it replaces currentColor with a copy whose third copyWith slot holds
 * the parsed percentage. FillHandler.endElement later merges that replaced value.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for a color modifier that adjusts the current color's luminance.
 * </p>
 */
class RunColorHandler extends ElementHandler {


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
