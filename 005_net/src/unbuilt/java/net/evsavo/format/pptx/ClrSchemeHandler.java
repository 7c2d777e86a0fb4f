/*
 * Tracks a theme's color scheme. The start tag names the current theme's scheme from the name
 * attribute and exposes that scheme as p.currentClrScheme, and the end tag clears it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class ClrSchemeHandler extends OfficeMLHandler
{

	/**
	 * Begin clrScheme handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		p.setState(PptxImporter.CLR_SCHEME);
		p.currentTheme.setClrSchemeName(a.getValue("name"));
		p.currentClrScheme = p.currentTheme.getClrScheme();

		return;
	}

	/**
	 * End clrScheme handling.
	 */
	@Override
	void onEndTag(PptxImporter p, String tag)
	{
		p.currentClrScheme = null;
	}
}
