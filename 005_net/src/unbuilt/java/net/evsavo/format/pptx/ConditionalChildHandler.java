/*
 * Records the element from xmlStack.getLast() in shapeChildren when isShapeChildTag accepts the
 * tag of the element from getCurrent(); otherwise the element is dropped.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ConditionalChildHandler extends OfficeMLHandler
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
