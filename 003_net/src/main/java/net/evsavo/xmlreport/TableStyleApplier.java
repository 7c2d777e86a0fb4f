/*
 * Styles report tables by merging border, background and run properties from table-style
 * definitions into their cells. dispatch takes elements one at a time. For xlsx templates it
 * parses the preset style XML with the nested SAX handler for each style entry on a table, and
 * falls back to the header's named style when that parse gives no whole-table part. It then pads
 * the table to the entry's cell range and runs corner, edge, band and whole-table passes over it.
 * For other templates, applyTableStyle and styleTable style the whole table from the table's own
 * header style; each pass builds ElementCellProps with a small builder method and merges them
 * together with the section's run properties.
 */
package net.evsavo.xmlreport;

import layout2.ReportContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.Property;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Applies table styles to the tables in a report.
 */
public class TableStyleApplier {

    /**
     * Supplies the report header, which gives the template format, the named styles and the theme;
     * it is also handed to each style-file handler so that theme colour indexes can be resolved.
     */
    private ReportContext context;

    /**
     * Holds the last worksheet that dispatch saw in xlsx mode, and keeps it until the next one
     * arrives. Elements of any other type leave it unchanged.
     */
    private ElementWorksheet worksheet;

    /**
     * Shared by the outer class and by the nested handler, whose parseStream logs parse failures
     * through it.
     */
    private static Logger logger = Logger.getLogger(TableStyleApplier.class);

    /**
     * Construct the table style handler for a report context.
     *
     * @param context_ original context.
     */
    public TableStyleApplier(ReportContext context_) {
        // Stored without a check; every later call reads the header through this reference, so a
        // null context fails at the first dispatch.
        context = context_;
    }

    /**
     * If using xlsx templates, tables may have styles applied to them in the designer. Here we read in our default
     * table styles file and apply the style to the appropriate rows in each table in the report. For other
     * templates the table's own style is applied.
     *
     * @param element the element in the report.
     */
    public void dispatch(Element element) {
        // The format test runs for every element, so in a non-xlsx report every element goes to
        // applyTableStyle, which skips anything that is not a table.
        if (context.getHeader().getTemplateFormat() == ProcessReport.TEMPLATE_TYPE_XLSX) { // only xlsx table styles.
            // The worksheet is recorded before the table test, so a worksheet element is
            // remembered and then returns through the check below.
            if (element instanceof ElementWorksheet)
                worksheet = (ElementWorksheet) element;
            if (!(element instanceof ElementTable))
                return;
            ElementTable tab = (ElementTable)element;
            // A table without props has no style entries to apply and is left as it is.
            ElementTableProps props = tab.getProps();
            if (props == null)
                return;

            // The list is read by index until the first null entry, so a null gap ends the loop
            // even if entries follow it. Each entry is handled on its own, and continue skips only
            // the current entry.
            for (int i = 0; props.getFromTblStylesPropsList(i) != null; ++i) {
                TableStyleProps pt = props.getFromTblStylesPropsList(i);
                // The relative resource path is tried first and the bare file name second; the
                // file is loaded and parsed again for every style entry of every table.
                final String TABLESTYLEFILE = "src/presetTableStyles.xml";
                String filename = TABLESTYLEFILE;
                // A fresh handler is built for each entry, and it starts collecting only when it
                // meets an element named after this entry's tblStyleId.
                presetTbStyleHandler handler = new presetTbStyleHandler(context, pt.tblStyleId);
                try {
                    // A null stream means the resource was not found at this path, which leads to
                    // the fallback below.
                    LoadStream in = SystemWrapper.loadResource(TABLESTYLEFILE, SystemWrapper.ALL);
                    if (in == null) {
                        // fall back to the default one
                        filename = "presetTableStyles.xml";
                        in = SystemWrapper.loadResource(filename, SystemWrapper.ALL);
                        if (in == null) {
                            DebugTrace.trace();
                            logger.warn("Excel table style properties not found.  filename: " + filename);
                            // With neither resource found, this entry is skipped after a warning;
                            // any later entries of the same table are still tried.
                            continue;
                        }
                    }
                    // The guard avoids building the message string when info logging is off.
                    if (logger.isInfoEnabled())
                        logger.info("Loading excel tb styles: " + filename);
                    // parseStream catches every exception from the XML parse and logs it, so a
                    // malformed file usually ends up here as a handler with a partly or wholly
                    // empty TableStyles, not as an exception.
                    handler.parseStream(in.getStream());
                } catch (IOException e1) {
                    // After an IOException the stack trace is printed and the code goes on to use
                    // whatever the handler has collected, while a TemplateParseException skips the
                    // entry.
                    e1.printStackTrace();
                } catch (TemplateParseException e) {
                    logger.warn("Could not read excel table style properties at " + filename, e);
                    continue;
                }

                // A parse result without a wholeTable part is discarded completely, and the header
                // style with the same id is used instead; when that is missing too, or has no
                // table styles, the entry is skipped.
                TableStyles ts = handler.tableStyles;
                if (ts.wholeTable == null) {
                    ParaStyle s = context.getHeader().getStyle(pt.tblStyleId);
                    if (s == null || s.getTblStyles() == null) {
                        logger.warn("Excel table style not found: " + pt.tblStyleId);
                        continue;
                    }
                    ts = s.getTblStyles();
                }
                // Each flag needs both the style's section and the table's own option. Corner
                // cells use these flags, and the band loops use fR and lR to pick their row range.
                boolean fR = ts.firstRow != null && pt.firstRow;
                boolean lC = ts.lastCol != null && pt.lastCol;
                boolean fC = ts.firstCol != null && pt.firstCol;
                boolean lR = ts.lastRow != null && pt.lastRow;
                // Point x is used as the column index and y as the row index throughout this
                // method.
                java.awt.Point startPos = pt.startp;
                java.awt.Point endPos = pt.endp;
                // Both points change from 1-based to 0-based in place, and startPos and endPos are the same
                // objects pt holds. When lR is set, the end row moves one further down. Example:
                // startp (1,1) and endp (4,5) with lR give startPos (0,0) and endPos (3,5).
                startPos.setLocation(startPos.x -1, startPos.y -1);
                // Because the shift changes pt's own points, each TableStyleProps entry must go
                // through this code once only, or its range moves again.
                endPos.setLocation(endPos.x -1, endPos.y -1 + (lR ? 1 : 0));

                // the table might have missing rows or cells; add them
                for (int i1 = startPos.y; i1 < (endPos.y + (lR ? 1 : 0)); ++i1) {
                    if (tab.getNumRows() <= i1) {
                        tab.addRow(new ElementRow());
                    }
                    ElementRow row = tab.getRow(i1);
                    for (int i2 = startPos.x; i2 <= endPos.x; ++i2) {
                        // When the row has no cell at i2, cells up to column endPos.x are appended in
                        // one go. Each new cell takes its width from the first cell of the row
                        // above, or from row 0 when row 0 itself is being filled.
                        if (row.getNumCells() <= i2) {
                            ElementCell cell;
                            // After this inner fill the row reaches column endPos.x, so the outer
                            // check fails for the remaining i2 values and nothing is added twice.
                            for (int i3 = row.getNumCells(); i3 <= endPos.x; i3++ ) {
                                cell = new ElementCell();
                                // width is taken from the first cell of the row above
                                if (i1 != 0) {
                                    // Reading the first cell of the row above needs that row to
                                    // have at least one cell; the row above was filled in the
                                    // previous iteration unless it lies before startPos.y.
                                    cell.getProps().getWidth()
                                        .getWidth().setValue(tab.getRow(i1 - 1).getCell(0).getProps().getWidth().getWidthTwips());
                                } else {
                                    // For row 0 the width is copied from the first cell of row 0
                                    // itself, so row 0 must already have a cell.
                                    cell.getProps().getWidth()
                                        .getWidth().setValue(tab.getRow(0).getCell(0).getProps().getWidth().getWidthTwips());
                                }
                                row.addCell(cell);
                            }
                        }
                    }
                }

                // Corner passes run first, each on the cell at the matching end of the range: nw
                // at (startPos.y, startPos.x), sw at (endPos.y, startPos.x), ne at (startPos.y,
                // endPos.x) and se at (endPos.y, endPos.x).
                if (fC == true && fR == true && !(ts.nwCell == null))  {
                    mergeCellProps(cornerCellProps(ts.nwCell), tab.getRow(startPos.y).getCell(startPos.x), ts.nwCell);
                }
                if (fC == true && lR == true && !(ts.swCell == null)) {
                    mergeCellProps(cornerCellProps(ts.swCell), tab.getRow(endPos.y).getCell(startPos.x), ts.swCell);
                }
                if (lC == true && fR == true && !(ts.neCell == null)) {
                    mergeCellProps(cornerCellProps(ts.neCell), tab.getRow(startPos.y).getCell(endPos.x), ts.neCell);
                }
                if (lC == true && lR == true && !(ts.seCell == null)) {
                    mergeCellProps(cornerCellProps(ts.seCell), tab.getRow(endPos.y).getCell(endPos.x), ts.seCell);
                }
                /* Add first row */
                if (ts.firstRow != null && pt.firstRow  == true) {
                    // All three variants are built once per entry from the same firstRow section
                    // and reused for every cell of the header row.
                    ElementCellProps fR_middle = firstRowCellProps(ts.firstRow);
                    ElementCellProps fR_last = firstRowLastCellProps(ts.firstRow);
                    ElementCellProps fR_first = firstRowFirstCellProps(ts.firstRow);
                    // Only the row at startPos.y is styled; this pass treats a single row as the
                    // header.
                    ElementRow row = tab.getRow(startPos.y);
                    for (int col = startPos.x; col <=endPos.x; ++col) {
                        ElementCell cell;
                        cell = row.getCell(col);
                        // This compares with the row's real last cell, not with endPos.x. That cell
                        // gets fR_last and then also the column-0 or fR_middle props,
                        // because the checks are not exclusive.
                        if (col == row.getNumCells() -1) {
                            mergeCellProps(fR_last, cell, ts.firstRow);
                        }
                        // Column 0 of the table, not startPos.x, takes the first-column variant.
                        if (col == 0) {
                            mergeCellProps(fR_first, cell, ts.firstRow);
                        }
                        else {
                            mergeCellProps(fR_middle, cell, ts.firstRow);
                        }
                    }
                }
                /* Add last row */
                if (ts.lastRow != null && pt.lastRow  == true) {
                    ElementCellProps lR_middle = lastRowCellProps(ts.lastRow);
                    ElementCellProps lR_last = lastRowLastCellProps(ts.lastRow);
                    ElementCellProps lR_first = lastRowFirstCellProps(ts.lastRow);
                    // Same order of checks as the first-row pass: the row's real last cell gets
                    // lR_last and then also the column-0 or middle props, because those checks are
                    // not exclusive.
                    ElementRow row = tab.getRow(endPos.y);
                    for (int col = startPos.x; col <=endPos.x; ++col) {
                        ElementCell cell;
                        cell = row.getCell(col);
                        if (col == row.getNumCells() -1) {
                            mergeCellProps(lR_last, cell, ts.lastRow);
                        }
                        if (col == 0) {
                            mergeCellProps(lR_first, cell, ts.lastRow);
                        }
                        else {
                            mergeCellProps(lR_middle, cell, ts.lastRow);
                        }
                    }
                }
                // The first column here is startPos.x, and every row of the range, from startPos.y
                // to endPos.y, is visited.
                if (ts.firstCol != null && pt.firstCol  == true) {
                    ElementCellProps fC_middle = firstColCellProps(ts.firstCol);
                    ElementCellProps fC_top = firstColTopCellProps(ts.firstCol);
                    ElementCellProps fC_bottom = firstColBottomCellProps(ts.firstCol);
                    // In a one-row range the single cell is treated as the top, so it never gets
                    // the bottom props.
                    for (int rows = startPos.y; rows <= endPos.y; ++rows) {
                        ElementCell cell;
                        cell = tab.getRow(rows).getCell(startPos.x);
                        // The top cell of the first column takes firstColTopCellProps's props, the bottom
                        // cell takes firstColBottomCellProps's, and the rest take firstColCellProps's.
                        if ((rows) == startPos.y) {
                            mergeCellProps(fC_top, cell, ts.firstCol);
                        }
                        else if (rows == endPos.y) {
                            mergeCellProps(fC_bottom, cell, ts.firstCol);
                        }
                        else
                            mergeCellProps(fC_middle, cell, ts.firstCol);
                    }
                }
                // Mirrors the first-column pass on column endPos.x; with a one-column range both
                // passes style the same cell.
                if (ts.lastCol != null && pt.lastCol  == true) {
                    ElementCellProps lC_middle = lastColCellProps(ts.lastCol);

                    ElementCellProps lC_top = lastColTopCellProps(ts.lastCol);
                    ElementCellProps lC_bottom = lastColBottomCellProps(ts.lastCol);
                    for (int rows = startPos.y; rows <= endPos.y; ++rows) {
                        ElementCell cell;
                        cell = tab.getRow(rows).getCell(endPos.x);
                        // The top cell of the last column takes lastColTopCellProps's props, the bottom cell
                        // takes lastColBottomCellProps's, and the rest take lastColCellProps's.
                        if ((rows) == startPos.y)
                            mergeCellProps(lC_top, cell, ts.lastCol);
                        else if (rows == endPos.y)
                            mergeCellProps(lC_bottom, cell, ts.lastCol);
                        else
                            mergeCellProps(lC_middle, cell, ts.lastCol);
                    }

                }

                if (ts.band1Vert != null && pt.band1Vert == true) {
                    // The band props are built once and merged into every other column of every
                    // body row.
                    ElementCellProps b1V = vertBandCellProps(ts.band1Vert);
                    // Band rows skip the header row when fR is set and the total row when lR is
                    // set. The extra ++col makes the column step 2: with startPos.x 0 and endPos.x 3 this
                    // band covers columns 0 and 2, and the next one starts at startPos.x+1 for columns 1
                    // and 3.
                    for (int rows = startPos.y + (fR ? 1 : 0); rows <= endPos.y - (lR ? 1 : 0); ++rows) {
                        ElementCell cell;
                        ElementRow row = tab.getRow(rows);
                        for (int col = startPos.x; col <= endPos.x; ++col) {
                            cell = row.getCell(col);
                            mergeCellProps(b1V, cell, ts.band1Vert);
                            ++col;
                        }

                    }
                }
                // This band is switched on by pt.band1Vert, the same option as the first vertical
                // band, and is not read from a band2Vert option.
                if (ts.band2Vert != null && pt.band1Vert == true) {
                    ElementCellProps b2V = vertBandCellProps(ts.band2Vert);
                    for (int rows = startPos.y + (fR ? 1 : 0); rows <= endPos.y - (lR ? 1 : 0); ++rows) {
                        ElementRow row = tab.getRow(rows);
                        // The same step of two, starting one column later, gives the columns that
                        // the first band skipped. Example: startPos.x 0 and endPos.x 4 give
                        // columns 1 and 3.
                        for (int col = startPos.x + 1; col <= endPos.x; ++col) {
                            ElementCell cell = row.getCell(col);
                            mergeCellProps(b2V, cell, ts.band2Vert);
                            ++col;
                        }
                    }
                }
                // Horizontal bands go through mergePresetCellProps, and every cell of a band row
                // gets the same props, with no first or last cell variants.
                if (ts.band1Horz != null && pt.band1Horz == true) {
                    ElementCellProps b1H = horzBandCellProps(ts.band1Horz);
                    // The extra ++rows makes the row step 2. Example: startPos.y 0 and endPos.y 5 with fR
                    // and lR on give rows 1 and 3 here, and rows 2 and 4 in the next band, which
                    // starts one row later.
                    for (int rows = startPos.y + (fR ? 1 : 0); rows <= endPos.y - (lR ? 1 : 0); ++rows) {
                        ElementRow row = tab.getRow(rows);
                        for (int col = startPos.x; col <= endPos.x; ++col) {
                            ElementCell cell = row.getCell(col);
                            mergePresetCellProps(b1H, cell, ts.band1Horz);
                        }
                        ++rows;
                    }
                }
                // Also switched on by pt.band1Horz, and it starts one row after the first band, so
                // with the same step of two it covers the rows the first band skipped.
                if (ts.band2Horz != null && pt.band1Horz == true) {
                    ElementCellProps b2H = horzBandCellProps(ts.band2Horz);
                    // Example: startPos.y 0, endPos.y 5, fR and lR on: rows start at 2, step to 4,
                    // and stop before 6, so rows 2 and 4 are styled.
                    for (int rows = startPos.y + (fR ? 1 : 0) +1; rows <= endPos.y - (lR ? 1 : 0); ++rows) {
                        ElementRow row = tab.getRow(rows);
                        for (int col = startPos.x; col <= endPos.x; ++col) {
                            ElementCell cell = row.getCell(col);
                            mergePresetCellProps(b2H, cell, ts.band2Horz);
                        }
                        ++rows;
                    }
                }

                // The whole-table pass runs last for each entry, and only when the chosen style
                // has a wholeTable part and the table's option is exactly true.
                if (ts.wholeTable == null || pt.wholeTable != true)
                    continue;
                /* Whole table: corners, edges and inner cells */
                ElementWorksheet sheet = worksheet;
                // Inner cells use wholeTableInnerCellProps, the top edge wholeTableTopCellProps, the
                // bottom edge wholeTableBottomCellProps, the right edge wholeTableRightCellProps, the
                // left edge wholeTableLeftCellProps, and the corners wholeTableBottomLeftCellProps,
                // wholeTableBottomRightCellProps, wholeTableTopRightCellProps and wholeTableTopLeftCellProps.
                ElementCellProps wt_inner = wholeTableInnerCellProps(ts.wholeTable);
                ElementCellProps wt_top = wholeTableTopCellProps(ts.wholeTable);
                ElementCellProps wt_bottom = wholeTableBottomCellProps(ts.wholeTable);
                ElementCellProps wt_right = wholeTableRightCellProps(ts.wholeTable);
                ElementCellProps wt_left = wholeTableLeftCellProps(ts.wholeTable);
                ElementCellProps wt_bottom_left = wholeTableBottomLeftCellProps(ts.wholeTable);
                ElementCellProps wt_bottom_right = wholeTableBottomRightCellProps(ts.wholeTable);
                ElementCellProps wt_top_right = wholeTableTopRightCellProps(ts.wholeTable);
                ElementCellProps wt_top_left = wholeTableTopLeftCellProps(ts.wholeTable);

                // Corner tests run before edge tests, so each corner cell gets only its corner
                // props. With a single column the right-edge props win, because endPos.x is tested
                // first.
                for (int rows = startPos.y; rows <= endPos.y; ++rows) {
                    ElementRow row = tab.getRow(rows);
                    for (int col = startPos.x; col <= endPos.x; ++col) {
                        ElementCell cell = row.getCell(col);
                        if (col == endPos.x && rows == startPos.y) {
                            mergePresetCellProps(wt_top_right, cell, ts.wholeTable);
                        }
                        else if (col == endPos.x && rows == endPos.y) {
                            mergePresetCellProps(wt_bottom_right, cell, ts.wholeTable);
                        }
                        else if (col == startPos.x && rows == endPos.y) {
                            mergePresetCellProps(wt_bottom_left, cell, ts.wholeTable);
                        }
                        else if (col == startPos.x && rows == startPos.y) {
                            mergePresetCellProps(wt_top_left, cell, ts.wholeTable);
                        }
                        else if (col == endPos.x) {
                            mergePresetCellProps(wt_right, cell, ts.wholeTable);
                        }
                        else if (col == startPos.x) {
                            mergePresetCellProps(wt_left, cell, ts.wholeTable);
                        }
                        else if (rows == startPos.y) {
                            mergePresetCellProps(wt_top, cell, ts.wholeTable);
                        }
                        else if (rows == endPos.y) {
                            mergePresetCellProps(wt_bottom, cell, ts.wholeTable);
                        }
                        else
                            mergePresetCellProps(wt_inner, cell, ts.wholeTable);
                    }
                }
            }
        } else {
            // Non-xlsx templates ignore the entry list and the worksheet field; the table's own
            // style from the header decides everything.
            applyTableStyle(element);
        }
    }

    /**
     * Apply the table styles of the table's own style, if it has any.
     *
     * @param el the element in the report
     */
    private void applyTableStyle(Element el) {

        // Elements other than tables are ignored, so dispatch can hand every element here.
        if (el instanceof ElementTable) {
            ElementTable tab = (ElementTable)el;
            // An unset style property means the table has no style to look up, and nothing is
            // changed.
            ParaStyle pstyle = (!tab.getProps().getStyle().isSet()) ? null
                    : context.getHeader().getStyle(tab.getProps().getStyle().getValue());
            if (pstyle != null) {
                TableStyles ts = pstyle.getTblStyles();
                // A header style without table styles leaves the table unchanged.
                if (ts != null) {
                    styleTable(ts, tab);
                }
            }
        }


    }

    /**
     * Add the style to the table.
     *
     * @param ts the styles
     * @param tableEl the element to add style to
     */
    private void styleTable(TableStyles ts, ElementTable tableEl) {

        // The format is read only to decide whether the band sizes are forced to 1.
        int templateFormat = context.getHeader().getTemplateFormat();
        // The table's option flags choose which sections apply; props is dereferenced without a
        // check, so the table must carry a TableStyleProps.
        TableStyleProps props = tableEl.getProps().getTblStyleProps();

        // Find how many header rows this table has, note which options are selected,
        // and use band sizes of 1 for format 10.
        int headerRowCnt = 0;
        // Every row flagged as a header is counted, wherever it stands, and styling then uses the
        // first headerRowCnt rows. Example: flags on rows 0 and 3 give a count of 2, so rows 0 and
        // 1 get first-row styling.
        for (int i = 0; i < tableEl.getNumRows(); ++i)
            if (tableEl.getRow(i).getIsHeader().getValue())
                ++headerRowCnt;
        // We casually treat the first row as a header.
        headerRowCnt = Math.max(1, headerRowCnt);

        // These flags need both the style section and the table option, and they decide the corner
        // cells and the band ranges.
        boolean fR = ts.firstRow != null && props.firstRow;
        boolean lC = ts.lastCol != null && props.lastCol;
        boolean fC = ts.firstCol != null && props.firstCol;
        boolean lR = ts.lastRow != null && props.lastRow;

        // Band sizes from the style count how many rows or columns each band spans before the
        // other band takes over.
        int horzBandSize = ts.horzBandSize;
        int vertBandSize = ts.vertBandSize;
        // PPTX tables always band one row or column at a time, whatever sizes the style gives.
        if (templateFormat == ProcessReport.TEMPLATE_TYPE_PPTX) {
            horzBandSize = 1;
            vertBandSize = 1;
        }

        // If it didn't include wholeTable, do not apply wholeTable style.
        if (ts.wholeTable != null && props.wholeTable == true) {
            ElementCellProps wt_rows = wholeTableCellProps(ts.wholeTable);
            ElementCellProps wt_lastRow = wholeTableLastRowCellProps(ts.wholeTable, tableEl.getLastRow());
            // Every cell of every row is visited, including rows with fewer cells than others.
            for (int rows = 0; rows < tableEl.getNumRows(); ++rows) {
                ElementRow row = tableEl.getRow(rows);
                for (int col = 0; col < row.getNumCells(); ++col) {
                    ElementCell cell = row.getCell(col);
                    if (rows == tableEl.getNumRows() - 1) { // the last row gets its own borders
                        mergeCellProps(wt_lastRow, cell, ts.wholeTable);
                    } else {
                        mergeCellProps(wt_rows, cell, ts.wholeTable);
                    }
                }
            }
        }
        /*
         * Corner cells
         */

        if (fC == true && fR == true && !(ts.nwCell == null)) {
            mergeCellProps(cornerCellProps(ts.nwCell),
                tableEl.getRow(0).getCell(0), ts.nwCell);
        }
        if (fC == true && lR == true && !(ts.swCell == null)) {
            mergeCellProps(cornerCellProps(ts.swCell),
                tableEl.getLastRow().getCell(0), ts.swCell);
        }
        if (lC == true && fR == true && !(ts.neCell == null)) {
            mergeCellProps(cornerCellProps(ts.neCell),
                tableEl.getRow(0).getLastCell(), ts.neCell);
        }
        if (lC == true && lR == true && !(ts.seCell == null)) {
            mergeCellProps(cornerCellProps(ts.seCell),
                tableEl.getLastRow().getLastCell(), ts.seCell);
        }

        /*
         * Add first row
         */
        if (ts.firstRow != null && props.firstRow == true) {
            ElementCellProps fR_middle = firstRowCellProps(ts.firstRow);
            ElementCellProps fR_last = firstRowLastCellProps(ts.firstRow);
            ElementCellProps fR_first = firstRowFirstCellProps(ts.firstRow);
            // All header rows get first-row styling. The branches are exclusive here, so the last
            // cell gets only fR_last, and in a one-cell row that beats the column-0 variant.
            for (int rows = 0; rows < headerRowCnt; ++rows) {
                ElementRow row = tableEl.getRow(rows);
                for (int col = 0; col < row.getNumCells(); ++col) {
                    ElementCell cell = row.getCell(col);
                    if (col == row.getNumCells() - 1) {
                        mergeCellProps(fR_last, cell, ts.firstRow);
                    } else if (col == 0) {
                        mergeCellProps(fR_first, cell, ts.firstRow);
                    } else {
                        mergeCellProps(fR_middle, cell, ts.firstRow);
                    }
                }
            }
        }
        /*
         * Add last row
         */
        if (ts.lastRow != null && props.lastRow == true) {
            ElementCellProps lR_middle = lastRowCellProps(ts.lastRow);
            ElementCellProps lR_last = lastRowLastCellProps(ts.lastRow);
            ElementCellProps lR_first = lastRowFirstCellProps(ts.lastRow);
            // Only the table's last row is styled, even when several rows could count as totals.
            ElementRow row = tableEl.getLastRow();
            for (int col = 0; col < row.getNumCells(); ++col) {
                ElementCell cell = row.getCell(col);
                if (col == row.getNumCells() - 1) {
                    mergeCellProps(lR_last, cell, ts.lastRow);
                } else if (col == 0) {
                    mergeCellProps(lR_first, cell, ts.lastRow);
                } else {
                    mergeCellProps(lR_middle, cell, ts.lastRow);
                }
            }
        }
        // Column 0 of every row is styled. Row 0 takes the top props and the last row the bottom
        // props; in a one-row table only the top props apply.
        if (ts.firstCol != null && props.firstCol == true) {
            ElementCellProps fC_middle = firstColCellProps(ts.firstCol);
            ElementCellProps fC_top = firstColTopCellProps(ts.firstCol);
            ElementCellProps fC_bottom = firstColBottomCellProps(ts.firstCol);
            for (int rows = 0; rows < tableEl.getNumRows(); ++rows) {
                ElementCell cell = tableEl.getRow(rows).getCell(0);
                if ((rows) == 0) {
                    mergeCellProps(fC_top, cell, ts.firstCol);
                } else if (rows == tableEl.getNumRows() - 1) {
                    mergeCellProps(fC_bottom, cell, ts.firstCol);
                } else {
                    mergeCellProps(fC_middle, cell, ts.firstCol);
                }
            }
        }
        // getLastCell is read per row, so in rows of different length the last column follows each
        // row's own end.
        if (ts.lastCol != null && props.lastCol == true) {
            ElementCellProps lC_middle = lastColCellProps(ts.lastCol);
            ElementCellProps lC_top = lastColTopCellProps(ts.lastCol);
            ElementCellProps lC_bottom = lastColBottomCellProps(ts.lastCol);
            for (int rows = 0; rows < tableEl.getNumRows(); ++rows) {
                ElementCell cell = tableEl.getRow(rows).getLastCell();
                if ((rows) == 0)
                    mergeCellProps(lC_top, cell, ts.lastCol);
                else if (rows == tableEl.getNumRows() - 1)
                    mergeCellProps(lC_bottom, cell, ts.lastCol);
                else
                    mergeCellProps(lC_middle, cell, ts.lastCol);
            }
        }

        // after each full band, skip over the other band
        int bandCnt = 0;
        // A band size of 0 would never match ++bandCnt, so every cell would be styled; the guard
        // skips the pass instead.
        if (ts.band1Vert != null && props.band1Vert == true && vertBandSize != 0) {
            ElementCellProps b1V = vertBandCellProps(ts.band1Vert);
            for (int rows = 0; rows < tableEl.getNumRows(); ++rows) {
                ElementRow row = tableEl.getRow(rows);
                // The counter restarts for every row, so every row starts a fresh band at its
                // first column.
                bandCnt = 0;
                // Column 0 is left to the first-column pass when fC is set, and the last column to
                // the last-column pass when lC is set. After vertBandSize styled cells, col jumps
                // by vertBandSize + 1 from the last one. Example: size 2 with fC off styles
                // columns 0 and 1, jumps to 4, and styles 4 and 5.
                for (int col = (fC ? 1 : 0); col < row.getNumCells() - (lC ? 1 : 0);) {
                    mergeCellProps(b1V, row.getCell(col), ts.band1Vert);
                    if (++bandCnt == vertBandSize) {
                        col += vertBandSize + 1;
                        bandCnt = 0;
                    } else
                        ++col;
                }
            }
        }
        bandCnt = 0;
        if (ts.band2Vert != null && props.band2Vert == true && vertBandSize != 0) {
            ElementCellProps b2V = vertBandCellProps(ts.band2Vert);
            for (int rows = 0; rows < tableEl.getNumRows(); ++rows) {
                ElementRow row = tableEl.getRow(rows);
                bandCnt = 0;
                // The second band starts one band width in, after the first column when fC is set,
                // and runs to the row's real last cell even when lC is set. Example: size 1 with
                // fC gives columns 2, 4, 6.
                for (int col = (vertBandSize + (fC ? 1 : 0)); col < row.getNumCells();) {
                    mergeCellProps(b2V, row.getCell(col), ts.band2Vert);
                    if (++bandCnt == vertBandSize) {
                        col += vertBandSize + 1;
                        bandCnt = 0;
                    } else
                        ++col;
                }
            }
        }
        bandCnt = 0;
        // The same step rule as the vertical bands, applied to rows: each band row gets left,
        // middle and right variants, so a one-cell row gets the left props only.
        if (ts.band1Horz != null && props.band1Horz == true) {
            ElementCellProps b1H = horzBandMiddleCellProps(ts.band1Horz);
            ElementCellProps b1H_left = horzBandFirstCellProps(ts.band1Horz);
            ElementCellProps b1H_right = horzBandLastCellProps(ts.band1Horz);
            // Body rows start after the counted header rows and stop before the last row when lR
            // is set. Example: headerRowCnt 1, size 1, 6 rows and lR give rows 1 and 3; row 5 is
            // left to the last-row pass.
            for (int rows = headerRowCnt; rows < tableEl.getNumRows() - (lR ? 1 : 0);) {
                ElementRow row = tableEl.getRow(rows);
                for (int col = 0; col < row.getNumCells(); ++col) {
                    ElementCell thisCell = row.getCell(col);
                    if (col == 0)
                        mergeCellProps(b1H_left, thisCell, ts.band1Horz);
                    else if (col == row.getNumCells() - 1)
                        mergeCellProps(b1H_right, thisCell, ts.band1Horz);
                    else
                        mergeCellProps(b1H, thisCell, ts.band1Horz);
                }
                if (++bandCnt == horzBandSize) {
                    rows += horzBandSize + 1;
                    bandCnt = 0;
                } else
                    ++rows;
            }
        }
        bandCnt = 0;
        if (ts.band2Horz != null && props.band2Horz == true) {
            ElementCellProps b2H = horzBandMiddleCellProps(ts.band2Horz);
            ElementCellProps b2H_left = horzBandFirstCellProps(ts.band2Horz);
            ElementCellProps b2H_right = horzBandLastCellProps(ts.band2Horz);
            // Starting one band height later, the second band covers the rows the first band
            // skipped. With the example above it styles rows 2 and 4.
            for (int rows = headerRowCnt + horzBandSize; rows < tableEl.getNumRows() - (lR ? 1 : 0);) {
                ElementRow row = tableEl.getRow(rows);
                for (int col = 0; col < row.getNumCells(); ++col) {
                    ElementCell thisCell = row.getCell(col);
                    if (col == 0)
                        mergeCellProps(b2H_left, thisCell, ts.band2Horz);
                    else if (col == row.getNumCells() - 1)
                        mergeCellProps(b2H_right, thisCell, ts.band2Horz);
                    else
                        mergeCellProps(b2H, thisCell, ts.band2Horz);
                }
                if (++bandCnt == horzBandSize) {
                    rows += horzBandSize + 1;
                    bandCnt = 0;
                } else
                    ++rows;
            }
        }
    }

    /**
     * Add the set of properties to each of the children elements in the cell.
     *
     * @param props the properties to add to each cell (not overwriting them when already set)
     * @param cellEl the cell that needs merging of properties
     */
    private void mergeCellProps(ElementCellProps props, ElementCell cellEl, TableStyle ts) {

        // Works on a copy of the cell's current props: the style props are merged into the copy,
        // which then replaces the cell's props.
        ElementCellProps cellProps = new ElementCellProps(cellEl.getProps());
        cellProps.assignSelfIfUnsetBordersBackground(props);
        cellEl.setProps(cellProps);
        // Run properties of the section go to every character element in the cell's body, then the
        // border and background merge is repeated on the props now held by the cell.
        assign(ts.getRunProps(), cellEl.getBody());
        cellEl.getProps().assignSelfIfUnsetBordersBackground(props);
    }



    /**
     * Same steps as mergeCellProps. dispatch uses this for horizontal bands and the whole-table pass.
     */
    private void mergePresetCellProps(ElementCellProps props, ElementCell cellEl, TableStyle ts) {

        // Repeats mergeCellProps step for step, so switching a pass between the two methods does
        // not change the result.
        ElementCellProps cellProps = new ElementCellProps(cellEl.getProps());
        cellProps.assignSelfIfUnsetBordersBackground(props);
        cellEl.setProps(cellProps);
        assign(ts.getRunProps(), cellEl.getBody());
        cellEl.getProps().assignSelfIfUnsetBordersBackground(props);
    }

    /**
     * For any elements that are already set in the new element, keep them. For any not set in the new one, assign from old.
     *
     * @param ec assign from this one
     * @param elements assign to these elements inside the cell
     */
    private  void assign(ElementChar ec, ElementList elements) {
        // Walks the cell body with a DocumentElementIterator and changes only the ElementChar
        // elements it returns; other elements pass through untouched.
        DocumentElementIterator deli = new DocumentElementIterator(elements);

        while (deli.hasNext()) {
            Element el = deli.next();
            if (el instanceof ElementChar) { // keep set values, assign from old if not set in this one.
                ElementChar nec = (ElementChar) el;
                // Fore colour is copied only when the run has none and the style has one, so a
                // colour set in the document survives.
                if (!nec.getForeColor().isSet() && ec.getForeColor().isSet())
                    nec.getForeColor().assign(ec.getForeColor(), 31);
                // Only region 0 of bold is read and written, and the value is set without marking
                // the run dirty.
                if (ec.getBoldByRegion(0).isSet() && !nec.getBoldByRegion(0).isSet())
                    nec.getBoldByRegion(0).setValueNoDirty(ec.getBoldByRegion(0).getValue());

                // The font is passed to the font property's own assign with the mode constant,
                // which decides field by field what is copied.
                nec.getFont().assign(ec.getFont(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
            }
        }
    }

    /**
     * Builds the cell properties for a corner cell from the style's borders and background.
     * @param ts the corner style
     * @return the cell properties
     */
    private ElementCellProps cornerCellProps(TableStyle ts) {
        // Top and bottom come from the style's own sides, and both left and right take the style's
        // vertical border.
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Used in styleTable for whole-table rows above the last. A horizontal border that is set
     * replaces top and bottom, and a vertical one that is set replaces left and right.
     */
    private ElementCellProps wholeTableCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        // A set horizontal border replaces the top and bottom taken just before; otherwise the
        // style's own top and bottom stay.
        if (ts.getBorder().getHorizontal().isSet()) {
            p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
            p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        if (ts.getBorder().getVertical().isSet()) {
            p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
            p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        // Background is copied in every case, whichever borders were replaced.
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the top cell of the first column. All four sides and the background
     * come from the style; a set, non-NIL horizontal border replaces the bottom. A set vertical
     * border replaces the right when it is not NIL, or when it is NIL and the style's right is
     * unset. Example: a NIL vertical with a set right keeps the style's right.
     */
    private ElementCellProps firstColTopCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL || !ts.getBorder().getRight().isSet())
                p.getBorder().getRight().assign(ts.getBorder().getVertical(),
                    Property.MODE_ASSIGN);
        }
        return p;
    }

    /**
     * Builds the props for the bottom cell of the first column. It follows the same rules as the
     * top cell, except that the horizontal border replaces the top side, the edge shared with the
     * row above.
     */
    private ElementCellProps firstColBottomCellProps(TableStyle ts) {

        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL || !ts.getBorder().getRight().isSet())
                p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        return p;
    }

    /**
     * Builds the props for the top cell of the last column. A non-NIL horizontal border replaces
     * the bottom; the vertical border replaces the left when it is not NIL, or when the style's
     * left is unset.
     */
    private ElementCellProps lastColTopCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL || !ts.getBorder().getLeft().isSet())
                p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        return p;
    }

    /**
     * Builds the props for the bottom cell of the last column. Unlike the other column variants it
     * never copies the style's top; the top is set only from a set, non-NIL horizontal border.
     */
    private ElementCellProps lastColBottomCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL || !ts.getBorder().getLeft().isSet())
                p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        return p;
    }

    /**
     * Builds the props for the first cell of a header row. Top, bottom, left and background come
     * from the style, and a non-NIL horizontal border replaces the bottom. The right side takes
     * the vertical border with no set or NIL check.
     */
    private ElementCellProps firstRowFirstCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the first cell of a total row, like the header-row first cell, except
     * that a non-NIL horizontal border replaces the top.
     */
    private ElementCellProps lastRowFirstCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the last cell of a header row: the right side from the style's right,
     * the left from its vertical border with no check, and a non-NIL horizontal border as the
     * bottom.
     */
    private ElementCellProps firstRowLastCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the last cell of a total row, like the header-row last cell, but a
     * non-NIL horizontal border replaces the top.
     */
    private ElementCellProps lastRowLastCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for a vertical band cell. Left and right take the vertical border first;
     * when the style's left is set, both sides are replaced by the style's own left and right.
     * Example: a set left with an unset right leaves the right as copied from the unset right.
     */
    private ElementCellProps vertBandCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        if (ts.getBorder().getLeft().isSet()) {
            p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
            p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Used in styleTable for the first cell of horizontal band rows.
     */
    private ElementCellProps horzBandFirstCellProps(TableStyle ts) {
        // this style uses full_left/vert_right...
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Used in styleTable for the last cell of horizontal band rows.
     */
    private ElementCellProps horzBandLastCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Used in styleTable for the middle cells of horizontal band rows.
     */
    private ElementCellProps horzBandMiddleCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Used in styleTable for the whole table's last row. A horizontal border that is set replaces the
     * top.
     */
    private ElementCellProps wholeTableLastRowCellProps(TableStyle ts,  ElementRow lastRow) {
        // The lastRow parameter is not read; the props depend only on the style.
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet())
            p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        // A set vertical border gives both left and right; when it is unset they stay as the fresh
        // props created them.
        if (ts.getBorder().getVertical().isSet()) {
            p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
            p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the middle cells of a header row. A non-NIL horizontal border replaces
     * the bottom, and a set vertical border gives both sides, NIL or not.
     */
    private ElementCellProps firstRowCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet()) {
            p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
            p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the middle cells of a total row, mirroring the header-row middle props,
     * with the horizontal border replacing the top.
     */
    private ElementCellProps lastRowCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet()) {
            p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
            p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the middle cells of the first column. Left and right come from the
     * style; a non-NIL horizontal border sets both top and bottom, and a non-NIL vertical border
     * replaces the right.
     */
    private ElementCellProps firstColCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL) {
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
            }
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL)
                p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the middle cells of the last column, mirroring the first-column middle
     * props: a non-NIL vertical border replaces the left side.
     */
    private ElementCellProps lastColCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL) {
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
            }
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL)
                p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for an inner cell. It takes only the inside lines: the horizontal border
     * for top and bottom and the vertical one for left and right, whether set or not.
     */
    private ElementCellProps wholeTableInnerCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for a bottom-edge cell. The bottom comes from the style's bottom; a set
     * horizontal border, NIL or not, gives the top, and a set vertical border gives both sides.
     */
    private ElementCellProps wholeTableBottomCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet())
            p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        if (ts.getBorder().getVertical().isSet()) {
            p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
            p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for a right-edge cell. The right comes from the style's right; non-NIL
     * horizontal and vertical borders give top, bottom and left.
     */
    private ElementCellProps wholeTableRightCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL) {
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
            }
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL)
                p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for a left-edge cell, mirroring the right-edge props, with a non-NIL
     * vertical border placed on the right.
     */
    private ElementCellProps wholeTableLeftCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL) {
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
            }
        }
        if (ts.getBorder().getVertical().isSet()) {
            if (ts.getBorder().getVertical().getType()
                    != Border.NIL)
                p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the bottom-left corner. Bottom and left come from the style; a non-NIL
     * horizontal border gives the top, and the vertical border gives the right with no check.
     */
    private ElementCellProps wholeTableBottomLeftCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the bottom-right corner. The vertical border reaches the left only when
     * it is set, unlike the other corners, which copy it without a check.
     */
    private ElementCellProps wholeTableBottomRightCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getTop().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet())
            p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for the top-right corner: top and right from the style, a non-NIL
     * horizontal border as the bottom, and the vertical border on the left with no check.
     */
    private ElementCellProps wholeTableTopRightCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getRight(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);

        return p;
    }

    /**
     * Builds the props for the top-left corner: top and left from the style, a non-NIL horizontal
     * border as the bottom, and the vertical border on the right with no check.
     */
    private ElementCellProps wholeTableTopLeftCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getLeft(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);

        return p;
    }

    /**
     * Gives the same props as horzBandMiddleCellProps; dispatch uses this one for every cell of
     * both horizontal bands.
     */
    private ElementCellProps horzBandCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        p.getBorder().getBottom().assign(ts.getBorder().getBottom(), Property.MODE_ASSIGN);
        p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * Builds the props for a top-edge cell. The top comes from the style's top, a non-NIL
     * horizontal border gives the bottom, and a set vertical border gives both sides.
     */
    private ElementCellProps wholeTableTopCellProps(TableStyle ts) {
        ElementCellProps p = new ElementCellProps(false);
        p.getBorder().getTop().assign(ts.getBorder().getTop(), Property.MODE_ASSIGN);
        if (ts.getBorder().getHorizontal().isSet()) {
            if (ts.getBorder().getHorizontal().getType()
                    != Border.NIL)
                p.getBorder().getBottom().assign(ts.getBorder().getHorizontal(), Property.MODE_ASSIGN);
        }
        if (ts.getBorder().getVertical().isSet()) {
            p.getBorder().getLeft().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
            p.getBorder().getRight().assign(ts.getBorder().getVertical(), Property.MODE_ASSIGN);
        }
        p.getBackground().assign(ts.getBackground(), Property.MODE_ASSIGN);
        return p;
    }

    /**
     * A SAX event handler that reads one named table style from the preset XML into tableStyles.
     * It ignores everything until an element named styleName opens. After that, each dxf element
     * fills a TableStyle and appends it to dxfStyles, and each tableStyleElement then files a
     * listed dxf under its type. Child elements are looked up by name in the controls map of the
     * nearest enclosing frame that has one.
     */
    private static class presetTbStyleHandler implements XmlEventHandler {

        /******************* Fields *******************/
        ReportContext context;

        /**
         * Element name that switches reading on; dispatch passes the table's tblStyleId here.
         */
        private String styleName;
        /**
         * These maps are static, so all handlers share them; each constructor replaces them
         * through initControls.
         */
        static private Map/* <String, TbStyleControl> */controls;
        static private Map/* <String, TbStyleControl> */cellControls;
        static private Map/* <String, TbStyleControl> */borderControls;
        private ArrayList dxfStyles; // TableStyle per dxf, in order of appearance
        /**
         * The style that the open dxf is filling; border, colour and font controls write into it,
         * so they need a dxf opened before them.
         */
        private TableStyle currentStyle;
        /**
         * The result read by dispatch after parsing; it stays empty when the named element never
         * appears.
         */
        private TableStyles tableStyles;
        private ElementChar fontRun; // controls the runProps of a style
        /**
         * The border most recently passed to readBorder; a colour element met while no font is
         * open writes into it.
         */
        private Border border;

        /**
         * Turned on by the element named styleName, and reset only by startDocument.
         */
        private boolean inStyle;
        /**
         * One frame per open element, pushed in startElement and popped in endElement, so the
         * depth matches the XML nesting.
         */
        private List/* <StackVars> */stack;

        /**
         * Set to the stack depth of an unknown element with a w, o, v or p prefix; while it is not
         * -1, endElement calls no finish methods.
         */
        private int skipDepth; // when different from -1, dont process these xml elements
        private TbStyleControl currentControl;

        protected presetTbStyleHandler(ReportContext context_, String styleName_) {
            // Rebuilds the shared static maps before the fields are set, so this handler starts
            // with fresh control objects.
            initControls();
            context = context_;
            inStyle = false;
            stack = new ArrayList();
            skipDepth = -1;
            currentControl = null;
            styleName = styleName_;
            dxfStyles = new ArrayList();
            tableStyles = new TableStyles();

        }

        /**
         * Every exception from parse2 is caught and logged here, so callers see neither parse
         * errors nor failures thrown by the controls.
         */
        private void parseStream(InputStream in) throws TemplateParseException, IOException {
            try {
                XmlSaxHandler.parse2(in, this);
            } catch (Exception e) {
                logger.warn("Could not read excel table style properties", e);
            }
        }

        @Override
        public void startDocument(XmlSaxHandler saxHandler) {
            // Clears the flag so that reading starts again only at the named element.
            inStyle = false;
        }

        @Override
        public void endDocument() throws TinyException {
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, AttributeSet attrs)
                throws TinyException {
            try {
                // The qualified name is used when it is non-empty and the local name otherwise;
                // both must be non-null.
                String name = firstNonEmpty(qName, localName);
                // A frame is pushed for every element, including ignored ones, so the pop in
                // endElement always matches.
                stack.add(new StackVars(name));
                currentControl = null;
                // The iterator starts before the frame just pushed, so the search begins at the
                // parent. It stops at the first frame that has a controls map, whether or not that
                // map knows the name.
                if (inStyle) {
                    // find controls in the nearest enclosing level that has them
                    for (ListIterator iter
                         = stack.listIterator(stack.size() - 1); iter.hasPrevious(); ) {
                        StackVars sv = (StackVars) iter.previous();
                        if (sv.controls != null) {
                            currentControl = (TbStyleControl) sv.controls.get(name);
                            if (currentControl == null) {
                                // These wrapper elements are passed over without setting
                                // skipDepth, so their children are still looked up.
                                if (name.equals("w:smartTag") || name.equals("w:customXml")) // ignored
                                    return;
                                int i = name.indexOf(':');
                                if (i > 0) {
                                    String pfx = name.substring(0, i);
                                    if (pfx.equals("w") || pfx.equals("o") || pfx.equals("v")
                                            || pfx.equals("p")) {
                                        skipDepth = stack.size();
                                    }
                                }
                            } else
                                currentControl.apply(this, name, attrs);
                            break;
                        }
                    }
                } else {
                    if (name.equals(styleName)) {
                        inStyle = true;
                        // The style element's own frame receives the top-level map, so its
                        // children such as dxf and tableStyleElement are found there.
                        sv(stack).controls = controls;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a bad number in an attribute, is wrapped so the parser can
                // pass it on; parseStream then logs it.
                throw new TinyException(e);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws TinyException {
            String name = firstNonEmpty(qName, localName);
            if (skipDepth == -1) {
                // As in startElement, the search begins at the parent frame, so finish is looked
                // up in the same map that chose apply.
                for (ListIterator iter = stack.listIterator(stack.size() - 1); iter.hasPrevious(); ) {
                    StackVars sv = (StackVars) iter.previous();
                    if (sv.controls != null) {
                        TbStyleControl ps = (TbStyleControl) sv.controls.get(name);
                        if (ps != null)
                            ps.finish(this, name);
                        break;
                    }
                }
            }
            // Popped even while skipping, so the stack stays aligned with the XML.
            stack.remove(stack.size() - 1);
            currentControl = null;
        }

        @Override
        public void characters(char[] chars, int i, int i1)
                throws TinyException {

        }

        @Override
        public void startPrefixMapping(String s, String s1)
                throws TinyException {

        }

        @Override
        public void endPrefixMapping(String s) throws TinyException {

        }

        /******************* Controls  *******************/

        private static class TbStyleControl {
            /**
             * The defaults do nothing, so a subclass overrides only the events it needs; the bold
             * and colour controls override apply only.
             */
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) throws Exception {
                ;
            }

            void finish(presetTbStyleHandler handler, String token) throws TinyException {
                ;
            }
        }


        /**
         * The maps are rebuilt under the class lock, and a handler parsing at that moment sees the
         * new instances. Both colour entries use the same control, which picks the font or the
         * current border at run time.
         */
        private static void initControls() {
            synchronized (presetTbStyleHandler.class) {
                controls = new HashMap();
                controls.put("dxf", new dxfControl());
                controls.put("bgColor", new excel_bgColorControl());
                controls.put("fgColor", new excel_fgColorControl());
                controls.put("tableStyleElement", new tabStyleElement_Control());
                controls.put("bottom", new bottomControl());
                controls.put("right", new rightControl());
                controls.put("left", new leftControl());
                controls.put("top", new topControl());
                controls.put("vertical", new verticalControl());
                controls.put("horizontal", new horizontalControl());

                borderControls = new HashMap();
                borderControls.put("color", new borderColorControl());
                controls.put("font", new fontControl());
                cellControls = new HashMap();
                cellControls.put("b", new excel_bControl());
                cellControls.put("color", new borderColorControl());
            }
        }

        private static class dxfControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // Each dxf starts a new, unnamed style that the following border, fill and font
                // elements fill.
                handler.currentStyle = new TableStyle("");
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                // Styles are appended in document order, so a dxf's position in the list is its
                // order in the file.
                handler.dxfStyles.add(handler.currentStyle);
                sv(handler.stack).controls = controls;
            }
        }

        private static class tabStyleElement_Control extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // Only elements with a dxfId map a style, and the id is read as 1-based. Example:
                // dxfId 3 takes dxfStyles.get(2). The referenced dxf must have been read already.
                // A non-numeric id or one out of range throws, and startElement wraps the error.
                if (attr.getValueByName("dxfId") != null) {
                    int index = Integer.parseInt(attr.getValueByName("dxfId"));
                    // The type attribute is passed unchanged to setTableStyle, which decides which
                    // section it fills.
                    String styleType = attr.getValueByName("type");
                    handler.tableStyles.setTableStyle(styleType, (TableStyle) handler.dxfStyles.get(index - 1));
                }
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
            }
        }

        private static class fontControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // The font element's own frame switches to cellControls, so its b and color
                // children are found there.
                sv(handler.stack).controls = cellControls;
                handler.fontRun = new ElementChar();
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                // On close, the collected run is copied whole into the current style's run props;
                // fontRun is then cleared so that later colours go to borders again.
                handler.currentStyle.getRunProps().assign(handler.fontRun, Property.COPY_ALL);
                sv(handler.stack).controls = controls;
                handler.fontRun = null;
            }
        }

        private static class horizontalControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // The border side is filled from the element's style attribute and kept as
                // handler.border, and the frame switches to borderControls so a nested color
                // element is found.
                handler.readBorder(attr, handler.currentStyle.getBorder().getHorizontal());
                sv(handler.stack).controls = borderControls;
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                sv(handler.stack).controls = controls;
            }
        }

        private static class verticalControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                handler.readBorder(attr, handler.currentStyle.getBorder().getVertical());
                sv(handler.stack).controls = borderControls;
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                sv(handler.stack).controls = controls;
            }
        }

        private static class rightControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                handler.readBorder(attr, handler.currentStyle.getBorder().getRight());
                sv(handler.stack).controls = borderControls;
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                sv(handler.stack).controls = controls;
            }
        }

        private static class leftControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                handler.readBorder(attr, handler.currentStyle.getBorder().getLeft());
                sv(handler.stack).controls = borderControls;
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                sv(handler.stack).controls = controls;
            }
        }

        private static class topControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                handler.readBorder(attr, handler.currentStyle.getBorder().getTop());
                sv(handler.stack).controls = borderControls;
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                sv(handler.stack).controls = controls;
            }
        }

        private static class bottomControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                handler.readBorder(attr, handler.currentStyle.getBorder().getBottom());
                sv(handler.stack).controls = borderControls;
            }

            @Override
            void finish(presetTbStyleHandler handler, String token) {
                sv(handler.stack).controls = controls;
            }
        }

        private static class borderColorControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // Inside a font the colour goes to the run's fore colour; otherwise it goes to the
                // last border read, so a colour must follow a border or font element.
                ColorProperty rc = (handler.fontRun != null) ?
                        handler.fontRun.getForeColor() :
                        handler.border.getColor();
                String color = attr.getValueByName("rgb");
                if (color != null) {
                    DebugTrace.trace();
                    // An rgb attribute is stored as it stands; a theme attribute, handled next,
                    // may set the theme colour on the same property.
                    rc.getRgbProperty().setValue(color);
                }

                String themeCol = attr.getValueByName("theme");
                if (themeCol != null && themeCol.length() > 0) {
                    // The numeric theme index is turned into a theme colour name through the
                    // header's theme before it is stored; an optional tint is kept, and the colour
                    // is then calculated from the theme.
                    int colorIndex = Integer.parseInt(themeCol);
                    themeCol = handler.context.getHeader().getTheme().getIndexedThemeName(colorIndex); // grabs the name
                    rc.getThemeColor().setValue(themeCol);
                    String checkTint = attr.getValueByName("tint");
                    if (checkTint != null) {
                        rc.setXlsxThemeTint(checkTint);
                    }
                    rc.calculateColor(handler.context.getHeader().getTheme());
                }
                if (handler.fontRun != null)
                    return;

                // For border colours, the colour element's own frame is given the top-level map.
                sv(handler.stack).controls = controls;
            }
        }


        private static class excel_bControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // Only reached through cellControls, so a font element has already created
                // fontRun.
                handler.fontRun.getBoldByRegion(0).setValue(true);
            }
        }

        private static class excel_fgColorControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // Only the theme attribute is read; an fgColor without it leaves the style
                // untouched.
                String themeCol = attr.getValueByName("theme");
                if (themeCol != null && themeCol.length() > 0) {
                    int colorIndex = Integer.parseInt(themeCol);
                    themeCol = handler.context.getHeader().getTheme().getIndexedThemeName(colorIndex); // grabs the name
                    // always puts the result in background
                    handler.currentStyle.getBackground().getColorPattern().getThemeColor().setValue(themeCol);
                    String checkTint = attr.getValueByName("tint");
                    if (checkTint != null) {
                        handler.currentStyle.getBackground().getColorPattern().setXlsxThemeTint(checkTint);
                    } else if (themeCol.equalsIgnoreCase("1")) {
                        DebugTrace.trace();
                        handler.currentStyle.getBackground().getColorPattern().setValue(new RgbColor(1, 1, 1));
                    }
                    // The background colour is recalculated from the theme after the pattern
                    // colour changes.
                    handler.currentStyle.getBackground().calculateColor(handler.context.getHeader().getTheme());
                }

            }
        }

        private static class excel_bgColorControl extends TbStyleControl {
            @Override
            void apply(presetTbStyleHandler handler, String token, AttributeSet attr) {
                // Mirrors the fgColor control for the background colour, except that the check on
                // the resolved name runs even when a tint is present.
                String themeCol = attr.getValueByName("theme");
                // always puts the result in background
                if (themeCol != null && themeCol.length() > 0) {
                    int colorIndex = Integer.parseInt(themeCol);
                    themeCol = handler.context.getHeader().getTheme().getIndexedThemeName(colorIndex); // grabs the name
                    handler.currentStyle.getBackground().getColorBackground().getThemeColor().setValue(themeCol);
                    String checkTint = attr.getValueByName("tint");
                    if (checkTint != null) {
                        handler.currentStyle.getBackground().getColorBackground().setXlsxThemeTint(checkTint);
                    }
                    if (themeCol.equalsIgnoreCase("1")) {
                        DebugTrace.trace();
                        handler.currentStyle.getBackground().getColorBackground().setValue(new RgbColor(1, 1, 1));
                    }
                    handler.currentStyle.getBackground().calculateColor(handler.context.getHeader().getTheme());
                }
            }
        }

        /******************* Stack Elements ******************/

        private static class StackVars {
            private String name;
            private Map controls; // controls for child elements, keyed by element name

            /**
             * Frames start without a map, so a lookup skips them until a control or the style
             * element gives them one.
             */
            private StackVars(String name) {
                this.name = name;
                // set explicitly later
                controls = null;
            }
        }


        /******************* Utility Functions  *******************/

        private static StackVars sv(List stack) {
            // Returns the top frame, which is the element being opened or closed; an empty stack
            // throws.
            return (StackVars) stack.get(stack.size() - 1);
        }


        private String firstNonEmpty(String s1, String s2) {
            return (s1.length() > 0) ? s1 : s2;
        }


        private void readBorder(AttributeSet attr, Border border_) {
            // The border is remembered even when it has no style attribute, so a following colour
            // still goes to it.
            border = border_;
            String type = attr.getValueByName("style");
            if (type == null)
                return;
            // Any style value sets SINGLE first, then the name picks a width: thin 20, thick 80,
            // any other name 40. double changes only the type and keeps the width as it was.
            border_.setType(Border.SINGLE);
            if (type.equals("thin"))
                border_.setWidth(20);
            else if (type.equals("thick"))
                border_.setWidth(80);
            else if (type.equals("double"))
                border_.setType(Border.DOUBLE);
            else
                border_.setWidth(40);
        }

    }
}
