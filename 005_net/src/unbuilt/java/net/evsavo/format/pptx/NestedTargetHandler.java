package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class NestedTargetHandler extends OfficeMLHandler
{

	/**
	 * Appends the current element to the nested target.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		// Unconditional append to nestedTarget, which must be set before this tag arrives.
		p.nestedTarget.addChild(node);
		return;
	}
}
