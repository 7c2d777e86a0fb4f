/*
 * Passes the element's attributes to the parser's applyPictureAttrs and attaches its node under
 * the current shape's nvSpPr node. Unlike its neighbours, it leaves the handler set unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

// handler for p:cNvPr

class CNvPrHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException {
        parser.applyPictureAttrs(attrs);

        XmlElement2 ndCNvPr = parser.elementStack.getLast();
        parser.currentShape.getNvSpPr().addChild(ndCNvPr);
    }
}
