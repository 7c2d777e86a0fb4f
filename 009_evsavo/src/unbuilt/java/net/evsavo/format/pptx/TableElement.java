/*
 * Builds an a:tbl from its properties element, a column grid and rows added in order; toElement
 * writes the properties, then the grid, then each row.
 */
package net.evsavo.format.pptx;

import java.util.LinkedList;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

public class TableElement extends PptxNode {
    private Element2 tableProperties;
    private TableGrid grid = new TableGrid();
    private LinkedList<TableRow> rows = new LinkedList<>();

    public void setTableProperties(Element2 tableProperties) {
        this.tableProperties = tableProperties;
    }

    public TableGrid getGrid() {
        return grid;
    }

    /**
     * Each row copies the attributes from the map when it is added.
     */
    public void addRow(XmlAttributeMap properties) {
        rows.add(new TableRow(properties));
    }

    /**
     * Throws NoSuchElementException before any row exists.
     */
    public TableRow getLastRow() {
        return rows.getLast();
    }

    @Override
    public Element2 toElement() {
        Element2 tbl = new Element2("a:tbl");
        tbl.addChild(tableProperties);
        tbl.addChild(grid.toElement());
        for (TableRow tableRow: rows) {
            tbl.addChild(tableRow.toElement());
        }
        return tbl;
    }
}
