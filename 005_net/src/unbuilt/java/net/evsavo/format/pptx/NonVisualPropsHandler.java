/*
 * Enters STATE_NON_VISUAL and adds the element to the non-visual properties of currentShape, which
 * must already be set when this start tag arrives.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class NonVisualPropsHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		importer.setState(PptxImporter.STATE_NON_VISUAL);
		XmlElement current = importer.xmlStack.getLast();
		importer.currentShape.getNonVisPr().addChild(current);
	}
}
