/*
 * Records the element as themeNode and appends it to themeElement, the same parent
 * FillStyleHandler uses, then pushes the theme state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ThemeHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.themeNode = builder.elementStack.getLast();
        builder.themeElement.addChild(builder.themeNode);
        builder.pushState(PptxOutputBuilder2.THEME_HANDLER);
    }

}
