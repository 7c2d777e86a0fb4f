/*
 * Adds the element to pathList when the tag of the element from getCurrent() is a:path, then keeps
 * it as currentPath and enters STATE_PATH.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		if (tag.equals("a:path"))
			importer.pathList.addChild(current);
		// This runs for every parent tag, so currentPath moves even when the element was not
		// listed.
		importer.currentPath = current;
		importer.setState(PptxImporter.STATE_PATH);
	}
}
