/*
 * On a start tag, appends the element at the top of the importer's XML stack to groupChildren and
 * pushes no state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GroupChildHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		XmlElement child = (XmlElement) reader.xmlStack.getLast();
		reader.groupChildren.addChild(child);
	}	
}
