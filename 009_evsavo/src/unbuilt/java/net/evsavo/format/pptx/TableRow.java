/*
 * Represents one a:tr: attributes copied at construction, plus cells added one at a time and
 * filled through getLastCell.
 */
package net.evsavo.format.pptx;

import java.util.LinkedList;
import java.util.List;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

public class TableRow extends PptxNode {
    /**
     * Holds the row's attributes, not its cells.
     */
    private List<Attribute2> cells = new LinkedList<Attribute2>();
    private LinkedList<TableCell> tableCells = new LinkedList<>();

    public TableRow(XmlAttributeMap properties) {
        // Copies each pair by position, so later changes to the map do not reach the row.
        for (int i = 0; i < properties.size(); i++) {
            cells.add(new Attribute2(properties.getKeyAt(i), properties.getValueAt(i)));
        }
    }

    public void addCell() {
        tableCells.add(new TableCell());
    }

    /**
     * Throws NoSuchElementException until addCell has run.
     */
    public TableCell getLastCell() {
        return tableCells.getLast();
    }

    @Override
    public Element2 toElement() {
        Element2 tr = new Element2("a:tr");
        for (Attribute2 cell: cells) {
            tr.addAttribute(cell);
        }

        for (TableCell tableCell: tableCells) {
            tr.addChild(tableCell.toElement());
        }
        return tr;
    }
}
