/*
 * Keeps a color transform element in colorList only when its parent tag passes isColorTag. Unlike
 * the tint handlers, it reads no attributes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TransformHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
    	XmlElement child = (XmlElement) reader.xmlStack.getLast();
		if (reader.isColorTag(reader.xmlStack.getParent().getTagName())) {
        	reader.colorList.addChild(child);
        }
	}
}
