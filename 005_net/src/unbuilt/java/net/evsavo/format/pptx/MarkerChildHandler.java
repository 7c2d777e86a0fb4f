/*
 * Appends every element it receives to lineStyles, without looking at the parent tag or changing
 * the importer state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class MarkerChildHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		importer.lineStyles.addChild(current);
	}
}
