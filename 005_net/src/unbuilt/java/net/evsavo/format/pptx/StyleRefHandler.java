/*
 * Adds the element to styleRoot when the tag of the element from getCurrent() is p:style, then
 * keeps it as currentStyle and enters STATE_STYLE_REF.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class StyleRefHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		if (tag.equals("p:style"))
			importer.styleRoot.addChild(current);
		// This runs whatever the parent tag is.
		importer.currentStyle = current;
		importer.setState(PptxImporter.STATE_STYLE_REF);
	}
}
