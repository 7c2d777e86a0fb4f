/*
 * Adds the element from xmlStack.getLast() to shapeChildren only when the tag of the element from
 * getCurrent() passes isShapeChildTag; otherwise nothing is recorded.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ConditionalAddHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		if (importer.isShapeChildTag(parent.getTagName()))
			importer.shapeChildren.addChild(current);
	}
}
