/*
 * Appends the element just opened to the p:cNvPicPr element of the picture being built.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the current element to the picture's p:cNvPicPr.
 */
class CNvPicPrHandler extends ElementHandler
    {
    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        final Element2 pNvPr = builder.elementStack.getLast();
        // The cast requires currentStyleContext to be a Picture2; any other context type throws
        // ClassCastException here.
        Picture2 pict= (Picture2) builder.currentStyleContext;
        pict.findElement("p:cNvPicPr").addChild(pNvPr);
        }
    }
