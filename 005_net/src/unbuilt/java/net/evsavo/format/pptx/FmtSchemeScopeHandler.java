package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FmtSchemeScopeHandler extends OfficeMLHandler
{

	/**
	 * Begin theme format scheme scope handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		// Added under the theme's fmtScheme and kept as fmtSchemeNode for nested elements until
		// the end tag.
		p.currentTheme.getFmtScheme().addChild(node);
		p.fmtSchemeNode = node;
		p.setState(PptxImporter.FMT_SCHEME_SCOPE);
		return;
	}

	/**
	 * End theme format scheme scope handling.
	 */
	@Override
	void onEndTag(PptxImporter p, String tag)
	{
		// Cleared so that fmtSchemeNode does not refer to a finished scope after the end tag.
		p.fmtSchemeNode = null;
	}
}
