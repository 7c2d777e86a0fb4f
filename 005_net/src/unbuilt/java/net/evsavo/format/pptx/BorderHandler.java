/*
 * Starts a table border. The start tag adds the element to borderList, keeps it as
 * currentBorderElement, enters STATE_TABLE_BORDER and creates a fresh Border to fill while inside.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class BorderHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		importer.borderList.addChild(current);
		importer.currentBorderElement = current;
		importer.setState(PptxImporter.STATE_TABLE_BORDER);
		importer.currentBorder = new Border();
	}

	@Override
	public void onEndTag(PptxImporter importer, String localName) throws TinyException
	{
		// The collected Border is copied into the top border of currentTableStyle only when
		// borderPending is set; otherwise the style stays as it was.
		if (importer.borderPending)
			importer.currentTableStyle.getBorder().getTop().assign(importer.currentBorder, 47);
	}
}
