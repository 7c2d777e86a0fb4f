/*
 * Attaches the element at the end of elementStack under the current style context's NvPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class ConnectorHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newNode = builder.elementStack.getLast();
        // ConnectionShape contexts use the p:cNvCxnSpPr descendant; every other context uses
        // p:cNvSpPr.
        if (builder.currentStyleContext instanceof ConnectionShape) {
            builder.currentStyleContext.getNvPr().findDescendant("p:cNvCxnSpPr").addChild(newNode);
        } else {
            builder.currentStyleContext.getNvPr().findDescendant("p:cNvSpPr").addChild(newNode);
        }
    }

}
