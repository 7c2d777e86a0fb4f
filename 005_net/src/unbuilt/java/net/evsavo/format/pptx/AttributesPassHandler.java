package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class AttributesPassHandler extends OfficeMLHandler
{

	/**
	 * Passes the attributes on to the importer.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// Forwards the attributes only; nothing is appended and the state stays unchanged.
		p.handleAttributes(a);
		return;
	}
}
