package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PicParentChildHandler extends OfficeMLHandler
{

	/**
	 * Appends the current element to the pic parent.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		// Appends to picParent unconditionally, next to the pics that PicHandler adds there.
		p.picParent.addChild(node);
		return;
	}
}
