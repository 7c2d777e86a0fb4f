/*
 * Reads the parts of an xlsx package into the document model, one SAX element at a time. Each
 * element is handled by a small XlsxControl subclass whose onStart, handleText and endElement
 * callbacks get this reader as their shared state. A control whose element has children passes a
 * static control map to pushControls, setControls or addCell. Worksheet cells are built into an
 * ElementTable through a stack of positions (pushPos, popPos, currentPos) holding the current
 * table, row, cell, paragraph and character runs. Several handlers depend on data read before
 * them: cell formats, fonts, dxf styles and shared strings are looked up by index, and merges,
 * breaks and hyperlinks work on rows that sheetData has already built. Drawing anchors are
 * collected in the drawings list until a worksheet's drawing element places them, and markup not
 * turned into model elements is kept as raw XML captured through the SAX handler.
 */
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
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.XmlCapture;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.ChartTagBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtils;
import net.evsavo.xmlreport.TextMeasurer;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IntProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.CellProtectionProperty;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.XlsNumberFormat;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.BaseReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

/**
 * Reads the Excel Open XML (xlsx) format.
 */
public class XlsxReader extends FormatReader {
    /**
     * Cell props objects shared between cells, keyed by ElementCellProps.hashCode().
     * cControl.endElement fills it, so cells whose props hash alike end up holding the first
     * object stored under that hash. An in-place edit to one such cell's props would reach every
     * cell sharing the object, which is why mergeCellControl builds a new ElementCellProps from
     * the old one before changing it.
     */
    private Map cellPropsCache = new HashMap();
    /**
     * The si index of a shared formula whose defining cell has not been stored yet, or -1.
     * fControl.onStart sets it. While it is set, handleText saves the formula text together with
     * the cell location under that index. endElement sets it back to -1 so that the next f element
     * is not taken as a definition.
     */
    private int sharedFormulaIndex = -1;
    private String pendingText = "";

    /**
     * Control maps such as rowControls, cellControls and sheetDataControls are handed to
     * pushControls or setControls by the control of the enclosing element when that element opens.
     */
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
     * Shared formula definitions keyed by their si index. Each holds the defining cell's location
     * and formula text, and fControl uses it to rebuild the formulas of later cells in the same
     * group.
     */
    private Map sharedFormulas;
    private FontAttributes fontAttributes;
    private static Map richTextRunControls;
    private int endIndex = -1;

    private static Map tableStyleControls;
    private static Map sheetViewsControls;
    private static Map fontControls;
    private Document document;
    /**
     * The chart that excel_chartControl built for the anchor being read. At their end the anchor
     * controls test it to store the chart instead of the picture. They set it back to null when
     * nesting is 0.
     */
    private ElementChartNative chart;
    private static Map runPropertiesControls;
    /**
     * The style being built for the current tableStyle element. excel_tableStyleControl creates it
     * at the start and, at the end, adds it to the header with the TableStyles gathered meanwhile.
     */
    private ParaStyle paraStyle;

    private boolean active;
    private ArrayList pendingItems;
    private static Map dxfControls;
    private static Map pictureControls;
    private static Map cellFormatControls;

    /**
     * Zero-based column (x) and row (y) of the cell being read, parsed from its r attribute by
     * cControl. fControl uses it to record and shift shared formulas, and the warnings include it.
     */
    private PointInt cellLocation;
    private static Map mergeCellsControls;
    /**
     * Captures the raw XML of an element between startFragment and either endFragment or
     * discardFragment. Anchors, alternate content, embedded objects and workbook protection use it
     * to keep their markup as text.
     */
    private XmlSaxHandler saxHandler;
    private TableStyles tableStyles;
    private int total = 0;
    /**
     * Shared-string bodies, one ElementList per string. vControl reads them with the zero-based
     * index found in a string cell's v element.
     */
    private ArrayList sharedStrings;

    public Relationship relationship;
    /**
     * Differential formats in the order their dxf elements were read, so a dxfId of n in a
     * tableStyleElement picks entry n.
     */
    public ArrayList dxfStyles;
    /**
     * The differential format being read. While it is non-null, excel_alignmentControl and
     * excel_numFmtControl write into it instead of into the workbook's cell formats.
     */
    public TableStyle tableStyle;

    /**
     * Location and formula text of the cell that defines a shared formula, as stored in
     * sharedFormulas.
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
     * Base class of the element handlers. Each callback does nothing unless a subclass overrides
     * it, and each receives the reader, so the subclasses keep their parse state on the reader;
     * vControl's text buffer is the one exception.
     */
    private static class XlsxControl {
        /**
         * Called when the element opens, with its attributes.
         */
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) throws WordMLException, TinyException {}

        /**
         * Called with the element's text. Handlers such as fControl and definedNameControl append
         * to what they already hold, so text that arrives in several calls still ends up whole.
         */
        void handleText(XlsxReader reader, String name, String value) throws WordMLException {}

        void endElement(XlsxReader reader, String name) throws TinyException, WordMLException {}

        void onText(final XlsxReader d, final String name, final String text) throws WordMLException {}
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
    /**
     * Line number reported in the WordMLException raised when an embedded object's captured
     * fragment cannot be ended.
     */
    private int lineNumber;
    /**
     * Option bits. Bit 1 makes the text of the first column of a sheet named WR_DATA become the
     * header's auto-tag data.
     */
    protected int options;
    /**
     * Package reader that endEmbeddedObject and excel_hyperlinkControl use to resolve relationship
     * ids and read part contents.
     */
    OpcPackageReader context;
    /**
     * The r:id from an objectPr element. endEmbeddedObject uses it to find the embedded binary
     * part under xl/embeddings/.
     */
    private String objectRelId;
    /**
     * Relationship id of an embedded object's preview image, resolved under xl/media/ by
     * endEmbeddedObject.
     */
    private String imageRelId;
    private ElementObject embeddedObject;
    private float widthScale = 111.5F;
    /**
     * Factor that cControl multiplies, together with 3, by an xf indent level. With this value,
     * indent 1 gives (int)(1 * 49.72 * 3) = 149.
     */
    private float indentScale = 49.72F;

    /**
     * Completes the embedded object being read. It copies both relationship ids onto the element,
     * and decides whether to keep the captured XML. If kept, it stores the object's binary part in
     * the header's embed list and the preview image through addImage, then adds the element to the
     * list that getDrawingTarget picks for the current drawing. Indexes returned by addEmbed and
     * addImage link the element to those stored entries.
     */
    private static void endEmbeddedObject(XlsxReader me) throws WordMLException {
        try {
            me.prepareDrawing(me.drawing);
            me.embeddedObject.set_rIdObject(me.objectRelId);
            me.embeddedObject.set_rId(me.imageRelId);
            me.embeddedObject.setLegit(true);

            String xml = null;
            try {
                // The captured XML is kept only when both relationship ids are known and the
                // object's width is not zero. Otherwise the fragment is discarded and the method
                // returns; the finally block still clears the object state.
                if (!(me.objectRelId == null || me.imageRelId == null || me.embeddedObject.getWidth().getValue() == 0))
                    xml = me.saxHandler.endFragment();
                else {
                    me.saxHandler.discardFragment();
                    return;
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, me.getLocation(), me.lineNumber);
            } ;

            // The object's relationship target is joined under xl/embeddings/, and its bytes are
            // added to the header's embed list together with the relationship.
            Relationship rels = me.context.getRelationship((Object) me.objectRelId);
            String path = net.evsavo.util.FileUtils.joinPath("xl/embeddings/", rels.getTarget());
            byte[] contents = me.context.getPartContents(path);
            Checks.trap();
            int index = me.document.getHeader().addEmbed(path, contents, rels);
            me.embeddedObject.setEmbedIndex(index);

            // The element is named after the image file. A preview target ending in image1.emf
            // gives the name image1.emf, because File.getName keeps only the last path segment.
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
     * Appends rows to the current table until it holds the given number of rows. rowControl calls
     * it with r - 1, so gaps left by rows missing from the file are filled before the new row is
     * added.
     */
    private void padRows(int row) {
        while (currentPos().table.getNumRows() < row) {
            currentPos().row = new ElementRow();
            // A padded row stores the sheet's default height negated, the same sign that
            // rowControl uses for custom row heights.
            currentPos().row.getProps().getHeight().setValueNoDirty(-worksheet.getHeight().getValue());
            currentPos().table.addRow(currentPos().row);
        }
    }

    /**
     * For each row of the current table, adds empty cells until the row covers col columns. It
     * leaves currentPos().row pointing at the last row.
     */
    private void padCells(int col) {
        // Pad every row with empty cells up to the column.
        for (int row = 0; row < currentPos().table.getNumRows(); row++) {
            currentPos().row = currentPos().table.getRow(row);
            // Add any cells that were skipped.
            int nCellsToAdd = col;
            // Columns already covered are counted through each cell's horizontal merge count. A
            // row whose cells span 1 and 2 columns, padded to col 5, gets 2 new cells.
            for (int nCell = 0; nCell < currentPos().row.getNumCells(); nCell++)
                nCellsToAdd -= currentPos().row.getCell(nCell).getNumHorzMerge();

            while (nCellsToAdd-- > 0)
                addEmptyCell();
        }
    }

    /**
     * Copies the font of a cell format onto a character run. The format index gives a font index,
     * and that workbook font supplies the size for two regions, the name for all font slots and
     * the color when one is set.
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
     * Gives a new cell the reader's defaults and appends it to currentPos().row, which must
     * already be set. The width comes from the worksheet column at the index the cell will take,
     * counted with getTrueNumCells. When no column width was read for that index, the width is 63
     * * 16 + 49 = 1057.
     */
    private ElementCell initCell(ElementCell cell) {
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        cell.getProps().getWrapText().setValueNoDirty(false);

        int nCellsToAdd = currentPos().row.getTrueNumCells();
        if (nCellsToAdd < worksheet.getNumCols())
            cell.getProps().getWidth().getWidth().setValue(worksheet.getCol(nCellsToAdd).getWidth());
        else
            cell.getProps().getWidth().getWidth().setValue(63 * 16 + 49);
        // cControl tests for the '*' alignment. While it remains, the cell's paragraph is aligned
        // right for numeric cells and left for other non-formula cells.
        cell.getProps().getAlignment().setValueNoDirty('*');
        cell.getProps().getVerticalAlignment().setValueNoDirty('b');
        currentPos().row.addCell(cell);
        return cell;
    }

    /**
     * Returns null instead of failing when the current body is empty.
     */
    private Element lastBodyElement() {
        if (currentPos().bodyBuilder.size() == 0)
            return null;
        return currentPos().bodyBuilder.getLast();
    }

    /**
     * Builds FontAttributes for a font name and returns the result of the header's addImportFont
     * for it. A few known names get their own family, pitch and charset. Any other name gets the
     * same family and pitch as Arial, and charset stays 0 except for Symbol and MS Mincho.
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

        return reader.document.getHeader().addImportFont(fa);
    }

    /**
     * Turns the text of a cell's v element into the cell's value, according to the type cControl
     * set from the cell's t attribute.
     */
    private static class vControl extends XlsxControl
    {
        private StringBuffer buffer;

        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) throws WordMLException, TinyException {
            // The control object lives longer than one element, so its buffer is reused and
            // emptied at each start rather than allocated again.
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void handleText(XlsxReader reader, String name, String value)
                throws WordMLException {
            // Text may arrive in several calls, so it is collected here and converted only in
            // endElement.
            buffer.append(value);
        }

        @Override
        void endElement(XlsxReader reader, String name) throws TinyException, WordMLException {
            // Formula cells (type 2) match none of the cases, so the cached result in their v
            // element is not stored. Boolean (type 3) and error (type 4) cells store no value here
            // either.
            switch (reader.currentPos().cell.getCellType()) {
                case 0:     // string
                    try {
                        // cell value is index into string table (zero based);
                        int stringIndex = Integer.parseInt(buffer.toString());
                        // The index selects an entry of sharedStrings. A non-numeric index, an
                        // index past the end or a missing list all end in the catch and leave the
                        // cell empty.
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
                    // Text without a '.' is tried as a Long first, so whole numbers keep an
                    // integral type. "42" gives Long 42 and "3.5" gives Double 3.5. "1E3" fails
                    // Long.valueOf and becomes Double 1000.0.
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
                        // Text that parses as neither number, such as "abc", turns the cell into
                        // type 0 and keeps the raw text as its value.
                        reader.currentPos().cell.setCellType(0);
                        reader.currentPos().cell.setValue(text);
                    }
                    break;

                case 3:    // boolean
                case 4:  // error
                    Checks.trap();
            }
        }
    }

    /**
     * Handles an inline string: its children go to inlineStringControls, and the current position
     * is marked as holding text.
     */
    private static class isControl extends XlsxControl {
        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) {
            reader.setControls(inlineStringControls);
            reader.currentPos().hasText = true;
        }
    }

    /**
     * Reads a cell's f element, marks the cell as type 2 and handles shared and array formulas
     * from the element's attributes.
     */
    private static class fControl extends XlsxControl {
        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) throws WordMLException {
            reader.currentPos().cell.setCellType(2);
            boolean fTabsParsed = false;

            // See if it is a shared formula; if so take the formula it is based on
            // and shift its references by the row/col difference.
            String sTabs = attr.getValue("si");
            // A shared formula carries si. The first cell of a group, whose definition is not yet
            // stored, records its text in handleText. Later cells rebuild their formula by
            // shifting the stored one by their offset from the defining cell.
            if (sTabs != null && sTabs.length() > 0) {
                String tabsType = attr.getValue("t");
                if (tabsType != null && tabsType.equals("shared")) {
                    fTabsParsed = true;
                    Integer iTabs = Integer.valueOf(sTabs);
                    PointFormula target = (PointFormula) reader.sharedFormulas.get(iTabs);
                    if (target == null)
                        reader.sharedFormulaIndex = iTabs.intValue();
                    else {
                        // Example: "A1+C1" stored for B2 (x 1, y 1) and met again at B5 (x 1, y 4)
                        // gives dx 0 and dy 3, which yields "A4+C4". Item type 1 is copied
                        // unchanged, type 2 is a single reference moved by both offsets, and type
                        // 3 is a range with both corners moved. Items of any other type are left
                        // out of the rebuilt text.
                        SheetCalculator.FormulaItem[] formData = SheetCalculator.FormulaItem.parse(target.formula);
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

            // An array formula keeps its range when ref spans several cells, such as "A1:A3". A
            // single-cell ref leaves the cell without a range.
            String arrayTabs = attr.getValue("t");
            if (arrayTabs != null && arrayTabs.equals("array")) {
                String sRef = attr.getValue("ref");
                if (sRef != null && sRef.indexOf(':') != -1) {
                    fTabsParsed = true;
                    CellReferences.Range range = new CellReferences.Range(sRef);
                    reader.currentPos().cell.setRange(range);
                }
            }

            // A warning is logged for any non-empty t not handled above. This includes a shared
            // type without si and an array with a single-cell ref.
            if (!fTabsParsed && (sTabs = attr.getValue("t")) != null && sTabs.length() > 0)
                XlsxReader.log.warn("cell [" + reader.cellLocation.x + ":" + reader.cellLocation.y + "] formula is unsupported type " + sTabs);
        }

        @Override
        void handleText(XlsxReader reader, String name, String value) throws WordMLException {
            // Each chunk is appended to the formula the cell already holds. For a cell rebuilt
            // from a shared definition, any text in its own f element follows the rebuilt formula.
            if (reader.currentPos().cell.getFormula() != null)
                value = reader.currentPos().cell.getFormula() + value;
            reader.currentPos().cell.setFormula(value);

            // While a definition is being recorded, every chunk replaces the stored entry. The
            // entry therefore ends up holding the whole accumulated formula with this cell's
            // location.
            if ((reader.sharedFormulaIndex) != -1)
                reader.sharedFormulas.put(new Integer(reader.sharedFormulaIndex), new PointFormula(new PointInt(reader.cellLocation), value));
        }

        @Override
        void endElement(XlsxReader reader, String name) throws TinyException, WordMLException {
            // Cleared here so that a later shared cell with no text of its own does not overwrite
            // this group's definition.
            reader.sharedFormulaIndex = (-1);

            String formula = reader.currentPos().cell.getFormula();
            if (formula == null)
                return;
            // Example: "[1]!autotag(A1)" gives nStart 0, nEnd 2 and nAutotag 4, so the formula
            // becomes "autotag(A1)". "X+[1]!autotag(B2)" becomes "X+autotag(B2)". This search is
            // case-sensitive, unlike the test in cControl.endElement.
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

    /**
     * Opens a c element and prepares the cell it names. It finds or creates the cell for its r
     * reference, pushes a position for it, copies in the properties of the cell's format and sets
     * the cell type from t. It then builds the paragraph and character runs that the value,
     * formula and inline-string controls write into.
     */
    private static class cControl extends XlsxControl
    {
        @Override
        void onStart(XlsxReader reader, String name, OfficeMLReader.OfficeMLAttributes attr) {
            // Cells are filled in up to the referenced column. For r "D3" (x 3) on a row holding
            // one cell, two empty cells are added and the new cell is appended at index 3. A
            // reference to an index that already exists reuses that cell. The count uses
            // getNumCells, and merges are applied later by mergeCellControl.
            reader.cellLocation = CellReferences.Cell.parseCell(attr.getValue("r")).toPoint();
            while (reader.cellLocation.x > reader.currentPos().row.getNumCells())
                reader.addEmptyCell();
            if (reader.cellLocation.x == reader.currentPos().row.getNumCells())
                reader.appendCell();
            ElementCell cBuilder = reader.currentPos().row.getCell(reader.cellLocation.x);
            // The pushed position keeps the cell, body and state set below local to this element;
            // endElement pops it.
            reader.pushPos(reader.currentPos());
            reader.currentPos().cell = cBuilder;
            reader.currentPos().bodyBuilder = cBuilder.getBody();
            reader.currentPos().state = 5;

            XlsCellFormat cf = null;
            // s is an index into the workbook's cell formats from the styles part, so those
            // formats must be loaded before the sheet data is read.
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

            // Mapping of t: absent or "n" gives 1 (numeric, as parsed by vControl). "b" gives 3,
            // "e" gives 4, and "inlineStr" and "s" give 0. "str" gives 2, the type fControl also
            // sets. Any other value leaves the type unchanged and is logged.
            String cellType = attr.getValue("t");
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
            // The paragraph takes the cell's alignment when the format set one. Otherwise numeric
            // cells go right, text, boolean and error cells go left, and formula cells wait for
            // endElement.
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
                // With indentScale 49.72, indent 2 gives (int)(2 * 49.72 * 3) = 298 for both the
                // first-line and left indents. Indent 0, or no format, leaves both indents unset.
                int nIndent = (int) (cf.getAlignment().getIndent().getValue() * reader.indentScale * 3);
                if (nIndent > 0) {
                    xpara.getProps().getIndent().getFirst().setValue(nIndent);
                    xpara.getProps().getIndent().getLeft().setValue(nIndent);
                }
            }
            reader.currentPos().cell.addBody(xpara);

            // startChar first gets the font of the cell's style through applyCellFont, then the
            // format font's own flags. currentChar starts as a copy of startChar and is the run
            // placed in the paragraph, and lastChar points at it too.
            reader.currentPos().startChar = new ElementChar(xpara);
            reader.applyCellFont(reader.currentPos().startChar, cBuilder.getProps().getCellStyle().getValue());
            if (cf != null) {
                // Only attributes reported as set are applied. A format font without bold leaves
                // startChar's bold as applyCellFont set it.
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
            // The element's children, such as v, f and is, are handled by cellControls.
            reader.setControls(XlsxReader.cellControls);
        }

        /**
         * Closes the cell. It merges the cell's props into the shared cache, right-aligns formula
         * results and pops the cell's position.
         */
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

            // Formula cells are right-aligned here unless the formula mentions autotag in any
            // letter case. Cells of other types got their alignment when the cell opened.
            if (reader.currentPos().cell.getCellType() == 2) {
                String formula = cell.getFormula();
                if (formula != null && formula.length() > 0) {
                    if (formula.toLowerCase().indexOf("autotag") == -1)
                        reader.currentPos().para.getProps().getAlignment().setValue('r');
                }
            }

            // After popPos, the cell of the now-current position is cleared so later rows do not
            // write into this cell.
            reader.popPos();

            reader.currentPos().cell = null;
        }
    }

    private static Map rootControls;
    private static Map valueControls;
    private static Map formulaControls;
    private static Map richTextControls;
    private static Map runControls;
    private static Map runPropsControls;
    private static Map chartControls;
    private static Map headerFooterControls;
    private static Map sheetViewControls;
    private static Map sheetPrControls;
    private static Map dataValidationsControls;
    private static Map printOptionsControls;
    private static Map rowBreaksControls;
    private static Map colBreaksControls;
    private static Map oleObjectsControls;
    private static Map alternateContentControls;
    private static Map choiceControls;
    private static Map objectPrControls;
    public ArrayList items;
    private XmlCapture xmlCapture;
    private Map cache = new HashMap<>();
    private ElementTable sheet;
    private ArrayList drawings;
    private Map targets;
    private boolean handled;
    private ArrayList colBreaks;
    private int tableLevel = 0;
    private ElementBlock block;
    private Map valueMap;
    private int position;
    OpcPackageReader archive;
    /** When doing an instance/inline ole object or object declaration, this is used to then find the BIN document. */
    private String oleRelId;
    private float defaultWidth = 111.5F;
    private float charWidth = 49.72F;
    private static TextMeasurer measurer = new TextMeasurer(0);
    private boolean firstPass = true;
    private static Map conditionalFormattingControls;
    private static int count;
    /** Portrait paper widths in twips, indexed by paperSize - 1. */
    private static final int[] portraitWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    /** Portrait paper heights in twips, indexed by paperSize - 1. */
    private static final int[] portraitHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};
    /**
     * One anchor read from a drawing part, kept until a worksheet's drawing element places it.
     * fileName names the part it came from, from and to hold the start and end column and row, and
     * extent holds the offsets inside the end cell in twips. The anchor controls may replace pict
     * with a chart element.
     */
    private static class ExcelDrawing {
        public String fileName;
        public ElementPict pict = new ElementPict();
        public PointInt from;
        public PointInt to;
        public PointInt extent;
        ElementDrawing shape;

        public ExcelDrawing() {
            // Both positions are made relative to the same base and the left and right padding are
            // zeroed before any anchor data is read.
            pict.getPositionHorizontalRelative().setValue((byte) 2);
            pict.getPositionVerticalRelative().setValue((byte) 2);
            pict.getPadding().getLeft().setValue(0);
            pict.getPadding().getRight().setValue(0);
            from = new PointInt(0, 0);
            to = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            shape = null;
        }
    }
    /** The 'row' element. */
    private static class rowControl extends XlsxControl {
        private rowControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            // r is 1-based. padRows(r - 1) first fills any skipped rows, so the new row lands at
            // index r - 1. For example, r "5" read after row 2 adds two blank rows before it.
            d.padRows(Integer.parseInt(attribs.getValue("r")) - 1);
            d.currentPos().row = new ElementRow();
            d.currentPos().table.addRow(d.currentPos().row);
            final String ht = attribs.getValue("ht");
            int height;
            if (ht != null && ht.length() > 0) {
                // ht is in points and is multiplied by 20, so "15" gives 300. Without ht, the
                // worksheet default height set by sheetFormatPr is used.
                height = (int) (Float.parseFloat(ht) * 20.0F);
            } else {
                height = d.worksheet.getHeight().getValue();
            }
            final String customHeight = attribs.getValue("customHeight");
            if (customHeight != null && customHeight.equals("1")) {
                // custom heights are stored negated
                d.currentPos().row.getProps().getHeight().setValue(-height);
            } else {
                d.currentPos().row.getProps().getHeight().setValueNoDirty(height);
            }
            // A row style is taken only when customFormat is "1" or "on" and s is present and not
            // empty.
            final String customFormat = attribs.getValue("customFormat");
            if (customFormat != null && (customFormat.equals("1") || customFormat.equals("on"))) {
                final String style = attribs.getValue("s");
                if (style != null && style.length() > 0) {
                    int styleIndex = Integer.parseInt(style);
                    d.currentPos().row.getProps().getRowStyle().setValue(styleIndex);
                }
            }
            final String hidden = attribs.getValue("hidden");
            if (hidden != null && hidden.length() > 0) {
                d.currentPos().row.setHidden(XlsxReader.parseBoolean(hidden));
            }
            d.pushControls(XlsxReader.rowControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) {
            // Clears the row so that cells outside any row element cannot attach to this one.
            d.currentPos().row = null;
        }
    }
    /** The 'sheetData' element holds the rows of the worksheet. */
    private static class excel_sheetDataControl extends XlsxControl {
        private excel_sheetDataControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            // A new position holds the sheet's table. tableLevel counts nesting, and the sheet
            // field lets later merge, break and hyperlink controls reach this table. charWidth is
            // refreshed from the workbook before any cells are read.
            d.pushPos(d.currentPos());
            d.currentPos().table = new ElementTable();
            d.currentPos().tableProps = d.currentPos().table.getProps();
            d.currentPos().list = new ArrayList<>();
            d.currentPos().table.setLevel(d.tableLevel + 1);
            d.sheet = d.currentPos().table;
            d.pushControls(XlsxReader.sheetDataControls);
            d.tableLevel++;
            d.charWidth = XlsxReader.getCharWidth(d.getDocument().getHeader().getWorkbook());
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            ElementTable table = d.currentPos().table;
            // the text of the first column of a WR_DATA sheet becomes the auto-tag data
            if (d.worksheet.getName().equals("WR_DATA") && (d.options & 1) != 0) {
                // Example: rows whose first cells hold "a" and "b" give "ab". Rows without cells
                // are skipped, and no separator is inserted between rows.
                StringBuffer buffer = new StringBuffer();
                for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++) {
                    if (table.getRow(rowIndex).getNumCells() == 0)
                        continue;
                    Iterator iterator = table.getRow(rowIndex).getCell(0).iterator();
                    while (iterator.hasNext()) {
                        Element element = (Element) iterator.next();
                        if (element instanceof ElementText) {
                            buffer.append(((ElementText) element).getText());
                        }
                    }
                }
                if (buffer.length() > 0) {
                    d.document.getHeader().setAutoTagData(buffer.toString());
                }
            }
            // After popPos the finished table goes into the enclosing position's elements.
            d.popPos();
            d.currentPos().elements.add(table);
            d.tableLevel--;
            // Only the outermost table is tidied. Trailing rows without cells are dropped, the
            // column count is set to the widest row, and each row is padded to that width. With
            // rows of 2, 4 and 0 cells, the last row is removed and the first gains 2 empty cells.
            if (d.tableLevel == 0) {
                for (int rowIndex = table.getNumRows() - 1; rowIndex >= 0 && table.getRow(rowIndex).getNumCells() <= 0; rowIndex--) {
                    table.deleteRows(rowIndex, 1);
                }
                int maxCells = 0;
                for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++) {
                    maxCells = Math.max(maxCells, table.getRow(rowIndex).getNumCells());
                }
                d.worksheet.setNumColumns(maxCells);
                // pad every row to the widest row
                for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++) {
                    // addEmptyCell appends to currentPos().row, so each row is made current in
                    // turn, and the enclosing position keeps the last row afterwards.
                    d.currentPos().row = table.getRow(rowIndex);
                    while (d.currentPos().row.getNumCells() < maxCells) {
                        d.addEmptyCell();
                    }
                }
            }
        }
    }
    private static class oleObject_anchorControl extends XlsxControl {
        private oleObject_anchorControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.pushControls(XlsxReader.anchorControls);
        }
    }
    /**
     * Keeps the r:id that endEmbeddedObject resolves to the embedded binary part.
     */
    private static class objectPrControl extends XlsxControl {
        private objectPrControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.objectRelId = attribs.getValue("r:id");
            d.pushControls(XlsxReader.objectPrControls);
        }
    }
    /**
     * Keeps the r:id of the object element in oleRelId.
     */
    private static class oleObjectControl extends XlsxControl {
        private oleObjectControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.oleRelId = attribs.getValue("r:id");
            d.pushControls(XlsxReader.oleObjectControls);
        }
    }
    private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
        private oleObjects_AlternateContent_ChoiceControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.pushControls(XlsxReader.choiceControls);
        }
    }
    /**
     * Brackets its content between beginOleObject at the start and endOleObject at the end.
     */
    private static class oleObjects_AlternateContentControl extends XlsxControl {
        private oleObjects_AlternateContentControl() {
            super();
        }

        @Override
        public void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException {
            XlsxReader.beginOleObject(d);
            d.pushControls(XlsxReader.alternateContentControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            XlsxReader.endOleObject(d);
        }
    }
    /**
     * Like the alternate-content form, this brackets the element between beginOleObject and
     * endOleObject, and also records its r:id in oleRelId.
     */
    private static class oleObject2007Control extends XlsxControl {
        private oleObject2007Control() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            XlsxReader.beginOleObject(d);
            d.oleRelId = attribs.getValue("r:id");
            d.pushControls(XlsxReader.oleObjectControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            XlsxReader.endOleObject(d);
        }
    }
    /** The 'sheetProtection' element is captured as a whole and stored on the worksheet. */
    private static class sheetProtectionControl extends XlsxControl {
        private sheetProtectionControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException {
            try {
                // An IOException from the capture becomes a WordMLException carrying the part path
                // and position.
                d.xmlCapture.start();
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, d.getPath(), d.position);
            }
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            try {
                d.worksheet.getSheetProtection().setValue(d.xmlCapture.finish());
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, d.getPath(), d.position);
            }
        }
    }
    /** The 'protectedRanges' tag contains a list of protected ranges. */
    private static class protectedRangesControl extends XlsxControl {
        private protectedRangesControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            Checks.trap();
        }
    }
    private static class oleObjectsControl extends XlsxControl {
        private oleObjectsControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.pushControls(XlsxReader.oleObjectsControls);
        }
    }
    /** The 'drawing' element places the drawings of the referenced drawing part. */
    private static class excel_drawingControl extends XlsxControl {
        private excel_drawingControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws TinyException {
            final String id = attribs.getValue("r:id");
            // The relationship target is joined under xl/worksheet/, and its file name is compared
            // with each collected drawing's fileName. Drawings from other parts are skipped.
            final String path = FileUtils.joinPath("xl/worksheet/", d.archive.getRelationship((Object) id).getTarget());
            for (ExcelDrawing drawing : (ArrayList<ExcelDrawing>) d.drawings) {
                if (!drawing.fileName.equals(FileUtils.getFileName(path))) {
                    Checks.trap();
                    continue;
                }
                d.prepareDrawing(drawing);
                ElementList container = d.getDrawingContainer(drawing);
                // A shape is added as it is. A chart gets a ChartTag built from its XML and size,
                // the markup of its own anchor and a registration in the header, and then its
                // element is added like a picture.
                if (drawing.shape != null) {
                    container.add(drawing.shape);
                    continue;
                }
                if (drawing.pict instanceof ElementChartNative) {
                    ElementChartNative chart = (ElementChartNative) drawing.pict;
                    Object o = null;
                    ChartTag tag;
                    try {
                        // Tag and chart-building failures become RuntimeException with the
                        // original cause.
                        tag = (ChartTag) BaseTag.factory("<wr:chart/>", 0, true);
                    } catch (TagException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    try {
                        ChartTag chartTag = ChartTagBuilder.build(d.document.getHeader(), tag, chart.getChartXmlString());
                        chartTag.getAttributes().put("width", Integer.toString(chart.getWidth().getValue()));
                        chartTag.getAttributes().put("height", Integer.toString(chart.getHeight().getValue()));
                    } catch (TagException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (TinyException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    // For a chart with rId "rId3", the query selects the child of xdr:wsDr that
                    // contains a c:chart whose r:id is "rId3", and that node's XML is stored on
                    // the chart. A missing or empty drawing part skips this step.
                    byte[] bytes = d.archive.getBytes(path);
                    if (bytes != null && bytes.length > 0) {
                        XmlDocument xml;
                        try {
                            String text = new String(bytes, "UTF8");
                            xml = XmlDocument.parse(new ByteArrayInputStream(text.getBytes("UTF8")));
                        } catch (Exception e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        HashMap namespaces = new HashMap<>();
                        namespaces.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                        namespaces.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                        namespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                        chart.setXlsxAnchorXmlString(((XmlNode) xml.selectNode(namespaces,
                                "/xdr:wsDr/*[.//c:chart/@r:id='" + chart.get_rId() + "']")).getXml());
                    }
                    d.document.getHeader().addXlsxNativeChart(chart);
                }
                container.add(drawing.pict);
            }
        }
    }
    /** The 'brk' tag of 'colBreaks' defines the vertical page break before the given column. */
    private static class col_brkControl extends XlsxControl {
        private col_brkControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String id = attribs.getValue("id");
            // id is 1-based and is stored 0-based, so id "5" adds 4.
            d.colBreaks.add(new Integer(Integer.parseInt(id) - 1));
        }
    }
    /** The 'colBreaks' tag contains the vertical page breaks on the worksheet. */
    private static class excel_colBreaksControl extends XlsxControl {
        private excel_colBreaksControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            // A new list is started for each colBreaks element and handed to d.sheet's properties
            // at the end. d.sheet must already be set by sheetData.
            d.colBreaks = new ArrayList<>();
            d.pushControls(XlsxReader.colBreaksControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            d.sheet.getProps().setCellBreaks(d.colBreaks);
        }
    }
    /** The 'brk' tag of 'rowBreaks' defines a page break after the given row. */
    private static class row_brkControl extends XlsxControl {
        private row_brkControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String id = attribs.getValue("id");
            // The row is looked up 0-based in d.sheet, so it must already exist; id "10" marks the
            // row at index 9.
            d.sheet.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
        }
    }
    private static class excel_rowBreaksControl extends XlsxControl {
        private excel_rowBreaksControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.pushControls(XlsxReader.rowBreaksControls);
        }
    }
    /** The 'pageSetup' element holds the paper and print settings of the worksheet. */
    private static class excel_pageSetupControl extends XlsxControl {
        private excel_pageSetupControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String orientation = attribs.getValue("orientation");
            // Landscape sets the width and height of paper size 1 swapped. A paperSize attribute
            // read below then replaces them, and it reads the landscape flag set here.
            if (orientation != null && orientation.equals("landscape")) {
                d.worksheet.getLandscape().setValue(true);
                d.worksheet.getPaperWidth().setValue(15840);
                d.worksheet.getPaperHeight().setValue(12240);
            }
            final String pageOrder = attribs.getValue("pageOrder");
            if (pageOrder != null) {
                d.worksheet.getDownThenOver().setValue(pageOrder.equals("downThenOver"));
            }
            final String fitToWidth = attribs.getValue("fitToWidth");
            if (fitToWidth != null) {
                d.worksheet.getFitToWidth().setValue(Integer.parseInt(fitToWidth));
            }
            final String fitToHeight = attribs.getValue("fitToHeight");
            if (fitToHeight != null) {
                d.worksheet.getFitToHeight().setValue(Integer.parseInt(fitToHeight));
            }
            final String scale = attribs.getValue("scale");
            if (scale != null) {
                d.worksheet.getScale().setValue(Integer.parseInt(scale));
            }
            final String paperSize = attribs.getValue("paperSize");
            if (paperSize != null && paperSize.length() > 0) {
                int sizeIndex = Integer.parseInt(paperSize);
                // paperSize values 1 to 10 index the portrait tables, with the two values swapped
                // for landscape. "9" gives 11906 by 16838 in portrait and 16838 by 11906 in
                // landscape. Any other value keeps the size set before it.
                if (1 <= sizeIndex && sizeIndex <= XlsxReader.portraitHeights.length) {
                    if (!d.worksheet.getLandscape().getValue()) {
                        d.worksheet.getPaperWidth().setValue(XlsxReader.portraitWidths[sizeIndex - 1]);
                        d.worksheet.getPaperHeight().setValue(XlsxReader.portraitHeights[sizeIndex - 1]);
                    } else {
                        d.worksheet.getPaperWidth().setValue(XlsxReader.portraitHeights[sizeIndex - 1]);
                        d.worksheet.getPaperHeight().setValue(XlsxReader.portraitWidths[sizeIndex - 1]);
                    }
                } else {
                    Checks.trap();
                }
            }
        }
    }
    /** The 'pageMargins' element; margins are given in inches and stored in twips. */
    private static class excel_pageMarginsControl extends XlsxControl {
        private excel_pageMarginsControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String left = attribs.getValue("left");
            if (left != null && left.length() > 0) {
                // Inches are multiplied by 1440 and 0.5 is added before truncation; "0.75" gives
                // 1080.5, stored as 1080.
                d.worksheet.getMarginLeft().setValue((int) (Float.parseFloat(left) * 1440.0F + 0.5));
            }
            final String top = attribs.getValue("top");
            if (top != null && top.length() > 0) {
                d.worksheet.getMarginTop().setValue((int) (Float.parseFloat(top) * 1440.0F + 0.5));
            }
            final String right = attribs.getValue("right");
            if (right != null && right.length() > 0) {
                d.worksheet.getMarginRight().setValue((int) (Float.parseFloat(right) * 1440.0F + 0.5));
            }
            final String bottom = attribs.getValue("bottom");
            if (bottom != null && bottom.length() > 0) {
                d.worksheet.getMarginBottom().setValue((int) (Float.parseFloat(bottom) * 1440.0F + 0.5));
            }
            final String header = attribs.getValue("header");
            if (header != null && header.length() > 0) {
                d.worksheet.getMarginHeader().setValue((int) (Float.parseFloat(header) * 1440.0F + 0.5));
            }
            final String footer = attribs.getValue("footer");
            if (footer != null && footer.length() > 0) {
                d.worksheet.getMarginFooter().setValue((int) (Float.parseFloat(footer) * 1440.0F + 0.5));
            }
        }
    }
    /** The 'mergeCell' element merges the cells of the given range. */
    private static class mergeCellControl extends XlsxControl {
        private mergeCellControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            // Both corners must be whole cell references. The range is first merged across, row by
            // row, and then down.
            CellReferences.Cell[] cells = CellReferences.Range.parse(attribs.getValue("ref"));
            AssertException._assert(!cells[0].isPartial() && !cells[1].isPartial());
            PointInt start = cells[0].getPoint();
            PointInt end = cells[1].getPoint();
            // colSpan counts the extra columns, so B2:D2 gives 3 - 1 = 2.
            int colSpan = end.x - start.x;
            if (colSpan > 0) {
                for (int y = start.y; y <= end.y; y++) {
                    ElementRow row = d.sheet.getRow(y);
                    int column = 0;
                    int cellIndex = 0;
                    // find the cell that covers the start column
                    while (column < start.x) {
                        column += row.getCell(cellIndex).getNumHorzMerge();
                        cellIndex++;
                    }
                    ElementCell cell = row.getCell(cellIndex);
                    // The props are replaced by a copy before any change, because
                    // cControl.endElement may have shared one props object among cells that hash
                    // alike.
                    cell.setProps(new ElementCellProps(cell.getProps()));
                    cell.setNumHorzMerge(cell.getNumHorzMerge() + colSpan);
                    // The width grows by the widths of the covered cells when the row holds them,
                    // otherwise by the worksheet's column widths. For B2:D2, the cell at index 1
                    // gains 2 in its merge count, the widths of cells 2 and 3 and the right border
                    // of cell 3, and cells 2 and 3 are then deleted.
                    if (row.getNumCells() > cellIndex + colSpan) {
                        for (int merged = cellIndex + 1; merged < cellIndex + 1 + colSpan; merged++) {
                            cell.getProps().getWidth().getWidth()
                                    .setValue(cell.getProps().getWidth().getWidth().getValue()
                                    + row.getCell(merged).getProps().getWidth().getWidth().getValue());
                        }
                    } else if (d.worksheet.getNumCols() > cellIndex + colSpan) {
                        Checks.trap();
                        for (int merged = cellIndex + 1; merged < cellIndex + 1 + colSpan; merged++) {
                            cell.getProps().getWidth().getWidth()
                                    .setValue(cell.getProps().getWidth().getWidth().getValue()
                                    + d.worksheet.getCol(merged).getWidth());
                        }
                    } else {
                        AssertException._assert(false);
                    }
                    ElementCell lastCell = row.getCell(cellIndex + colSpan);
                    cell.getProps().getBorder().getRight().assign(lastCell.getProps().getBorder().getRight(), 47);
                    // Only cells actually present after the merged one are deleted, so a short row
                    // loses fewer than colSpan cells.
                    int toDelete = Math.min(colSpan, row.getNumCells() - cellIndex - 1);
                    if (toDelete > 0) {
                        row.deleteCells(cellIndex + 1, toDelete);
                    }
                }
            }
            // Example A1:A3: rowSpan is 2, so A1 gets a vertical merge count of 3 and becomes the
            // parent. A2 and A3 lose their content and point at A1, and A3 is marked last and
            // passes its bottom border to A1. Because the across pass ran first, a block such as
            // B2:C3 links the already widened cells.
            int rowSpan = end.y - start.y;
            if (rowSpan > 0) {
                ElementCell parent = null;
                for (int y = start.y; y <= end.y; y++) {
                    ElementRow row = d.sheet.getRow(y);
                    int column = 0;
                    int cellIndex = 0;
                    while (column < start.x) {
                        column += row.getCell(cellIndex).getNumHorzMerge();
                        cellIndex++;
                    }
                    ElementCell cell = row.getCell(cellIndex);
                    cell.setProps(new ElementCellProps(cell.getProps()));
                    if (parent == null) {
                        cell.setNumVertMerged(rowSpan + 1);
                        parent = cell;
                    } else {
                        cell.getBody().clear();
                        cell.setVertMergeParent(parent);
                        if (y == end.y) {
                            cell.setLastVertMerged(true);
                            parent.getProps().getBorder().getBottom().assign(cell.getProps().getBorder().getBottom(), 47);
                        }
                    }
                }
            }
        }
    }
    private static class excel_mergeCellsControl extends XlsxControl {
        private excel_mergeCellsControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.pushControls(XlsxReader.mergeCellsControls);
        }
    }

    private static Map addMap;
    private static Map bodyMap;
    private static Map cellMap;
    private static Map styleMap;
    private static Map assignStyleMap;
    private static Map charMap;
    private static Map containsMap;
    private static Map endMap;
    private static Map extensionMap;
    private static Map equalsMap;
    private static Map getMap;
    private static Map alignmentMap;
    private static Map asciiMap;
    private static Map borderMap;
    private static Map defStyleMap;
    private static Map diagonalMap;
    private static Map eastAsiaMap;
    private static Map elementBodyMap;
    private static Map fillMap;
    private static Map fontMap;
    private static Map headerMap;
    private static Map heightMap;
    private static Map listStyleMap;
    private static Map loggerMap;
    private ElementTable table;
    private ArrayList bodies;
    private Map /*String, Object*/ targetElements;
    /**
     * The index of the sheet view to read.
     */
    private int top = -1;
    /**
     * Counts the sheetView elements of the current sheet. Only the view whose zero-based position
     * equals top is applied, so while top is -1 no view is applied.
     */
    private int sheetViewCount;
    /**
     * True when the formats read are cell style formats rather than cell formats.
     */
    private boolean cellStyleMode;
    /**
     * Text of the header or footer element being read. The header and footer controls fill it
     * through appendText and set it back to "" after storing it, so sections do not run together.
     */
    private String headerText = "";
    private List pendingList;
    protected int depth;
    private float length = 111.5f; // used to scale the column widths
    private static Map parseMap;
    private static class indexedColorsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(extensionMap);
        }
    }
    /**
     * "B2:D10" sets the upper-left to (1, 1) and the lower-right to (3, 9). A single reference
     * such as "A1" sets both to (0, 0). A range that parseRange returns null for changes nothing.
     */
    private static class dimensionControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String ref = attr.getValueByName("ref");
            PointInt pi;
            if (ref.indexOf(':') != -1) {
                net.evsavo.util.CellReferences.Cell[] cells = net.evsavo.util.CellReferences.Range.parseRange(ref);
                if (cells != null) {
                    r.worksheet.setUpperLeft(cells[0].toPoint());
                    r.worksheet.setLowerRight(cells[1].toPoint());
                }
            } else {
                pi = net.evsavo.util.CellReferences.Cell.parseCell(ref).toPoint();
                r.worksheet.setUpperLeft(pi);
                r.worksheet.setLowerRight(pi);
            }
        }
    }
    /**
     * The value may hold an alpha byte in front, so only the last six hex digits are used:
     * "FF00FF80" keeps "00FF80" and adds (0, 255, 128). A missing rgb attribute adds nothing.
     */
    private static class palette_rgbColorControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String rgb = attr.getValueByName("rgb");
            if (rgb == null)
                return;
            if (rgb.length() > 6) // keep only the RGB part
                rgb = rgb.substring(rgb.length() - 6);
            int color = Integer.parseInt(rgb, 16);
            r.getDocument().getHeader().getWorkbook().addPalette(new RgbColor((color >> 16) & 0xff, (color >> 8) & 0xff,
                    color & 0xff));
        }
    }
    /**
     * Starts one shared string. It creates a fresh paragraph, start and current character runs,
     * and a new ElementList body appended to bodies in the order the si elements appear.
     */
    private static class siControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(getMap);
            r.addBody().para = new net.evsavo.document.element.ElementPara(r.document.getHeader());
            r.addBody().startChar = new net.evsavo.document.element.ElementChar(r.addBody().para);
            r.applyAscii(r.addBody().startChar, 0);
            r.addBody().currentChar = new net.evsavo.document.element.ElementChar(r.addBody().startChar);
            r.addBody().lastChar = r.addBody().currentChar;
            r.addBody().bodyBuilder = new ElementList();

            r.bodies.add(r.addBody().bodyBuilder);
            r.addBody().hasText = true;
        }
    }
    private static class excel_sheetPrControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(eastAsiaMap);
        }
    }
    /**
     * fitToPage becomes true only for "1" or "true"; absent or any other value stores false.
     */
    private static class excel_pageSetUpPrControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String fit = attr.getValueByName("fitToPage");
            r.worksheet.getFitToPage().setValue(fit != null && (fit.equals("1") || fit.equals("true")));
        }
    }
    private static class excel_hyperlinksControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(fillMap);
        }
    }
    /**
     * The link is set on the cell at the reference's top-left corner, found through getTrueCell on
     * the row of r.sheet, so the sheet data must already be read. A location attribute gives a
     * link within the workbook; otherwise r:id is resolved to its relationship target.
     */
    private static class excel_hyperlinkControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            Object o = null;
            String ref = attr.getValueByName("ref");
            ElementCell trueCell;
            if (ref.indexOf(':') != -1) {
                net.evsavo.util.CellReferences.Cell[] cells = net.evsavo.util.CellReferences.Range.parseRange(ref);
                trueCell = r.sheet.getRow(cells[0].getRow().getIndex()).getTrueCell(cells[0].getColumn().getIndex());
            } else {
                PointInt pi = net.evsavo.util.CellReferences.Cell.parseCell(ref).toPoint();
                trueCell = r.sheet.getRow(pi.y).getTrueCell(pi.x);
            }
            net.evsavo.util.CellReferences.Cell.parseCell(attr.getValueByName("ref")).toPoint();
            String display = attr.getValueByName("display");
            String tooltip = attr.getValueByName("tooltip");
            String location = attr.getValueByName("location");
            if (location != null && location.length() > 0) {
                // link inside the workbook
                trueCell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }
            String id = attr.getValueByName("r:id");
            String target = r.context.getRelationship((Object) id).getTarget();
            trueCell.setHyperlink(new Hyperlink(3, target, display, tooltip));
        }
    }
    private static class excel_cellStylesControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(containsMap);
        }
    }
    private static class colorsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(endMap);
        }
    }
    /**
     * Resets the view count so that each sheet's views are counted from zero.
     */
    private static class excel_sheetViewsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(defStyleMap);
            r.sheetViewCount = 0;
        }
    }
    /**
     * With top 0, only the first sheetView's zoomScale is read and its children handled; later
     * views return at once.
     */
    private static class excel_sheetViewControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.sheetViewCount++;
            if (r.sheetViewCount - 1 != r.top)
                return;

            String s;
            s = attr.getValueByName("zoomScale");
            if (s != null)
                r.worksheet.getZoom().setValue(Integer.parseInt(s));

            r.addCell(diagonalMap);
        }
    }
    /**
     * Only frozen panes are read, and one without topLeftCell is ignored. topLeftCell "B3" with
     * xSplit "1" and ySplit "2" stores the point (1, 2) and splits of 1 and 2.
     */
    private static class excel_paneControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String state = attr.getValueByName("state");
            if (state == null || !state.equals("frozen"))
                return;

            String topLeft = attr.getValueByName("topLeftCell");
            if (topLeft == null || topLeft.length() == 0) {
                Checks.check();
                return;
            }
            r.worksheet.setTopLeftCell(net.evsavo.util.CellReferences.Cell.parseCell(topLeft).toPoint());
            String xSplit = attr.getValueByName("xSplit");
            if (xSplit != null && xSplit.length() != 0)
                r.worksheet.setxSplit(Integer.parseInt(xSplit));
            String ySplit = attr.getValueByName("ySplit");
            if (ySplit != null && ySplit.length() != 0)
                r.worksheet.setySplit(Integer.parseInt(ySplit));
            else
                Checks.check();
        }
    }
    private static class excel_sheetFormatPrControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            // "15" gives 300. padRows and rowControl fall back on this height, and a missing
            // attribute leaves the earlier value.
            String h = attr.getValueByName("defaultRowHeight");
            if (h != null)
                r.worksheet.getHeight().setValue((int) (Float.parseFloat(h) * 20.0f)); // points to twips
        }
    }
    private static class excel_colsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            // length is set from the workbook's character width before the col children use it to
            // scale widths.
            r.addCell(elementBodyMap);
            r.length = normalCharWidth(r.getDocument().getHeader().getWorkbook());
        }
    }
    private static class excel_colControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            Checks.check(attr.getValueByName("collapsed") != null);

            // Flag bits: bestFit gives 1, customWidth gives 2 and hidden gives 4, each set only
            // when toBoolean accepts the attribute.
            int flags = 0;
            if ((attr.getValueByName("bestFit") != null) && toBoolean(attr.getValueByName("bestFit")))
                flags |= 1;
            if ((attr.getValueByName("customWidth") != null) && toBoolean(attr.getValueByName("customWidth")))
                flags |= 2;
            if ((attr.getValueByName("hidden") != null) && toBoolean(attr.getValueByName("hidden")))
                flags |= 4;

            // Excel gives column widths in characters, in units of 1/256th of a character's width.
            float widthScalar = (r.length / 1440.0f) * 96;

            // Example with length 111.5: widthScalar is 111.5 / 1440 * 96 = 7.433, and 128 / 7.433
            // truncates to 17. Width "8.43" gives (2158.08 + 17) / 256 = 8.496, times 7.433 times
            // 15, which is 947 after truncation. A missing width throws NumberFormatException.
            int colWidth = (int) (((256.0f * Float.parseFloat(attr.getValueByName("width")) + (int) (128.0f / widthScalar)) / 256.0f) * widthScalar * 15.0f);

            // SpreadsheetML columns are numbered from 1 to 16384 (A to XFD).
            int min = Math.max(1, Integer.parseInt(attr.getValueByName("min")));
            int max = Math.min(16384, Integer.parseInt(attr.getValueByName("max")));
            // min "2" and max "4" set the 0-based columns 1, 2 and 3. A max above 16384 is cut to
            // 16384 and a min below 1 is raised to 1.
            for (int i = min; i <= max; i++)
                r.worksheet.setCol(i - 1, flags, colWidth);
        }
    }
    /**
     * Builds one cell format from an xf element. It appends the format to the cell style formats
     * while cellStyleMode is true, otherwise to the cell formats that cControl fetches by a cell's
     * s index. The alignment and protection children that follow edit this last-added format.
     */
    private static class excel_xfControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            XlsCellFormat cellFormat = new XlsCellFormat();
            setFormatId(attr, "numFmtId", "applyNumberFormat", cellFormat.getNumFormat());
            setFormatId(attr, "fontId", "applyFont", cellFormat.getFont());
            setFormatId(attr, "fillId", "applyFill", cellFormat.getFill());
            setFormatId(attr, "borderId", "applyBorder", cellFormat.getBorder());
            setIntAttribute(attr, "xfId", cellFormat.getStyleId());
            setBoolAttribute(attr, "applyProtection", cellFormat.getApplyProtection());
            setBoolAttribute(attr, "quotePrefix", cellFormat.getQuotePrefix());
            setBoolAttribute(attr, "applyAlignment", cellFormat.getApplyAlignment());

            if (r.cellStyleMode)
                r.getDocument().getHeader().getWorkbook().addCellStyleFormat(cellFormat);
            else
                r.getDocument().getHeader().getWorkbook().addCellFormat(cellFormat);
            r.addCell(charMap);
        }

        /**
         * Sets an id; it is only marked as set when the matching apply attribute is true.
         */
        private void setFormatId(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String idKey, String applyKey, IntProperty val) {
            // A missing id leaves the property as it was.
            String id = attr.getValueByName(idKey);
            if (id == null) {
                Checks.check();
                return;
            }
            int ix = Integer.parseInt(id);
            String apply = attr.getValueByName(applyKey);
            // The index is stored either way. It goes through setValue only when the matching
            // apply attribute is true, and through setValueNoDirty otherwise.
            if (apply != null && toBoolean(apply))
                val.setValue(ix);
            else
                val.setValueNoDirty(ix);
        }

        private void setBoolAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, BoolProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(toBoolean(like));
        }

        private void setIntAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, IntProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(Integer.parseInt(like));
        }
    }
    /**
     * Clears cellStyleMode so that the xf elements inside go to the cell formats.
     */
    private static class excel_cellXfsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.cellStyleMode = false;
            r.addCell(assignStyleMap);
        }
    }
    /**
     * builtinId becomes -1 when absent. xfId is required, since Integer.parseInt of null throws
     * NumberFormatException.
     */
    private static class excel_cellStyleControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String name = attr.getValueByName("name");
            int setId = Integer.parseInt(attr.getValueByName("xfId"));
            String id = attr.getValueByName("builtinId");
            int builtinId = (id == null) ? -1 : Integer.parseInt(id);
            r.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(name, setId, builtinId));
        }
    }
    /**
     * Edits the protection of the last format added, so it must follow its xf element. The hidden
     * attribute is read first, then locked.
     */
    private static class protectionControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            CellProtectionProperty protect;
            if (r.cellStyleMode)
                protect = r.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getProtection();
            else
                protect = r.getDocument().getHeader().getWorkbook().getLastCellFormat().getProtection();

            String locked = attr.getValueByName("hidden");
            if (locked != null)
                protect.getHidden().setValue(toBoolean(locked));
            locked = attr.getValueByName("locked");
            if (locked != null)
                protect.getLocked().setValue(toBoolean(locked));
        }
    }
    private static class excel_alignmentControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            // The target is chosen in this order: the last cell style format while cellStyleMode
            // is true, else the dxf being read when tableStyle is set, else the last cell format.
            CellAlignmentProperty align;
            if (r.cellStyleMode)
                align = r.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getAlignment();
            else if (r.tableStyle != null)
                align = r.tableStyle.getAlignment();
            else
                align = r.getDocument().getHeader().getWorkbook().getLastCellFormat().getAlignment();

            String like = attr.getValueByName("horizontal");
            if (like != null)
                align.getHorizontal().setXlsxJustify(like);
            like = attr.getValueByName("vertical");
            if (like != null)
                align.getVertical().setXlsxVertAlign(like);

            setIntAttribute(attr, "indent", align.getIndent());
            setBoolAttribute(attr, "justifyLastLine", align.getJustifyLastLine());
            setIntAttribute(attr, "readingOrder", align.getReadingOrder());
            setIntAttribute(attr, "relativeIndent", align.getRelativeIndent());
            setBoolAttribute(attr, "shrinkToFit", align.getShrinkToFit());
            setIntAttribute(attr, "textRotation", align.getTextRotation());
            setBoolAttribute(attr, "wrapText", align.getWrapText());
        }

        private void setIntAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, IntProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(Integer.parseInt(like));
        }

        private void setBoolAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, BoolProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(toBoolean(like));
        }
    }
    /**
     * Its attributes are read when it opens, before its children, so the header and footer
     * controls already see the facing-pages setting when they pick a slot.
     */
    private static class excel_headerFooterControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String value = attr.getValueByName("differentOddEven");
            if (value != null)
                if ((value.equals("1") || value.equals("true")))
                    r.getDocument().getHeader().setFacingPages(true);
            value = attr.getValueByName("differentFirst");
            if (value != null)
                if ((value.equals("1") || value.equals("true")))
                    r.worksheet.getTitlePage().setValue(true);
            r.addCell(headerMap);
        }
    }
    /**
     * The six header and footer controls share one pattern. Text collects in headerText through
     * appendText, and at the end pageHeader turns it into the section stored at a slot chosen by
     * the control. The odd header uses slot 2 with facing pages and 0 without, and the odd footer
     * uses 6 or 4.
     */
    private static class oddHeaderControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            r.worksheet.setHeader(r.getDocument().getHeader().isFacingPages() ? 2 : 0, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }
    private static class evenHeaderControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            Checks.check();
            r.worksheet.setHeader(3, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }
    private static class firstHeaderControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            Checks.check();
            r.worksheet.setHeader(1, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }
    private static class oddFooterControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            r.worksheet.setHeader(r.getDocument().getHeader().isFacingPages() ? 6 : 4, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }
    private static class evenFooterControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            r.worksheet.setHeader(7, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }
    private static class firstFooterControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            r.worksheet.setHeader(5, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }
    private static class excel_dxfsControl extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(loggerMap);
        }

        @Override
        void endElement(XlsxReader r, String tag) {
        }
    }
    /**
     * Each dxf gets its own TableStyle, made current through tableStyle so that alignment and
     * number formats inside go to it. At the end the style is appended to dxfStyles and to the
     * workbook, so the nth dxf (0-based) is the one dxfId n names.
     */
    private static class excel_dxfControl extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            if (r.dxfStyles == null)
                r.dxfStyles = new ArrayList<>();
            r.tableStyle = new TableStyle("");
            r.addCell(equalsMap);
        }

        @Override
        void endElement(XlsxReader r, String tag) {
            r.dxfStyles.add(r.tableStyle);
            r.getDocument().getHeader().getWorkbook().addDxfStyle(r.tableStyle);
        }
    }
    private static class tabStyles_Control extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(listStyleMap);
        }
    }
    /**
     * Starts a named ParaStyle with an empty TableStyles that the tableStyleElement children fill.
     * At the end the filled TableStyles are attached to the style and the style is added to the
     * header.
     */
    private static class excel_tableStyleControl extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String le = attr.getValueByName("name");
            r.paraStyle = new ParaStyle(r.document);
            r.paraStyle.setName(le);
            r.tableStyles = new TableStyles();
        }

        @Override
        void endElement(XlsxReader r, String tag) {
            r.paraStyle.setTblStyles(r.tableStyles);
            r.document.getHeader().addStyle(r.paraStyle);
        }
    }
    private static class tabStyleElement_Control extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            // dxfId "2" with type "headerRow" maps that type to the third dxf read, so the dxfs
            // must be read first. An element without dxfId does nothing.
            if (attr.getValueByName("dxfId") != null) {
                int indx = Integer.parseInt(attr.getValueByName("dxfId"));
                r.tableStyles.setTableStyle(attr.getValueByName("type"), ((TableStyle) (r.dxfStyles.get(indx))));
            }
        }

        @Override
        void endElement(XlsxReader r, String tag) {
        }
    }

private static class excel_fontControl extends XlsxControl {

    /**
     * Adds a workbook font and numbers it with its own index, so the third font gets 2. At the end
     * the font is registered through addImportFont; if the imported font still has family 8, it
     * takes the workbook font's family when that family is not 8.
     */
    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.getDocument().getHeader().getWorkbook().addFont();
        parser.getDocument().getHeader().getWorkbook().getLastFont().getFont()
            .setNum(parser.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
        parser.pushControls(pictureMap);
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        FontAttributes font = parser.getDocument().getHeader()
            .addImportFont(parser.getDocument().getHeader().getWorkbook().getLastFont().getFont());
        // take the workbook font's family if the imported font still has family 8
        int family = parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().getFamily();
        if ((family != 8) && (font.getFamily() == 8))
            font.setFamily(family);
    
    }}
private static class excel_fontsControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(importFontMap);
    }}
private static class excel_numFmtControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        // Inside a dxf, the number format belongs to that differential style; elsewhere it is
        // added to the workbook under its numFmtId. The format code is converted in both branches.
        if (parser.tableStyle != null)
        {
            int id = Integer.parseInt(atts.get("numFmtId"));
            String format = net.evsavo.util.NumberFormatter.convertFromNativeOffice(atts.get("formatCode"));
            XlsNumberFormat nf = new XlsNumberFormat(id, format);
            parser.tableStyle.setNumberFormat(nf);
        }
        else
            parser.getDocument().getHeader().getWorkbook()
                .addNumberFormat(Integer.parseInt(atts.get("numFmtId")),
                                 net.evsavo.util.NumberFormatter.convertFromNativeOffice(atts.get("formatCode")));
    }}
private static class excel_numFmtsControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(externalLinkMap);
    }}
/**
 * Builds a native chart for the anchor being read. It loads the chart part named by r:id through
 * the drawing's relationships, then the chart's own relationship part. That relationship part
 * supplies any user-shape drawing text and any image bytes the chart refers to.
 */
private static class excel_chartControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String fullName, OfficeMLAttributes atts) throws WordMLException {
        try
        {
            // shape and chart point at the same new element, so the ext, from and to controls size
            // and place the chart, and the anchor's end sees chart as non-null.
            parser.shape = parser.chart = new ElementChartNative(parser.picture, parser.document);
            String rId = atts.get("r:id");
            String chartPath = net.evsavo.util.FileUtils.joinPath("xl/drawings/", parser.reader.getDrawingRelationship((Object) rId).getTarget());
            byte[] content = parser.reader.getPartContents(chartPath);
            if (content != null && content.length > 0)
            {
                String contentStr = new String(content, "UTF8");
                parser.chart.setChartXmlString(contentStr);
                parser.chart.setAxisTitles();
                parser.chart.set_rId(rId);
            }
            // For the chart part xl/charts/chart1.xml, this gives xl\charts\_rels\chart1.xml.rels.
            // The chart path is converted to backslashes, "\_rels" is inserted before the file
            // name and ".rels" is appended.
            String relsPath = net.evsavo.util.FileUtils.toBackslashes(chartPath);
            int pos = relsPath.lastIndexOf('\\');
            relsPath = relsPath.substring(0, pos) + "\\_rels" + relsPath.substring(pos) + ".rels";
            byte[] relsContent = parser.reader.getPartContents(relsPath);
            if (relsContent != null)
            {
                String relsContentStr = new String(relsContent, "UTF8");
                parser.chart.setChartRels(net.evsavo.util.FileUtils.toBackslashes(relsPath), relsContentStr);
                XmlDocument chartRelsDoc = null;
                try
                {
                    chartRelsDoc = XmlDocument.parse(new ByteArrayInputStream(relsContent));
                }
                catch (TinyException e)
                {
                    throw new RuntimeException(e.getMessage(), e);
                }

                // For each relationship, rId first holds the Type. A chartUserShapes target is
                // read as text and an image target as bytes, both joined under xl/charts/. Other
                // types are ignored.
                for (Iterator iterator = chartRelsDoc.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
                                                                     "//ns:Relationship").iterator(); iterator.hasNext();)
                {
                    XmlElement2 node = (XmlElement2)iterator.next();
                    rId = node.getAttributeByName("Type");
                    String target;
                    if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(rId))
                    {
                        rId = node.getAttributeByName("Id");
                        chartPath = node.getAttributeByName("Target");
                        target = net.evsavo.util.FileUtils.joinPath("xl/charts/", chartPath);
                        content = parser.reader.getPartContents(target);
                        String value = new String(content, "UTF8");
                        parser.chart.setChartDrawingPart(new ElementChartNative.ChartDrawingPart(rId, target, value));
                    }
                    else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(rId))
                    {
                        rId = node.getAttributeByName("Id");
                        chartPath = node.getAttributeByName("Target");
                        target = net.evsavo.util.FileUtils.joinPath("xl/charts/", chartPath);
                        content = parser.reader.getPartContents(target);
                        parser.chart.addImagePart(new ElementChartNative.ImagePart(rId, target, content));
                    }
                }

            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Encoding failures and TinyException from the calls above become WordMLException
            // carrying the part name and position. A malformed rels part becomes a
            // RuntimeException earlier.
            throw new WordMLException(e, 2, parser.getPartName(), parser.position);
        }
        catch (TinyException e)
        {
            throw new WordMLException(e, 2, parser.getPartName(), parser.position);
        }
    }
}
private static class excel_graphicDataControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(colIndexMap);
    }}
private static class excel_graphicControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(colMap);
    }
}
private static class excel_graphicFrameControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(charPropsMap);
    }}
private static class excel_blipControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.assign(atts.get("r:embed"), true);
    }}
private static class excel_blipFillControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(charMap);
    }}
/**
 * descr is preferred over name. The chosen value names both the picture and currentName, and an
 * element with neither keeps the earlier name.
 */
private static class excel_cNvPrControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        String name = atts.get("descr");
        if (name == null)
            name = atts.get("name");
        if (name != null)
        {
            parser.currentName = name;
            parser.picture.setName(name);
        }
        else
            Checks.trap();
    }}
private static class excel_nvPicPrControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(cellFormatMap);
    }}
private static class excel_picControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(cellMap);
    }}
/**
 * Anchor coordinates live in four static ints. These text controls store the parsed numbers, and
 * from, to and ext reset all four to 0 when they open. from and to copy the values out at their
 * end. Non-numeric text throws NumberFormatException.
 */
private static class excel_xdr_rowOffControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrRowOff = Integer.parseInt(chars);
    }}
private static class excel_xdr_rowControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrRow = Integer.parseInt(chars);
    }}
private static class excel_xdr_colOffControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrColOff = Integer.parseInt(chars);
    }}
private static class excel_xdr_colControl extends XlsxControl {

    @Override
    void handleText(XlsxReader parser, String e, String chars) throws WordMLException {
        xdrCol = Integer.parseInt(chars);
    }}
private static class extControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String tag, OfficeMLAttributes atts) {
        // cx and cy are EMU values, converted to twips for the width and height of the current
        // shape.
        XlsxReader.xdrCol = xdrColOff = xdrRow = xdrRowOff = 0;
        int width = Integer.parseInt(atts.get("cx"));
        parser.shape.getWidth().setValue(OfficeMLReader.emuToTwips(width));
        int height = Integer.parseInt(atts.get("cy"));
        parser.shape.getHeight().setValue(OfficeMLReader.emuToTwips(height));
    }}
/**
 * Reads the end cell of an anchor. Its col, row and offset children fill the static anchor ints.
 */
private static class excel_toControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        XlsxReader.xdrCol = xdrColOff = xdrRow = xdrRowOff = 0;
        parser.pushControls(causeMap);
    }

    @Override
    void endElement(XlsxReader parser, String tag) throws TinyException, WordMLException {
        // To holds the end cell's column and row as read, not a count of cells spanned. The
        // offsets are converted from EMU to twips.
        parser.currentDrawing.to.x = xdrCol;
        parser.currentDrawing.to.y = xdrRow;
        parser.currentDrawing.extent.x = OfficeMLReader.emuToTwips(xdrColOff);
        parser.currentDrawing.extent.y = OfficeMLReader.emuToTwips(xdrRowOff);
    }}
/**
 * Reads the start cell of an anchor. At the end it stores from and sets the shape's position
 * relative to that cell.
 */
private static class excel_fromControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        XlsxReader.xdrCol = xdrColOff = xdrRow = xdrRowOff = 0;
        parser.pushControls(bytesMap);
    }

    @Override
    void endElement(XlsxReader parser, String tag) throws TinyException, WordMLException {
        // The start cell becomes from, and the EMU offsets within that cell become the shape's
        // left and top in twips.
        parser.currentDrawing.from.x = xdrCol;
        parser.currentDrawing.from.y = xdrRow;
        parser.shape.getPositionHorizontalRelative().setValue((byte) 10);
        parser.shape.getPositionVerticalRelative().setValue((byte) 20);
        parser.shape.getLeft().setValue(OfficeMLReader.emuToTwips(xdrColOff));
        parser.shape.getTop().setValue(OfficeMLReader.emuToTwips(xdrRowOff));
    }}
/**
 * Starts a drawing anchor with a new ExcelDrawing whose fileName is the path of the part being
 * read. shape and picture both point at its pict, and z-index and wrap are set. At nesting 0 the
 * anchor's XML is captured, so that content which becomes neither a chart nor a picture can still
 * be kept.
 */
private static class excel_twoCellAnchorControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.pushControls(bottomMap);
        parser.currentDrawing = new ExcelDrawing();
        parser.currentDrawing.fileName = parser.reader.getPartPath();
        parser.shape = parser.picture = parser.currentDrawing.pict;
        parser.shape.getzIndex().setValue(1);
        parser.shape.getWrap().setValue((byte) 110);
        if (parser.nesting == 0)
            try
            {
                parser.saxHandler.startFragment();
            }
            catch (IOException exp)
            {
                throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
            }
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        try
        {
            // A chart replaces pict and the anchor is collected; a picture for which isLegit is
            // true is collected as it is. In both cases the captured XML is dropped. Any other
            // anchor at nesting 0 is appended as raw XML instead.
            if (parser.chart != null)
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.currentDrawing.pict = parser.chart;
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.picture.isLegit())
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.nesting == 0)
            {
                String pictText = parser.saxHandler.endFragment();
                parser.append(pictText);
            }
            // The shared drawing state is cleared only at nesting 0, so nested anchors do not
            // reset the outer one.
            if (parser.nesting == 0)
            {
                parser.currentDrawing = null;
                parser.shape = parser.picture = null;
                parser.currentName = null;
                parser.chart = null;
            }
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}
/**
 * Works like excel_twoCellAnchorControl, except that its children are handled by borderMap.
 */
private static class oneCellAnchorControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.pushControls(borderMap);
        parser.currentDrawing = new ExcelDrawing();
        parser.currentDrawing.fileName = parser.reader.getPartPath();
        parser.shape = parser.picture = parser.currentDrawing.pict;
        parser.shape.getzIndex().setValue(1);
        parser.shape.getWrap().setValue((byte) 110);
        if (parser.nesting == 0)
            try
            {
                parser.saxHandler.startFragment();
            }
            catch (IOException exp)
            {
                throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
            }
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        try
        {
            if (parser.chart != null)
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.currentDrawing.pict = parser.chart;
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.picture.isLegit())
            {
                if (parser.nesting == 0)
                    parser.saxHandler.discardFragment();
                parser.drawings.add(parser.currentDrawing);
            }
            else if (parser.nesting == 0)
            {
                String pictText = parser.saxHandler.endFragment();
                parser.append(pictText);
            }
            if (parser.nesting == 0)
            {
                parser.currentDrawing = null;
                parser.shape = parser.picture = null;
                parser.currentName = null;
                parser.chart = null;
            }
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}
private static class wsDr_ChoiceControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.pushControls(bodyMap);
    }}
/**
 * Always keeps its whole markup as text passed to append, whatever the nesting, and then clears
 * the shared drawing state.
 */
private static class wsDr_AlternateContentControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) throws WordMLException {
        parser.pushControls(boldMap);
        try
        {
            parser.saxHandler.startFragment();
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }

    @Override
    void endElement(XlsxReader parser, String tag) throws TinyException, WordMLException {
        try
        {
            String pictText = parser.saxHandler.endFragment();
            parser.append(pictText);
            parser.currentDrawing = null;
            parser.shape = parser.picture = null;
            parser.currentName = null;
            parser.chart = null;
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}
/**
 * Registers a pivot cache with its numeric cacheId and its r:id left as a string.
 */
private static class pivotCacheControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        int cachedId = Integer.parseInt(atts.get("cacheId"));
        String id = atts.get("r:id");
        parser.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(cachedId, id));
    }}
private static class workbookPivotCachesControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes atts) {
        parser.pushControls(ltrMap);
    }}
/**
 * Stores the element's whole XML, captured between start and end, as the workbook protection
 * value.
 */
private static class workbookProtectionControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes att) throws WordMLException {
        try
        {
            parser.saxHandler.startFragment();
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        try
        {
            String text = parser.saxHandler.endFragment();
            parser.getDocument().getHeader().getWorkbook().getWorkbookProtection().setValue(text);
        }
        catch (IOException exp)
        {
            throw new WordMLException(exp, 2, parser.getPartName(), parser.position);
        }
    }}
/**
 * The name is added to the workbook when it opens, so text appended to its value afterwards
 * reaches the stored name. The field is cleared at the end so stray text cannot land on it.
 */
private static class definedNameControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String e, OfficeMLAttributes att) {
        parser.definedName = new ElementWorkbook.DefinedName(att.get("name"));
        String nameStr = att.get("localSheetId");
        if (nameStr != null)
            parser.definedName.getLocalSheetId().setValue(Integer.parseInt(nameStr));
        nameStr = att.get("hidden");
        if (nameStr != null)
            parser.definedName.getHidden().setValue(nameStr.equals("1") || nameStr.equals("true"));
        parser.getDocument().getHeader().getWorkbook().addDefinedName(parser.definedName);
    }

    @Override
    void handleText(XlsxReader parser, String str, String text) throws WordMLException {
        parser.definedName.setValue(parser.definedName.getValue() + text);
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        parser.definedName = null;
    }}
/**
 * At the end, when type is not -1, each local sheet id of type or more is lowered by one. With
 * type 1, ids 0, 1 and 3 become 0, 0 and 2, and names without a localSheetId stay as they are.
 */
private static class definedNamesControl extends XlsxControl {

    @Override
    void onStart(XlsxReader parser, String tag, OfficeMLAttributes atts) {
        parser.pushControls(addCellMap);
    }

    @Override
    void endElement(XlsxReader parser, String name) throws TinyException, WordMLException {
        if (parser.type == -1)
            return;
        Iterator iter = parser.getDocument().getHeader().getWorkbook().definedNamesIterator();
        while (iter.hasNext())
        {
            ElementWorkbook.DefinedName defName = (ElementWorkbook.DefinedName)iter.next();
            if ((defName.getLocalSheetId().isSet()) && (defName.getLocalSheetId().getValue() >= parser.type))
                defName.getLocalSheetId().setValue(defName.getLocalSheetId().getValue() - 1);
        }
    }}
private static int xdrCol;
private static int xdrColOff;
private static int xdrRow;
private static int xdrRowOff;
private boolean fontsSeen;
private float defaultCharWidth = 111.5F;
private ElementWorkbook.DefinedName definedName;
private int topIndex = -1;
/**
 * Sheet index used by definedNamesControl; -1 turns the local sheet id renumbering off.
 */
private int type = -1;
private boolean hasValue;
private int width = 0;
private ElementBlock shape;
private ElementPict picture;
private ExcelDrawing currentDrawing;
private String currentName;
private Map activeMap;
/**
 * The anchor controls start and end XML capture, and clear the shared drawing state, only while
 * this is 0.
 */
private int nesting = 0;
OpcPackageReader reader;
private String startText;
private String lastText;
private boolean first = true;
private static Map colMap;
private static Map colIndexMap;
private static Map charPropsMap;
private static Map cellFormatMap;
private static Map bottomMap;
private static Map boldMap;
private static Map pictureMap;
private static Map bytesMap;
private static Map causeMap;
private static Map appendMap;
private static Map externalLinkMap;
private static Map assignMap;
private static Map parseIntMap;
private static Map importFontMap;
private static Map addCellMap;
private static Map ltrMap;
private static Map familyMap;
private static Map leftMap;
}
