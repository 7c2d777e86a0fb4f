/*
 * On a start tag, enters the CHILD_APPEND state, adds the newest stacked element under parentNode,
 * and keeps it as lastNode.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ChildAppendHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		reader.pushState(PptxImporter.CHILD_APPEND);		
		XmlElement child = (XmlElement) reader.xmlStack.getLast();
		reader.parentNode.addChild(child);
		reader.lastNode = child;
	}
}
