/*
 * Routes each new element by the inGroupChild flag: while the flag is set the element joins
 * groupShapes, otherwise it joins rootChildren. The flag must therefore be correct before the tag
 * arrives.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GroupChildListHandler extends OfficeMLHandler {

	@Override
	public void onStartTag(PptxImporter reader, String namespace, OfficeMLAttributes attributes) {
		XmlElement child = (XmlElement)reader.xmlStack.getLast();
		reader.xmlStack.getParent().getTagName();
		if (reader.inGroupChild)
			reader.groupShapes.addChild(child);
		else
			reader.rootChildren.addChild(child);
	}

}
