/*
 * Appends the element just opened to p.sp3dTarget only when peek() yields a:sp3d. It leaves the
 * state unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class Sp3dScopeHandler extends OfficeMLHandler
{

	/**
	 * Begin sp3d handling.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		if (p.xmlStack.peek().getTagName().equals("a:sp3d"))
			p.sp3dTarget.addChild(node);
		return;
   }
}
