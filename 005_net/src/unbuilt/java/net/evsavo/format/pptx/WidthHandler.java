/*
 * Converts a grid column's w attribute with OfficeMLReader.convertUnits and appends the result to
 * the current context's gridCols, giving one entry per tag in document order.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class WidthHandler extends OfficeMLHandler
{

	/**
	 * Found grid column width.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		String width = a.getValue("w");
		// w must parse as an int; otherwise Integer.parseInt throws NumberFormatException.
		Integer w = new Integer(Integer.parseInt(width));
		int twips = OfficeMLReader.convertUnits(w);
		p.currentContext().gridCols.add(new Integer(twips));
		// Don't need any context.
		p.setState(PptxImporter.WIDTH);
		return;
	}
}
