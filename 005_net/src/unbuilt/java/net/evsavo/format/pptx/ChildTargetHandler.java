package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ChildTargetHandler extends OfficeMLHandler
{

	/**
	 * Appends the current element to the child target.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// Unconditional append to childTarget; the parent tag is not checked and the state is not
		// changed.
		p.childTarget.addChild((XmlElement) p.xmlStack.getLast());
		return;
	}
}
