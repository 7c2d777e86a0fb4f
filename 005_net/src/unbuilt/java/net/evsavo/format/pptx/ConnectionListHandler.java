/*
 * Makes the newest stacked element the current connection and enters the CXN_LIST state. The
 * element is listed among connections only when its parent is a:cxnLst.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ConnectionListHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		XmlElement child = (XmlElement) reader.xmlStack.getLast();
		if (reader.xmlStack.getParent().getTagName().equals("a:cxnLst")) {
			reader.connections.addChild(child);
		}
		// currentConnection is set whether or not the element was added to connections.
		reader.currentConnection = child;
		reader.pushState(PptxImporter.CXN_LIST);
	}
}
