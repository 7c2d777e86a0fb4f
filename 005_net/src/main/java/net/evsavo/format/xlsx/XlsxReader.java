package net.evsavo.format.xlsx;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsBorder;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.FormatReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellReferences;
import net.evsavo.util.SheetCalculator;

import org.apache.log4j.Logger;

/**
 * Reads the Excel Open XML (xlsx) format.
 */
public class XlsxReader extends FormatReader {
    /**
     * Maps a props hash code to the first props object seen with it, so later cells can reuse that
     * object.
     */
    private Map cellPropsCache = new HashMap();
    /**
     * Holds a shared formula index only while the formula opening that group is read. It is reset
     * to -1 at the end of every formula.
     */
    private int sharedFormulaIndex;
    private String pendingText = "";

    private static Map worksheetControls;
    private static Map hyperlinksControls;
    private static Map workbookControls;
    private static Map graphicFrameControls;

    private static Map cellControls;
    private static Map inlineStringControls;
    private static Map stringItemControls;
    private static Map themeControls;

    private static Map rowControls;
    private static Map anchorControls;
    private static Map definedNameControls;
    private static Map sheetsControls;

    private static Map sharedStringControls;
    private static Map pageSetupControls;
    private static Map oleObjectControls;
    private static Map drawingControls;
    private int startIndex = -1;
    private List objectList;
    private static Map colorControls;

    private static Map numFormatControls;
    private static Map stylesControls;
    private int size;
    /**
     * Maps a shared index (si) to the PointFormula of the cell that opened that group.
     */
    private Map sharedFormulas;
    private FontAttributes fontAttributes;
    private static Map richTextRunControls;
    private int endIndex = -1;

    private static Map tableStyleControls;
    private static Map sheetViewsControls;
    private static Map fontControls;
    private Document document;
    private ElementChartNative chart;
    private static Map runPropertiesControls;
    private ParaStyle paraStyle;

    private boolean active;
    private ArrayList pendingItems;
    private static Map dxfControls;
    private static Map pictureControls;
    private static Map cellFormatControls;

    private PointInt cellLocation;
    private static Map mergeCellsControls;
    private XmlSaxHandler saxHandler;
    private TableStyles tableStyles;
    private int total = 0;
    /**
     * One ElementList per shared string. Cell values index it from zero.
     */
    private ArrayList sharedStrings;

    public Relationship relationship;
    public ArrayList dxfStyles;
    public TableStyle tableStyle;

    /**
     * The location and text of the cell that opened a shared formula group, used to move its
     * references for later cells.
     */
    private static class PointFormula {
        public PointInt point;
        public String formula;

        private PointFormula(PointInt pt, String frm) {
            point = pt;
            formula = frm;
        }
    }

    ;

    /**
     * The default handlers do nothing, so a control overrides only the events it needs.
     */
    private static class XlsxControl {
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) throws WordMLException, TinyException {}

        void handleText(XlsxReader reader, String name, String value) throws WordMLException {}

        void endElement(XlsxReader reader, String name) throws TinyException, WordMLException {}
    }

    private ElementWorksheet worksheet;
    private ExcelDrawing drawing;
    private int level = 0;

    private static Map sheetDataControls;
    private static Map colsControls;
    private static Map fillControls;
    private static Map borderControls;
    private static int counter;
    private static Logger log = Logger.getLogger(XlsxReader.class);
    private ElementBlock drawingBlock;
    private ElementPict drawingPict;
    private int lineNumber;
    protected int options;
    OpcPackageReader context;
    private String objectRelId;
    private String imageRelId;
    private ElementObject embeddedObject;
    private float widthScale = 111.5F;
    private float indentScale = 49.72F;

    /**
     * Finishes an embedded OLE object. The finally block clears every piece of drawing state, so
     * the next object starts clean even after an exception or the early return below.
     */
    private static void endEmbeddedObject(XlsxReader me) throws WordMLException {
        try {
            me.prepareDrawing(me.drawing);
            me.embeddedObject.set_rIdObject(me.objectRelId);
            me.embeddedObject.set_rId(me.imageRelId);
            me.embeddedObject.setLegit(true);

            String xml = null;
            try {
                // The fragment is kept only when both relationship ids were seen and the object
                // has a nonzero width. Otherwise it is discarded and nothing is added to the
                // drawing target.
                if (!(me.objectRelId == null || me.imageRelId == null || me.embeddedObject.getWidth().getValue() == 0))
                    xml = me.saxHandler.endFragment();
                else {
                    me.saxHandler.discardFragment();
                    return;
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, me.getLocation(), me.lineNumber);
            } ;

            Relationship rels = me.context.getRelationship((Object) me.objectRelId);
            String path = net.evsavo.util.FileUtils.joinPath("xl/embeddings/", rels.getTarget());
            byte[] contents = me.context.getPartContents(path);
            Checks.trap();
            int index = me.document.getHeader().addEmbed(path, contents, rels);
            me.embeddedObject.setEmbedIndex(index);

            path = net.evsavo.util.FileUtils.joinPath("xl/media/", me.context.getRelationship((Object) me.imageRelId).getTarget());
            me.embeddedObject.setName(new File(path).getName());
            index = me.addImage(me.imageRelId, false);
            me.embeddedObject.setImageIndex(index);
            me.embeddedObject.setXmlObject(xml);

            ElementList list = me.getDrawingTarget(me.drawing);
            Checks.trap();
            list.addLinked(me.embeddedObject);
        } finally {
            me.drawing = null;
            me.embeddedObject = null;
            me.drawingPict = null;
            me.drawingBlock = null;
            me.imageRelId = null;
            me.objectRelId = null;
        }

    }

    private static final int[] PAGE_DIMENSIONS = new int[]{
            15840,
            15840,
            24480,
            15840,
            20160,
            12240,
            15120,
            23811,
            16838,
            16838
    };

    /**
     * Appends rows until the table has the given number of rows. Each added row takes the
     * worksheet's default height, negated.
     */
    private void padRows(int row) {
        while (currentPos().table.getNumRows() < row) {
            currentPos().row = new ElementRow();
            currentPos().row.getProps().getHeight().setValueNoDirty(-worksheet.getHeight().getValue());
            currentPos().table.addRow(currentPos().row);
        }
    }

    /**
     * Columns are counted by horizontal merge span, so a cell merged across 3 columns counts as 3.
     * Example: col 5 with spans 1 and 3 already present adds 1 empty cell. A row already past col
     * gets none.
     */
    private void padCells(int col) {
        // Pad every row with empty cells up to the column.
        for (int row = 0; row < currentPos().table.getNumRows(); row++) {
            // addEmptyCell appends to currentPos().row, so the row has to be selected first.
            currentPos().row = currentPos().table.getRow(row);
            // Add any cells that were skipped.
            int nCellsToAdd = col;
            for (int nCell = 0; nCell < currentPos().row.getNumCells(); nCell++)
                nCellsToAdd -= currentPos().row.getCell(nCell).getNumHorzMerge();

            while (nCellsToAdd-- > 0)
                addEmptyCell();
        }
    }

    /**
     * The size goes to regions 0 and 2. The colour is copied only when the font sets one.
     */
    private void applyCellFont(ElementChar character, int cellStyle) {
        int fontStyle = document.getHeader().getWorkbook().getCellFormat(cellStyle).getFont().getValue();
        XlsFont font = document.getHeader().getWorkbook().getFont(fontStyle);

        character.getFontSizeByRegion(0).setValue(font.getSize().getValue());
        character.getFontSizeByRegion(2).setValue(font.getSize().getValue());
        character.getFont().setAllFonts(font.getFont().getName());
        if (font.getColor().isSet())
            character.getForeColor().assign(font.getColor(), 47);
    }

    private ElementCell appendCell() {
        return initCell(new ElementCell());
    }

    /**
     * Add an empty cell.
     */
    private ElementCell addEmptyCell() {
        return initCell(new ElementCell());
    }

    /**
     * New cells start as type 5 with no explicit alignment ('*'), bottom vertical alignment and no
     * wrapping.
     */
    private ElementCell initCell(ElementCell cell) {
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        cell.getProps().getWrapText().setValueNoDirty(false);

        // This is the index the new cell will take. It selects the matching column width. Past the
        // defined columns, the fixed width 63 * 16 + 49 = 1057 is used.
        int nCellsToAdd = currentPos().row.getTrueNumCells();
        if (nCellsToAdd < worksheet.getNumCols())
            cell.getProps().getWidth().getWidth().setValue(worksheet.getCol(nCellsToAdd).getWidth());
        else
            cell.getProps().getWidth().getWidth().setValue(63 * 16 + 49);
        cell.getProps().getAlignment().setValueNoDirty('*');
        cell.getProps().getVerticalAlignment().setValueNoDirty('b');
        currentPos().row.addCell(cell);
        return cell;
    }

    /**
     * Returns null when the body is empty.
     */
    private Element lastBodyElement() {
        if (currentPos().bodyBuilder.size() == 0)
            return null;
        return currentPos().bodyBuilder.getLast();
    }

    /**
     * Known names get a fixed family, pitch and charset. Any other name gets the same family and
     * pitch as Arial, with charset 0.
     */
    private static FontAttributes importFont(XlsxReader reader, String fontName) {
        FontAttributes fa = new FontAttributes();
        fa.setName(fontName);
        fa.setCharset(0);
        if (fontName.equals("Times New Roman")) {
            fa.setFamily(6);
            fa.setPitch(2);
        } else if (fontName.equals("Arial")) {
            fa.setFamily(4);
            fa.setPitch(2);
        } else if (fontName.equals("Courier New")) {
            fa.setFamily(3);
            fa.setPitch(1);
        } else if (fontName.equals("Symbol")) {
            fa.setFamily(7);
            fa.setPitch(2);
            fa.setCharset(2);
        } else if (fontName.equals("MS Mincho")) {
            fa.setFamily(3);
            fa.setPitch(1);
            fa.setCharset(128);
        } else    // no font found, so pick a likely one.
        {
            fa.setFamily(4);
            fa.setPitch(2);
        }

        // The result is whatever the header returns for this font, not necessarily fa itself.
        return reader.document.getHeader().addImportFont(fa);
    }

    private static class vControl extends XlsxControl
    {
        private StringBuffer buffer;

        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) throws WordMLException, TinyException {
            // One buffer is reused for every value element and emptied at each start. The value
            // text can arrive in several chunks, which are appended.
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void handleText(XlsxReader reader, String name, String value)
                throws WordMLException {
            buffer.append(value);
        }

        @Override
        void endElement(XlsxReader reader, String name) throws TinyException, WordMLException {
            // The cell type was set from the t attribute in cControl before the value text
            // arrives.
            switch (reader.currentPos().cell.getCellType()) {
                case 0:     // string
                    try {
                        // cell value is index into string table (zero based);
                        int stringIndex = Integer.parseInt(buffer.toString());
                        ElementList string = (ElementList) reader.sharedStrings.get(stringIndex);
                        reader.currentPos().cell.addToLastPara(string);
                    }
                    catch (Exception e) {
                        Checks.trap();
                    }
                    break;

                case 1:    // numeric
                    Number value = null;
                    String text = buffer.toString();
                    // Text without a '.' is tried as a Long first. Text that fails, for example
                    // 1E3 or a value beyond the long range, falls through to Double, so 1E3
                    // becomes 1000.0.
                    if (text.indexOf('.') == -1)
                        try {
                            value = Long.valueOf(text);
                        } catch (NumberFormatException nfe) {
                        }

                    if (value == null)
                        try {
                            value = Double.valueOf(text);
                        } catch (NumberFormatException nfe) {
                        }

                    if (value != null)
                        reader.currentPos().cell.setValue(value);
                    else {
                        reader.currentPos().cell.setCellType(0);
                        reader.currentPos().cell.setValue(text);
                    }
                    break;

                // Boolean and error values are only trapped. Their text is not stored on the cell.
                case 3:    // boolean
                case 4:  // error
                    Checks.trap();
            }
        }
    }

    /**
     * Inline string content is read with its own control set, and the cell is marked as having
     * text.
     */
    private static class isControl extends XlsxControl {
        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) {
            reader.setControls(inlineStringControls);
            reader.currentPos().hasText = true;
        }
    }

    private static class fControl extends XlsxControl {
        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) throws WordMLException {
            reader.currentPos().cell.setCellType(2);
            boolean fTabsParsed = false;

            // See if it is a shared formula; if so take the formula it is based on
            // and shift its references by the row/col difference.
            String sTabs = attr.getValue("si");
            if (sTabs != null && sTabs.length() > 0) {
                String tabsType = attr.getValue("t");
                if (tabsType != null && tabsType.equals("shared")) {
                    fTabsParsed = true;
                    Integer iTabs = Integer.valueOf(sTabs);
                    // The first cell of a shared group finds no entry. It records the index so
                    // that handleText stores its formula and location. Later cells in the group
                    // reuse that formula, moved by their distance from the first cell.
                    PointFormula target = (PointFormula) reader.sharedFormulas.get(iTabs);
                    if (target == null)
                        reader.sharedFormulaIndex = iTabs.intValue();
                    else {
                        SheetCalculator.FormulaItem[] formData = SheetCalculator.FormulaItem.parse(target.formula);
                        // Example: the first cell is C2 with A2*B2 and this cell is C5. Then dx is
                        // 0, dy is 3, and the references become A5*B5.
                        int dx = reader.cellLocation.x - target.point.x;
                        int dy = reader.cellLocation.y - target.point.y;
                        StringBuffer newData = new StringBuffer();
                        for (int i = 0; i < formData.length; i++)
                            switch (formData[i].getType()) {
                                case 1:
                                    newData.append(formData[i].getText2());
                                    break;

                                case 2:
                                    CellReferences.Cell c0 = CellReferences.Cell.parseCell(formData[i].getText2());
                                    c0.getColumn().offset(dx);
                                    c0.getRow().offset(dy);
                                    newData.append(c0.format());
                                    break;

                                case 3:
                                    Checks.trap(formData[i].getText2().indexOf('$') != -1);
                                    CellReferences.Cell[] ranges = CellReferences.Range.parseRange(formData[i].getText2());
                                    ranges[0].getColumn().offset(dx);
                                    ranges[0].getRow().offset(dy);
                                    ranges[1].getColumn().offset(dx);
                                    ranges[1].getRow().offset(dy);
                                    newData.append(CellReferences.Range.toRangeReferenceFromCells(ranges[0], ranges[1]));
                                    break;
                            }
                        reader.currentPos().cell.setFormula(newData.toString());
                        reader.currentPos().cell.setCellType(2);
                    }
                }
            }

            // An array formula keeps its range only when ref spans more than one cell, that is,
            // when it contains a ':'.
            String arrayTabs = attr.getValue("t");
            if (arrayTabs != null && arrayTabs.equals("array")) {
                String sRef = attr.getValue("ref");
                if (sRef != null && sRef.indexOf(':') != -1) {
                    fTabsParsed = true;
                    CellReferences.Range range = new CellReferences.Range(sRef);
                    reader.currentPos().cell.setRange(range);
                }
            }

            // Only a t value that neither the shared nor the array branch handled is logged. The
            // formula text is still read.
            if (!fTabsParsed && (sTabs = attr.getValue("t")) != null && sTabs.length() > 0)
                XlsxReader.log.warn("cell [" + reader.cellLocation.x + ":" + reader.cellLocation.y + "] formula is unsupported type " + sTabs);
        }

        @Override
        void handleText(XlsxReader reader, String name, String value) throws WordMLException {
            // Formula text can arrive in several chunks, so each one is appended to what is
            // already stored.
            if (reader.currentPos().cell.getFormula() != null)
                value = reader.currentPos().cell.getFormula() + value;
            reader.currentPos().cell.setFormula(value);

            // Text may arrive in several chunks. The entry is rewritten with the accumulated text
            // each time, so after the last chunk it holds the whole formula.
            if ((reader.sharedFormulaIndex) != -1)
                reader.sharedFormulas.put(new Integer(reader.sharedFormulaIndex), new PointFormula(new PointInt(reader.cellLocation), value));
        }

        @Override
        void endElement(XlsxReader reader, String name) throws TinyException, WordMLException {
            // Reset here so only the formula that opened the shared group is recorded. Later
            // formulas with the same index are not.
            reader.sharedFormulaIndex = (-1);

            String formula = reader.currentPos().cell.getFormula();
            if (formula == null)
                return;
            int nAutotag = formula.indexOf("autotag(");
            if (nAutotag == -1)
                return;

            int nStart = formula.indexOf('[');
            int nEnd = formula.indexOf("]!");
            // if there is no [xx] or it is after the @autotag, ignore it.
            if (nStart == -1 || nEnd == -1 || nStart >= nEnd || nEnd >= nAutotag)
                return;

            // drop the [xx] reference in front of the @autotag call.
            String newFormula = formula.substring(0, nStart) + formula.substring(nAutotag);
            reader.currentPos().cell.setFormula(newFormula);
        }
    }

    private static class cControl extends XlsxControl
    {
        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) {
            reader.cellLocation = CellReferences.Cell.parseCell(attr.getValue("r")).toPoint();
            // Pads the row with empty cells so index x exists. When x is already below the cell
            // count, the existing cell, such as one added as padding, is reused.
            while (reader.cellLocation.x > reader.currentPos().row.getNumCells())
                reader.addEmptyCell();
            if (reader.cellLocation.x == reader.currentPos().row.getNumCells())
                reader.appendCell();
            ElementCell cBuilder = reader.currentPos().row.getCell(reader.cellLocation.x);
            // Pushed before switching to the cell so that endElement can pop back to the row
            // context.
            reader.pushPos(reader.currentPos());
            reader.currentPos().cell = cBuilder;
            reader.currentPos().bodyBuilder = cBuilder.getBody();
            reader.currentPos().state = 5;

            XlsCellFormat cf = null;
            String styleOrder = attr.getValue("s");
            //< Find the cell style and set as style of this cell.
            if (styleOrder != null) {
                int styleIndex = Integer.parseInt(styleOrder);
                cBuilder.getProps().getCellStyle().setValue(styleIndex);
                cf = reader.getDocument().getHeader().getWorkbook().getCellFormat(styleIndex);
            }

            if (cf != null) {
                if (cf.getNumFormat().isSet())
                    cBuilder.getProps().getNumFormat().setValue(cf.getNumFormat().getValue());
                if (cf.getFill().isSet()) {
                    cBuilder.getProps().getBackground().assign(reader.getDocument().getHeader().getWorkbook().getFill(cf.getFill().getValue()), 47);
                }
                if (cf.getBorder().isSet()) {
                    XlsBorder bo = reader.getDocument().getHeader().getWorkbook().getBorder(cf.getBorder().getValue());
                    cBuilder.getProps().getBorder().getLeft().assign(bo.getLeft(), 47);
                    cBuilder.getProps().getBorder().getTop().assign(bo.getTop(), 47);
                    cBuilder.getProps().getBorder().getRight().assign(bo.getRight(), 47);
                    cBuilder.getProps().getBorder().getBottom().assign(bo.getBottom(), 47);
                }

                // by settings these, we override any set in the table (or above) style.
                cBuilder.getProps().getVerticalAlignment().assign(cf.getAlignment().getVertical(), 47);
                cBuilder.getProps().getAlignment().assign(cf.getAlignment().getHorizontal(), 47);
                cBuilder.getProps().getTextDirection().setAngle(cf.getAlignment().getTextRotation().getValue());
                cBuilder.getProps().getWrapText().assign(cf.getAlignment().getWrapText(), 47);
            }

            String cellType = attr.getValue("t");
            // A missing t means a number. Both s and inlineStr are strings, and str is stored as a
            // formula cell. An unknown type leaves the cell's earlier type unchanged.
            if (cellType == null || cellType.length() == 0)
                reader.currentPos().cell.setCellType(1);
            else if (cellType.equals("b"))
                reader.currentPos().cell.setCellType(3);
            else if (cellType.equals("e"))
                reader.currentPos().cell.setCellType(4);
            else if (cellType.equals("inlineStr"))
                reader.currentPos().cell.setCellType(0);
            else if (cellType.equals("n")) {
                Checks.trap();
                reader.currentPos().cell.setCellType(1);
            } else if (cellType.equals("s"))
                reader.currentPos().cell.setCellType(0);
            else if (cellType.equals("str"))
                reader.currentPos().cell.setCellType(2);
            else {
                Checks.trap();
                XlsxReader.log.warn("cell [" + reader.cellLocation.x + ":" + reader.cellLocation.y + "] is unsupported type " + cellType);
            }

            //< Create the cell's paragraph.
            ElementPara xpara = new ElementPara(reader.document.getHeader());
            reader.currentPos().para = xpara;
            // A '*' alignment is the marker initCell sets when no alignment is given. Numbers then
            // align right and other values left. Formula cells are left alone here and get right
            // alignment in endElement unless they use autotag.
            if (reader.currentPos().cell.getProps().getAlignment().getValue() == '*') {
                if (reader.currentPos().cell.getCellType() != 2) {
                    if (reader.currentPos().cell.getCellType() == 1)
                        xpara.getProps().getAlignment().setValue('r');
                    else
                        xpara.getProps().getAlignment().setValue('l');
                }
            } else
                xpara.getProps().getAlignment().setValue(cBuilder.getProps().getAlignment().getValue());

            if (cf != null) {
                // The indent level is scaled by indentScale times 3. Example: level 2 gives 2 *
                // 49.72 * 3 = 298.32, truncated to 298. Level 0 sets no indent.
                int nIndent = (int) (cf.getAlignment().getIndent().getValue() * reader.indentScale * 3);
                if (nIndent > 0) {
                    xpara.getProps().getIndent().getFirst().setValue(nIndent);
                    xpara.getProps().getIndent().getLeft().setValue(nIndent);
                }
            }
            reader.currentPos().cell.addBody(xpara);

            // startChar holds the cell's base formatting. currentChar is a copy of it and becomes
            // the first run of the paragraph.
            reader.currentPos().startChar = new ElementChar(xpara);
            reader.applyCellFont(reader.currentPos().startChar, cBuilder.getProps().getCellStyle().getValue());
            if (cf != null) {
                if (cf.getFont().isSet()) {
                    XlsFont inputFont = reader.getDocument().getHeader().getWorkbook().getFont(cf.getFont().getValue());
                    if (inputFont.getBold().isSet())
                        reader.currentPos().startChar.getBoldByRegion(0).setValue(true);
                    if (inputFont.getItalic().isSet())
                        reader.currentPos().startChar.getItalicByRegion(0).setValue(true);
                    if (inputFont.getStrike().isSet())
                        reader.currentPos().startChar.getStrikeThrough().setValue(1);
                    if (inputFont.getUnderline().isSet())
                        reader.currentPos().startChar.getUnderline().getType().setValue(1);
                    if (inputFont.getColor().isSet())
                        reader.currentPos().startChar.getForeColor().assign(inputFont.getColor(), 47);
                    if (inputFont.getSize().isSet()) {
                        reader.currentPos().startChar.getFontSize().setValue(inputFont.getSize().getValue());
                        reader.currentPos().startChar.getFontSizeCs().setValue(inputFont.getSize().getValue());
                    }
                    reader.currentPos().startChar.getFont().getAscii().setValue(inputFont.getFont().getName());
                    reader.currentPos().startChar.getFont().getAscii().setValue(inputFont.getFont().getName());
                    reader.currentPos().startChar.getFont().gethAnsi().setValue(inputFont.getFont().getName());
                }
            }

            reader.currentPos().currentChar = new ElementChar(reader.currentPos().startChar);
            xpara.getElementBody().addLinked(reader.currentPos().currentChar);
            reader.currentPos().lastChar = reader.currentPos().currentChar;
            reader.setControls(XlsxReader.cellControls);
        }

        @Override
        void endElement(XlsxReader reader, String name) {
            ElementCell cell = reader.currentPos().cell;

            // share identical cell properties.
            Integer index = new Integer(cell.getProps().hashCode());
            Object copy = reader.cellPropsCache.get(index);
            if (copy == null)
                reader.cellPropsCache.put(index, cell.getProps());
            else
                cell.setProps((ElementCellProps) copy);

            if (reader.currentPos().cell.getCellType() == 2) {
                String formula = cell.getFormula();
                if (formula != null && formula.length() > 0) {
                    if (formula.toLowerCase().indexOf("autotag") == -1)
                        reader.currentPos().para.getProps().getAlignment().setValue('r');
                }
            }

            // Restores the position pushed in onStart, so later rows and cells go back to the
            // enclosing table.
            reader.popPos();

            reader.currentPos().cell = null;
        }
    }
}
