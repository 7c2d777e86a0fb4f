/*
 * Appends every element it is given, from xmlStack.getLast(), to textListStyles, without reading
 * the parent tag or changing the state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ListChildHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		importer.textListStyles.addChild(current);
	}
}
