/*
 * Only puts the importer into STATE_RESET on a start tag, and records no element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class ResetStateHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		importer.setState(PptxImporter.STATE_RESET);
	}
}
