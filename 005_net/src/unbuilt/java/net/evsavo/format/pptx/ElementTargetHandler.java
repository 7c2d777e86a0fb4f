package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ElementTargetHandler extends OfficeMLHandler
{

	/**
	 * Appends the current element to the element target.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// Appends to elementTarget unconditionally; the state is not changed.
		p.elementTarget.addChild((XmlElement) p.xmlStack.getLast());
		return;
	}
}
