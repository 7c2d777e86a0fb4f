package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;

/**
 * Information not existing in table element markers.
 */
public class ElementTableProps extends ElementCellProps {
    private TableWidthProperty tblInd;              // table Indent from leftmost boundary of column.
    private BoolProperty autoFit;                   // Auto fit table to contents.
    private TableWidthProperty cellSpacing;         //Cell Spacing - Default cell spacing between cells in a table (used if not overridden per cell).
    private StringProperty style;                   // table styleId

    private ArrayList styles;                       // cached values of table style ids.
    private TableStyleProps tblStyleProps;          //table style properties for this table.
    private ArrayList tblstylePropsList;            // cached values of style properties of each table style. indexing corresponds to the index in styles list.

    private BoolProperty ltr;                       // True if 'left to right; false if 'right to left'.
    private BoolProperty overlap;                   // true if table can overlap if needed.
    private ArrayList gridCols;                     /// width of each grid column in twips, starting with the leftmost column and going right.
    private ArrayList columnBreaks;                 //a list of columns which are page breaks in a table.

    /**
     * The superclass is built with false, and add() then replaces its defaults with the table
     * defaults.
     */
    public ElementTableProps() {
        super(false);
        add();
    }

    public ElementTableProps(ElementTableProps props, int mode) {
        super(false);
        add();
        assign(props, mode);
    }

    /**
     * Runs after the superclass constructor, so the border built here replaces the inherited one.
     * vAlign is set without marking it dirty, so it does not count as an explicit value.
     */
    private void add() {
        vAlign.setValueNoDirty('*');
        border = new BorderProperty(true, false);
        tblInd = new TableWidthProperty();
        autoFit = new BoolProperty(false);
        cellSpacing = new TableWidthProperty();
        overlap = new BoolProperty(true);
        style = new StringProperty();
        tblStyleProps = new TableStyleProps();
        ltr = new BoolProperty(true);
        gridCols = new ArrayList();
        columnBreaks = new ArrayList();
        styles = new ArrayList();
        tblstylePropsList = new ArrayList();
    }

    /**
     * Copy an ElementTableProps into this: data copied is limited to mode.
     *
     * @param props    source props.
     * @param mode     combination of assign flags, which data from source should be applied to this (existing) data.
     */
    public void assign(ElementTableProps props, int mode) {
        // The property fields merge according to mode. The style caches and gridCols/columnBreaks
        // are taken from the source whatever the mode.
        super.assign(props, mode);
        tblInd.assign(props.tblInd, mode);
        autoFit.assign(props.autoFit, mode);
        cellSpacing.assign(props.cellSpacing, mode);
        style.assign(props.style, mode);
        ltr.assign(props.ltr, mode);
        overlap.assign(props.overlap, mode);
        // The style caches and tblStyleProps are shared by reference, so adding to one object's
        // list shows up in the source's list too.
        styles = props.styles;
        tblstylePropsList = props.tblstylePropsList;
        tblStyleProps = props.tblStyleProps;
        // The grid lists get new copies, so take() or deleteColumn() on one object does not change
        // the source.
        gridCols = new ArrayList(props.gridCols);
        columnBreaks = new ArrayList(props.columnBreaks);
    }

    public BoolProperty getIsAutoFit() {
        return autoFit;
    }

    public TableWidthProperty getCellSpacing() {
        return cellSpacing;
    }

    public TableWidthProperty getLeftMargin() {
        return tblInd;
    }

    public StringProperty getStyle() {
        return style;
    }

    public BoolProperty getLtr() {
        return ltr;
    }

    public BoolProperty getOverlap() {
        return overlap;
    }


    /**
     * Returns the live list, so changes made by the caller alter this object.
     */
    public List getGridCols() {
        return gridCols;
    }

    /**
     * Adds a grid Column to retain the width of the grid col.
     */
    public void addGridCol(int gridCol) {
        // Stored as a boxed Integer. equals() and take() cast the elements back to Integer.
        gridCols.add(gridCol);
    }

    public List getCellBreaks() {
        return columnBreaks;
    }

    /**
     * Copies the caller's list, so later changes to it do not reach this object. A null argument
     * throws NullPointerException.
     */
    public void setCellBreaks(ArrayList cellBreaks) {
        DebugTrace.trace();
        columnBreaks = new ArrayList(cellBreaks);
    }

    /**
     * Each list is checked on its own, so an index past one list's end still removes from the
     * other. The int overload of remove() removes by position, not by value.
     */
    public void deleteColumn(int columnNum) {
        if (gridCols.size() > columnNum)
            gridCols.remove(columnNum);

        if (columnBreaks.size() > columnNum)
            columnBreaks.remove(columnNum);
    }

    /**
     * @return the tblStyleProps
     */
    public TableStyleProps getTblStyleProps() {
        return tblStyleProps;
    }

    /**
     * @param tblStyleProps the tblStyleProps to set
     */
    public void setTblStyleProps(TableStyleProps tblStyleProps) {
        this.tblStyleProps = tblStyleProps;
    }

    /**
     * Adds a styleId to list of styleIds considered for a table.
     *
     * @param styleId the styleId to consider.
     */
    public void addToTblStylesList(StringProperty styleId) {
        styles.add(styleId);
    }

    /**
     * @param index the index of styleId to return which was added earlier.
     * @return the styleId Id if found or
     * null if the index exceeds the count of styleIds encountered for a table.
     */
    public StringProperty getFromTblStylesList(int index) {
        // Returns null past the end. A negative index throws from ArrayList.get.
        if (index < styles.size())
            return (StringProperty) styles.get(index);
        return null;
    }

    /**
     * Adds a tableStyleProp from a tablestyle to list of properties considered for a table.
     *
     * @param tblStyleProp the tableStyleProperty to consider.
     */
    public void addToTblStylesPropsList(TableStyleProps tblStyleProp) {
        tblstylePropsList.add(tblStyleProp);
    }

    /**
     * @param index the index of tableStyleProp to return which was added earlier.
     * @return the TableStyleProps if found or
     * null if the index exceeds the count of TableStyles encountered for a table.
     */
    public TableStyleProps getFromTblStylesPropsList(int index) {
        if (index < tblstylePropsList.size())
            return (TableStyleProps) tblstylePropsList.get(index);
        return null;
    }

    /**
     * Removes the grid columns and column breaks in [start, start + count) from this object,
     * clamped to each list's size, and appends them in order to the returned props. Example:
     * gridCols [a,b,c,d] with start 1 and count 2 leaves [a,d] here.
     */
    public ElementTableProps take(int start, int count) {
        ElementTableProps takenProps = new ElementTableProps(this, Property.MODE_ASSIGN);
        takenProps.gridCols.clear();
        takenProps.columnBreaks.clear();

        // Clamped so a count past the end does not throw. When start is at or past the size,
        // nothing moves.
        int end = Math.min(gridCols.size(), start + count);
        DebugTrace.traceIf(end > 0 && start < end);
        DebugTrace.traceIf(end > 0 && start >= end);
        for (int i = start; i < end; i++)
            takenProps.addGridCol((Integer) gridCols.remove(start));

        end = Math.min(columnBreaks.size(), start + count);
        DebugTrace.traceIf(end > 0 && start < end);
        DebugTrace.traceIf(end > 0 && start >= end);
        for (int i = start; i < end; i++)
            takenProps.columnBreaks.add(columnBreaks.remove(start));
        return takenProps;
    }

    @Override
    public boolean equals(Object tempTbl) {
        if (!(tempTbl instanceof ElementTableProps))
            return false;
        if (!super.equals(tempTbl))
            return false;
        ElementTableProps props = (ElementTableProps) tempTbl;
        if (props.autoFit.getValue() != autoFit.getValue())
            return false;
        if (!props.cellSpacing.equals(cellSpacing))
            return false;
        if (props.overlap.getValue() != overlap.getValue())
            return false;
        if (props.ltr.getValue() != ltr.getValue())
            return false;
        if (!props.tblInd.equals(tblInd))
            return false;
        if (!props.style.equals(style))
            return false;
        if (props.gridCols.size() != gridCols.size())
            return false;
        if (props.columnBreaks.size() != columnBreaks.size())
            return false;

        for (int i = 0; i < gridCols.size(); i++) {
            // Integer.equals compares values. Using == on boxed values would compare identity.
            if (!((Integer) props.gridCols.get(i)).equals(gridCols.get(i)))
                return false;
        }

        for (int i = 0; i < columnBreaks.size(); i++) {
            if (!((Integer) props.columnBreaks.get(i)).equals(columnBreaks.get(i)))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ tblInd.hashCode() ^ super.hashCode();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Each tab level indents by 21 spaces. Non-empty grid columns go on a new line, one level
     * deeper.
     */
    public String toString(int tab) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tab; i++)
            sb.append("                     ");
        sb.append("props{style:").append(style.getValue()).append(",wid:").append(super.toString());
        sb.append(",lm:").append(tblInd).append(autoFit.getValue() ? ",AutoFit" : ",NotAutoFit").append("]")
                .append(ltr.getValue() ? ",LTR" : ",RTL");

        if (null == gridCols)
            sb.append(",cols:null");
        else if (0 == gridCols.size())
            sb.append(",cols:[]");
        else {
            sb.append("\n");
            for (int i = 0; i < tab + 1; i++)
                sb.append("                     ");
            sb.append("cols:[");
            for (int i = 0; i < gridCols.size(); i++)
                sb.append(gridCols.get(i)).append(",");
            // Drops the trailing comma. The list is non-empty in this branch, so at least one
            // comma exists.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }
}
