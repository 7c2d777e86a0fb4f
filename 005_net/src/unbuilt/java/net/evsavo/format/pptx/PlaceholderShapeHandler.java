/*
 * Appends a placeholder element under the current shape's p:nvPr. Unless placeholders are skipped,
 * it applies the type and idx attributes to the shape. It then sets p.placeholderSeen.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.ElementShape;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PlaceholderShapeHandler extends OfficeMLHandler
{

	/**
	 * Found ph property
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		String type = a.getValue("type");
		String idx = a.getValue("idx");
		XmlElement element = (XmlElement) p.xmlStack.getLast();

		p.currentShape.getNonVisPr().getFirstDescendent("p:nvPr").addChild(element);

		if (!p.skipPlaceholders)
		{
			// Outside a layout, the shape is added to the shape tree with its placeholder type and
			// idx, and the returned shape becomes current. Inside a layout, the type and idx are
			// only set on the existing shape.
			if (!p.inLayout)
				p.currentShape = p.currentShapeTree.addShape((ElementShape) p.currentShape, type, idx, p.presentation);
			else
				p.currentShape.setPHTypeIdx(type, idx);

		}
		p.placeholderSeen = true;
		return;
	}
}
