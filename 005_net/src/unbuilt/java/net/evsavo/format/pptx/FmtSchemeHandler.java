/*
 * Appends the element just opened to the current theme's format scheme, keeps it as
 * p.fmtSchemeNode and enters the FMT_SCHEME state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FmtSchemeHandler extends OfficeMLHandler
{

	/**
	 * Begin theme format scheme handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		p.currentTheme.getFmtScheme().addChild(node);
		p.fmtSchemeNode = node;
		p.setState(PptxImporter.FMT_SCHEME);
		return;
	}
}
