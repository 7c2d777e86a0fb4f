package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class AttributesForwardHandler extends OfficeMLHandler
{

	/**
	 * Passes the attributes on to the importer.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// Only forwards the attributes; no element is appended and the state is unchanged.
		p.handleAttributes(a);
		return;
	}
}
