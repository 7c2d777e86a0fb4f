package net.evsavo.format.pptx;

import java.util.LinkedList;
import java.util.List;

import net.evsavo.format.BaseParser;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * The TableRow class represents a row as a part of a table
 */
public class TableRow extends GraphicNode {
    private List<XmlAttribute2> rowAttributes;
    private LinkedList<TableCell> cells;

    /**
     * Create an empty row.
     */
    public TableRow(BaseParser.AttributeMap attrs) {
        this.rowAttributes = new LinkedList<XmlAttribute2>();
        this.cells = new LinkedList<TableCell>();
        int cnt = attrs.size(), i;
        for (i=0; i <cnt; i++) {
            this.rowAttributes.add(new XmlAttribute2(attrs.nameAt(i), attrs.valueAt(i)));
        }
    }

    /**
     * Add a cell to the end of the row.
     */
    public void addCell() {
        cells.add(new TableCell());
    }

    /**
     * Get the last cell we added.
     * @return The last cell.
     */
    public TableCell getLastCell() {
        // LinkedList.getLast throws NoSuchElementException if addCell has not been called yet on
        // this row.
        return cells.getLast();
    }

    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndTr = new XmlElement2("a:tr");
        for (XmlAttribute2 rowAttribute : this.rowAttributes) ndTr.addAttribute(rowAttribute);
        for (TableCell cell : cells) ndTr.addChild(cell.toElement());
        return ndTr;
    }
}
