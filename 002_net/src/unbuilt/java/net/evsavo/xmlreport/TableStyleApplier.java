/*
 * Applies table-style formatting to the tables of a SubDocument by merging borders, backgrounds
 * and text properties into each cell. applyStyles builds an instance whose constructor stores the
 * document and its header in static fields that every method then reads, and it picks one of two
 * paths from the header's template version. Version 9 walks each table's list of TableStyleProps
 * and styles a cell range with styles parsed from a preset XML resource. Other versions look up
 * each table's named style in the header and style the whole table. Both paths build one
 * ElementCellProps per region (corner, edge row or column, band, whole table) from a TableStyle,
 * then merge it into each cell, which also copies colour and bold to the cell's character
 * elements.
 */
package net.evsavo.xmlreport;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.Style;
import net.evsavo.document.SubDocument;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.TraceException;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

public class TableStyleApplier {

    private static Logger log = Logger.getLogger(TableStyleApplier.class);
    /**
     * Static, so it is shared by every instance: each constructor call replaces the document that
     * all instances and the static applyStyles see.
     */
    static SubDocument document;
    /**
     * Header of the current document; it supplies the template version that selects the path and
     * the styles looked up by name.
     */
    static DocumentSettings styleSource;
    /**
     * Last section met by applyPresetStyles before the table being styled; it is only written
     * during the version 9 walk.
     */
    static ElementSection currentSection;

    /**
     * Sets the shared static fields, so it must run before any instance method; applyStyles relies
     * on this by reading styleSource straight after construction.
     */
    public TableStyleApplier(SubDocument doc) {
        document = doc;
        styleSource = document.getHeader();
    }

    /**
     * Entry point: styles the tables of doc in place and returns the same document taken from the
     * static field. The template version is read only after the constructor has stored the header,
     * so construction must come first.
     */
    public static SubDocument applyStyles(SubDocument doc) {
        TableStyleApplier t = new TableStyleApplier(doc);
        // Version 9 templates (Excel) use the preset table styles
        if(styleSource.getTemplateVersion() == 9)     {
            // The version 9 path styles explicit cell ranges taken from each table's
            // TableStyleProps list.
            t.applyPresetStyles();
        }
        // otherwise the table styles defined in the template are applied
        else {
            // Any version other than 9 takes this path, including 10, which applyTableStyles later
            // treats specially for band sizes.
            t.applyStylesToTables();
        }


        return document;
    }

    /**
     * Walks every element of the body and styles each table that names a style whose header entry
     * carries TableStyles. Tables with no style set, with a name not found in the header, or with
     * a style lacking TableStyles are left untouched.
     */
    public void applyStylesToTables() {

        DocIterator iter = new DocIterator(document.getBody());
        for (; iter.hasNext();) {
            Element el = (Element) iter.next();
            if (el instanceof ElementTable) {
                ElementTable table = (ElementTable) el;
                // Get the table style
                Style s = null;
                // findStyleByName is only called when the table's style property is set, so s
                // stays null for unstyled tables and the ts test below skips them.
                if (table.getProps().getStyle().isSet()) {
                    s = styleSource.findStyleByName(table.getProps().getStyle().getValue());
                }
                TableStyles ts = (s != null) ? s.getTblStyles() : null;
                if (ts != null) {

                    {
                    applyTableStyles(ts, table);
                    }
                }
            }
        }
        // The iterator is fully consumed before returning; tables are styled in document order.
        return;
    }

    /**
     * Walks the body in document order, remembering the latest section, and applies every
     * TableStyleProps entry of each table in list order. A table can therefore receive several
     * preset styles, one per entry, each over its own cell range.
     */
    public void applyPresetStyles() {
        DocIterator iter = new DocIterator(document.getBody());
        for (; iter.hasNext();) {
            Element el = (Element) iter.next();
            if (el instanceof ElementSection) {
                // Sections are tracked before the table test so that currentSection holds the
                // section enclosing or preceding the table when it is styled.
                currentSection = (ElementSection) el;
            }
            if (el instanceof ElementTable) {
                ElementTable table = (ElementTable) el;
                ElementTableProps tProps = table.getProps();
                if (tProps != null) {
                    // The list is read by index until the first null, so a null entry ends the
                    // loop even if later indexes hold entries; an empty list applies nothing.
                    for (int x = 0; tProps.getFromTblStylesPropsList(x) != null; x++) {
                        applyPresetTableStyle(table, tProps.getFromTblStylesPropsList(x));
                    }
                }
            }
        }
    }

    /**
     * Styles one cell range of table with the style named by styleProps.tblStyleId. It first
     * parses the preset XML resource; if that gives no whole-table part, it falls back to the
     * header style of the same name. It then grows the table to cover the range and merges corner,
     * edge, band and whole-table props. startp and endp arrive 1-based and are converted in place
     * to 0-based.
     */
    public void applyPresetTableStyle(ElementTable table, TableStyleProps styleProps) {
        TableStyles ts = (TableStyles) null;
        // The parser is built for one style id, so its result set holds only that style's parts;
        // tableStyleSet is read after parse below.
        TableStyleParser tsParser = new TableStyleParser(document, styleProps.tblStyleId);

        String filename = "src/presetTableStyles.xml";

        try {
            // The resource is tried first under the src/ path and then under the bare file name;
            // only when both loads return null does the method log and return without styling.
            LoadStream fin = SystemWrapper.loadResource(filename, 31);
            if (fin == null) {
                filename = "presetTableStyles.xml";
                fin = SystemWrapper.loadResource(filename, 31);
                if (fin == null) {
                    TraceException.trace();
                    log.warn("Excel table style properties not found.  filename: " + filename);
                    return;
                }
            }
            if (log.isInfoEnabled()) {
                log.info("Loading excel tb styles: " + filename);
            }

            // Parsing fills tsParser.tableStyleSet; a TemplateParseException ends the method,
            // while an IOException is printed and control goes on to read the parser's set.
            tsParser.parse(fin.getStream());
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (TemplateParseException e) {
            log.warn("Could not read excel table style properties at " + filename, e);
            return;
        }
        // ts is taken from the parser whatever the IO outcome, so the null check of wholeTable
        // below decides whether the preset lookup found the style.
        ts = tsParser.tableStyleSet;

        // Check to make sure that the table stle specified exists
        if (ts.wholeTable == null) {
            // Fallback: with no preset whole-table part, the same id is looked up among the
            // template's own styles; if that has no TableStyles either, nothing is styled.
            Style s = styleSource.findStyleByName(styleProps.tblStyleId);
            if (s == null || s.getTblStyles() == null) {
                log.warn("Excel table style not found: " + styleProps.tblStyleId);
                return;
            }
            ts = s.getTblStyles();
        }

        // First check the props to see which properties we should add
        // also checks for if the stlye is set for first col etc
        boolean fR = ts.firstRow != null && styleProps.firstRow;
        // Each flag needs both the style part and the matching styleProps switch; they choose
        // which corners are styled and shrink the band ranges by one row at the top or bottom.
        boolean lC = ts.lastCol != null && styleProps.lastCol;
        boolean fC = ts.firstCol != null && styleProps.firstCol;
        boolean lR = ts.lastRow != null && styleProps.lastRow;

        // These are the Point objects held by styleProps, not copies, so setLocation below changes
        // styleProps itself, and a second call with the same props would shift the range again.
        Point startp = styleProps.startp;
        Point endp = styleProps.endp;

        // Converts to 0-based: a range starting at column 1, row 1 becomes (0, 0).
        startp.setLocation(startp.x - 1, startp.y - 1);
        // with a last row style the end row is one further down
        endp.setLocation(endp.x - 1, (endp.y - 1) + (lR ? 1 : 0));

        // Shared loop counters reused by every pass below; each pass resets them in its own loop
        // header.
        int i;
        int j;
        // The bound is endp.y + 1 + lR exclusive, where endp.y already includes lR. Example: endp
        // (3,4) with a last-row style becomes (2,4), so rows up to index 5 are made to exist.
        for (i = startp.y; i < endp.y + 1 + (lR ? 1 : 0); i++) {
            // Check and see how many rows are in the table and if you need more
            // append to enough rows to fill up
            if (table.getNumRows() <= i) {
                // Add a row to be added to by the end of it
                ElementRow row = new ElementRow();
                // A new row gets one empty Rectangle before it is added; its cells are created by
                // the column loop below.
                row.addRect(new Rectangle());
                table.addRow(row);
            }
            // get the row to be added to
            ElementRow row = table.getRow(i);
            // get the required number of cells
            for (j = startp.x; j <= endp.x; j++) {
                // When the row has no cell at j, cells up to column endp.x are appended in one go. Each
                // copies the width of the first cell of the row above, or of row 0's first cell
                // when on row 0.
                if (row.getNumCells() <= j) {
                    // add the number of cells required so that it will contain the
                    // cells
                    for (int z = row.getNumCells(); z <= endp.x; z++) {
                        // Widths come from the first cell of the row above, so rows are grown top
                        // to bottom and each relies on the previous row already having a cell at
                        // index 0.
                        ElementCell cell = new ElementCell();
                        if (i != 0) {
                            cell.getProps().setWidth(table.getRow(i - 1).getCell(0).getProps().getWidthTwips());
                        } else {
                            // On row 0 the width comes from row 0's own first cell, so row 0 must
                            // already hold a cell when the table is extended.
                            cell.getProps().setWidth(table.getRow(0).getCell(0).getProps().getWidthTwips());
                        }
                        row.addCell(cell);
                    }
                }
            }
        }
        if (fC == true && fR == true && ts.nwCell != null) {
            // Corner cells sit at the range's corners: north-west is (startp.y, startp.x). The
            // south corners use endp.y, which includes the last-row shift.
            applyCellStyle(cornerCellProps(ts.nwCell), table.getRow(startp.y).getCell(startp.x), ts.nwCell);
        }
        if (fC == true && lR == true && ts.swCell != null) {
            applyCellStyle(cornerCellProps(ts.swCell), table.getRow(endp.y).getCell(startp.x), ts.swCell);
        }
        if (lC == true && fR == true && ts.neCell != null) {
            applyCellStyle(cornerCellProps(ts.neCell), table.getRow(startp.y).getCell(endp.x), ts.neCell);
        }
        if (lC == true && lR == true && ts.seCell != null) {
            applyCellStyle(cornerCellProps(ts.seCell), table.getRow(endp.y).getCell(endp.x), ts.seCell);
        }

        // Add the first row style
        if (ts.firstRow != null && styleProps.firstRow) {
            // Built once and reused for every cell of the row; only the cells differ between
            // calls.
            ElementCellProps fromCellProps = firstRowProps(ts.firstRow);
            ElementCellProps endProps = firstRowEndProps(ts.firstRow);
            ElementCellProps firstColProps = firstRowStartProps(ts.firstRow);
            ElementRow row = table.getRow(startp.y);
            for (i = startp.x; i <= endp.x; i++) {

                ElementCell cell = row.getCell(i);
                // This test compares with the row's real last cell index, not endp.x, so it fires
                // only when the range reaches the end of the row. That cell then gets the end
                // props and, in the same pass, the start or middle props.
                if (i == row.getNumCells() - 1) {
                    applyCellStyle(endProps, cell, ts.firstRow);
                }
                // The start props go to absolute column 0; in a range starting right of column 0
                // every cell, the first included, gets the middle props.
                if (i == 0) {
                    applyCellStyle(firstColProps, cell, ts.firstRow);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.firstRow);
                }
            }
        }
        // Add the last row style
        if (ts.lastRow != null && styleProps.lastRow) {
            // Mirrors the first-row pass on row endp.y, with the same row-end and column-0 tests.
            ElementCellProps fromCellProps = lastRowProps(ts.lastRow);
            ElementCellProps endProps = lastRowEndProps(ts.lastRow);
            ElementCellProps colProps = lastRowStartProps(ts.lastRow);
            ElementRow row = table.getRow(endp.y);
            for (i = startp.x; i <= endp.x; i++) {
                // Get the next cell
                ElementCell cell = row.getCell(i);
                if (i == row.getNumCells() - 1) {
                    applyCellStyle(endProps, cell, ts.lastRow);
                }
                // If this is the first cell in the row
                if (i == 0) {
                    applyCellStyle(colProps, cell, ts.lastRow);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.lastRow);
                }
            }
        }
        // Add the first column style
        if (ts.firstCol != null && styleProps.firstCol) {
            // Down column startp.x, the range's top cell gets firstColTopProps (held in endProps),
            // the bottom cell gets firstColBottomProps (held in startProps) and the rows between
            // get firstColProps.
            ElementCellProps fromCellProps = firstColProps(ts.firstCol);
            ElementCellProps endProps = firstColTopProps(ts.firstCol);
            ElementCellProps startProps = firstColBottomProps(ts.firstCol);
            for (i = startp.y; i <= endp.y; i++) {
                ElementCell cell = table.getRow(i).getCell(startp.x);
                if (i == startp.y) {
                    applyCellStyle(endProps, cell, ts.firstCol);
                } else if (i == endp.y) {
                    applyCellStyle(startProps, cell, ts.firstCol);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.firstCol);
                }
            }
        }
        // Add the last column style
        if (ts.lastCol != null && styleProps.lastCol) {
            // Same scheme on column endp.x: lastColTopProps on the top cell, lastColEndProps on
            // the bottom cell, lastColProps between.
            ElementCellProps fromCellProps = lastColProps(ts.lastCol);
            ElementCellProps endProps = lastColTopProps(ts.lastCol);
            ElementCellProps startProps = lastColEndProps(ts.lastCol);
            for (i = startp.y; i <= endp.y; i++) {
                ElementCell cell = table.getRow(i).getCell(endp.x);
                if (i == startp.y) {
                    applyCellStyle(endProps, cell, ts.lastCol);
                } else if (i == endp.y) {
                    applyCellStyle(startProps, cell, ts.lastCol);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.lastCol);
                }
            }
        }
        // Add the band 1 vertical style
        if (ts.band1Vert != null && styleProps.band1Vert) {
            // Vertical bands skip the first row of the range when a first-row style applies and
            // the last row when a last-row style applies; preset bands are always one column wide.
            ElementCellProps fromCellProps = vertBandProps(ts.band1Vert);
            for (i = startp.y + (fR ? 1 : 0); i <= endp.y - (lR ? 1 : 0); i++) {
                ElementRow row = table.getRow(i);
                // increment by two so that it only adds it to column 1 3 5 etc
                for (j = startp.x; j <= endp.x; j += 2) {
                    // Example: for columns 0 to 4 this styles columns 0, 2 and 4 of each banded
                    // row.
                    applyCellStyle(fromCellProps, row.getCell(j), ts.band1Vert);
                }
            }
        }
        // Add the band 2 vertical style
        if (ts.band2Vert != null && styleProps.band1Vert) {
            // The second vertical band takes the columns the first one skipped, 1 and 3 in the 0
            // to 4 example.
            ElementCellProps fromCellProps = vertBandProps(ts.band2Vert);
            for (i = startp.y + (fR ? 1 : 0); i <= endp.y - (lR ? 1 : 0); i++) {
                ElementRow row = table.getRow(i);
                // increment by two so that it only adds it to column 2 4 6 etc
                for (j = startp.x + 1; j <= endp.x; j += 2) {
                    applyCellStyle(fromCellProps, row.getCell(j), ts.band2Vert);
                }
            }
        }
        // Add the band 1 horizontal style
        if (ts.band1Horz != null && styleProps.band1Horz) {
            // Preset horizontal bands use one set of props for every cell of the row, with no
            // separate start or end cell.
            ElementCellProps fromCellProps = presetHorzBandProps(ts.band1Horz);
            for (i = startp.y + (fR ? 1 : 0); i <= endp.y - (lR ? 1 : 0); i += 2) {

                ElementRow row = table.getRow(i);
                for (j = startp.x; j <= endp.x; j++) {
                    // Unlike the edge passes, bands go through applyPresetCellStyle.
                    applyPresetCellStyle(fromCellProps, row.getCell(j), ts.band1Horz);
                }
            }
        }
        // Add the band 2 horizontal style
        if (ts.band2Horz != null && styleProps.band1Horz) {
            // Starts one row after the first band, so the two bands alternate: with a first-row
            // style and startp.y 0, band 1 styles rows 1, 3 and 5 and band 2 rows 2 and 4.
            ElementCellProps fromCellProps = presetHorzBandProps(ts.band2Horz);
            // Upper bound excludes the last row of the range when a last-row style applies, same
            // as band 1.
            for (i = startp.y + (fR ? 1 : 0) + 1; i <= endp.y - (lR ? 1 : 0); i += 2) {
                ElementRow row = table.getRow(i);
                for (j = startp.x; j <= endp.x; j++) {
                    applyPresetCellStyle(fromCellProps, row.getCell(j), ts.band2Horz);
                }
            }
        }
        //Add the whole table styles
        if (ts.wholeTable == null || !styleProps.wholeTable)
            return;
        // The section is read into a local that the styling below does not use.
        ElementSection t = currentSection;


        // The variable names do not match the regions they serve: leftCol holds top-edge props,
        // firstRow bottom-left, lastCol bottom-right, lastRow top-right and neCell top-left.
        ElementCellProps cellProps = presetInnerProps(ts.wholeTable);
        ElementCellProps leftCol = presetTopProps(ts.wholeTable);
        ElementCellProps bottomRow = presetBottomProps(ts.wholeTable);
        ElementCellProps rightCol = presetRightProps(ts.wholeTable);
        ElementCellProps firstColumn = presetLeftProps(ts.wholeTable);
        ElementCellProps firstRow = presetBottomLeftProps(ts.wholeTable);
        ElementCellProps lastCol = presetBottomRightProps(ts.wholeTable);
        ElementCellProps lastRow = presetTopRightProps(ts.wholeTable);
        ElementCellProps neCell = presetTopLeftProps(ts.wholeTable);


        // The whole table is styled last, when styleProps.wholeTable is on.
        // Corner tests come before the edge tests, so each corner cell gets only its corner props.
        for (i = startp.y; i <= endp.y; i++) {
            // Every cell from startp to endp, inclusive in both directions, gets exactly one of
            // nine prop sets from its position.
            ElementRow row = table.getRow(i);
            for (j = startp.x; j <= endp.x; j++) {
                ElementCell cell = row.getCell(j);
                // Example for a range of (0,0) to (2,2): (row 0, col 2) top-right, (2,2)
                // bottom-right, (2,0) bottom-left, (0,0) top-left, (1,2) right edge, (1,0) left
                // edge, (0,1) top edge, (2,1) bottom edge, (1,1) inner.
                if (j == endp.x && i == startp.y) {
                    applyPresetCellStyle(lastRow, cell, ts.wholeTable);
                } else if (j == endp.x && i == endp.y) {
                    applyPresetCellStyle(lastCol, cell, ts.wholeTable);
                } else if (j == startp.x && i == endp.y) {
                    applyPresetCellStyle(firstRow, cell, ts.wholeTable);
                } else if (j == startp.x && i == startp.y) {
                    applyPresetCellStyle(neCell, cell, ts.wholeTable);
                } else if (j == endp.x) {
                    applyPresetCellStyle(rightCol, cell, ts.wholeTable);
                } else if (j == startp.x) {
                    applyPresetCellStyle(firstColumn, cell, ts.wholeTable);
                } else if (i == startp.y) {
                    applyPresetCellStyle(leftCol, cell, ts.wholeTable);
                } else if (i == endp.y) {
                    applyPresetCellStyle(bottomRow, cell, ts.wholeTable);
                } else {
                    applyPresetCellStyle(cellProps, cell, ts.wholeTable);
                }
            }
        }
    }

    /**
     * Styles the whole table with ts, with regions fixed by the table's own shape: row 0, the last
     * row, cell 0 and each row's last cell. Passes run in this order: corners, first row, last
     * row, first column, last column, vertical bands, horizontal bands, whole table. A cell
     * covered by several regions is merged once per pass, in that order.
     */
    public void applyTableStyles(TableStyles ts, ElementTable table) {
        int v = styleSource.getTemplateVersion();
        // The table's TableStyleProps switches decide which parts of ts are applied; each part
        // also needs to be present in ts.
        TableStyleProps styleProps = table.getProps().getTblStyleProps();

        boolean fR = ts.firstRow != null && styleProps.firstRow;
        boolean lC = ts.lastCol != null && styleProps.lastCol;
        boolean fC = ts.firstCol != null && styleProps.firstCol;
        // The same four flags as in the preset path; here they shrink band ranges by one row or
        // column at each edge that has its own style.
        boolean lR = ts.lastRow != null && styleProps.lastRow;
        // Band sizes give how many rows or columns one band spans before the other band takes
        // over.
        int iterationNeedR = ts.horzBandSize;
        int iterationNeedC = ts.vertBandSize;
        // Version 10 templates ignore the style's band sizes and alternate every single row and
        // column.
        if (v == 10) {
            iterationNeedR = 1;
            iterationNeedC = 1;
        }
        if (fC == true && fR == true && ts.nwCell != null) {
            // Corners are fixed cells of the table: (0,0), last row cell 0, row 0's last cell, and
            // the last row's last cell.
            applyCellStyle(cornerCellProps(ts.nwCell), table.getRow(0).getCell(0), ts.nwCell);
        }
        if (fC == true && lR == true && ts.swCell != null) {
            applyCellStyle(cornerCellProps(ts.swCell), table.getLastRow().getCell(0), ts.swCell);
        }
        if (lC == true && fR == true && ts.neCell != null) {
            applyCellStyle(cornerCellProps(ts.neCell), table.getRow(0).getLastCell(), ts.neCell);
        }
        if (lC == true && lR == true && ts.seCell != null) {
            applyCellStyle(cornerCellProps(ts.seCell), table.getLastRow().getLastCell(), ts.seCell);
        }

        int i, j;
        // Add the first row style
        if (ts.firstRow != null && styleProps.firstRow) {
            // Row 0 in full: cell 0 gets the start props, the last cell gets the end props and
            // then the middle props as well, and the cells between get the middle props.
            ElementCellProps fromCellProps = firstRowProps(ts.firstRow);
            ElementCellProps lastColProps = firstRowEndProps(ts.firstRow);
            ElementCellProps firstColProps = firstRowStartProps(ts.firstRow);
            ElementRow row = table.getRow(0);
            for (i = 0; i < row.getNumCells(); i++) {

                ElementCell cell = row.getCell(i);
                if (i == row.getNumCells() - 1) {
                    applyCellStyle(lastColProps, cell, ts.firstRow);
                }
                if (i == 0) {
                    applyCellStyle(firstColProps, cell, ts.firstRow);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.firstRow);
                }
            }
        }

        // Add the last row style
        if (ts.lastRow != null && styleProps.lastRow) {
            // Same three-way scheme as the first row, applied to table.getLastRow().
            ElementCellProps fromCellProps = lastRowProps(ts.lastRow);
            ElementCellProps endProps = lastRowEndProps(ts.lastRow);
            ElementCellProps colProps = lastRowStartProps(ts.lastRow);
            ElementRow row = table.getLastRow();
            for (i = 0; i < row.getNumCells(); i++) {
                // Get the next cell
                ElementCell cell = row.getCell(i);
                if (i == row.getNumCells() - 1) {
                    applyCellStyle(endProps, cell, ts.lastRow);
                }
                // If this is the first cell in the row
                if (i == 0) {
                    applyCellStyle(colProps, cell, ts.lastRow);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.lastRow);
                }
            }
        }

        // Add the first column style
        if (ts.firstCol != null && styleProps.firstCol) {
            // Cell 0 of every row: top row gets firstColTopProps, last row firstColBottomProps,
            // rows between firstColProps; a one-row table gets only the top props.
            ElementCellProps fromCellProps = firstColProps(ts.firstCol);
            ElementCellProps endProps = firstColTopProps(ts.firstCol);
            ElementCellProps startProps = firstColBottomProps(ts.firstCol);
            for (i = 0; i < table.getNumRows(); i++) {
                ElementCell cell = table.getRow(i).getCell(0);
                if (i == 0) {
                    applyCellStyle(endProps, cell, ts.firstCol);
                } else if (i == table.getNumRows() - 1) {
                    applyCellStyle(startProps, cell, ts.firstCol);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.firstCol);
                }
            }
        }

        // Add the last column style
        if (ts.lastCol != null && styleProps.lastCol) {
            // Last cell of each row, which can sit at different columns in rows of unequal length.
            ElementCellProps fromCellProps = lastColProps(ts.lastCol);
            ElementCellProps endProps = lastColTopProps(ts.lastCol);
            ElementCellProps startProps = lastColEndProps(ts.lastCol);
            for (i = 0; i < table.getNumRows(); i++) {
                ElementCell cell = table.getRow(i).getLastCell();
                if (i == 0) {
                    applyCellStyle(endProps, cell, ts.lastCol);
                } else if (i == table.getNumRows() - 1) {
                    applyCellStyle(startProps, cell, ts.lastCol);
                } else {
                    applyCellStyle(fromCellProps, cell, ts.lastCol);
                }
            }
        }
        // Counter for the second vertical band, reset at the start of each row.
        int k = 0;
        // Add the band 1 vertical style
        if (ts.band1Vert != null && styleProps.band1Vert) {
            // Columns are taken in runs of iterationNeedC, then the same number is skipped; the
            // first column is left out when a first-column style applies and the last column when
            // a last-column style applies.
            ElementCellProps fromCellProps = vertBandProps(ts.band1Vert);

            // Band position restarts at the left of every row, so bands line up across rows only
            // when rows have the same cells.
            for (i = 0; i < table.getNumRows(); i++) {
                int increment = 0;

                ElementRow row = table.getRow(i);
                // after a full band skip over the cells of the other band
                for (j = 0 + (fC ? 1 : 0); j < row.getNumCells() - (lC ? 1 : 0); j = ++increment == iterationNeedC ? j + iterationNeedC + 1 : j + 1) {
                    // The counter is incremented in the loop update and reset here once it reached
                    // the band size, so each run counts afresh. Example, size 2 with no
                    // first-column style: columns 0 and 1 are styled, 2 and 3 skipped, then 4 and
                    // 5. With size 1: 0, 2, 4. A size of 0 or less never matches the incremented
                    // counter, so every column in range is styled.
                    if (increment == iterationNeedC) {
                        increment = 0;
                    }
                    applyCellStyle(fromCellProps, row.getCell(j), ts.band1Vert);
                }
            }
        }
        // Add the band 2 vertical style
        if (ts.band2Vert != null && styleProps.band2Vert) {
            // The second band begins one band width in, after any first column, and takes the
            // columns the first band skipped.
            ElementCellProps fromCellProps = vertBandProps(ts.band2Vert);
            for (i = 0; i < table.getNumRows(); i++) {
                ElementRow row = table.getRow(i);
                k = 0;
                // Same run-and-skip update as band 1, using k. Example, size 1 with no
                // first-column style over 6 cells: columns 1, 3 and 5. This bound runs to the
                // row's end without excluding a last column.
                for (j = iterationNeedC + (fC ? 1 : 0); j < row.getNumCells(); j = ++k == iterationNeedC ? j + iterationNeedC + 1 : j + 1) {
                    if (k == iterationNeedC) {
                        k = 0;
                    }
                    applyCellStyle(fromCellProps, row.getCell(j), ts.band2Vert);
                }
            }
        }
        // Add the band 1 horizontal style
        int p = 0;
        // p counts rows in the current run; it is declared outside so band 2 can reset and reuse
        // it.
        if (ts.band1Horz != null && styleProps.band1Horz) {
            ElementCellProps fromCellProps = horzBandProps(ts.band1Horz);
            ElementCellProps startProps = horzBandStartProps(ts.band1Horz);
            ElementCellProps endProps = horzBandEndProps(ts.band1Horz);
            // Rows are taken in runs of iterationNeedR, skipping the same number. Example, size 1
            // with first- and last-row styles over 6 rows: i starts at 1, p becomes 1 so i jumps
            // to 3, then to 5, which the bound excludes; band 1 covers rows 1 and 3.
            for (i = 0 + (fR ? 1 : 0); i < table.getNumRows() - (lR ? 1 : 0); i = ++p == iterationNeedR ? i + iterationNeedR + 1 : i + 1) {
                if (p == iterationNeedR) {
                    p = 0;
                }
                // Within a band row, cell 0 gets the start props, the last cell the end props and
                // the rest the middle props; a one-cell row gets only the start props.
                ElementRow row = table.getRow(i);
                for (j = 0; j < row.getNumCells(); j++) {
                    // Get the next cell
                    ElementCell cell = row.getCell(j);
                    if (j == 0) {
                        applyCellStyle(startProps, cell, ts.band1Horz);
                    } else if (j == row.getNumCells() - 1) {
                        applyCellStyle(endProps, cell, ts.band1Horz);
                    } else {
                        applyCellStyle(fromCellProps, cell, ts.band1Horz);
                    }
                }
            }
        }
        // Add the band 2 horizontal style
        p = 0;
        if (ts.band2Horz != null && styleProps.band2Horz) {
            ElementCellProps fromCellProps = horzBandProps(ts.band2Horz);
            ElementCellProps firstCol = horzBandStartProps(ts.band2Horz);
            ElementCellProps endProps = horzBandEndProps(ts.band2Horz);
            // Starts one band width below band 1: in the 6-row example with size 1 it covers rows
            // 2 and 4.
            for (i = iterationNeedR + (fR ? 1 : 0); i < table.getNumRows() - (lR ? 1 : 0); i = ++p == iterationNeedR ? i + iterationNeedR + 1 : i + 1) {
                if (p == iterationNeedR) {
                    p = 0;
                }
                ElementRow row = table.getRow(i);
                for (j = 0; j < row.getNumCells(); j++) {
                    ElementCell cell = row.getCell(j);
                    if (j == 0) {
                        applyCellStyle(firstCol, cell, ts.band2Horz);
                    } else if (j == row.getNumCells() - 1) {
                        applyCellStyle(endProps, cell, ts.band2Horz);
                    } else {
                        applyCellStyle(fromCellProps, cell, ts.band2Horz);
                    }
                }
            }
        }
        //Add the whole table style
        if (ts.wholeTable != null && styleProps.wholeTable) {
            // The last row is styled with its own props, built once before the loop.
            ElementCellProps fromCellProps = wholeTableProps(ts.wholeTable);
            ElementCellProps endProps = wholeTableLastRowProps(ts.wholeTable, table.getLastRow());
            for (i = 0; i < table.getNumRows(); i++) {
                ElementRow row = table.getRow(i);
                for (j = 0; j < row.getNumCells(); j++) {
                    // Get the next cell
                    ElementCell cell = row.getCell(j);
                    // Only the table's last row gets the last-row props; every other row, the
                    // first one included, gets the general whole-table props.
                    if (i == table.getNumRows() - 1) {
                        applyCellStyle(endProps, cell, ts.wholeTable);
                    } else {
                        applyCellStyle(fromCellProps, cell, ts.wholeTable);
                    }
                }
            }
        }
    }

    /**
     * Merges fromCellProps into a fresh ElementCellProps built from the cell's props, installs it
     * on the cell, copies the style's character properties to the cell body, then merges
     * fromCellProps once more into the props now held by the cell.
     */
    private void applyCellStyle(ElementCellProps fromCellProps, ElementCell cell, TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps(cell.getProps());
        props.assignSelfIfUnsetBordersBackground(fromCellProps);
        cell.setProps(props);

        // Assign the text properties
        assign(tableStyle.rPr, cell.getBody());
        // This second merge acts on the props object installed three lines above.
        cell.getProps().assignSelfIfUnsetBordersBackground(fromCellProps);
    }

    /**
     * Same three steps as applyCellStyle; the preset path uses it for horizontal bands and the
     * whole-table region.
     */
    private void applyPresetCellStyle(ElementCellProps fromCellProps, ElementCell cell, TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps(cell.getProps());
        props.assignSelfIfUnsetBordersBackground(fromCellProps);
        cell.setProps(props);
        assign(tableStyle.rPr, cell.getBody());
        cell.getProps().assignSelfIfUnsetBordersBackground(fromCellProps);
    }

    /**
     * Copies colour and bold from a style's character props onto each ElementChar at the top level
     * of a cell body; other elements are skipped and not searched inside.
     */
    private void assign(ElementChar tsChar, LinkedList text) {

        ListIterator i = text.listIterator();
        while (i.hasNext()) {
            Element e = (Element) i.next();
            if (e instanceof ElementChar) {
                ElementChar c = (ElementChar) e;
                // setByTb marks a colour already set by a table style, so the first pass to give a
                // character a colour keeps it and later passes such as bands or the whole table
                // cannot replace it.
                if (c.getForeColor().setByTb == false && tsChar.getForeColor().isSet()) {
                    c.getForeColor().setValue(tsChar.getForeColor().getValue());
                    c.getForeColor().setByTb = true;
                }
                // Bold has no such mark: each pass whose style sets bold overwrites it, so the
                // last pass in the calling order wins.
                if (tsChar.getBold(0).isSet()) {
                    c.getBold(0).setValue(tsChar.getBold(0).getValue());
                }
            }
        }
    }

    /**
     * Both side borders come from the style's inner vertical border; its outer left and right
     * borders are not used for corner cells.
     */
    private ElementCellProps cornerCellProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();

        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);

        return props;
    }

    /**
     * Outer borders are copied first; a set inner horizontal or vertical border then replaces both
     * borders on that axis, so inner lines take precedence.
     */
    private ElementCellProps wholeTableProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();

        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
        }
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        if (tableStyle.getVertBorder().isSet()) {
            props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);

        return props;
    }

    /**
     * Top cell of the first column: the bottom border takes a set inner horizontal border of
     * nonzero type, and the right border takes a set inner vertical border when its type is
     * nonzero or no right border is set.
     */
    private ElementCellProps firstColTopProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);

        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0 || tableStyle.getRightBorder().isSet() == false) {
                props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }
        return props;
    }

    /**
     * Bottom cell of the first column: like the top cell, but the inner horizontal border replaces
     * the top border instead of the bottom one.
     */
    private ElementCellProps firstColBottomProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();

        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);

        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0 || tableStyle.getRightBorder().isSet() == false) {
                props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }

        return props;
    }

    /**
     * Top cell of the last column: mirrors firstColTopProps with left and right swapped, so the
     * inner vertical border lands on the left side.
     */
    private ElementCellProps lastColTopProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();

        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0 || tableStyle.getLeftBorder().isSet() == false) {
                props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }


        return props;
    }

    /**
     * Bottom cell of the last column: no outer top border is copied; the top border comes only
     * from a set inner horizontal border of nonzero type.
     */
    private ElementCellProps lastColEndProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0 || tableStyle.getLeftBorder().isSet() == false) {
                props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }
        return props;
    }

    /**
     * First cell of the first row: the right side always takes the inner vertical border, and a
     * set, nonzero inner horizontal border replaces the bottom border.
     */
    private ElementCellProps firstRowStartProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        return props;
    }

    /**
     * First cell of the last row: like firstRowStartProps, but the inner horizontal border
     * replaces the top border.
     */
    private ElementCellProps lastRowStartProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);

        return props;
    }

    /**
     * Last cell of the first row: the left side always takes the inner vertical border and the
     * outer right border is kept.
     */
    private ElementCellProps firstRowEndProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);

        return props;
    }

    /**
     * Last cell of the last row: the outer right border is kept, the inner vertical border goes on
     * the left, and a set, nonzero inner horizontal border goes on top.
     */
    private ElementCellProps lastRowEndProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        return props;
    }

    /**
     * Vertical band cells take the inner vertical border on both sides, unless the style's left
     * border isLegit, in which case left and right both switch to the outer borders.
     */
    private ElementCellProps vertBandProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        if (tableStyle.getLeftBorder().isLegit()) {
            props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
            props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * First cell of a horizontal band row: outer left border on the left, inner vertical border on
     * the right.
     */
    private ElementCellProps horzBandStartProps(TableStyle tableStyle) {
        ElementCellProps startProps = new ElementCellProps();
        startProps.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        startProps.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        startProps.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        startProps.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        startProps.getBackground().assign(tableStyle.getBackground(), 47);
        return startProps;
    }

    /**
     * Last cell of a horizontal band row: inner vertical border on the left, outer right border on
     * the right.
     */
    private ElementCellProps horzBandEndProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Middle cells of a horizontal band row: the inner vertical border on both sides.
     */
    private ElementCellProps horzBandProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Last row of the whole-table pass: the top border takes a set inner horizontal border, the
     * sides are filled only when an inner vertical border is set, and the outer left and right
     * borders are not copied.
     */
    private ElementCellProps wholeTableLastRowProps(TableStyle tableStyle, ElementRow lastRow) {
        ElementCellProps props = new ElementCellProps();
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
        }
        if (tableStyle.getVertBorder().isSet()) {
            props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Middle cells of the first row: a set, nonzero inner horizontal border replaces the bottom
     * border, and a set inner vertical border fills both sides.
     */
    private ElementCellProps firstRowProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Middle cells of the last row: same as firstRowProps but the inner horizontal border replaces
     * the top border.
     */
    private ElementCellProps lastRowProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();

        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        }

        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Middle cells of the first column: a set, nonzero inner horizontal border fills top and
     * bottom, and a set, nonzero inner vertical border replaces the outer right border.
     */
    private ElementCellProps firstColProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0) {
                props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Middle cells of the last column: mirrors firstColProps, with the inner vertical border
     * replacing the left border.
     */
    private ElementCellProps lastColProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0) {
                props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Inner cells of the preset whole-table pass take inner borders on all four sides, without
     * checking whether they are set.
     */
    private ElementCellProps presetInnerProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Bottom-edge cells of the preset whole-table pass: outer bottom border, inner horizontal
     * border on top when set, inner vertical border on both sides when set.
     */
    private ElementCellProps presetBottomProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);

        if (tableStyle.getHorzBorder().isSet()) {
            props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
        }
        if (tableStyle.getVertBorder().isSet()) {
            props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);

        return props;
    }

    /**
     * Right-edge cells: outer right border; a set, nonzero inner horizontal border on top and
     * bottom; a set, nonzero inner vertical border on the left.
     */
    private ElementCellProps presetRightProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0) {
                props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);

        return props;
    }

    /**
     * Left-edge cells: outer left border; a set, nonzero inner horizontal border on top and
     * bottom; a set, nonzero inner vertical border on the right.
     */
    private ElementCellProps presetLeftProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            if (tableStyle.getVertBorder().getType() != 0) {
                props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
            }
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);

        return props;
    }

    /**
     * Bottom-left corner of the preset range: outer bottom and left borders, inner horizontal on
     * top when set and nonzero, and the inner vertical border on the right in all cases.
     */
    private ElementCellProps presetBottomLeftProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);

        return props;
    }

    /**
     * Bottom-right corner: outer bottom and right borders, inner horizontal on top when set and
     * nonzero, inner vertical on the left when set.
     */
    private ElementCellProps presetBottomRightProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();

        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getTopBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        }
        return props;
    }

    /**
     * Top-right corner: outer top and right borders, inner horizontal at the bottom when set and
     * nonzero, and the inner vertical border on the left in all cases.
     */
    private ElementCellProps presetTopRightProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getRightBorder().assign(tableStyle.getRightBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);

        return props;
    }

    /**
     * Top-left corner: outer top and left borders, inner horizontal at the bottom when set and
     * nonzero, and the inner vertical border on the right in all cases.
     */
    private ElementCellProps presetTopLeftProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getLeftBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);

        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        return props;
    }

    /**
     * Preset horizontal band cells: outer top and bottom borders with the inner vertical border on
     * both sides; it builds the same props as horzBandProps.
     */
    private ElementCellProps presetHorzBandProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        props.getBottomBorder().assign(tableStyle.getBottomBorder(), 47);
        props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
        props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

    /**
     * Top-edge cells of the preset whole-table pass: outer top border, inner horizontal at the
     * bottom when set and nonzero, inner vertical border on both sides when set.
     */
    private ElementCellProps presetTopProps(TableStyle tableStyle) {
        ElementCellProps props = new ElementCellProps();
        props.getTopBorder().assign(tableStyle.getTopBorder(), 47);
        if (tableStyle.getHorzBorder().isSet()) {
            if (tableStyle.getHorzBorder().getType() != 0) {
                props.getBottomBorder().assign(tableStyle.getHorzBorder(), 47);
            }
        }
        if (tableStyle.getVertBorder().isSet()) {
            props.getLeftBorder().assign(tableStyle.getVertBorder(), 47);
            props.getRightBorder().assign(tableStyle.getVertBorder(), 47);
        }
        props.getBackground().assign(tableStyle.getBackground(), 47);
        return props;
    }

}
