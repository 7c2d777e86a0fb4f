/*
 * Records a style reference element as p.currentStyleRef and enters the STYLE_REF state. The
 * element is attached to p.styleRefTarget only when peek() yields p:style.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class StyleRefHandler2 extends OfficeMLHandler
{

	/**
	 * Begin style handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		if (p.xmlStack.peek().getTagName().equals("p:style"))
		{
			p.styleRefTarget.addChild(node);
		}
		p.currentStyleRef = node;
		p.setState(PptxImporter.STYLE_REF);
		return;
	}
}
