package net.evsavo.format.pptx;

import java.util.LinkedList;

import net.evsavo.format.BaseParser;
import net.evsavo.util.xml.XmlElement2;

/**
 * The TableElement class represents a table holding a collection of TableRow elements
 */
public class TableElement extends GraphicNode {
    private XmlElement2 tableProperties;
    private TableGrid grid = new TableGrid();

    /**
     * Rows are kept in the order they were added.
     */
    private LinkedList<TableRow> rows = new LinkedList<TableRow>();

    public void setTableProperties(XmlElement2 ndTblPr) { this.tableProperties = ndTblPr; }

    public TableGrid getGrid() { return grid; }

    /**
     * Add a row to the end of the table.
     * @param attrs    this is the set of attributes for this row.
     */
    public void addRow(BaseParser.AttributeMap attrs) {
        rows.add(new TableRow(attrs));
    }

    /**
     * Get the last row we added.
     * @return The last row.
     */
    public TableRow getLastRow() {
        // LinkedList.getLast throws NoSuchElementException if addRow has not been called yet.
        return rows.getLast();
    }

    @Override
    public XmlElement2 toElement() {
        // The a:tbl children go in the order tblPr, tblGrid, then the rows.
        XmlElement2 ndTbl = new XmlElement2("a:tbl");
        ndTbl.addChild(this.tableProperties);
        ndTbl.addChild(this.grid.toElement());
        for (TableRow row : rows) ndTbl.addChild(row.toElement());
        return ndTbl;
    }
}
