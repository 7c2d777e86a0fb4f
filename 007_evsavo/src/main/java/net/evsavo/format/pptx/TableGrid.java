package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.util.xml.XmlElement2;

/**
 * The TableGrid class represents table column definitions as a part of a table
 */
public class TableGrid extends GraphicNode {
	List<XmlElement2> gridColumns = new ArrayList<XmlElement2>();

	/**
	 * Columns are kept in insertion order and become children of a:tblGrid unchanged.
	 */
	public void addColumn(XmlElement2 ndGridCol) {
		gridColumns.add(ndGridCol);
	}

	@Override
	public XmlElement2 toElement() {
		XmlElement2 ndTblGrid = new XmlElement2("a:tblGrid");
		for (XmlElement2 gridColumn : this.gridColumns)
			ndTblGrid.addChild(gridColumn);
		return ndTblGrid;
	}
}
