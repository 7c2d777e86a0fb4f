/*
 * Attaches a border element to p.currentTableStylePart, the part most recently recorded by the
 * table style handler, keeps it as p.currentBorder and enters the BORDER state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class BorderHandler extends OfficeMLHandler
{

	/**
	 * Begin border handling within the current table style part
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		p.currentTableStylePart.addChild(node);
		p.currentBorder = node;

		p.setState(PptxImporter.BORDER);
		return;
	}
}
