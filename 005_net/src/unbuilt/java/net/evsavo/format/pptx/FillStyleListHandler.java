/*
 * Appends the element just opened to p.fillStyleList, keeps it as p.currentFillNode for later
 * handlers and enters the FILL_STYLE_LIST state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FillStyleListHandler extends OfficeMLHandler
{

	/**
	 * Begin fill style list handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		p.fillStyleList.addChild(node);
		p.currentFillNode = node;

		p.setState(PptxImporter.FILL_STYLE_LIST);
		return;
	}
}
