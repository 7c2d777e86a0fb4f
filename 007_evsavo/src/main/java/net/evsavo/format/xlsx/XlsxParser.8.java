package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TextDirection;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ExcelRef;
import net.evsavo.util.Units;
import org.apache.log4j.Logger;

// SpreadsheetML parser; element handlers are looked up by tag name in the static handler maps.
public class XlsxParser extends net.evsavo.format.FormatParser {
    private static Map<String, TagHandler> cellHandlers;
    private static Map<String, TagHandler> workbookHandlers;
    private static Map<String, TagHandler> sheetHandlers;
    private static Map<String, TagHandler> drawingHandlers;
    private static Map<String, TagHandler> rowHandlers;
    private static Map<String, TagHandler> listBodiesHandlers;
    private static Map<String, TagHandler> fontHandlers;
    private static Map<String, TagHandler> fillHandlers;
    private static Map<String, TagHandler> borderHandlers;
    private static Map<String, TagHandler> endHandlers;
    private Document document;
    private boolean inStyleSheet;
    // identical cell properties are shared between cells, keyed by their hash
    private Map<Integer, ElementCellProps> cellProps = new HashMap<>();
    private static Logger log = Logger.getLogger(XlsxParser.class);
    private ElementWorksheet worksheet;
    private ElementTable table;
    private int sharedFormulaIndex;
    private PointInt cellRef;
    public net.evsavo.format.FormatSettings settings;
    private int phase;
    protected int flags;
    // width of one indent level, doubled when applied to a paragraph
    private float indentWidth = 49.72F;

    private static class TagHandler {
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
        }

        void characters(XlsxParser parser, String ch, String text) {
        }

        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
        }
    }

    private static class NamedHandlers {
        public String name;
        public Map<String, TagHandler> handlers;

        public NamedHandlers(String name) {
            this.name = name;
            this.handlers = null;
        }
    }

    private static class WorksheetHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            if (parser.firstSheet) {
                parser.finishWorksheet();
                parser.firstSheet = false;
            }

            parser.currentState().container = parser.document.getBody();
            ElementWorkbook.Sheet _sheet = parser.document.getHeader().getWorkbook().getSheet(parser.sheetIndex);
            parser.worksheet = new ElementWorksheet(parser.document.getHeader(), _sheet.getId());
            parser.worksheet.setName(_sheet.getName());
            parser.currentState().container.add(parser.worksheet);
            parser.document.getHeader().addWorksheet(parser.worksheet);
            parser.setProcedures(sheetContentHandlers);
        }
    }

    private static class TableStyleHandler2 extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.setProcedures(tableStyleHandlers);
            parser.paraStyle = ParaStyle.create(parser.getDocument().getHeader(), 1);

            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));

            String val = attrs.getAttribute("headerRowCount");
            Boolean firstRow = null;
            Boolean lastRow = null;
            if (val == null)
                firstRow = true;

            val = attrs.getAttribute("totalsRowCount");
            if ((val != null) && (Integer.parseInt(val) > 0))
                lastRow = true;

            parser.tableStyleProps = new TableStyleProps(firstRow, lastRow, ExcelRef.CellRef.parsePoint(startp),
                    ExcelRef.CellRef.parsePoint(endp));
        }
    }

    private static class TableRangeHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            if (parser.paraStyle == null)
                parser.paraStyle = ParaStyle.create(parser.getDocument().getHeader(), 1);
            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = ExcelRef.CellRef.parsePoint(startp);
            PointInt ptEnd = ExcelRef.CellRef.parsePoint(endp);
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);
        }
    }

    private static class ColumnsHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.setProcedures(columnsHandlers);
        }
    }

    private static class ScopeFlagHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.inStyleSheet = true;
            parser.setProcedures(styleSheetHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            super.endElement(parser, localName);
            parser.inStyleSheet = false;
        }

    }

    private static class SharedStringsHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.setProcedures(docPropsHandlers);
        }
    }

    private static class ListBodiesHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.inListBodies = true;
            parser.listBodies = new ArrayList<>();
            parser.setProcedures(listBodiesHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            super.endElement(parser, localName);
            parser.inListBodies = false;
        }
    }

    private static class FooterTextHandler extends TagHandler {
        @Override
        void characters(XlsxParser parser, String ch, String text) {
            parser.document.getHeader().setFooterText(parser.document.getHeader().getFooterText() + text);
        }
    }

    private static class HeaderTextHandler extends TagHandler {
        @Override
        void characters(XlsxParser parser, String ch, String text) {
            parser.document.getHeader().setHeaderText(parser.document.getHeader().getHeaderText() + text);
        }
    }

    private static class DocKeywordsHandler extends TagHandler {
        @Override
        void characters(XlsxParser parser, String ch, String text) {
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
        }
    }

    private static class AuthorTextHandler extends TagHandler {
        @Override
        void characters(XlsxParser parser, String ch, String text) {
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);
        }
    }

    private static class ContainerHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.setProcedures(containerHandlers);
        }
    }

    private static class AlignHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.setProcedures(alignHandlers);
        }
    }

    private static class AnchorHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            XlsxParser.anchorColumn = XlsxParser.anchorColumnOffset = XlsxParser.anchorRow = XlsxParser.anchorRowOffset = 0;
            parser.setProcedures(anchorPositionHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            parser.currentDrawing.topLeft = new PointInt(XlsxParser.anchorColumn, XlsxParser.anchorRow);
            parser.blockElement.setAnchorCell(new PointInt(XlsxParser.anchorColumn, XlsxParser.anchorRow));
            parser.blockElement.horzAnchor = new net.evsavo.document.element.drawing.HorzAnchor((byte) 10);
            parser.blockElement.vertAnchor = new net.evsavo.document.element.drawing.VertAnchor((byte) 20);
            parser.blockElement.xOffset = Units.convertOffset((float) XlsxParser.anchorColumnOffset);
            parser.blockElement.yOffset = Units.convertOffset((float) XlsxParser.anchorRowOffset);
        }
    }

    private static boolean isTruthy(String attrVal) {
        return attrVal != null && (attrVal.equals("1") || attrVal.equals("true"));
    }

    private static class CellHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.setProcedures(cellHandlers);
        }
    }

    private static class CellHandler2 extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.cellRef = new ExcelRef.CellRef(attrs.getAttribute("r")).toPoint();
            while (parser.cellRef.getX() > parser.currentState().row.getCellCount())
                parser.appendEmptyCell();
            ElementCell cell;
            if (parser.cellRef.getX() == parser.currentState().row.getCellCount())
                cell = parser.createCell(new ElementCell(), (byte) 5);
            else
                cell = parser.currentState().row.getCell(parser.cellRef.getX());
            parser.pushState(parser.currentState());
            parser.currentState().cell = cell;
            parser.currentState().container = cell.getContent();
            parser.currentState().kind = 5;
            String str = attrs.getAttribute("s");
            net.evsavo.document.element.excel.CellFormat xcf = null;
            if (str != null) {
                int id = Integer.parseInt(str);
                cell.getProps().setStyleIndex(Integer.valueOf(id));
                xcf = parser.getDocument().getHeader().getWorkbook().getCellFormat(id);
            }
            if (xcf != null) {
                if (xcf.getNumFormatId().isSet())
                    cell.getProps().setNumberFormat(Integer.valueOf(xcf.getNumFormatId().getValue()));
                if (xcf.getFillId().isSet())
                    cell.getProps().setFill(parser.getDocument().getHeader().getWorkbook().getFill(xcf.getFillId().getValue()));
                if (xcf.getBorderId().isSet()) {
                    net.evsavo.document.element.excel.BorderSet brdr = parser.getDocument().getHeader().getWorkbook().getBorder(xcf.getBorderId().getValue());
                    cell.getProps().setBorders(brdr.getLeft(), brdr.getTop(), brdr.getRight(), brdr.getBottom());
                }
                cell.getProps().setHorzAlign(xcf.getAlignment().getHorzAlign());
                cell.getProps().setVertAlign(xcf.getAlignment().getVertAlign());
                cell.getProps().setTextDirection(new TextDirection(xcf.getAlignment().getTextRotation() == null ? 0 : xcf.getAlignment().getTextRotation().intValue(), false, false));
                cell.getProps().setWrapText(xcf.getAlignment().getWrapText());
                cell.getProps().setShrinkToFit(xcf.getAlignment().getShrinkToFit());
            }

            str = attrs.getAttribute("t");
            if (str != null && str.length() > 0) {
                switch (str) {
                    case "n":
                        net.evsavo.env.Diagnostics.checkpoint();
                        parser.currentState().cell.setCellType((byte) 1);
                        break;
                    case "e":
                        parser.currentState().cell.setCellType((byte) 4);
                        break;
                    case "b":
                        parser.currentState().cell.setCellType((byte) 3);
                        break;
                    case "s":
                        parser.currentState().cell.setCellType((byte) 0);
                        break;
                    case "inlineStr":
                        parser.currentState().cell.setCellType((byte) 0);
                        break;
                    case "str":
                        parser.currentState().cell.setCellType((byte) 2);
                        break;
                    default:
                        net.evsavo.env.Diagnostics.checkpoint();
                        log.warn("cell [" + parser.cellRef.getX() + ":" + parser.cellRef.getY() + "] is unsupported type " + str);
                        break;
                }
            } else
                parser.currentState().cell.setCellType((byte) 1);

            parser.currentState().para = new ElementPara();
            if (parser.currentState().cell.getProps().getHorzAlign().getAlign() == '*') {
                if (parser.currentState().cell.getCellType() != 2) {
                    if (parser.currentState().cell.getCellType() == 1)
                        parser.currentState().para.getProps().setHorzAlign(new HorzAlignProperty('r'));
                    else
                        parser.currentState().para.getProps().setHorzAlign(new HorzAlignProperty('l'));
                }
            } else
                parser.currentState().para.getProps().setHorzAlign(new HorzAlignProperty(cell.getProps().getHorzAlign().getAlign()));

            if (xcf != null) {
                int indent = (int) ((xcf.getAlignment().getIndent() == null ? 0 : xcf.getAlignment().getIndent().intValue()) * parser.indentWidth * 2);
                if (indent > 0)
                    parser.currentState().para.getProps().setIndents(Integer.valueOf(indent), null, null, null);
            }
            parser.currentState().cell.addPara(parser.currentState().para);

            parser.currentState().run = new ElementChar();
            parser.applyCellFormat(parser.currentState().run, cell.getProps().getFormatIndex());
            if (xcf != null && xcf.getFontId().isSet()) {
                net.evsavo.document.element.excel.XlsFont font = parser.getDocument().getHeader().getWorkbook().getFont(xcf.getFontId().getValue());
                if (font.bold != null)
                    parser.currentState().run.setBold(new ToggleProp(font.isBold()));
                if (font.italic != null)
                    parser.currentState().run.setItalic(new ToggleProp(font.isItalic()));
                if (font.strikeout != null && font.strikeout)
                    parser.currentState().run.setStrikeout(Integer.valueOf(1));
                if (font.underline != null && font.underline)
                    parser.currentState().run.setUnderline(new UnderlineProperty(12));
                if (font.color != null)
                    parser.currentState().run.setColor(font.color);
                if (font.size != null) {
                    parser.currentState().run.setSize(font.size);
                    parser.currentState().run.setComplexSize(font.size);
                }
                if ((font.vertAlign != null) && (font.vertAlign.intValue() != 0))
                    parser.currentState().run.setVertAlign(Integer.valueOf((font.vertAlign.intValue() == 1) ? 1 : 2));
                parser.currentState().run.setFont(new FontProperty(font.font.getName(), font.font.getName(), null, null, null, null, null, null, null));
            }

            parser.currentState().container = parser.currentState().para.getContent();
            parser.currentState().runCopy = new ElementChar(parser.currentState().run);
            parser.currentState().container.add(parser.currentState().runCopy);
            parser.currentState().lastRun = parser.currentState().runCopy;
            parser.setProcedures(endHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String localName) {
            ElementCell cell = parser.currentState().cell;
            Integer hash = cell.getProps().hashCode();
            Object props = parser.cellProps.get(hash);
            if (props == null)
                parser.cellProps.put(hash, cell.getProps());
            else
                cell.setProps(new ElementCellProps(cell, (ElementCellProps) props));

            // formula results are right aligned unless the format sets the alignment
            if (parser.currentState().cell.getCellType() == 2) {
                if ((cell.getProps().getStyleIndex() == null) || (!parser.getDocument().getHeader().getWorkbook().getCellFormat(cell.getProps().getStyleIndex().intValue()).getAlignment().isHorzAlignSet())) {
                    String value = cell.getFormula();
                    if ((value != null) && (value.length() > 0) && (!value.toLowerCase().contains("autotag"))) {
                        HorzAlignProperty horiz = new HorzAlignProperty('r');
                        parser.currentState().para.getProps().setHorzAlign(horiz);
                        cell.getProps().setHorzAlign(horiz);
                    }
                }
            }
            parser.popState();
            parser.currentState().cell = null;
        }
    }


    private static class FormulaHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.currentState().cell.setCellType((byte) 2);
            boolean handled = false;

            // shared formulas
            String si = attrs.getAttribute("si");
            if ((si != null) && (si.length() > 0)) {
                String chk = attrs.getAttribute("t");
                if ((chk != null) && (chk.equals("shared"))) {
                    handled = true;
                    Integer index = Integer.valueOf(si);
                    CellFormula formula = parser.sharedFormulas.get(index);
                    if (formula == null)
                        parser.sharedFormulaIndex = index;
                    else {
                        net.evsavo.util.formula.FormulaToken[] items = net.evsavo.util.formula.FormulaToken.tokenize(formula.formula);
                        int xDiff = parser.cellRef.getX() - formula.cell.getX();
                        int yDiff = parser.cellRef.getY() - formula.cell.getY();
                        StringBuilder buf = new StringBuilder();
                        for (net.evsavo.util.formula.FormulaToken item : items) {
                            switch (item.getType()) {
                                case 1: {
                                    buf.append(item.getText());
                                    break;
                                }
                                case 2: {
                                    ExcelRef.CellRef xlRef = new ExcelRef.CellRef(item.getText());
                                    xlRef.getColumn().offset(xDiff);
                                    xlRef.getRow().offset(yDiff);
                                    buf.append(xlRef.getRef());
                                    break;
                                }
                                case 3: {
                                    ExcelRef.CellRef[] refArr = ExcelRef.parseRange(item.getText());
                                    refArr[0].getColumn().offset(xDiff);
                                    refArr[0].getRow().offset(yDiff);
                                    refArr[1].getColumn().offset(xDiff);
                                    refArr[1].getRow().offset(yDiff);
                                    buf.append(ExcelRef.RangeRef.format(refArr[0], refArr[1]));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        parser.currentState().cell.setFormula(buf.toString());
                        parser.currentState().cell.setCellType((byte)2);
                    }
                }
            }

            // array formulas
            String typ = attrs.getAttribute("t");
            if (typ != null) {
                if (typ.equals("array")) {
                    String ref = attrs.getAttribute("ref");
                    if ((ref != null) && (ref.indexOf(':') != -1)) {
                        handled = true;
                        parser.currentState().cell.setArrayRange(new ExcelRef.RangeRef(ref));
                    }
                }
            }

            if (!handled) {
                String type = attrs.getAttribute("t");
                if (type != null && type.length() > 0) {
                    log.warn("cell [" + parser.cellRef.getX() + ":" + parser.cellRef.getY() + "] formula is unsupported type " + type);
                }
            }
        }

        @Override
        void characters(XlsxParser parser, String localName, String text) {
            if (parser.currentState().cell.getFormula() != null)
                text = parser.currentState().cell.getFormula() + text;
            parser.currentState().cell.setFormula(text);
            if ((parser.sharedFormulaIndex != -1))
                parser.sharedFormulas.put(parser.sharedFormulaIndex, new CellFormula(new PointInt(parser.cellRef), text));
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            parser.sharedFormulaIndex = -1;

            String text = parser.currentState().cell.getFormula();
            if (text == null)
                return;
            int posAt = text.indexOf("autotag(");
            if (posAt == -1)
                return;
            int posOpen = text.indexOf('[');
            int posClose = text.indexOf("]!");
            if ((posOpen == -1) || (posClose == -1) || (posOpen >= posClose) || (posClose >= posAt))
                return;
            text = text.substring(0, posOpen) + text.substring(posAt);
            parser.currentState().cell.setFormula(text);
        }
    }

    private static class BodyHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.setProcedures(bodyHandlers);
            parser.currentState().flagged = true;
        }
    }

    private static class CellValueHandler extends TagHandler {
        private StringBuffer buffer;

        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void characters(XlsxParser parser, String localName, String text) {
            buffer.append(text);
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            switch (parser.currentState().cell.getCellType()) {
                case 0:
                    // the value is an index into the shared strings
                    try {
                        int index = Integer.parseInt(buffer.toString());
                        ListBody body = parser.listBodies.get(index);
                        parser.currentState().cell.setStringBody(body);
                        break;
                    } catch (Exception e) {
                        net.evsavo.env.Diagnostics.checkpoint();
                        break;
                    }
                case 1: {
                    String text = buffer.toString();
                    Number val = net.evsavo.util.StringUtil.parseNumber(text, (Locale) null);
                    if (val != null) {
                        parser.currentState().cell.setNumber(val);
                    } else {
                        parser.currentState().cell.setCellType((byte) 0);
                        parser.currentState().cell.setText(text);
                    }
                    return;
                }
                case 3:
                case 4:
                    return;
                default:
                    break;
            }
        }
    }

    private static class ImageDataHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException {
            String embedId = attrs.getAttribute("r:embed");
            if (!net.evsavo.util.StringUtil.isNullOrEmpty(embedId)) {
                parser.loadImage(embedId, true, false);
                return;
            }

            embedId = attrs.getAttribute("r:link");
            if (!net.evsavo.util.StringUtil.isNullOrEmpty(embedId))
                parser.loadImage(embedId, true, true);
        }
    }

    private static class DrawingInfo {
        public String name;
        public ElementPict picture = new ElementPict();
        public PointInt topLeft;
        public PointInt bottomRight;
        public PointInt size;
        ElementDrawing drawing;

        public DrawingInfo() {
            picture.horzAnchor = new net.evsavo.document.element.drawing.HorzAnchor((byte) 2);
            picture.vertAnchor = new net.evsavo.document.element.drawing.VertAnchor((byte) 2);
            picture.setMargins(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            topLeft = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            size = new PointInt(0, 0);
            drawing = null;
        }
    }

    public ArrayList<TableStyle> tableStyles2;
    public TableStyle tableStyle;

    private void applyCellFormat(ElementChar chr, int formatIndex) {
        int fontIndex = document.getHeader().getWorkbook().getCellFormat(formatIndex).getFontId().getValue();
        net.evsavo.document.element.excel.XlsFont font = document.getHeader().getWorkbook().getFont(fontIndex);
        chr.setSize(Integer.valueOf(font.getSize()));
        chr.setComplexSize(Integer.valueOf(font.getSize()));
        chr.setFont(new FontProperty(font.font.getName()));
        if (font.color != null)
            chr.setColor(font.color);
    }

    private ElementCell appendEmptyCell() {
        return createCell(new ElementCell(), (byte) 7);
    }

    private ElementCell createCell(ElementCell cell, byte cellType) {
        ElementRow row = currentState().row;
        int nCol = row.getColumnCount();
        net.evsavo.document.element.excel.ColumnList.Column gridColumn = worksheet.getColumnList().findColumn(nCol);
        cell.setCellType(cellType);
        int width = (gridColumn != null) ? gridColumn.getWidth() : 1057;
        cell.getProps().setWidth(Character.valueOf('d'), Integer.valueOf(width));
        currentState().row.addCell(cell);
        return cell;
    }

    private static class CellFormula {
        public PointInt cell;
        public String formula;

        private CellFormula(PointInt refCell, String formula) {
            this.cell = refCell;
            this.formula = formula;
        }
    }

    private Element lastElement() {
        if (currentState().container.size() == 0)
            return null;
        return currentState().container.getLast();
    }

    private static FontAttributes buildFontAttributes(XlsxParser parser, String name) {
        FontAttributes font = new FontAttributes();
        font.setName(name);
        font.setCharSet(0);
        switch (name) {
            case "Times New Roman":
                font.setFamily(6);
                font.setPitch(2);
                break;
            case "Arial":
                font.setFamily(4);
                font.setPitch(2);
                break;
            case "Courier New":
                font.setFamily(3);
                font.setPitch(1);
                break;
            case "Symbol":
                font.setFamily(7);
                font.setPitch(2);
                font.setCharSet(2);
                break;
            case "MS Mincho":
                font.setFamily(3);
                font.setPitch(1);
                font.setCharSet(128);
                break;
            default:
                font.setFamily(4);
                font.setPitch(2);
                break;
        }
        return parser.document.getHeader().addFont(font);
    }

    private static int maxCellCount(ElementTable table) {
        int maxCells = 0;
        for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
            maxCells = Math.max(maxCells, table.getRow(rowOn).getCellCount());
        }
        return maxCells;
    }
}
