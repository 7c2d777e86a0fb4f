/*
 * Pairs one OLAP cell with its column and row positions, so it can show the column's caption and
 * the cell's formatted value.
 */
package net.evsavo.datasource.abstract_datasource.OLAP;

import org.olap4j.Cell;
import org.olap4j.Position;

public class OLAPResultField {
    public OLAPResultField(Cell cell, Position column, Position row){
        this.cell = cell;
        this.column = column;
        this.row = row;
    }

    public Cell cell=null;
    public Position column=null;
    public Position row=null;

    public String toString(){
        return column.getMembers().get(0).getCaption();
    }

    public String getFormattedValue(){
        return cell.getFormattedValue();
    }
}
