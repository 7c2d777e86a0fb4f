/*
 * Enters STATE_BODY, appends the element from xmlStack.getLast() to bodyElements and keeps it as
 * currentBody for handlers that run later.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class BodyChildHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		importer.setState(PptxImporter.STATE_BODY);
		XmlElement current = importer.xmlStack.getLast();
		importer.bodyElements.addChild(current);
		importer.currentBody = current;
	}
}
