/*
 * Attaches an a:picLocks node under the current picture's p:cNvPicPr node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.util.xml.XmlElement2;

// handler for a:picLocks

class PicLocksHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // The cast throws ClassCastException unless currentShape is a PictureShape.
        XmlElement2 ndPicLocks = parser.elementStack.getLast();
        ((PictureShape) parser.currentShape).buildElement("p:cNvPicPr").addChild(ndPicLocks);
    }
}
