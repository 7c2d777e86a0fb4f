/*
 * Passes a:off and its attributes to the parser's addTransformChild.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;

// handles a:off

class OffsetHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        parser.addTransformChild("a:off", attrs);
    }
}
