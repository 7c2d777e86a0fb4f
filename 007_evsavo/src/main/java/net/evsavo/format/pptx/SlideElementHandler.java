/*
 * On a start tag, marks the document landscape and registers a new slide master in the master
 * lookup. It makes that master the owner context, names it after the current zip part and loads
 * that part's relationships. It then switches the parser to the master handler set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;

class SlideElementHandler
extends ElementHandler {

	@Override
	void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs)
	throws WordMLException {
		super.startElement(parser, qName, attrs);
		String filenameOn = parser.zipFile.getCurrentPartName();
		// The relationships path is taken from the full part path here, before filenameOn is cut
		// down to a bare file name further on.
		String relsFilename = BaseParser.relsPathOf(filenameOn);
	
		// slides are laid out in landscape
		parser.document.getHeader().getSection().getLandscape().setValue(true);
		parser.ownerContext = parser.masterRef = parser.masterLookup.addSlideMaster();
	
		filenameOn = parser.zipFile.getCurrentPartName();
		filenameOn = BaseParser.fileNameOf(filenameOn);
		parser.ownerContext.setName(filenameOn);
	
		parser.ownerContext.setRelationships(parser.loadRelationships(relsFilename));

		parser.setHandlers(PptxParser.masterHandlers);
	}
}
