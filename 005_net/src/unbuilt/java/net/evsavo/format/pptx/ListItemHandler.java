/*
 * Adds each list item element to txBody, keeps it as currentListItem, and enters the LIST_ITEM
 * state. txBody must already be set, as TextboxShapeHandler does. The end tag clears
 * currentListItem to null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ListItemHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
    	reader.txBody.addChild(child);
    	reader.currentListItem = child;
		reader.pushState(PptxImporter.LIST_ITEM);
	}

	@Override
	void onEndTag(PptxImporter reader, String namespace) {
		reader.currentListItem = null;
	}
}
