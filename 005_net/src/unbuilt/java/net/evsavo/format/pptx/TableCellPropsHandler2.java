package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableCellPropsHandler2 extends OfficeMLHandler
{

	/**
	 * Begin table cell properties.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		p.setState(PptxImporter.TABLE_CELL_PROPS);
		// Put the tcPr on the cell for later handling
		p.currentContext().cell.setTcPr((XmlElement)p.xmlStack.getLast());

		// If there is a cell style, its properties are used instead of the cell's own.
		if (p.tableCellStyle != null)
		{
			p.currentContext().cellProps = p.tableCellStyle.getCellProps();
		}
		else
		{
			p.currentContext().cellProps = p.currentContext().cell.getProps();
		}
		return;
	}

	/**
	 * End tcPr handling
	 */
	@Override
	void onEndTag(PptxImporter p, String tag)
	{
		// Reads back the tcPr stored on the start tag, so the same cell must still be in
		// currentContext.
		XmlElement tcPr = p.currentContext().cell.getTcPr();
		XmlElement l = tcPr.getFirstChild("a:lnL");
		XmlElement r = tcPr.getFirstChild("a:lnR");
		XmlElement t = tcPr.getFirstChild("a:lnT");
		XmlElement b = tcPr.getFirstChild("a:lnB");

		// Only the sides present in tcPr are assigned. A missing side keeps whatever border
		// cellProps already held, whether it came from tableCellStyle or from the cell.
		if (l != null)
			p.currentContext().cellProps.getBorder().getLeft().assign(PptxImporter.parseBorderLine(l, p), 47);
		if (r != null)
			p.currentContext().cellProps.getBorder().getRight().assign(PptxImporter.parseBorderLine(r, p), 47);
		if (t != null)
			p.currentContext().cellProps.getBorder().getTop().assign(PptxImporter.parseBorderLine(t, p), 47);
		if (b != null)
			p.currentContext().cellProps.getBorder().getBottom().assign(PptxImporter.parseBorderLine(b, p), 47);
	}
}
