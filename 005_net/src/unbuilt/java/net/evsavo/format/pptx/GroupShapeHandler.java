package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GroupShapeHandler extends OfficeMLHandler {
	private int groupDepth;

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
       // inGroup is a flag rather than a depth, so the nesting depth is counted here and the flag is cleared only when the outermost group ends.
       groupDepth++;
       reader.inGroup = true;
       reader.groupElement = (XmlElement) reader.xmlStack.getLast();
       ((XmlElement) reader.xmlStack.getFirst()).addChild((XmlElement) reader.xmlStack.getLast());
       reader.pushState(PptxImporter.GROUP);
	}

	@Override
	void onEndTag(PptxImporter reader, String namespace) {
		if (groupDepth > 0) {
			groupDepth--;
		}
		reader.inGroup = groupDepth > 0;
	}
}
