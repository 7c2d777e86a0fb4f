/*
 * Appends the element at the end of elementStack to gradientElement only when peek() names
 * a:gradFill. Any other element is left unattached, and no state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for gradient fill children
 * </p>
 */

class GradientFillHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newChild = builder.elementStack.getLast();

        if (builder.elementStack.peek().getName().equals("a:gradFill")) {
            builder.gradientElement.addChild(newChild);
        }
    }
}
