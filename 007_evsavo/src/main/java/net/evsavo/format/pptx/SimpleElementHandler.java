/*
 * Handles the start tag as the base handler does, then switches the parser to the tag-list handler
 * set for the elements that follow.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;

class SimpleElementHandler
extends ElementHandler {

	@Override
	void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs)
	throws WordMLException {
		super.startElement(parser, qName, attrs);

		parser.setHandlers(PptxParser.tagLstHandlers);
	}
}
