/*
 * Wraps an olap4j CellSet as a result set. Axis 0 supplies the column positions shared by every
 * row, and the axis chosen by defaultAxis supplies the rows. getRow builds a new OLAPResultRow for
 * each call.
 */
package net.evsavo.datasource.abstract_datasource.OLAP;

import java.util.List;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.DataSourceResultSet;

import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;

public class OLAPResultSet implements DataSourceResultSet
{
    public CellSet cellSet;
    private int size=0;
    private Position[] columns;
    /**
     * Axis 1 holds the rows by default; setDefaultAxis changes only the axis getRow reads, not the
     * size computed in the constructor.
     */
    private int defaultAxis = 1;

    public int getDefaultAxis() {
        return defaultAxis;
    }

    public void setDefaultAxis(int defaultAxis) {
        this.defaultAxis = defaultAxis;
    }

    public OLAPResultSet(CellSet cellSet){
        this.cellSet = cellSet;
        // Reads both axes at once, so a CellSet with fewer than two axes throws
        // IndexOutOfBoundsException.
        this.size = this.cellSet.getAxes().get(defaultAxis).getPositions().size();
        this.columns = this.cellSet.getAxes().get(0).getPositions().toArray(new Position[this.cellSet.getAxes().get(0).getPositionCount()]);
    }

    public CellSetAxis getAxis(int axisIndex) {
        return cellSet.getAxes().get(axisIndex);
    }

    public Cell getCell(Position[] positions) {
        return cellSet.getCell(positions);
    }

    public DataSourceResultRow getRow(final int index)
    {
        // The index must be below the row axis's position count; each call builds a new row
        // object, which rebuilds its name maps.
        return new OLAPResultRow(getAxis(defaultAxis).getPositions().get(index),cellSet,columns);
    }

    public int getSize()
    {
        return size;
    }

    public List getRows()
    {
        return null;
    }

    public String getQuery()
    {
        return null;
    }
}
