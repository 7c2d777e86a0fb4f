package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;

class DefaultTextStyleHandler2 extends OfficeMLHandler
{

	/**
	 * Begin default text style handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// Points at the presentation's default text style for the elements read before the end
		// tag.
		p.defaultTextStyle = p.presentation.getDefaultTextStyle();
		p.setState(PptxImporter.DEFAULT_TEXT_STYLE);
		return;
	}

	/**
	 * End default text style handling.
	 */
	@Override
	void onEndTag(PptxImporter p, String tag) throws TinyException, WordMLException
	{
		// Clear the default text style once it has been read.
		p.defaultTextStyle = null;
		// Reset here even though this handler never sets it to true.
		p.defaultTextStyleActive = false;
	}
}
