/*
 * On a start tag, pushes the SHAPE_CHILD state, places the newest stacked element under
 * parentNode, and records it as lastNode.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParagraphHandler2 extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		reader.pushState(PptxImporter.SHAPE_CHILD);
		XmlElement child = (XmlElement) reader.xmlStack.getLast();
		reader.parentNode.addChild(child);
		reader.lastNode = child;
	}
	
}
