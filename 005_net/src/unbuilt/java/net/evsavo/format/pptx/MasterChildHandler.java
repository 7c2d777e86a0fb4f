/*
 * Each start tag appends the element on top of the XML stack to rootChildren, with no change of
 * state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class MasterChildHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		reader.rootChildren.addChild((XmlElement)reader.xmlStack.getLast());		
	}

}
