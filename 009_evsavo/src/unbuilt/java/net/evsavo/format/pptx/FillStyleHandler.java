/*
 * Appends the element at the end of elementStack to builder.themeElement, the same parent
 * ThemeHandler uses for the theme node; no state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 *
 * Adds the element to the theme element.
 *
 */

class FillStyleHandler extends ElementHandler {

    @Override
    public void  startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newNode = builder.elementStack.getLast();
        builder.themeElement.addChild(newNode);
    }

}
