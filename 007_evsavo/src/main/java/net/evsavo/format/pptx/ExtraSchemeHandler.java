/*
 * Starts an a:extraClrSchemeLst element by switching to the handlers for that list and storing the
 * element in the theme context.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a a:extraClrSchemeLst node.
 */
class ExtraSchemeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.setHandlers(parser.extraClrSchemeLstHandlers);
        parser.themeContext.setExtraClrSchemeLst(parser.elementStack.getLast());
    }
}
