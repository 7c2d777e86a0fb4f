package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GroupShapeHandler extends OfficeMLHandler {
	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
       // inGroup is a flag rather than a depth, so with nested groups the first end tag clears it.
       reader.inGroup = true;
       reader.groupElement = (XmlElement) reader.xmlStack.getLast();
       ((XmlElement) reader.xmlStack.getFirst()).addChild((XmlElement) reader.xmlStack.getLast());
       reader.pushState(PptxImporter.GROUP);
	}

	@Override
	void onEndTag(PptxImporter reader, String namespace) {
		reader.inGroup = false;
	}
}
