/*
 * Appends each new element to the current slide's cSld node, so currentSlide must be set before
 * this tag arrives.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class SlideCommonHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		reader.currentSlide.cSld.addChild((XmlElement) reader.xmlStack.getLast());			
	}
}
