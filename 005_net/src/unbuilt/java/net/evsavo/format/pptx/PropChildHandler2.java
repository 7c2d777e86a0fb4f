package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PropChildHandler2 extends OfficeMLHandler
{

	/**
	 * Appends the element when its parent is a property tag.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		// Appends only when isPropTag accepts the parent tag; otherwise the element is not
		// attached anywhere.
		if (p.isPropTag(p.xmlStack.peek().getTagName()))
			p.propTarget.addChild(node);
		return;
	}
}
