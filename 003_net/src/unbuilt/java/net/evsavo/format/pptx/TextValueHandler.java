/*
 * For each attribute, appends its value as text to the current element, attaches that element
 * under spPrElem, and sets the value as the current table's style.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class TextValueHandler extends ElementHandler {
    @Override
    public void handleAttribute(net.evsavo.format.pptx.PptxParser pptx, String name, String value)
    {
        XmlElement pXmlElement = (XmlElement) pptx.elementStack.getLast();
        pXmlElement.addText(value);
        pptx.spPrElem.addChild(pXmlElement);

        // the text is also used as the table's style.
        pptx.currentPos().table.getProps().getStyle().setValue(value);
    }
}
