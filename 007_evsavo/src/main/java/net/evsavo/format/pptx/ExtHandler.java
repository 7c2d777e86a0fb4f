/*
 * Passes the a:ext name and the element's attributes to parser.addTransformChild, leaving the work
 * to that method.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ExtHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        parser.addTransformChild("a:ext", attrs);

    }

}
