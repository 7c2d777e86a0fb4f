/*
 * Tracks the placeholder being read. The start tag adds it to placeholders, keeps it as
 * placeholderElement and enters STATE_PLACEHOLDER.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PlaceholderHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		importer.placeholders.addChild(current);
		importer.placeholderElement = current;
		importer.setState(PptxImporter.STATE_PLACEHOLDER);
	}

	@Override
	void onEndTag(PptxImporter importer, String localName)
	{
		// Cleared here because the property handlers add to placeholderElement, so it holds an
		// element only while a placeholder is open.
		importer.placeholderElement = null;
	}
}
