/*
 * Adds the new element to layoutList, remembers it as layoutTx, and enters the LIST_STYLE state.
 * This handler does not reset layoutTx when the tag ends.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ListStyleHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	reader.layoutList.addChild(child);
    	reader.layoutTx = child;
    	reader.pushState(PptxImporter.LIST_STYLE);
	}
}
