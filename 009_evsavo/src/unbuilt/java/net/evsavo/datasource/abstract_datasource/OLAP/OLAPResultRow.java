/*
 * Represents one row position of an OLAP CellSet and reads its cells through the column positions
 * of the cell set. Column names map to column Positions, and the row's own member names map to
 * member indexes. getField pairs the chosen column with this row's position to address a single
 * cell in the CellSet.
 */
package net.evsavo.datasource.abstract_datasource.OLAP;

import java.util.Arrays;
import java.util.HashMap;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.env.DataSourceException;

import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.OlapException;
import org.olap4j.Position;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;

public class OLAPResultRow implements DataSourceResultRow
{
    public Position position;
    private int size=0;
    private HashMap<String,Integer> Names=null;
    /**
     * Keyed by the MEMBER_NAME of each column position's first member; if two columns share that
     * name, the later put replaces the earlier one.
     */
    private HashMap<String,Position> colMap=null; // column name to column position
    CellSet cellSet;
    public OLAPResultRow(Position position,CellSet cellSet,Position[] colPositions){
        this.position=position;
        // The size is the number of members on this row position, not the number of columns.
        this.size=this.position.getMembers().size();
        this.Names= new HashMap<String,Integer>();
        this.colMap = new HashMap<String, Position>();
        this.cellSet = cellSet;
        int i=0;
        for(Position p : colPositions){
            try {
                this.colMap.put((String)p.getMembers().get(0).getPropertyValue(Property.StandardMemberProperty.MEMBER_NAME),p);
            } catch (OlapException e) {
                e.printStackTrace();
            }
        }

        for (Member member : this.position.getMembers()) {
            try {
                // The counter is advanced before the lookup, so a member whose name lookup throws
                // still uses up its index, and the indexes stored stay aligned with getMembers():
                // the first member maps to 0.
                i++;
                this.Names.put((String)member.getPropertyValue(Property.StandardMemberProperty.MEMBER_NAME),i-1);
            } catch (OlapException e) {
                e.printStackTrace();
            }
        }
    }

    public int getSize() {
        return size;
    }
    public String[] getRowFieldNames() {
        // The names are sorted alphabetically, not in axis order.
        String[] arr = Names.keySet().toArray(new String[Names.keySet().size()]);
        java.util.Arrays.sort(arr);
        return arr;
    }
    public String[] getFieldNames() {
        String[] arr = colMap.keySet().toArray(new String[colMap.keySet().size()]);
        java.util.Arrays.sort(arr);
        return arr;
    }

    public Object getField(String columnName, int index) throws DataSourceException {
        // A column name that is not in colMap yields a null column Position in the address passed
        // to getCell.
        Cell cell = cellSet.getCell(new Position[] {colMap.get(columnName), position});
        return  cell.getValue();
    }
    // Result Set Handling
    public Object getValue(int index) {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public String getUniquePath() {
        return null;
    }

    public Object getRowField(String key) throws DataSourceException {
        System.out.println(Names.get(key));
        // A name that is not a member of this row returns null; otherwise the Member at the stored
        // index is returned, not a cell value.
        Integer idx = Names.get(key);
        if (idx == null) {
            return null;
        }
        return position.getMembers().get(idx.intValue());
    }
}
