/*
 * On a start tag, marks the document landscape and registers a new slide layout as the owner
 * context. It names the layout after the current zip part and keeps the element just opened as its
 * layout node. It records the master it refers to and loads the part's relationships, then
 * switches to the layout handler set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;

class SlideLayoutElementHandler
extends ElementHandler {

	@Override
	void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs)
	throws WordMLException {
		super.startElement(parser, qName, attrs);

		// slides are laid out in landscape
		parser.document.getHeader().getSection().getLandscape().setValue(true);

		parser.ownerContext = parser.layoutRef = parser.masterLookup.addSlideLayout();
		String filenameOn = parser.zipFile.getCurrentPartName();
		String relsFilename = BaseParser.relsPathOf(filenameOn);
		filenameOn = BaseParser.fileNameOf(filenameOn);
		parser.ownerContext.setName(filenameOn);

		// super.startElement has just pushed this element, so the last entry of the stack is the
		// p:sldLayout element itself.
		parser.layoutRef.setLayoutNode(parser.elementStack.getLast());

		// should only contain one relation id=rId1 -> here masterFilename
		String masterFilename = parser.zipFile.findRelationship("rId1").getTarget();
		// Keeps the target from the last "slideMaster" on, e.g. "../slideMasters/slideMaster1.xml"
		// becomes "slideMaster1.xml"; a target without it is stored whole.
		int index2 = masterFilename.lastIndexOf("slideMaster");
		if (index2 != -1)
			masterFilename = masterFilename.substring(index2);
		parser.layoutRef.setFilename(masterFilename);

		parser.ownerContext.setRelationships(parser.loadRelationships(relsFilename));

		parser.setHandlers(PptxParser.sldLayoutHandlers);
	}
}
