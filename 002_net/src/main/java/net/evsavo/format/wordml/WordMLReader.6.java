package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.ContentInfo;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.FrameInfo;
import net.evsavo.document.SectionInfo;
import net.evsavo.document.FontNames;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.env.Check;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeDocument;
import net.evsavo.util.AssertException;

/**
 * Reads WordML into document elements. Each nested control class handles one element. The
 * attribute overload of apply opens that element's state and the two-argument overload closes it,
 * so pushes made on open are popped on close.
 */
public class WordMLReader implements OfficeDocument
{
    private static int assertCount;
    private static Map tblMap;
    private static Map tblPrMap;
    private static Map tblStylePrMap;
    private static Map tblBordersMap;
    private static Map tblCellMarMap;
    private static Map tblGridMap;
    private static Map tblStylesMap;
    private static Map bodyMap;
    private static Map styleMap;
    private static Map rowMap;
    private Map valueMap;
    private SectionInfo sectionInfo;
    private ElementSection section;
    private int counter;
    public ArrayList items;
    private FontNames fontNames;
    private ContentInfo contentInfo;
    private FrameInfo frameInfo;
    private int selectedIndex = -1;
    private boolean active;
    private ByteArrayOutputStream buffer;
    private List entries = new ArrayList<>();
    private boolean pending;
    protected ArrayList blocks;
    protected ArrayList runs;

    /**
     * The base class's overloads do nothing, so a control overrides only the callbacks it needs.
     */
    private static class WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs ) throws WordMLException
        {
        }

        void apply( WordMLReader wordML, String namespace, String text ) throws WordMLException
        {
        }

        void apply( WordMLReader wordML, String namespace ) throws TinyException, WordMLException
        {
        }
    }
    private static class tblControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblMap );
            // The state pushed here is what popDocPos restores when the table closes. The finished
            // table is then added to the restored pendingRun, not to the table's own.
            wordML.pushDocPos( wordML.docPos );
            wordML.docPos.depth2 = 0;
            // With no run list, bookmarkEnd drops its end mark, so a bookmark closed directly
            // inside the table gets no ElementMarkEnd.
            wordML.docPos.pendingRun = null;
            wordML.docPos.table = new ElementTable();
            wordML.docPos.cells = new ArrayList();
            // tableLevel goes up on open and down on close, so a nested table gets a level one
            // higher than the table around it.
            wordML.docPos.table.setLevel( ++wordML.tableLevel );
            // Child property controls find the table props at the head of elementStack. This entry
            // is removed first thing on close.
            wordML.docPos.elementStack.addFirst( wordML.docPos.table.getProps() );
        }

        void apply( WordMLReader wordML, String namespace )
        {
            wordML.docPos.elementStack.removeFirst();

            ElementTable table = wordML.docPos.table;
            if (table.getNumRows() == 0)
                return;

            // During reading, a cell's breakLoc holds its CellBordersSet. Every cell's breakLoc is
            // cleared here. Only last-row cells with no explicit bottom border receive one: the
            // row's override props if present, else the table's.
            for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++)
            {
                ElementRow row = table.getRow( rowIndex );
                boolean lastRow = rowIndex >= table.getNumRows() - 1;
                for (int cellIndex = 0; cellIndex < row.getNumCells(); cellIndex++)
                {
                    ElementCell cell = row.getCell( cellIndex );
                    CellBordersSet set = (CellBordersSet)cell.getBreakLoc();

                    if (set != null)
                    {
                        if (!lastRow)
                            cell.setBreakLoc( null );

                        else
                        {
                            if (lastRow && !set.isBottomSet())
                            {
                                ElementTableProps props = row.getProps().getOverride();
                                if (props == null)
                                    props = wordML.docPos.table.getProps();
                                cell.getProps().getBottomBorder().assign( props.getBottomBorder(), 143 );
                            }

                            cell.setBreakLoc( null );
                        }
                    }
                }
            }

            {
                // The widths collected from gridCol, in document order, become the table's column
                // grid.
                table.getProps().setCellWidths( wordML.docPos.cells );
            }


            // If no gridCol was read, the widths are computed from the table itself.
            if (table.getProps().getCellWidths().length == 0)
            {
                AssertException._assert( false );
                table.calculateCellWidths( false );
            }

            // The table width is the sum of the grid. For example, columns 2000, 3000, 1500 give
            // 6500 twips.
            int[] cellWidths = table.getProps().getCellWidths();
            int twipsWidth = 0;
            for (int index = 0; index < cellWidths.length; index++)
                twipsWidth += cellWidths[index];
            table.getProps().setWidthTwips( twipsWidth );

            // Per column slot, vertMerges holds the cell that starts a vertical merge and
            // vertMerges2 the last cell so far in that merge. Slots are indexed by cellIndex2,
            // which starts at 0 and advances by each cell's horizontal span.
            ElementCell[] vertMerges = new ElementCell[cellWidths.length];
            Arrays.fill( vertMerges, null );
            ElementCell[] vertMerges2 = new ElementCell[cellWidths.length];
            Arrays.fill( vertMerges2, null );

            for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++)
            {
                ElementRow row = table.getRow( rowIndex );
                int twipsBefore = 0;
                // Grid columns skipped at the start and end of a row become its before and after
                // offsets. With the grid above, cellsBefore 1 and cellsAfter 1 give 2000 and 1500,
                // leaving a row width of 6500 - 2000 - 1500 = 3000.
                for (int index = 0; index < row.getProps().getCellsBefore(); index++)
                    twipsBefore += cellWidths[index];
                row.getProps().setTwipsBefore( twipsBefore );

                int twipsAfter = 0;
                for (int index = cellWidths.length - row.getProps().getCellsAfter(); index < cellWidths.length; index++)
                    twipsAfter += cellWidths[index];
                row.getProps().setTwipsAfter( twipsAfter );

                row.getProps().setWidthTwips( twipsWidth - twipsBefore - twipsAfter );

                // cellCount starts after the skipped grid columns and advances by each cell's
                // span. With cellsBefore 1, a cell spanning 2 gets 3000 + 1500 = 4500.
                int cellCount = row.getProps().getCellsBefore();
                int cellIndex2 = 0;
                for (int cellIndex = 0; cellIndex < row.getNumCells(); cellIndex++)
                {
                    ElementCell cell = row.getCell( cellIndex );

                    int width = 0;
                    for (int cellIndex3 = 0; cellIndex3 < cell.getNumHorzMerge(); cellIndex3++)
                        width += cellWidths[cellCount++];
                    cell.getProps().setWidthTwips( width );
                    if (cell.getProps().getWidthUnits() == 3)
                        cell.getProps().setWidth( width );

                    // A cell below an open merge continues it only if its count is -1. It then
                    // points to the start cell, its own count becomes 0, and the start's count
                    // grows by one: a start plus two continuations ends at 3. Any other count
                    // closes the merge and marks its last cell.
                    if (vertMerges[cellIndex2] != null)
                    {
                        if (cell.getNumVertMerged() != -1)
                        {
                            vertMerges2[cellIndex2].setLastVertMerged( true );
                            vertMerges2[cellIndex2] = null;
                            vertMerges[cellIndex2] = null;
                        }
                        else
                        {
                            cell.setVertMergeParent( vertMerges[cellIndex2] );
                            cell.setNumVertMerged( 0 );
                            vertMerges2[cellIndex2] = cell;
                            vertMerges[cellIndex2].setNumVertMerged( vertMerges[cellIndex2].getNumVertMerged() + 1 );
                        }
                    }
                    // A cell with count 1 opens a merge. This is checked after the close above, so
                    // one cell can end a merge and start the next one.
                    if (cell.getNumVertMerged() == 1)
                    {
                        vertMerges2[cellIndex2] = cell;
                        vertMerges[cellIndex2] = cell;
                    }
                    cellIndex2 += cell.getNumHorzMerge();
                }
            }
            // Merges that run through the last row are closed here, since no later cell closes
            // them.
            for (int index = 0; index < vertMerges2.length; index++)
                if (vertMerges2[index] != null)
                    vertMerges2[index].setLastVertMerged( true );

            if (wordML.docPos.tableProps != null)
            {
                TableStyleProps tableStyleProps = new TableStyleProps( wordML.docPos.tableProps.getTblStyleProps() );
                wordML.docPos.tableProps.setTblStyleProps( tableStyleProps );
            }

            // Cleared so property controls after the table do not write into its props.
            wordML.docPos.tableProps = null;

            wordML.popDocPos();
            wordML.docPos.pendingRun.add( table );
            wordML.tableLevel--;
        }
    }

    /**
     * Inside a style definition the properties go to that style, otherwise to the current table.
     */
    private static class tblPrControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblPrMap );
            if (wordML.currentStyle != null)
                wordML.docPos.tableProps = wordML.currentStyle.getTableProps();
            else
                wordML.docPos.tableProps = wordML.docPos.table.getProps();
            // Auto-fit defaults to on. A later tblLayout turns it off.
            wordML.docPos.tableProps.getIsAutoFit().setValue( true );
            wordML.docPos.elementStack.addFirst( wordML.docPos.tableProps );
        }

        void apply( WordMLReader wordML, String namespace )
        {
            // tableProps is reset from the stack head, so after tblPr closes it still names these
            // props until the table closes.
            wordML.docPos.tableProps = (ElementTableProps)wordML.docPos.elementStack.getFirst();
            wordML.docPos.elementStack.removeFirst();
        }
    }

    private static class tblStyleControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String val = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":val" );
            // An unknown style name is ignored.
            DifferentialStyleBuilder tableStyle = wordML.sheetStyle.getStyles().findStyle( val );
            if (tableStyle == null)
                return;

            // The style is applied only while a table or style property set is open.
            if ((wordML.docPos.tableProps != null))
            {
                wordML.docPos.tableProps.assign( tableStyle.getTableProps(), 143 );
                wordML.docPos.tableProps.getStyle().setValue( tableStyle.getName() );
            }
        }
    }

    private static class tblStylePrControl extends WordMLControl
    {
        /**
         * Needs currentStyle set. The TableStyles is created on first use and shared with the
         * band-size controls. Each tblStylePr becomes a TableStyle, registered under its name on
         * close.
         */
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            if (wordML.tblStyle == null)
            {
                wordML.tblStyle = new TableStyles();
                wordML.currentStyle.setTableStyles( wordML.tblStyle );
            }
            wordML.tblStyle1 = new TableStyle( attrs.getValue( "w:type" ) );
            wordML.docPos.elementStack.addFirst( wordML.tblStyle1 );
            wordML.pushMap( WordMLReader.tblStylePrMap );
        }

        void apply( WordMLReader wordML, String namespace )
        {
            wordML.docPos.elementStack.removeFirst();
            wordML.tblStyle.setTableStyle( wordML.tblStyle1.name, wordML.tblStyle1 );
            wordML.tblStyle1 = null;
        }
    }

    private static class tblBordersControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblBordersMap );
        }
    }

    private static class tblCellMarControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblCellMarMap );
        }
    }

    private static class tblGridControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblGridMap );
        }
    }

    private static class gridColControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            // Each gridCol appends one column width. A missing w attribute makes parseInt throw
            // NumberFormatException.
            wordML.docPos.cells.add( new Integer( Integer.parseInt( s ) ) );
        }
    }

    private static class tblLookControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            boolean firstRow = false;
            boolean lastRow = false;
            boolean firstCol = false;
            boolean lastCol = false;
            boolean bandRow = false;
            boolean bandCol = false;

            // w:val is a hexadecimal bitmask. For example, 04A0 sets firstRow, firstCol and the
            // column-band bit. The named attributes are read afterwards, so they override the
            // mask.
            String val = attrs.getValue( "w:val" );
            if (val != null)
            {
                int iVal = Integer.parseInt( val, 16 );
                firstRow = (iVal & 0x0020) > 0;
                lastRow = (iVal & 0x0040) > 0;
                firstCol = (iVal & 0x0080) > 0;
                lastCol = (iVal & 0x0010) > 0;
                bandRow = (iVal & 0x0200) > 0;
                bandCol = (iVal & 0x0400) > 0;
            }

            val = attrs.getValue( "w:firstRow" );
            if (val != null)
                firstRow = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:lastRow" );
            if (val != null)
                lastRow = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:firstColumn" );
            if (val != null)
                firstCol = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:lastColumn" );
            if (val != null)
                lastCol = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:noHBand" );
            if (val != null)
                bandRow = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:noVBand" );
            if (val != null)
                bandCol = WordMLReader.stringToBool( val );

            // bandRow and bandCol hold the "no banding" flags, so they are stored inverted.
            wordML.docPos.tableProps.getTblStyleProps().band1Vert = !bandCol;
            wordML.docPos.tableProps.getTblStyleProps().band2Vert = !bandCol;
            wordML.docPos.tableProps.getTblStyleProps().band1Horz = !bandRow;
            wordML.docPos.tableProps.getTblStyleProps().band2Horz = !bandRow;
            wordML.docPos.tableProps.getTblStyleProps().firstCol = firstCol;
            wordML.docPos.tableProps.getTblStyleProps().lastCol = lastCol;
            wordML.docPos.tableProps.getTblStyleProps().firstRow = firstRow;
            wordML.docPos.tableProps.getTblStyleProps().lastRow = lastRow;
        }
    }

    private static class tblStyleRowBandSizeControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            if (wordML.tblStyle == null)
            {
                wordML.tblStyle = new TableStyles();
                wordML.currentStyle.setTableStyles( wordML.tblStyle );
            }
            // The value is parsed as decimal. A missing val throws NumberFormatException.
            wordML.tblStyle.horzBandSize = Integer.parseInt( attrs.getValue( "w:val" ), 10 );
        }
    }

    private static class tblStyleColBandSizeControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            if (wordML.tblStyle == null)
            {
                wordML.tblStyle = new TableStyles();
                wordML.currentStyle.setTableStyles( wordML.tblStyle );
            }
            wordML.tblStyle.vertBandSize = Integer.parseInt( attrs.getValue( "w:val" ), 10 );
        }
    }

    private static class tblWControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // A missing width counts as 0. Needs tableProps set by an open tblPr.
            wordML.docPos.tableProps.setWidthUnits( wordML.getTableWidthUnits( attrs.getValue( wordML.DEFAULT_NAMESPACE + ":type" ) ) );
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            int w = ((s == null) ? 0 : Integer.parseInt( s ));
            wordML.docPos.tableProps.setWidth( w );
        }
    }

    private static class tblIndControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // A missing indent counts as 0.
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            int w = ((s == null) ? 0 : Integer.parseInt( s ));
            wordML.docPos.tableProps.getLeftMargin().setValue( w );
        }
    }

    private static class tblLayoutControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // A missing type counts as fixed layout. Only "Fixed" or "fixed" turn auto-fit off.
            // Any other value keeps it on.
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":type" );
            if (s == null)
                wordML.docPos.tableProps.getIsAutoFit().setValue( false );
            else
                wordML.docPos.tableProps.getIsAutoFit().setValue( !(s.equals( "Fixed" ) || s.equals( "fixed" )) );
        }
    }

    private static class tbl_shdControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.readShading( attrs, wordML.docPos.tableProps.getBackground(), false );
        }
    }

    private static class tblCellSpacingControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":type" );
            // Only twips ("dxa") or a missing type are accepted. Other units are trapped and
            // ignored. The w attribute is required.
            if (s != null && !s.equals( "dxa" ))
            {
                Check.trap();
                return;
            }

            s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            int width = Integer.parseInt( s );
            wordML.docPos.tableProps.getCellSpacing().setValue( width );
        }
    }

    private static class tbl_bottomControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // The four padding controls treat a missing w as 0.
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadBottom().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadBottom().setValue( Integer.parseInt( s ) );
        }
    }

    private static class tbl_topControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadTop().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadTop().setValue( Integer.parseInt( s ) );
        }
    }

    private static class tbl_leftControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadLeft().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadLeft().setValue( Integer.parseInt( s ) );
        }
    }

    private static class tbl_rightControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadRight().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadRight().setValue( Integer.parseInt( s ) );
        }
    }

    private static class bookmarkEndControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // The first pending bookmark with this id gets its end mark, and its pair is always
            // removed. The loop stops at once, so the removal never shifts an index still in use.
            // An id with no open bookmark is ignored.
            int id = Integer.parseInt( attrs.getValue( wordML.DEFAULT_NAMESPACE + ":id" ) );
            for (int index = 0; index < wordML.items.size(); index++)
            {
                MarkPair pair = (MarkPair)wordML.items.get( index );
                if (pair.id != id)
                    continue;
                LinkedList pendingRuns = wordML.docPos.pendingRun;
                if (pendingRuns != null)
                    pendingRuns.add( new ElementMarkEnd( pair.mark ) );
                wordML.items.remove( index );
                break;
            }
        }
    }

    /**
     * Marks the table as absolutely placed. A missing anchor uses origin 1, and spec values other
     * than those listed leave alignment unchanged.
     */
    private static class tblpPrControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.docPos.table.setAbsPositioned( true );

            String s = attrs.getValue( "w:leftFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadLeft().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:topFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadTop().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:rightFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadRight().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:bottomFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadBottom().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:horzAnchor" );
            if (s != null)
                wordML.docPos.table.setPosFromX( WordMLReader.getPositionOrigion( s, true, 1 ) );
            else
                wordML.docPos.table.setPosFromX( 1 );

            s = attrs.getValue( "w:vertAnchor" );
            if (s != null)
                wordML.docPos.table.setPosFromY( WordMLReader.getPositionOrigion( s, false, 1 ) );
            else
                wordML.docPos.table.setPosFromY( 1 );

            s = attrs.getValue( "w:tblpX" );
            if (s != null)
                wordML.docPos.table.setLeft( Integer.parseInt( s ) );

            s = attrs.getValue( "w:tblpY" );
            if (s != null)
                wordML.docPos.table.setTop( Integer.parseInt( s ) );

            s = attrs.getValue( "w:tblpXSpec" );
            if (s != null)
            {
                if (s.equals( "left" ))
                    wordML.docPos.table.setAlignHorizontal( 'l' );
                else if (s.equals( "center" ))
                    wordML.docPos.table.setAlignHorizontal( 'c' );
                else if (s.equals( "right" ))
                    wordML.docPos.table.setAlignHorizontal( 'r' );
            }

            s = attrs.getValue( "w:tblpYSpec" );
            if (s != null)
            {
                if (s.equals( "top" ))
                    wordML.docPos.table.setAlignVertical( 't' );
                else if (s.equals( "center" ))
                    wordML.docPos.table.setAlignVertical( 'c' );
                else if (s.equals( "bottom" ))
                    wordML.docPos.table.setAlignVertical( 'b' );
            }
        }
    }

    private static class tbl_jcControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":val" );
            wordML.docPos.tableProps.getAlignment().setValue( WordMLReader.stringToJustifyValue( s ) );
        }
    }

    /**
     * Holds an open bookmark with its numeric id until the matching bookmarkEnd.
     */
    private static class MarkPair
    {
        public ElementMark mark;
        public int id;

        public MarkPair( ElementMark mark, int id )
        {
            this.mark = mark;
            this.id = id;
        }
    }

    // Records which borders of a cell were set explicitly while reading it.
    private static class CellBordersSet
    {
        private boolean flagged = false;
        private boolean bottomSet = false;

        private CellBordersSet()
        {
        }

        public void markLeft()
        {
            flagged = true;
        }

        public void markRight()
        {
            bottomSet = true;
        }

        public boolean isFlagged()
        {
            return flagged;
        }

        /**
         * Read when the table closes: a last-row cell without this flag gets the table's bottom
         * border.
         */
        public boolean isBottomSet()
        {
            return bottomSet;
        }
    }
}
