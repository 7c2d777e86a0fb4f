package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ChildTargetHandler2 extends OfficeMLHandler
{

	/**
	 * Appends the current element to the child target.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// Appends to childTarget without checking the parent tag or changing the state.
		p.childTarget.addChild((XmlElement)p.xmlStack.getLast());
		return;
	}
}
