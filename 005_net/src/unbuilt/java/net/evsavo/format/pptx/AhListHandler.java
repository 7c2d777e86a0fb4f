/*
 * Adds the element from xmlStack.getLast() to ahLists only when the tag of the element from
 * getCurrent() is a:ahLst, and always enters STATE_AH_LIST.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class AhListHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		if (tag.equals("a:ahLst"))
			importer.ahLists.addChild(current);
		// This runs for every parent tag, including one that is not a:ahLst.
		importer.currentGuideList = current;
		importer.setState(PptxImporter.STATE_AH_LIST);
	}
}
