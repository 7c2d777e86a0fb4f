/*
 * Collects the last-column part of a table style. The start tag adds the element to
 * tableStyleChildren, keeps it as lastColumnElement, enters STATE_LAST_COLUMN and starts a new
 * TableStyle named lastCol.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class LastColumnStyleHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		importer.tableStyleChildren.addChild(current);
		importer.lastColumnElement = current;
		importer.currentTableStyle = new TableStyle("lastCol");
		importer.setState(PptxImporter.STATE_LAST_COLUMN);
	}

	@Override
	public void onEndTag(PptxImporter importer, String localName) throws TinyException
	{
		// The style filled in while inside is stored on the table under the same name lastCol.
		importer.table.setTableStyle("lastCol", importer.currentTableStyle);
	}
}
