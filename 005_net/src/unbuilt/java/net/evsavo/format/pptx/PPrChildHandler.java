/*
 * Appends the element just opened to p.currentPPr, the paragraph properties element recorded by
 * the paragraph handler.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PPrChildHandler extends OfficeMLHandler
{

	/**
	 * Begin nested pPr element handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement)p.xmlStack.getLast();
		p.currentPPr.addChild(node);
		return;
	}
}
