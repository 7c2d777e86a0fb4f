package net.evsavo.format.xlsx;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsBorder;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRef;
import net.evsavo.util.FormulaCalculator;

import org.apache.log4j.Logger;

/**
 * Parses a xlsx file and produces a {@link Document} object.
 */
public class XlsxReader extends SheetCursor
{
    // tag handler tables, keyed by element name
    private static Map workbookControls;
    private static Map sheetsControls;
    private static Map sheetControls;
    private static Map sheetDataControls;
    private static Map rowControls;
    private static Map colsControls;
    private static Map mergeCellsControls;
    private static Map hyperlinksControls;
    private static Map sharedStringsControls;
    private static Map stringItemControls;
    private static Map inlineStringControls;
    private static Map runControls;
    private static Map runPropsControls;
    private static Map stylesControls;
    private static Map numFmtsControls;
    private static Map fontsControls;
    private static Map fontControls;
    private static Map fillsControls;
    private static Map fillControls;
    private static Map bordersControls;
    private static Map borderControls;
    private static Map cellXfsControls;
    private static Map xfControls;
    private static Map cellStylesControls;
    private static Map cellControls;
    private static Map drawingControls;
    private static Map anchorControls;
    private static Map pictureControls;
    private static Map chartControls;
    private static Map relsControls;

    private TableStyleProps tableStyleProps;
    public ArrayList sheetList;
    public TableStyle tableStyle;
    private XmlSaxHandler xmlHandler;
    private Document document;
    // shared cell properties, keyed by their hash code
    private Map cellPropsCache = new HashMap<>();
    private ElementWorkbook.DefinedName definedName;
    private static Logger logger = Logger.getLogger(XlsxReader.class);
    private ElementWorksheet worksheet;
    private ArrayList elements;
    private ArrayList drawingList;
    private int sharedIndex;
    private Map formulas;
    private PointInt position;
    private int target = 0;
    private int lastIndex = -1;
    private Border border;
    private boolean active;
    private String textValue = "";
    private ArrayList pending;
    private ElementBlock block;
    private ElementPict picture;
    private ElementChartNative chart;
    public Relationship relationship;
    private ExcelDrawing drawing;
    private String currentPart;
    private Map fontMap;
    private int lineNumber;
    private int rowIndex;
    protected int depth;
    OfficePackage archive;
    private String embedRelId;
    private String imageRelId;
    private ElementObject object;
    // multiplied by 3 and by the indent level to get the paragraph indent
    private float charWidth = 49.72F;
    private final int chunkSize = 20;
    private static int counter;
    // page dimensions in twips
    private static final int[] paperSizes = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

    /**
     * Holds grid information for parsing.
     */
    private static class PointFormula
    {
        /**
         * The cell where a shared formula was defined, and its text as written there.
         */
        public PointInt point;
        public String formula;

        private PointFormula(PointInt point, String formula)
        {
            this.point = point;
            this.formula = formula;
        }
    }

    /**
     * Holds the handler for each xml element.
     */
    private static class XlsxControl
    {
        /**
         * Provides functionality on fragment start.
         *
         * @param ud holds info on the document while loading.
         * @param name name of the tag handle.
         * @param att object that allows easy retrieval of xml object attributes.
         */
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att) throws WordMLException,
            TinyException
        {
        }

        /**
         * Provides functionality on fragment text.
         *
         * @param ud holds info on the document while loading.
         * @param name name of the tag.
         * @param value text for the tag.
         */
        void handleText(XlsxReader ud, String name, String value) throws WordMLException
        {
        }

        /**
         * Provides functionality on fragment end.
         *
         * @param ud holds info on the document while loading.
         * @param name name of the tag.
         */
        void handleEnd(XlsxReader ud, String name) throws TinyException, WordMLException
        {
        }
    }

    private static class vControl extends XlsxControl
    {
        private StringBuffer text;

        @Override
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att) throws WordMLException,
            TinyException
        {
            // a single buffer is reused for every value
            if (text == null)
                text = new StringBuffer();
            else
                text.delete(0, text.length()); // empty it
        }

        @Override
        void handleText(XlsxReader ud, String name, String value) throws WordMLException
        {
            text.append(value);
        }

        /**
         * The cell type set by cControl decides how the collected value text is stored.
         */
        @Override
        void handleEnd(XlsxReader ud, String name) throws TinyException, WordMLException
        {
            String val = text.toString();
            Number num;

            switch (ud.currentPos().cell.getCellType())
            {
            // A parse failure or an index outside the shared string list is only traced, and the
            // cell body is left unchanged.
            case 0:
                // index into the shared strings
                try
                {
                    int i = Integer.parseInt(val);
                    net.evsavo.document.ElementList p = (net.evsavo.document.ElementList) ud.elements.get(i);
                    ud.currentPos().cell.addToLastPara(p);
                }
                catch (Exception ex)
                {
                    DebugTrace.trace();
                }
                break;
            case 1:
                num = null;
                // A value with no '.' is tried as a long first. "12" becomes Long 12, "1E3" fails
                // as a long and becomes Double 1000.0, and a value too large for a long also falls
                // through to double.
                if (val.indexOf('.') == -1)
                {
                    // it has no decimals, could be a long
                    try
                    {
                        num = Long.valueOf(val);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // doesn't fit in a long, will attempt a double
                    }
                }
                if (num == null)
                {
                    // not a long, must be a double
                    try
                    {
                        // A value that parses as neither a long nor a double turns the cell into
                        // text and keeps the raw string.
                        num = Double.valueOf(val);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // the value isn't numeric, keep it as text
                        ud.currentPos().cell.setCellType(0);
                        ud.currentPos().cell.setValue(val);
                        return;
                    }
                }
                ud.currentPos().cell.setValue(num);
                break;
            // The text of boolean and error cells is not stored.
            case 3:
                // boolean contents
            case 4:
                // error contents
                break;
            default:
                break;
            }
        }
    }

    private static class isControl extends XlsxControl
    {
        @Override
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att)
        {
            // Inline string content is read with its own handlers, and this position is marked
            // ignored.
            ud.pushControls(inlineStringControls);
            ud.currentPos().ignored = true;
        }
    }

    private static class fControl extends XlsxControl
    {
        @Override
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att) throws WordMLException
        {
            // formula key will be set then text collected on handleText
            ud.currentPos().cell.setCellType(2);
            boolean supported = false;

            String si = att.getAttribute("si");
            if ((si != null) && (si.length() > 0))
            {
                //ok, do we have the formula?
                String t = att.getAttribute("t");
                if ((t != null) && (t.equals("shared")))
                {
                    supported = true;
                    Integer key = Integer.valueOf(si);
                    PointFormula pf = (PointFormula) ud.formulas.get(key);
                    // A missing entry means this cell defines the shared formula, so handleText
                    // records it under this si.
                    if (pf == null)
                    {
                        // will be filled in during handleText
                        ud.sharedIndex = key.intValue();
                    }
                    else
                    {
                        // we have to convert this formula into current location before using it
                        FormulaCalculator.FormulaItem[] pieces;
                        StringBuffer newFormula = new StringBuffer();

                        pieces = FormulaCalculator.FormulaItem.parseItems(pf.formula);
                        // A shared formula is stored once, at its first cell, and later cells
                        // shift every relative reference by their distance from it. For example, a
                        // formula "A1+1" stored at B2 and reused at C4 gives nc = 1 and nr = 2, so
                        // it becomes "B3+1".
                        int nc = ud.position.x - pf.point.x;
                        int nr = ud.position.y - pf.point.y;
                        CellRef.Cell adjcell;
                        for (int i = 0; i < pieces.length; i++)
                        {
                            switch (pieces[i].getType())
                            {
                            case 1:
                                newFormula.append(pieces[i].getValue4());
                                break;
                            case 2:
                                adjcell = CellRef.Cell.parse(pieces[i].getValue4());
                                adjcell.getCol().offset(nc);
                                adjcell.getRow().offset(nr);
                                newFormula.append(adjcell.getAddress());
                                break;
                            case 3:
                                DebugTrace.traceIf(pieces[i].getValue4().indexOf('$') != -1);
                                CellRef.Cell[] adjrange = CellRef.Range.parseCells(pieces[i].getValue4());
                                adjrange[0].getCol().offset(nc);
                                adjrange[0].getRow().offset(nr);
                                adjrange[1].getCol().offset(nc);
                                adjrange[1].getRow().offset(nr);
                                newFormula.append(CellRef.Range.toAddress(adjrange[0], adjrange[1]));
                                break;
                            default:
                                ;
                            }
                        }
                        ud.currentPos().cell.setFormula(newFormula.toString());
                        ud.currentPos().cell.setCellType(2);
                    }
                }
            }

            // array formula over a range
            String t = att.getAttribute("t");
            // An array formula is recorded only when ref spans a range, that is, when it contains
            // ':'.
            if ((t != null) && (t.equals("array")))
            {
                String ref = att.getAttribute("ref");
                if ((ref != null) && (ref.indexOf(':') != -1))
                {
                    supported = true;
                    ud.currentPos().cell.setRange(new CellRef.Range(ref));
                }
            }
            // This warns only when a t attribute is present but was neither "shared" with an si
            // nor "array" with a ref range.
            if (!supported)
            {
                String type = att.getAttribute("t");
                if ((type != null) && (type.length() > 0))
                    logger.warn("cell [" + ud.position.x + ":" + ud.position.y + "] formula is unsupported type " +
                        type);
            }
        }

        @Override
        void handleText(XlsxReader ud, String name, String value) throws WordMLException
        {
            // Formula text can arrive in several chunks, so each chunk is appended to what is
            // already on the cell.
            if (ud.currentPos().cell.getFormula() != null)
                value = ud.currentPos().cell.getFormula() + value;
            ud.currentPos().cell.setFormula(value);

            // Only the cell that defines a shared formula reaches here with an index, so only that
            // text is stored as the master.
            if (ud.sharedIndex != -1)
            {
                ud.formulas.put(new Integer(ud.sharedIndex), new PointFormula(new PointInt(ud.position), value));
            }
        }

        @Override
        void handleEnd(XlsxReader ud, String name) throws TinyException, WordMLException
        {
            // Reset after every formula so text from a later cell is not stored as a shared
            // master.
            ud.sharedIndex = -1;

            // drop a [...]! prefix that comes before an autotag call
            String formula = ud.currentPos().cell.getFormula();
            if (formula == null)
                return;

            int autoIndex = formula.indexOf("autotag(");
            if (autoIndex == -1)
                return;

            int open = formula.indexOf('[');
            int close = formula.indexOf("]!");
            // The "[" must come before "]!", and "]!" must come before the autotag call. Otherwise
            // the formula is left unchanged.
            if ((open == -1) || (close == -1) || (open > close) || (close > autoIndex))
                return;

            // Everything from "[" up to the autotag call is dropped, including anything between
            // "]!" and the call. For example, "SUM([1]!autotag(a))" becomes "SUM(autotag(a))".
            formula = formula.substring(0, open) + formula.substring(autoIndex);
            ud.currentPos().cell.setFormula(formula);

        }
    }

    private static class cControl extends XlsxControl
    {
        @Override
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att)
        {
            ud.position = CellRef.Cell.parse(att.getAttribute("r")).getPoint();
            // fill in any skipped cells
            while (ud.position.x > ud.currentPos().row.getNumCells())
                ud.appendCell();
            // After padding, a cell at exactly the next column is created. A position below the
            // cell count reuses the cell that is already there.
            if (ud.position.x == ud.currentPos().row.getNumCells())
                ud.newCell();
            ElementCell cell = ud.currentPos().row.getCell(ud.position.x);
            // The pushed position is the one the cell content is written to, and
            // cControl.handleEnd pops it.
            ud.pushPosition(ud.currentPos());
            ud.currentPos().cell = cell;
            ud.currentPos().container = cell.getBody();
            ud.currentPos().state = 5;

            String style = att.getAttribute("s");
            XlsCellFormat cellFormat;
            if (style != null)
            {
                int styleIndex = Integer.parseInt(style);
                cell.getProps().getCellStyle().setValue(styleIndex);
                cellFormat = ud.getDocument().getHeader().getWorkbook().getCellFormat(styleIndex);
            }
            else
                cellFormat = null;

            if (cellFormat != null)
            {
                if (cellFormat.getNumFormat().isSet())
                    cell.getProps().getNumFormat().setValue(cellFormat.getNumFormat().getValue());
                if (cellFormat.getFill().isSet())
                    cell.getProps().getBackground()
                        .assign(ud.getDocument().getHeader().getWorkbook().getFill(cellFormat.getFill().getValue()), 47);
                if (cellFormat.getBorder().isSet())
                {
                    XlsBorder xlsBorder = ud.getDocument().getHeader().getWorkbook().getBorder(cellFormat.getBorder().getValue());
                    cell.getProps().getBorder().getLeft().assign(xlsBorder.getLeft(), 47);
                    cell.getProps().getBorder().getTop().assign(xlsBorder.getTop(), 47);
                    cell.getProps().getBorder().getRight().assign(xlsBorder.getRight(), 47);
                    cell.getProps().getBorder().getBottom().assign(xlsBorder.getBottom(), 47);
                }
                cell.getProps().getVerticalAlignment().assign(cellFormat.getAlignment().getVertical(), 47);
                cell.getProps().getAlignment().assign(cellFormat.getAlignment().getHorizontal(), 47);
                cell.getProps().getTextDirection().setAngle(cellFormat.getAlignment().getTextRotation().getValue());
                cell.getProps().getWrapText().assign(cellFormat.getAlignment().getWrapText(), 47);
            }

            // With no t attribute the cell is a number. An unknown type is only logged, and the
            // cell keeps the type it already had.
            String type = att.getAttribute("t");
            if ((type != null) && (type.length() > 0))
            {
                if (type.equals("b"))
                    ud.currentPos().cell.setCellType(3);
                else if (type.equals("e"))
                    ud.currentPos().cell.setCellType(4);
                else if (type.equals("inlineStr"))
                    ud.currentPos().cell.setCellType(0);
                else if (type.equals("n"))
                {
                    DebugTrace.trace();
                    ud.currentPos().cell.setCellType(1);
                }
                else if (type.equals("s"))
                    ud.currentPos().cell.setCellType(0);
                else if (type.equals("str"))
                    ud.currentPos().cell.setCellType(2);
                else
                {
                    DebugTrace.trace();
                    logger.warn("cell [" + ud.position.x + ":" + ud.position.y + "] is unsupported type " + type);
                }
            }
            else
                ud.currentPos().cell.setCellType(1);

            ud.currentPos().para = new ElementPara(ud.document.getHeader());
            // In general alignment, numbers go right and text goes left. Formula cells get their
            // alignment in handleEnd.
            if (ud.currentPos().cell.getProps().getAlignment().getValue() == '*')
            {
                // general alignment: numbers right, text left, formulas decided at the end
                if (ud.currentPos().cell.getCellType() != 2)
                {
                    if (ud.currentPos().cell.getCellType() == 1)
                        ud.currentPos().para.getProps().getAlignment().setValue('r');
                    else
                        ud.currentPos().para.getProps().getAlignment().setValue('l');
                }
            }
            else
                ud.currentPos().para.getProps().getAlignment().setValue(cell.getProps().getAlignment().getValue());

            if (cellFormat != null)
            {
                // The indent level is scaled by charWidth times 3 and truncated. For example,
                // level 2 gives 2 * 49.72 * 3 = 298.32, which becomes 298.
                int indent = (int) (cellFormat.getAlignment().getIndent().getValue() * ud.charWidth * 3.0F);
                if (indent > 0)
                {
                    ud.currentPos().para.getProps().getIndent().getFirst().setValue(indent);
                    ud.currentPos().para.getProps().getIndent().getLeft().setValue(indent);
                }
            }
            ud.currentPos().cell.addBody(ud.currentPos().para);
            ud.currentPos().baseChar = new ElementChar(ud.currentPos().para);
            // The cell style font is applied first so that the cell format font below can override
            // it attribute by attribute.
            ud.applyCellFont(ud.currentPos().baseChar, cell.getProps().getCellStyle().getValue());
            if ((cellFormat != null) && cellFormat.getFont().isSet())
            {
                XlsFont font = ud.getDocument().getHeader().getWorkbook().getFont(cellFormat.getFont().getValue());
                if (font.getBold().isSet())
                    ud.currentPos().baseChar.getBoldByRegion(0).setValue(true);
                if (font.getItalic().isSet())
                    ud.currentPos().baseChar.getItalicByRegion(0).setValue(true);
                if (font.getStrike().isSet())
                    ud.currentPos().baseChar.getStrikeThrough().setValue(1);
                if (font.getUnderline().isSet())
                    ud.currentPos().baseChar.getUnderline().getType().setValue(1);
                if (font.getColor().isSet())
                    ud.currentPos().baseChar.getForeColor().assign(font.getColor(), 47);
                if (font.getSize().isSet())
                {
                    ud.currentPos().baseChar.getFontSize().setValue(font.getSize().getValue());
                    ud.currentPos().baseChar.getFontSizeCs().setValue(font.getSize().getValue());
                }
                ud.currentPos().baseChar.getFont().getAscii().setValue(font.getFont().getName());
                ud.currentPos().baseChar.getFont().getAscii().setValue(font.getFont().getName());
                ud.currentPos().baseChar.getFont().gethAnsi().setValue(font.getFont().getName());
            }
            // The run inherits from baseChar and becomes the element that later text is written
            // to.
            ud.currentPos().runChar = new ElementChar(ud.currentPos().baseChar);
            ud.currentPos().para.getElementBody().addLinked(ud.currentPos().runChar);
            ud.currentPos().current = ud.currentPos().runChar;
            ud.pushControls(cellControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String name)
        {
            ElementCell cell = ud.currentPos().cell;
            // share identical cell properties
            Integer key = new Integer(cell.getProps().hashCode());
            Object props = ud.cellPropsCache.get(key);
            if (props == null)
                ud.cellPropsCache.put(key, cell.getProps());
            else
                cell.setProps((ElementCellProps) props);

            // A formula cell is right-aligned unless its formula is empty or contains an autotag
            // call, whatever the case of that call.
            if (ud.currentPos().cell.getCellType() == 2)
            {
                String formula = cell.getFormula();
                if ((formula != null) && (formula.length() > 0) && (formula.toLowerCase().indexOf("autotag") == -1))
                    ud.currentPos().para.getProps().getAlignment().setValue('r');
            }
            // The position pushed in handleStart is popped, and the cell is cleared on the
            // restored position.
            ud.popPosition();
            ud.currentPos().cell = null;
        }
    }

    /**
     * Adds an embedded object with its preview image to the current drawing. The drawing state is
     * cleared in every case, including when the object is discarded.
     */
    private static void embedPicture(XlsxReader ud) throws WordMLException
    {
        try
        {
            ud.applyDrawing(ud.drawing);
            ud.object.set_rIdObject(ud.embedRelId);
            ud.object.set_rId(ud.imageRelId);
            ud.object.setLegit(true);

            // nothing can be embedded without both relationships and a width.
            String xml;  // the xml fragment we captured
            try
            {
                // The captured fragment is discarded and nothing is added when either relationship
                // is missing or the width is 0.
                if ((ud.embedRelId == null) || (ud.imageRelId == null) || (0 == ud.object.getWidth().getValue()))
                {
                    ud.xmlHandler.discardFragment();
                    return;
                }
                xml = ud.xmlHandler.endFragment();
            }
            catch (IOException e)
            {
                // A failure while ending the fragment is reported with the current part name and
                // line number.
                throw new WordMLException(e, 2, ud.getPartName(), ud.lineNumber);
            }

            // get the embed
            Relationship rel = ud.archive.findRelationship(ud.embedRelId);
            // The embedded data is read from xl/embeddings and the preview image from xl/media,
            // each resolved through its relationship target.
            String name = net.evsavo.util.FileUtil.joinPath("xl/embeddings/", rel.getTarget());
            byte[] data = ud.archive.readEntry(name);
            int index;
            DebugTrace.trace();
            index = ud.document.getHeader().addEmbed(name, data, rel);
            ud.object.setEmbedIndex(index);

            // get the dummy image
            String imgName = net.evsavo.util.FileUtil.joinPath("xl/media/", ud.archive
                .findRelationship(ud.imageRelId).getTarget());
            ud.object.setName(new File(imgName).getName());
            int idx = ud.addImage(ud.imageRelId, false);
            ud.object.setImageIndex(idx);

            ud.object.setXmlObject(xml);
            net.evsavo.document.ElementList motherArray = ud.getDrawingList(ud.drawing);
            DebugTrace.trace();
            motherArray.addLinked(ud.object);
        }
        finally
        {
            // This state is cleared even when an exception is thrown, so the next drawing starts
            // empty.
            ud.drawing = null;
            ud.object = null;
            ud.picture = null;
            ud.block = null;
            ud.imageRelId = null;
            ud.embedRelId = null;
        }
    }

    /**
     * Adds rows until the table has at least the given number of rows, and never removes any. Each
     * new row takes the worksheet height negated.
     */
    private void ensureRows(int rows)
    {
        while (currentPos().table.getNumRows() < rows)
        {
            currentPos().row = new ElementRow();
            currentPos().row.getProps().getHeight().setValueNoDirty(-worksheet.getHeight().getValue());
            currentPos().table.addRow(currentPos().row);
        }
    }

    /**
     * Pads every row to the given number of columns, counting a merged cell by the number of
     * columns it spans. For example, with cols 5 and a row holding one cell spanning 2 columns and
     * one spanning 1, two cells are appended. A row that is already wide enough is left unchanged.
     */
    private void padCells(int cols)
    {
        for (int i = 0; i < currentPos().table.getNumRows(); i++)
        {
            currentPos().row = currentPos().table.getRow(i);

            int col = cols;
            for (int j = 0; j < currentPos().row.getNumCells(); j++)
                col -= currentPos().row.getCell(j).getNumHorzMerge();
            while (col-- > 0)
                appendCell();
        }
    }

    /**
     * Takes the font size and name from the style's font. The color is copied only when the font
     * sets it.
     */
    private void applyCellFont(ElementChar el, int styleIndex)
    {
        int fontIdx = document.getHeader().getWorkbook().getCellFormat(styleIndex).getFont().getValue();
        XlsFont xlsFont = document.getHeader().getWorkbook().getFont(fontIdx);
        el.getFontSizeByRegion(0).setValue(xlsFont.getSize().getValue());
        el.getFontSizeByRegion(2).setValue(xlsFont.getSize().getValue());
        el.getFont().setAllFonts(xlsFont.getFont().getName());
        if (xlsFont.getColor().isSet())
            el.getForeColor().assign(xlsFont.getColor(), 47);
    }

    /**
     * Creates a new cell and adds it to the current row.
     *
     * @return The new cell.
     */
    private ElementCell newCell()
    {
        return initCell(new ElementCell());
    }

    /**
     * Creates a new cell and adds it to the current row.
     *
     * @return The new cell.
     */
    private ElementCell appendCell()
    {
        return initCell(new ElementCell());
    }

    /**
     * The new cell starts with type 5, general alignment '*' and bottom vertical alignment, so
     * cControl can tell whether a style set them.
     */
    private ElementCell initCell(ElementCell cell)
    {
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        cell.getProps().getWrapText().setValueNoDirty(false);
        // The column is counted before the cell is added, so it is the index of the new cell. A
        // column past the worksheet's defined columns gets width 1057.
        int col = currentPos().row.getTrueNumCells();
        if (col < worksheet.getNumCols())
            cell.getProps().getWidth().getWidth().setValue(worksheet.getCol(col).getWidth());
        else
            cell.getProps().getWidth().getWidth().setValue(1057);
        cell.getProps().getAlignment().setValueNoDirty('*');
        cell.getProps().getVerticalAlignment().setValueNoDirty('b');
        currentPos().row.addCell(cell);
        return cell;
    }

    /**
     * Returns null when the container is empty.
     */
    private Element lastBodyElement()
    {
        if (currentPos().container.size() == 0)
            return null;
        return currentPos().container.getLast();
    }

    /**
     * Known font names get fixed family, pitch and charset values, and any other name gets the
     * same values as Arial. The result is whatever the header returns when the font is registered.
     */
    private static FontAttributes fontAttributesFor(XlsxReader ud, String fontName)
    {
        FontAttributes fa = new FontAttributes();
        fa.setName(fontName);
        fa.setCharset(0);
        if (fontName.equals("Times New Roman"))
        {
            fa.setFamily(6);
            fa.setPitch(2);
        }
        else if (fontName.equals("Arial"))
        {
            fa.setFamily(4);
            fa.setPitch(2);
        }
        else if (fontName.equals("Courier New"))
        {
            fa.setFamily(3);
            fa.setPitch(1);
        }
        else if (fontName.equals("Symbol"))
        {
            fa.setFamily(7);
            fa.setPitch(2);
            fa.setCharset(2);
        }
        else if (fontName.equals("MS Mincho"))
        {
            fa.setFamily(3);
            fa.setPitch(1);
            fa.setCharset(128);
        }
        else
        {
            fa.setFamily(4);
            fa.setPitch(2);
        }
        return ud.document.getHeader().addImportFont(fa);
    }
}
