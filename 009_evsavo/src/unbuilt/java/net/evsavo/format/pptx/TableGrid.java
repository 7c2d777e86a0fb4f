/*
 * Collects a:gridCol elements and writes them under a:tblGrid in the order added; the list is
 * package-visible, so same-package code may edit it directly.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.util.xml.Element2;

public class TableGrid extends PptxNode {
    List<Element2> columns = new ArrayList<>();

    public void addColumn(Element2 gridCol) {
        columns.add(gridCol);
    }

    @Override
    public Element2 toElement() {
        Element2 tblGrid = new Element2("a:tblGrid");
        for (Element2 column: columns) {
            tblGrid.addChild(column);
        }
        return tblGrid;
    }
}
