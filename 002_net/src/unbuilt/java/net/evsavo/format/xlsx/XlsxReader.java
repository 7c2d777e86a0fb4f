/*
 * Reads the XML parts of an XLSX workbook into the report document model, using one handler object
 * per XML element with start, text and end callbacks. Style handlers fill workbook-level lists:
 * cell and style formats, borders, fills, indexed colors, cell styles, differential styles and
 * table styles. Sheet handlers turn row, c, v, f and is elements into ElementRow and ElementCell
 * objects, each holding a paragraph and character runs, and resolve shared strings and shared
 * formulas. Handlers share state through the reader's fields: the current cell position, the
 * current table style, and the shared-formula and cell-property maps. A cell finds its format and
 * shared string by index, so those lists must be filled before the cell is read.
 */
package net.evsavo.format.xlsx;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.RowDefaults;
import net.evsavo.document.SheetInfo;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.XlsBorder;
import net.evsavo.document.XlsCellFormat;
import net.evsavo.document.XlsFont;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AbstractFormatReader;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.wordml.CellRefs;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ObjectUtil;
import net.evsavo.xmlreport.XmlReportHelper;
import java.awt.Color;
import net.evsavo.document.Background;
import net.evsavo.document.ColorValue;
import net.evsavo.document.IntProperty;
import net.evsavo.document.XlsCellStyle;
import net.evsavo.env.Check;

/**
 * Every handler receives this reader as its first argument and works only on its fields, so one
 * reader instance holds all parse state for the parts it reads.
 */
public class XlsxReader extends AbstractFormatReader {

    private static Map add;
    private static Map addRow;
    private static Map append;
    private static Map equals;
    private static Map firstRow;
    private static Map forName;
    private static Map get;
    private static Map getAttrList;
    private static Map getBackColor;
    private static Map getBold;
    private static Map getBottom;
    private static Map getBuiltInId;
    private static Map getCause;
    private static Map getCell;
    private static Map getChildren;
    private static Map getColor;
    private static Map getDiagonal;
    private static Map getElementBody;
    private static Map getFillColor;
    private static Map getFont;
    private static Map getFontHint;
    private static Map getFontSize;
    private static Map getForeColor;
    private static Map getHeight;
    private static Map getLeft;
    private static Map getListIndex;
    private static Map getNumCells;
    private static Map getNumHorzMerge;
    private static Map getNumRows;
    private static Map getNumSublist;
    private static Map getProps;
    private static Map getRelsFile;
    private static Map getRight;
    private static Map getRow;
    private static Map getSize;
    private static Map getStrikeThrough;
    private static Map getSubscript;
    private static Map getSuperscript;
    private TableStyles getTextWidth;
    private DifferentialStyleBuilder getTop;
    /**
     * Holds one TableStyle for each dxf element, in document order, so a dxfId read later by
     * tabStyleElement_Control is a position in this list.
     */
    public ArrayList drawings;
    /**
     * The differential style currently being built. While it is non-null, the border and fill
     * handlers write into it instead of into the workbook's last border or fill.
     */
    public TableStyle tableStyle;
    private ReportDocument getUnderline;
    private int getValue;
    private boolean getWrapText;
    /**
     * Maps a cell-properties hash code to the first ElementCellProps seen with that hash;
     * cControl.end makes later cells share that instance.
     */
    private Map hasPrevious = new HashMap<>();
    private SheetInfo indexOf;
    private DifferentialStyleBuilder isLetter;
    /**
     * Row defaults; a row with no usable ht attribute takes its height from here.
     */
    private RowDefaults isSet;
    private ElementTable iterator;
    /**
     * Shared-string table read by vControl: each entry is a LinkedList of runs, found by the
     * zero-based number in a string cell's v text. When it is null, string cells get no body text.
     */
    private ArrayList lastRow;
    private ArrayList length;

    /** If a shared formula comes before its master, this is the shared index whose master text we still need. */
    private int listIterator = -1;

    /** Shared formula objects for this sheet. */
    private Map next = new HashMap<>();

    /**
     * Position of the cell being read, parsed from its r attribute; x is the column index checked
     * against the row's cell count. fControl measures shared-formula offsets from it.
     */
    private Point parseInt;
    private Border put;
    private boolean remove;
    private String removeLast = "";
    private ArrayList rootNode;
    private int setBitmapType = 0;
    private ElementBlock setCellType;
    private Map setRelsMap;
    private List setValue;
    private int setValueNoDirty;

    OpcPackage relations;

    private String substring = "";

    private String filePassword = "";

    private String officeNamespace = "";

    private static XmlReportHelper toString = new XmlReportHelper();

    private static int defaultWidth;

    private static int checkInner;

    private static int fourCellDepth;

    private float defaultRowHeight = 111.5F;

    // Page width in twips for each paper type
    private static final int[] pageWidths = new int[] {
           /*0: Letter paper (8.5 in. x 11 in.)  */  12240,
           /*1: Letter Small paper (8.5 in. x 11 in.)  */      12240,
           /*2: Tabloid paper (11 in. x 17 in.)  */   15840,
           /*3: Ledger paper (17 in. x 11 in.)  */   24480,
           /*4: Legal paper (8.5 in. x 14 in.)  */   12240,
           /*5: Statement paper (5.5 in. x 8.5 in.)  */  7920,
           /*6: Executive paper (7.25 in. x 10.5 in.)  */    10440,
           /*7: A3 paper (297 mm x 420 mm)  */       16838,
           /*8: A4 paper (210 mm x 297 mm)  */       11906,
           /*9: A4 Small paper (210 mm x 297 mm)  */       11906
    };

    // Page height in twips for each paper type
    private static final int[] fontSizeScale = new int[] {
           /*0: Letter paper (8.5 in. x 11 in.)  */  15840,
           /*1: Letter Small paper (8.5 in. x 11 in.)  */      15840,
           /*2: Tabloid paper (11 in. x 17 in.)  */   24480,
           /*3: Ledger paper (17 in. x 11 in.)  */   15840,
           /*4: Legal paper (8.5 in. x 14 in.)  */   20160,
           /*5: Statement paper (5.5 in. x 8.5 in.)  */  12240,
           /*6: Executive paper (7.25 in. x 10.5 in.)  */    15120,
           /*7: A3 paper (297 mm x 420 mm)  */       23811,
           /*8: A4 paper (210 mm x 297 mm)  */       16838,
           /*9: A4 Small paper (210 mm x 297 mm)  */       16838
    };

    /** A shared formula's master text and the cell it was read in. */
    private static class PointFormula {
        /**
         * Position of the cell where the master formula text was read; sharing cells subtract it
         * from their own position.
         */
        public Point point;
        /**
         * Master formula text as read, before any reference shifting.
         */
        public String formula;

        private PointFormula(Point point, String formula) {
            this.point = point;
            this.formula = formula;
        }
    }

    /** Handles the start, the text and the end of one XML element. */
    private static class XlsxControl {
        /**
         * The three callbacks are empty by default, so a handler overrides only the phases its
         * element needs and other phases do nothing.
         */
        void apply(XlsxReader pusher, String item, XmlAttributes attList) throws WordMLException {}

        void addText(XlsxReader pusher, String item, String sb) throws WordMLException {}

        void end(XlsxReader pusher, String item) throws TinyException, WordMLException {}

        private XlsxControl() {
        }
    }


    /**
     * Handles a sheet c element: it makes sure the row has a cell at the referenced column,
     * applies the cell format, sets the cell type, and builds the paragraph and character runs
     * that v and is text will fill.
     */
    private static class cControl extends XlsxControl {
        @Override
        void apply(XlsxReader pusher, String item, XmlAttributes attList) {
            String value = attList.getValue("r");
            // The r attribute is required here; a null result from parseCellRef would fail on the
            // next line.
            pusher.parseInt = XlsxReader.parseCellRef(value);

            // you can have empty cells tht don't get a cell tag (i.e. skip cells) but to make life consistent, I want an element
            while (pusher.parseInt.x > pusher.docPos.row.getNumCells()) {
                // The loop ends only if each call adds one cell to the current row.
                pusher.getFontHint();
            }
            // With each call adding one cell, a row of 2 cells and x=4 gets two cells from the
            // loop (count 4) and one here (count 5), so getCell(4) reads the fifth cell.
            if (pusher.parseInt.x == pusher.docPos.row.getNumCells())
                pusher.getFont();
            ElementCell result =  pusher.docPos.row.getCell(pusher.parseInt.x);
            // Called while docPos still points at the row, before cell and body are replaced by
            // the new cell's.
            pusher.add(pusher.docPos);
            pusher.docPos.cell = result;
            pusher.docPos.body = result.getBody();
            pusher.docPos.state = 5;

            XlsCellFormat cellFormat = null;  // if there was a cell format assigned, this is it..
            // The s attribute is an index into the workbook's cell formats; it is stored on the
            // cell and also used to fetch the format whose properties follow.
            value = attList.getValue("s");
            if (value != null) {
                int cellStyle = Integer.parseInt(value);
                result.getProps().getCellStyle().setValue(cellStyle);
                cellFormat = pusher.getReportDocument().getRoot().getXlsStyles().getCellFormat(cellStyle);
            }

            if (cellFormat != null) {
                // Only format fields marked as set are copied, so a format without an applied
                // number format, fill or border leaves the cell's own values.
                if (cellFormat.getNumFormat().isSet())
                    result.getProps().getNumFormat().setValue(cellFormat.getNumFormat().getValue());
                if (cellFormat.getFill().isSet())
                    result.getProps().getBackground().assign(pusher.getReportDocument().getRoot().getXlsStyles().getFill(cellFormat.getFill().getValue()),
                            0x2f);
                if (cellFormat.getBorder().isSet()) {
                    // The format holds only a border index; the four sides come from the
                    // workbook's border list at that index.
                    XlsBorder bdr = pusher.getReportDocument().getRoot().getXlsStyles().getBorder(cellFormat.getBorder().getValue());
                    result.getProps().getLeftBorder().assign(bdr.getLeft(), 0x2f);
                    result.getProps().getTopBorder().assign(bdr.getTop(), 0x2f);
                    result.getProps().getRightBorder().assign(bdr.getRight(), 0x2f);
                    result.getProps().getBottomBorder().assign(bdr.getBottom(), 0x2f);
                }

                // Alignment, vertical alignment, direction and wrapping are copied whenever a
                // format exists, set or not.
                result.getProps().getAlignment().assign(cellFormat.getHorzAlign(), 0x2f);
                result.getProps().getVerticalAlignment().assign(cellFormat.getVertAlign(), 0x2f);
                result.getProps().getTextDirection().assign(cellFormat.getTextDirection(), 0x2f);
                result.getProps().getWrapText().assign(cellFormat.getWrapText(), 0x2f);
            }            

            // Maps the t attribute to a cell type: s and inlineStr give 0 (text), n gives 1, str
            // gives 2, b gives 3, e gives 4. An unknown value leaves the type unchanged. A missing
            // or empty t gives 1, so plain number cells need no attribute.
            value = attList.getValue("t");
            if (value != null && value.length() > 0) {
                if (value.equals("b")) {
                    DebugTrap.hit();
                    pusher.docPos.cell.setCellType(3);
                } else if (value.equals("e"))
                    pusher.docPos.cell.setCellType(4);
                else if (value.equals("inlineStr"))
                    pusher.docPos.cell.setCellType(0);
                else if (value.equals("n")) {
                    DebugTrap.hit();
                    pusher.docPos.cell.setCellType(1);
                }
                else if (value.equals("s"))
                    pusher.docPos.cell.setCellType(0);       // s=shared string
                else if (value.equals("str"))
                    pusher.docPos.cell.setCellType(2);
                else {
                    DebugTrap.hit();
                }
            }
            else
                pusher.docPos.cell.setCellType(1);

            pusher.docPos.para = new ElementPara(pusher.getReportDocument().getRoot());
            // Horizontal alignment 'g' is resolved by cell type: types 1 and 2 align right and all
            // others left. Any other letter is copied to the paragraph as it stands.
            if (pusher.docPos.cell.getProps().getAlignment().getValue() == 'g') {
                if (pusher.docPos.cell.getCellType() == 1 || pusher.docPos.cell.getCellType() == 2)
                    pusher.docPos.para.getProps().getAlignment().setValue('r');
                else
                    pusher.docPos.para.getProps().getAlignment().setValue('l');
            }
            else
                pusher.docPos.para.getProps().getAlignment().setValue(result.getProps().getAlignment().getValue());
            
            if (cellFormat != null) {
                // Indent levels are scaled by 360: indent 2 gives 720, written to both first-line
                // and left indent. An indent of 0 leaves both untouched.
                int ind = cellFormat.getIndent().getValue() * 360;
                if (ind > 0) {
                    pusher.docPos.para.getProps().getFirstIndent().setValue(ind);
                    pusher.docPos.para.getProps().getLeftIndent().setValue(ind);
                }
            }
            // The paragraph is added to the cell body before its runs are created on top of it.
            pusher.docPos.cell.addBody(pusher.docPos.para);
            // cellChar carries the cell's font formatting; textChar, created from it below, is the
            // run that receives the cell's text.
            pusher.docPos.cellChar = new ElementChar(pusher.docPos.para);
            pusher.getFillColor(pusher.docPos.cellChar, result.getProps().getCellStyle().getValue());

            if (cellFormat != null && cellFormat.getFont().isSet()) {
                XlsFont ft = pusher.getReportDocument().getRoot().getXlsStyles().getFont(cellFormat.getFont().getValue());
                // Only font fields marked as set are copied. Sizes go to slots 0 to 2, and the
                // font name to slots 3 and 4.
                if (ft.getBold().isSet())
                    pusher.docPos.cellChar.getBold(0).setValue(true);
                if (ft.getUnderline().isSet())
                    pusher.docPos.cellChar.getUnderline().setValue(1);
                if (ft.getColor().isSet())
                    pusher.docPos.cellChar.getForeColor().setValue(ft.getColor().getValue());
                if (ft.getSize().isSet()) {
                    for (int lp2 = 0; lp2 < 3; ++lp2)
                        pusher.docPos.cellChar.getFontSize(lp2).setValue(ft.getSize().getValue());
                }
                pusher.docPos.cellChar.getFont(3).setValue(ft.getFont().getName());
                pusher.docPos.cellChar.getFont(3).setValue(ft.getFont().getName());
                pusher.docPos.cellChar.getFont(4).setValue(ft.getFont().getName());
            }

            pusher.docPos.textChar = new ElementChar(pusher.docPos.cellChar);
            pusher.docPos.cell.addBody(pusher.docPos.textChar);
            // Later text is written to currentChar, so it must point at the new text run before
            // any v or is content arrives.
            pusher.docPos.currentChar = pusher.docPos.textChar;
            pusher.append(getRow);
        }

        void end(XlsxReader pusher, String item) {
            // Cells with equal property hash codes share the first props object stored; the first
            // cell with a given hash keeps its own props and records them.
            ElementCell cell = pusher.docPos.cell;
            // only keep the first instance of a particular cell style..
            Integer hash = new Integer(cell.getProps().hashCode());
            ElementCellProps tmp = (ElementCellProps) pusher.hasPrevious.get(hash);
            if (tmp == null)
                pusher.hasPrevious.put(hash, cell.getProps());
            else
                cell.setProps(tmp);
            // docPos.cell is cleared after the cell is finished, so only text inside a c element
            // finds a current cell.
            pusher.addRow();
            pusher.docPos.cell = null;
        }
    }


    /**
     * Handles a sheet row element: it creates a new ElementRow and adds it to the current table,
     * then sets its height and optional row style.
     */
    private static class rowControl extends XlsxControl {
    @Override
    void apply(XlsxReader pusher, String item, XmlAttributes attList) {
            // The r attribute is 1-based and required; r="3" gives pos 2.
            int pos = Integer.parseInt(attList.getValue("r")) - 1;

            pusher.getDiagonal(pos);
            pusher.docPos.row = new ElementRow();
            pusher.docPos.table.addRow(pusher.docPos.row);
            String value = attList.getValue("ht");
            int height;
            // ht is in points and is stored times 20: ht="15" gives 300, and ht="12.75" gives 255.
            if (value != null && value.length() >0)
                height = (int) (Float.parseFloat(value) * 20); // in points	
            else
                height = pusher.isSet.getHeight().getValue();

            value = attList.getValue("customHeight");
            // With customHeight="1" the height is stored negated, so 300 becomes -300; any other
            // value stores it as is. Neither form marks the property dirty.
            if (value != null && value.equals("1"))
                pusher.docPos.row.getProps().getHeight().setValueNoDirty(-height);
            else
                pusher.docPos.row.getProps().getHeight().setValueNoDirty(height);

            value = attList.getValue("customFormat");       // may be "1"; but sometimes "on"
            if (value != null && (value.equals("1") || value.equals("on"))) {
                value = attList.getValue("s");
                if (value != null  && value.length() > 0) {      // row can possibly specify custom style?
                    // The row style is taken only when customFormat is on; otherwise an s
                    // attribute on the row is ignored.
                    int cellStyle = Integer.parseInt(value);
                    pusher.docPos.row.getProps().getRowStyle().setValue(cellStyle);
                }
            }
            pusher.append(getRight);
        }

        void end(XlsxReader pusher, String item) {
            // Clearing the row means a c element outside a row has no row to add to.
            pusher.docPos.row = null;
        }       
    }


    /**
     * Handles the text of a v element according to the type the enclosing c element set. Type 2
     * has no case, so a formula's cached result text is not stored.
     */
    private static class vControl extends XlsxControl {
        void addText(XlsxReader pusher, String item, String sb) throws WordMLException {
            Number doubleValue;
            int ind;
            LinkedList value;            
            switch (pusher.docPos.cell.getCellType()) {
                case 0:    // is a cell index that points to a string in sharedStrings
                    // The text must be a whole number; Integer.parseInt throws on anything else.
                    // Indexes outside the shared-string table are skipped, leaving the cell with
                    // no text.
                    ind = Integer.parseInt(sb);
                    if (pusher.lastRow == null || ind < 0 || ind >= pusher.lastRow.size())
                        break;
                    value = (LinkedList) pusher.lastRow.get(ind);
                    pusher.docPos.cell.addAllBody(value);
                    break;

                case 1:
                    doubleValue = null;
                    // Text without a dot is tried as a Long first: "42" gives Long 42. "1E5" fails
                    // as a Long and becomes Double 100000.0, and "3.5" skips the Long step. Text
                    // that fails both, such as "abc", turns the cell into a text cell holding the
                    // raw string.
                    if (sb.indexOf('.') == -1) {
                        try {
                            doubleValue = Long.valueOf(sb);
                        }
                        catch(NumberFormatException e) {}
                    }
                    if (doubleValue == null) {
                        try {
                            doubleValue = Double.valueOf(sb);
                        }
                        catch(NumberFormatException e) {}
                    }
                    if (doubleValue != null) {
                        pusher.docPos.cell.setValue(doubleValue);
                    }
                    else {          // not a number - keep it as text
                        pusher.docPos.cell.setCellType(0);
                        pusher.docPos.cell.setValue(sb);
                    }
                    break;

                case 3:
                case 4:
                    DebugTrap.hit();
                    break;
            }
        }       
    }

    /**
     * Handles an f element: it marks the cell as a formula cell and either stores a shared
     * formula's master or rebuilds this cell's formula from one stored earlier.
     */
    private static class fControl extends XlsxControl {
        void apply(XlsxReader pusher, String item, XmlAttributes attList) throws WordMLException {
            pusher.docPos.cell.setCellType(2);
            String si = attList.getValue("si");      // shared index
            if (si != null && si.length() > 0) {
                String shared = attList.getValue("t");     // is this shared?
                // Only t="shared" with a non-empty si takes part in sharing; any other formula
                // keeps just the text read by addText.
                if (shared != null && shared.equals("shared")) {
                    Integer index = Integer.valueOf(si);
                    PointFormula pf = (PointFormula) pusher.next.get(index);
                    // With no entry yet for this index, the index is noted and the next addText
                    // records its text as the master at the current cell.
                    if (pf == null)
                        pusher.listIterator = index.intValue();          // do this last
                    else {
                        ObjectUtil.FormulaItem[] items = ObjectUtil.FormulaItem.parse(pf.formula);
                        // Offsets run from the master's cell to this one. With the master read at
                        // x=1,y=1 and this cell at x=1,y=3, every reference moves 0 in x and 2 in
                        // y.
                        int xoffset = pusher.parseInt.x - pf.point.x;
                        int yoffset = pusher.parseInt.y - pf.point.y;
                        StringBuffer sb = new StringBuffer();
                        for (int x = 0; x < items.length; ++x) {
                            // Item type 1 is copied as text, type 2 is a single reference that is
                            // shifted, and type 3 is an area with both corners shifted; items of
                            // any other type are dropped from the rebuilt formula.
                            switch (items[x].getType()) {
                                case 2:
                                    Point p = CellRefs.parseCell(items[x].getText());
                                    p.x += xoffset;
                                    p.y += yoffset;
                                    sb.append(CellRefs.formatCell(p.y, p.x));
                                    break;

                                case 3:
                                    DebugTrap.hit();
                                    Point[] p2 = CellRefs.parseArea(items[x].getText());
                                    p2[0].x += xoffset;
                                    p2[0].y += yoffset;
                                    p2[1].x += xoffset;
                                    p2[1].y += yoffset;
                                    sb.append(CellRefs.formatArea(p2[0].y, p2[0].x, p2[1].y, p2[1].x));
                                    break;

                                case 1:
                                    sb.append(items[x].getText());
                                    break;
                            }
                        }
                        pusher.docPos.cell.setFormula(sb.toString());
                    }
                }
            }
        }

        void addText(XlsxReader pusher, String item, String sb) throws WordMLException {
            // Text is appended to any formula already on the cell, so a sharing cell that also has
            // its own text gets both joined.
            if (pusher.docPos.cell.getFormula() == null)
                pusher.docPos.cell.setFormula(sb);
            else
                pusher.docPos.cell.setFormula(pusher.docPos.cell.getFormula() + sb);
            if (pusher.listIterator != -1) {
                // The master is stored with a copy of the current position, so later changes to
                // parseInt do not move it. Only this call's text is recorded, and the pending
                // index is cleared at once.
                pusher.next.put(new Integer(pusher.listIterator), new PointFormula(new Point(pusher.parseInt), sb));
                pusher.listIterator  = -1;           // as we have gone out of order and gotten the master formula.
            }
        }

        void end(XlsxReader pusher, String item) throws TinyException, WordMLException {
            String formula = pusher.docPos.cell.getFormula();
            if (formula == null)
                return;
            // Formulas with no autotag( call are left unchanged.
            int pos = formula.indexOf("autotag(");
            if (pos == -1)
                return;
            int f = formula.indexOf('[');
            int f2 = formula.indexOf("]!");
            // The prefix is cut only when a bracket comes before a "]!" that ends before autotag(:
            // "[1]!autotag(a)" becomes "autotag(a)". Any other layout is kept whole.
            if (f == -1 || f2 == -1 || f >= f2 || f2 >= pos)
                return;
            pusher.docPos.cell.setFormula(formula.substring(pos));
        }       
    }


    private static class isControl extends XlsxControl {
        /**
         * Marks the position as holding an inline string, so text inside is goes to the runs built
         * by cControl instead of a shared-string lookup.
         */
        void apply(XlsxReader pusher, String item, XmlAttributes attList) {
            pusher.append(getFont);
            pusher.docPos.inlineString = true;
        }
    }


    private static Map addControls;
    private static Map sheetControls;
    private static Map workbookControls;
    private static Map stylesControls;
    private static Map stringsControls;
    private static Map commentsControls;
    private static Map themeControls;
    private static Map relsControls;
    private static Map tableControls;
    /**
     * handle a "sheetView" element
     */
    private static class excel_sheetViewControl extends XlsxControl {
        /**
         * A missing zoomScale leaves the zoom unchanged; a non-numeric one throws
         * NumberFormatException.
         */
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            String s = attribs.getValue("zoomScale");
            if (s != null)
                getSheetOptionsOf(reader).getZoomScale().setValue(Integer.parseInt(s));
        }
    }
    /**
     * handle a "sheetViews" element
     */
    private static class excel_sheetViewsControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Switches the active handler table so the child sheetView elements are dispatched to
            // their handlers.
            setControls(reader, getSheetViewsControls());
        }
    }
    /**
     * handle a "pageSetUpPr" element
     */
    private static class excel_pageSetUpPrControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            String s = attribs.getValue("fitToPage");
            // Fit-to-page is always written: "1" or "true" gives true, and any other value or a
            // missing attribute gives false.
            getSheetOptionsOf(reader).getFitToPage().setValue(s != null && (s.equals("1") || s.equals("true")));
        }
    }
    /**
     * handle a "sheetPr" element
     */
    private static class excel_sheetPrControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            setControls(reader, getSheetPrControls());
        }
    }
    /**
     * handle a shared string "si" element
     */
    private static class siControl extends XlsxControl {
        /**
         * Handles a shared-string si element: it starts a fresh paragraph and run chain for the
         * string and records its run list.
         */
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            setControls(reader, getSiControls());
            // start a new paragraph and character runs for this string
            getDocPosOf(reader).para = new ElementPara(getReportOf(reader).getDocument());
            getDocPosOf(reader).baseChar = new ElementChar(getDocPosOf(reader).para);
            // The base run gets the default character format before the run chain is built on it,
            // so runs inherit it unless they override it.
            initCharFormat(reader, getDocPosOf(reader).baseChar, 0);
            getDocPosOf(reader).runChar = new ElementChar(getDocPosOf(reader).baseChar);
            getDocPosOf(reader).currentChar = getDocPosOf(reader).runChar;
            getDocPosOf(reader).runs = new LinkedList<>();
            // Each si appends one run list, so a string's position in the list is its order among
            // si elements. The list is filled in place while later text arrives.
            getSharedStringsOf(reader).add(getDocPosOf(reader).runs);
            getDocPosOf(reader).inSharedString = true;
        }
    }
    /**
     * handle an "xf" element
     */
    private static class excel_xfControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Handles an xf element: it builds one cell format from its index attributes and
            // appends it to the style-format list or the cell-format list, as the reading flag
            // selects.
            XlsCellFormat cf = new XlsCellFormat();
            readIndex(attribs, "numFmtId", "applyNumberFormat", cf.getNumFormat());
            readIndex(attribs, "fontId", "applyFont", cf.getFont());
            readIndex(attribs, "fillId", "applyFill", cf.getFill());
            readIndex(attribs, "borderId", "applyBorder", cf.getBorder());
            String s = attribs.getValue("xfId");
            // xfId links a cell format to its parent style format; formats without it keep the
            // default style id.
            if (s != null)
                cf.getStyleId().setValue(Integer.parseInt(s));
            // The flag is set by the cellStyleXfs and cellXfs handlers, so an xf is filed by its
            // parent element.
            if (isReadingStyleXfs(reader))
                reader.getReport().getDocument().getWorkbook().addStyleXf(cf);
            else
                reader.getReport().getDocument().getWorkbook().addCellXf(cf);
            setControls(reader, getXfControls());
        }

        /**
         * read an index attribute into the property; it is only marked dirty if the apply attribute is set.
         */
        private void readIndex(XmlAttributes attribs, String indexName, String applyName, IntProperty property) {
            String s = attribs.getValue(indexName);
            // A missing index attribute leaves the property unset and logs a warning; the apply
            // flag is then never read.
            if (s == null) {
                Check.warn();
                return;
            }
            int indx = Integer.parseInt(s);
            s = attribs.getValue(applyName);
            // A missing apply flag, "0", "off" or "false" stores the index without marking it dirty. Any
            // other value marks it dirty.
            if (s == null || s.equals("0") || s.equals("off") || s.equals("false"))
                property.setValueNoDirty(indx);
            else
                property.setValue(indx);
        }
    }
    /**
     * handle a "cellXfs" element
     */
    private static class excel_cellXfsControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Clears the flag so the xf elements that follow go to the cell-format list; because
            // it is set here, no end handler is needed.
            setReadingStyleXfs(reader, false);
            setControls(reader, getCellXfsControls());
        }
    }
    /**
     * handle a "cellStyleXfs" element
     */
    private static class excel_cellStyleXfsControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Sets the flag for the xf children; end clears it so any xf handled afterwards goes
            // to the cell-format list.
            setReadingStyleXfs(reader, true);
            setControls(reader, getCellXfsControls());
        }

        void end(XlsxReader reader, String elName) throws TinyException, WordMLException {
            setReadingStyleXfs(reader, false);
        }
    }
    /**
     * handle a "color" element of a border side
     */
    private static class excel_border_colorControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // A theme attribute wins over rgb. With theme, the color comes from the document theme
            // and tint is applied to it; without theme and without rgb, the border side's color is
            // left unchanged.
            ColorValue c;
            String s = attribs.getValue("theme");
            if (s != null && s.length() > 0) {
                int i = Integer.parseInt(s);
                c = new ColorValue(reader.getReport().getDocument().getThemeColor(i));
                c.setTheme(s);

                s = attribs.getValue("tint");
                if (s != null) {
                    c.setTint(s);
                    c.applyTint(s);
                }
            } else {
                s = attribs.getValue("rgb");
                if (s == null || s.length() == 0)
                    return;

                // rgb is read as hex with only its last six digits kept: "FF336699" becomes
                // "336699", giving red 51, green 102 and blue 153.
                if (s.length() > 6)
                    s = s.substring(s.length() - 6);
                int i = Integer.parseInt(s, 16);
                c = new ColorValue((i >> 16) & 0xFF, (i >> 8) & 0xFF, i & 0xFF);
            }
            // The color goes to whichever border side the enclosing side handler made current.
            getCurrentBorderOf(reader).setColor(c);
        }
    }
    /**
     * handle a "diagonal" border element
     */
    private static class excel_diagonalControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Diagonal borders always go to the workbook's last border, even while a table style
            // is being read.
            readBorder(reader, attribs, reader.getReport().getDocument().getWorkbook().getLastBorder().getDiagonal());
        }
    }
    /**
     * handle a "horizontal" border element
     */
    private static class excel_horizontalControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Horizontal and vertical inner borders are read only for table styles; in workbook
            // borders they are ignored.
            if (reader.tableStyle != null)
                readBorder(reader, attribs, reader.tableStyle.getHorzBorder());
        }
    }
    /**
     * handle a "vertical" border element
     */
    private static class excel_verticalControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            if (reader.tableStyle != null)
                readBorder(reader, attribs, reader.tableStyle.getVertBorder());
        }
    }
    /**
     * handle a "bottom" border element
     */
    private static class excel_bottomControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Outer sides go to the table style while one is being built, otherwise to the last
            // border added by excel_borderControl.
            if (reader.tableStyle != null)
                readBorder(reader, attribs, reader.tableStyle.getBottomBorder());
            else
                readBorder(reader, attribs, reader.getReport().getDocument().getWorkbook().getLastBorder().getBottom());
        }
    }
    /**
     * handle a "right" border element
     */
    private static class excel_rightControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            if (reader.tableStyle != null)
                readBorder(reader, attribs, reader.tableStyle.getRightBorder());
            else
                readBorder(reader, attribs, reader.getReport().getDocument().getWorkbook().getLastBorder().getRight());
        }
    }
    /**
     * handle a "top" border element
     */
    private static class excel_topControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            if (reader.tableStyle != null)
                readBorder(reader, attribs, reader.tableStyle.getTopBorder());
            else
                readBorder(reader, attribs, reader.getReport().getDocument().getWorkbook().getLastBorder().getTop());
        }
    }
    /**
     * handle a "left" border element
     */
    private static class excel_leftControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            if (reader.tableStyle != null)
                readBorder(reader, attribs, reader.tableStyle.getLeftBorder());
            else
                readBorder(reader, attribs, reader.getReport().getDocument().getWorkbook().getLastBorder().getLeft());
        }
    }
    /**
     * handle a "border" element
     */
    private static class excel_borderControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // The new border must exist before its side elements, since the side handlers write
            // into the workbook's last border.
            reader.getReport().getDocument().getWorkbook().addBorder();
            setControls(reader, getBorderControls());
        }
    }
    /**
     * handle a "borders" element
     */
    private static class excel_bordersControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            setControls(reader, getBordersControls());
        }
    }
    /**
     * handle a "patternFill/fgColor" element
     */
    private static class excel_fgColorControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Precedence is theme, then rgb, then indexed. Each branch writes the fill color to
            // the table style if one is being built, otherwise to the workbook's last fill, never
            // both.
            String indxStr = attribs.getValue("indexed");
            String s = attribs.getValue("rgb");
            String tintStr = attribs.getValue("tint");
            String themeStr = attribs.getValue("theme");
            ColorValue c;
            if (themeStr != null && themeStr.length() > 0) {
                int indx = Integer.parseInt(themeStr);
                c = new ColorValue(reader.getReport().getDocument().getThemeColor(indx));
                c.setTheme(themeStr);
                if (tintStr != null) {
                    c.setTint(tintStr);
                    c.applyTint(tintStr);
                }
                if (reader.tableStyle != null) {
                    reader.tableStyle.getBackground().setFillColor(c);
                    return;
                }
                reader.getReport().getDocument().getWorkbook().getLastFill().setFillColor(c);
                return;
            }
            if (s != null && s.length() > 0) {
                // parse out color
                if (s.length() > 6)
                    s = s.substring(s.length() - 6);
                int rgb = Integer.parseInt(s, 16);
                c = new ColorValue((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
                if (reader.tableStyle != null) {
                    reader.tableStyle.getBackground().setFillColor(c);
                    return;
                }
                reader.getReport().getDocument().getWorkbook().getLastFill().setFillColor(c);
                return;
            }
            if (indxStr != null) {
                int indx = Integer.parseInt(indxStr);
                Color color = reader.getReport().getDocument().getWorkbook().getIndexedColor(indx);
                // An indexed color not found in the workbook palette falls through to the final
                // warning, leaving the fill unchanged.
                if (color != null) {
                    if (reader.tableStyle != null) {
                        reader.tableStyle.getBackground().setFillColor(new ColorValue(indx, color));
                        return;
                    }
                    reader.getReport().getDocument().getWorkbook().getLastFill().setFillColor(new ColorValue(indx, color));
                    return;
                }
            }

            // The warning is raised only when no attribute gave a color and auto is also absent.
            Check.warnIf(attribs.getValue("auto") == null);
        }
    }
    /**
     * handle a "patternFill/bgColor" element
     */
    private static class excel_bgColorControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Background colors use another precedence: rgb, then indexed, then theme. Unlike the
            // foreground handler, rgb and theme colors are written to the workbook's last fill and
            // also to the table style when one exists.
            String s = attribs.getValue("rgb");
            String indxStr = attribs.getValue("indexed");
            String themeStr = attribs.getValue("theme");
            ColorValue c;
            if (s != null && s.length() > 0) {
                // parse out color
                if (s.length() > 6)
                    s = s.substring(s.length() - 6);
                int rgb = Integer.parseInt(s, 16);
                c = new ColorValue((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
                reader.getReport().getDocument().getWorkbook().getLastFill().setBackColor(c);
                if (reader.tableStyle != null)
                    reader.tableStyle.getBackground().setBackColor(c);
                return;
            }
            if (indxStr != null) {
                int indx = Integer.parseInt(indxStr);
                Color color = reader.getReport().getDocument().getWorkbook().getIndexedColor(indx);
                if (color != null) {
                    // An indexed background color is written only to the workbook fill, not to a
                    // table style.
                    reader.getReport().getDocument().getWorkbook().getLastFill().setBackColor(new ColorValue(indx, color));
                    return;
                }
            }
            if (themeStr != null && themeStr.length() > 0) {
                int indx = Integer.parseInt(themeStr);
                c = new ColorValue(reader.getReport().getDocument().getThemeColor(indx));
                c.setTheme(themeStr);
                String tintStr = attribs.getValue("tint");
                if (tintStr != null) {
                    c.setTint(tintStr);
                    c.applyTint(tintStr);
                }
                reader.getReport().getDocument().getWorkbook().getLastFill().setBackColor(c);
                if (reader.tableStyle != null)
                    reader.tableStyle.getBackground().setBackColor(c);
                return;
            }

            Check.warnIf(attribs.getValue("auto") == null);
        }
    }
    /**
     * handle a "patternFill" element
     */
    private static class excel_patternFillStyleControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // The handler table is switched before any early return, so fgColor and bgColor
            // children are handled whatever the pattern type.
            setControls(reader, getPatternFillControls());

            String s;

            s = attribs.getValue("patternType");
            if (s != null && s.length() != 0) {
                if (s.equals("none"))
                    return;

                // Pattern types are applied only to table styles; for workbook fills only the
                // child colors are recorded.
                if (reader.tableStyle == null)
                    return;
                Background bg = reader.tableStyle.getBackground();

                // Gray fills set a shading percent in hundredths: gray125 (12.5%) gives 1250,
                // gray0625 gives 625, and solid gives 10000. Other named types set a pattern
                // number, and an unknown type leaves the background unchanged.
                if (s.equals("solid"))
                    bg.setShadingPercent(10000);
                else if (s.equals("darkDown"))
                    bg.setBackPattern(9);
                else if (s.equals("darkGray"))
                    bg.setShadingPercent(7500);
                else if (s.equals("darkGrid"))
                    bg.setBackPattern(11);
                else if (s.equals("darkHorizontal"))
                    bg.setBackPattern(7);
                else if (s.equals("darkTrellis"))
                    bg.setBackPattern(13);
                else if (s.equals("darkUp"))
                    bg.setBackPattern(10);
                else if (s.equals("darkVertical"))
                    bg.setBackPattern(8);
                else if (s.equals("gray0625"))
                    bg.setShadingPercent(625);
                else if (s.equals("gray125"))
                    bg.setShadingPercent(1250);
                else if (s.equals("lightDown"))
                    bg.setBackPattern(3);
                else if (s.equals("lightGray"))
                    bg.setShadingPercent(2500);
                else if (s.equals("lightGrid"))
                    bg.setBackPattern(5);
                else if (s.equals("lightHorizontal"))
                    bg.setBackPattern(1);
                else if (s.equals("lightTrellis"))
                    bg.setBackPattern(14);
                else if (s.equals("lightUp"))
                    bg.setBackPattern(4);
                else if (s.equals("lightVertical"))
                    bg.setBackPattern(2);
                else if (s.equals("mediumGray"))
                    bg.setShadingPercent(5000);
            }
        }
    }
    /**
     * handle a "colors" element
     */
    private static class colorsControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            setControls(reader, getColorsControls());
        }
    }
    /**
     * handle a "colors/indexedColors" element
     */
    private static class indexedColorsControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            setControls(reader, getIndexedColorsControls());
        }
    }
    /**
     * handle a "colors/indexedColors/rgbColor" element
     */
    private static class palette_rgbColorControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // An entry without rgb adds nothing to the palette.
            String s = attribs.getValue("rgb");
            if (s == null)
                return;
            if (s.length() > 6)
                s = s.substring(s.length() - 6);
            int rgb = Integer.parseInt(s, 16);
            // ARGB text keeps its last six hex digits, which are split into red, green and blue
            // bytes for the palette color.
            reader.getReport().getDocument().getWorkbook().addIndexedColor(new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
        }
    }
    /**
     * handle a "cellStyles" element
     */
    private static class excel_cellStylesControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            setControls(reader, getCellStylesControls());
        }
    }
    /**
     * handle a "cellStyles/cellStyle" element
     */
    private static class excel_cellStyleControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            String name = attribs.getValue("name");
            // xfId is required; a missing one makes Integer.parseInt throw. A missing builtinId is
            // stored as -1.
            int indx = Integer.parseInt(attribs.getValue("xfId"));
            String s = attribs.getValue("builtinId");
            int bi = s == null ? -1 : Integer.parseInt(s);
            reader.getReport().getDocument().getWorkbook().addCellStyle(new XlsCellStyle(name, indx, bi));
        }
    }
    /**
     * handle a "tableStyles/tableStyle" element
     */
    private static class excel_tableStyleControl extends XlsxControl {
        public void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            String name = attribs.getValue("name");

            // A new builder and a new TableStyles map are made for each table style;
            // tableStyleElement children fill the map before end attaches it.
            setTableStyleDefOf(reader, new DifferentialStyleBuilder(getReportOf(reader)));
            getTableStyleDefOf(reader).setName(name);
            setTableStylesOf(reader, new TableStyles());
        }

        void end(XlsxReader reader, String elName) {
            // The style is added to the document only at end, after all its elements are read.
            getTableStyleDefOf(reader).setTableStyles(getTableStylesOf(reader));
            getReportOf(reader).getDocument().addTableStyleDef(getTableStyleDefOf(reader));
        }
    }
    /**
     * handle a "tableStyleElement" element
     */
    private static class tabStyleElement_Control extends XlsxControl {
        public void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            String s = attribs.getValue("dxfId");
            // dxfId is an index into reader.drawings, which therefore must already hold the dxf
            // entries. If no dxf was read, drawings is null and the lookup fails. The type
            // attribute names which part of the table the style applies to.
            if (s != null) {
                int dxfId = Integer.parseInt(attribs.getValue("dxfId"));
                getTableStylesOf(reader).setTableStyle(attribs.getValue("type"), (TableStyle)reader.drawings.get(dxfId));
            }
        }

        void end(XlsxReader reader, String elName) {
        }
    }
    /**
     * handle a "dxfs/dxf" element
     */
    private static class excel_dxfControl extends XlsxControl {
        public void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // The list is created lazily on the first dxf, and each dxf gets a new TableStyle that
            // the border and fill handlers fill while it is current.
            if (reader.drawings == null)
                reader.drawings = new ArrayList<>();
            reader.tableStyle = new TableStyle("");
            setControls(reader, getDxfControls());
        }

        void end(XlsxReader reader, String elName) {
            // Appending at end keeps list positions equal to dxf order, which is what dxfId
            // counts.
            reader.drawings.add(reader.tableStyle);
        }
    }
    /**
     * handle an "xf/alignment" element
     */
    private static class excel_alignmentControl extends XlsxControl {
        void apply(XlsxReader reader, String elName, XmlAttributes attribs) {
            // Only the first letter is kept, lowercased: "center" and "centerContinuous" both give
            // 'c', and "general" gives 'g', which cControl later resolves by cell type.
            String s = attribs.getValue("horizontal");
            if (s != null && s.length() > 0) {
                char c = s.charAt(0);
                c = Character.toLowerCase(c);

                Check.warnIf(isReadingStyleXfs(reader));
                Check.warnIf(c != 'l' && c != 'c' && c != 'r' && c != 'j' && c != 'g');
                if (isReadingStyleXfs(reader))
                    reader.getReport().getDocument().getWorkbook().getLastStyleXf().getHorzAlign().setValue(c);
                else
                    reader.getReport().getDocument().getWorkbook().getLastCellXf().getHorzAlign().setValue(c);
            }

            s = attribs.getValue("vertical");
            if (s != null && s.length() > 0) {
                // Vertical alignment also keeps only the first letter: "top" gives 't' and
                // "bottom" gives 'b'.
                char c = s.charAt(0);
                c = Character.toLowerCase(c);

                Check.warnIf(c != 't' && c != 'c' && c != 'b' && c != 'j');
                if (isReadingStyleXfs(reader))
                    reader.getReport().getDocument().getWorkbook().getLastStyleXf().getVertAlign().setValue(c);
                else
                    reader.getReport().getDocument().getWorkbook().getLastCellXf().getVertAlign().setValue(c);
            }

            s = attribs.getValue("textRotation");
            if (s != null && s.length() > 0) {
                // Degrees 1 to 90 become 360 minus the value, so 45 gives 315. Values above 90
                // lose 90, so 135 gives 45 and 255 gives 165. Zero and negative values are kept.
                int degree = Integer.parseInt(s);
                if (1 <= degree && degree <= 90)
                    degree = 360 - degree;
                else if (degree > 90)
                    degree -= 90;
                Check.warnIf(isReadingStyleXfs(reader));
                if (isReadingStyleXfs(reader))
                    reader.getReport().getDocument().getWorkbook().getLastStyleXf().getTextDirection().setAngle(degree);
                else
                    reader.getReport().getDocument().getWorkbook().getLastCellXf().getTextDirection().setAngle(degree);
            }

            s = attribs.getValue("wrapText");
            if (s != null) {
                // Only "1", "on" or "true" turn wrapping on. Any other value stores
                // false.
                boolean bool = s.equals("1") || s.equals("on") || s.equals("true");
                if (isReadingStyleXfs(reader))
                    reader.getReport().getDocument().getWorkbook().getLastStyleXf().getWrapText().setValue(bool);
                else
                    reader.getReport().getDocument().getWorkbook().getLastCellXf().getWrapText().setValue(bool);
            }

            s = attribs.getValue("indent");
            if (s != null) {
                // The indent level is stored as read; cControl scales it by 360 when building the
                // cell paragraph.
                int indent = Integer.parseInt(s);
                if (isReadingStyleXfs(reader))
                    reader.getReport().getDocument().getWorkbook().getLastStyleXf().getIndent().setValue(indent);
                else
                    reader.getReport().getDocument().getWorkbook().getLastCellXf().getIndent().setValue(indent);
            }
        }
    }
    private DifferentialStyleBuilder tableStyleDef;
    private boolean readingStyleXfs;
    private ArrayList items;
    private Point cellPoint;
    private List valueList;
    private int valueCount;
    OpcPackage opcPackage;
    private String currentText = "";
    private String pendingText = "";
    private static int colIndex;
    private static int cellDepth;
    private static int borderIndex;
}
