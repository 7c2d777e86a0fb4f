/*
 * Marks the shape being read. The start tag sets currentSp, adds it to shapeList and enters
 * STATE_SHAPE_TEXT. The end tag sets currentSp back to null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Handler for shapes
 */
class ShapeHandler2 extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		importer.currentSp = importer.xmlStack.getLast();
		importer.shapeList.addChild(importer.currentSp);
		importer.setState(PptxImporter.STATE_SHAPE_TEXT);
	}

	@Override
	void onEndTag(PptxImporter importer, String localName)
	{
		importer.currentSp = null;
	}
}
