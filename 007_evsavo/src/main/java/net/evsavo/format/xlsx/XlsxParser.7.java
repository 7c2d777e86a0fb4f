package net.evsavo.format.xlsx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser;
import net.evsavo.format.Relationship;
import net.evsavo.format.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRef;
import net.evsavo.util.FileNames;
import net.evsavo.util.StringUtil;

/**
 * Import a XLSX file.
 */
public class XlsxParser extends BaseParser {

    private Document document;

    private Integer fontVertAlign;
    private ElementWorksheet worksheet;

    public ArrayList<TableStyle> tableStyles2;
    public TableStyle tableStyle;
    private TableStyleProps tableStyleProps;
    protected int parseFlags;

    private static class TagHandler {
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
        }

        void characters(XlsxParser parser, String qName, String text) {
        }

        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
        }
    }

    private static Map<String, TagHandler> cellHandlers2;
    private static Map<String, TagHandler> sheetHandlers3;
    private static Map<String, TagHandler> cellHandlers3;
    private static Map<String, TagHandler> footerHandlers;
    private static Map<String, TagHandler> drawingHandlers;
    private static Map<String, TagHandler> pageHandlers;
    private static Map<String, TagHandler> rowHandlers2;

    private static Map<String, TagHandler> relHandlers;
    private static Map<String, TagHandler> embedHandlers;

    private static class WorksheetHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);

            if (parser.firstSheet) {
                parser.finishWorksheet();
                parser.firstSheet = false;
            }

            parser.currentState().body = parser.document.getBody();
            ElementWorkbook.Sheet sheet = parser.document.getHeader().getWorkbook().getSheet(parser.currentRow);
            parser.worksheet = new ElementWorksheet(parser.document.getHeader(), sheet.getName());
            parser.worksheet.setRelId(sheet.getRelId());

            parser.currentState().body.add(parser.worksheet);
            parser.document.getHeader().addWorksheet(parser.worksheet);
            parser.setProcedures(worksheetHandlers);
        }
    }

    private static class HyperlinkHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String num = attrs.getAttribute("left");
            if (num != null && num.length() > 0)
                parser.worksheet.setLeftMargin((int) (Float.parseFloat(num) * 1440.0f + 0.5));
            num = attrs.getAttribute("top");
            if (num != null && num.length() > 0)
                parser.worksheet.setTopMargin((int) (Float.parseFloat(num) * 1440.0f + 0.5));
            num = attrs.getAttribute("right");
            if (num != null && num.length() > 0)
                parser.worksheet.setRightMargin((int) (Float.parseFloat(num) * 1440.0f + 0.5));
            num = attrs.getAttribute("bottom");
            if (num != null && num.length() > 0)
                parser.worksheet.setBottomMargin((int) (Float.parseFloat(num) * 1440.0f + 0.5));
            num = attrs.getAttribute("header");
            if (num != null && num.length() > 0)
                parser.worksheet.setHeaderMargin((int) (Float.parseFloat(num) * 1440.0f + 0.5));
            num = attrs.getAttribute("footer");
            if (num != null && num.length() > 0)
                parser.worksheet.setFooterMargin((int) (Float.parseFloat(num) * 1440.0f + 0.5));
        }
    }


    private static class DocKeywordsHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
        }
    }

    private static class AuthorTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);
        }
    }

    private static class HeaderTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setHeaderText(parser.document.getHeader().getHeaderText() + text);
        }
    }

    private static class ListStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.inListItem = true;
            parser.listBodies = new ArrayList<>();
            parser.setProcedures(listItemHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            super.endElement(parser, qName);
            parser.inListItem = false;
        }
    }

    private static class ScopeFlagHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.inStyleSheet = true;
            parser.setProcedures(styleSheetHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            super.endElement(parser, qName);
            parser.inStyleSheet = false;
        }
    }

    private static class DefinedNamesHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(sheetHandlers2);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            if (parser.definedNameSheetIndex == -1)
                return;
            // update sheet index in any defined names where needed
            Iterator<ElementWorkbook.DefinedName> it = parser.getDocument().getHeader().getWorkbook().getDefinedNames();
            while (it.hasNext()) {
                ElementWorkbook.DefinedName dn = it.next();
                if (dn.getLocalSheet().isSet() && dn.getLocalSheet().getValue() >= parser.definedNameSheetIndex)
                    dn.getLocalSheet().setValue(dn.getLocalSheet().getValue() - 1);
            }
        }
    }

    private static class SheetDataHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(sheetDataHandlers);
            parser.rowCount = 0;
        }
    }

    private static class ContainerStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(containerHandlers);
        }
    }

    private static class ElementStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(elementHandlers);
        }
    }

    static private class RowFlagHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String idAttr = attrs.getAttribute("id");
            int rowIndex = Integer.parseInt(idAttr);
            rowIndex--;
            int lastRowIndex = parser.table.getRowCount() - 1;
            if (rowIndex <= lastRowIndex) {
                ElementRow row = parser.table.getRow(rowIndex);
                row.setFlags(1);
            }
        }
    }

    private static class DrawingAnchorHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String drawingRelId = attrs.getAttribute("r:id");
            String drawingFileName = FileNames.resolve("xl/worksheet/", parser.zipFile.getRelationship(drawingRelId).getTarget());
            for (DrawingInfo drawing : parser.drawingInfos) {
                if (!drawing.drawingFile.equals(FileNames.normalize(drawingFileName))) {
                    Diagnostics.trap();
                    continue;
                }
                parser.positionDrawing(drawing);
                // get the cell to add to
                ElementRow row = parser.table.getRow(drawing.fromCell.getY());
                ElementCell cell = row.getCell(row.getCellIndex(drawing.fromCell.getX()));
                ListBody body = cell.getContent();
                if (!StringUtil.isNullOrEmpty(cell.getFormula())) {
                    // move the cell's formula into the body as text
                    body.add(new ElementText("=" + cell.getFormula()));
                    cell.setFormula((String) null);
                    cell.setFormulaType((byte) 0);
                }

                if (drawing.alternate != null)
                    body.add(drawing.alternate);
                else
                    body.add(drawing.picture);
            }
        }
    }

    private static class ConnectorHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {

            String value = attrs.getAttribute("orientation");
            if ((value != null) && value.equals("landscape")) {
                parser.worksheet.getLandscape().setValue(true);
                parser.worksheet.getPageWidth().setValue(792 * 20);
                parser.worksheet.getPageHeight().setValue(612 * 20);
            }

            // pageOrder - downThenOver | overThenDown
            value = attrs.getAttribute("pageOrder");
            if (value != null)
                parser.worksheet.getDownThenOver().setValue(value.equals("downThenOver"));

            // fitToWidth - Fit Printing to One Page Wide
            value = attrs.getAttribute("fitToWidth");
            if (value != null) {
                int numPages = Integer.parseInt(value);
                parser.worksheet.getFitToWidth().setValue(numPages);
            }

            // fitToHeight - Fit Printing to One Page High
            value = attrs.getAttribute("fitToHeight");
            if (value != null) {
                int numPages = Integer.parseInt(value);
                parser.worksheet.getFitToHeight().setValue(numPages);
            }

            // scale - Print at X% of Normal Size
            value = attrs.getAttribute("scale");
            if (value != null)
                parser.worksheet.getScale().setValue(Integer.parseInt(value));

            // paperSize - 1=Letter paper, 5=Legal Paper
            value = attrs.getAttribute("paperSize");
            if ((value != null) && (value.length() > 0)) {
                int num = Integer.parseInt(value);
                if ((1 <= num) && (num <= defaultPageHeights.length)) {
                    if (!parser.worksheet.getLandscape().getValue()) {
                        parser.worksheet.getPageWidth().setValue(defaultPageWidths[num - 1]);
                        parser.worksheet.getPageHeight().setValue(defaultPageHeights[num - 1]);
                    } else {
                        parser.worksheet.getPageWidth().setValue(defaultPageHeights[num - 1]);
                        parser.worksheet.getPageHeight().setValue(defaultPageWidths[num - 1]);
                    }
                } else
                    Diagnostics.trap();
            }
        }
    }

    private static class GroupShapeHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(embedHandlers);
        }
    }

    private static class UnsupportedHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            Diagnostics.trap();
        }
    }


    private static class ColumnListHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.columnIndexes = new ArrayList<>();
            parser.setProcedures(columnListHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.table.getProperties().setColumnBreaks(parser.columnIndexes);
        }
    }

    private static class ColumnIndexHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String col = attrs.getAttribute("id");
            parser.columnIndexes.add(Integer.parseInt(col) - 1);
        }
    }

    private static class CellHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.setProcedures(cellChildHandlers);
        }
    }

    private static class TableStyleHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.setProcedures(tableHandlers);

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
            parser.tableStyleProps = new TableStyleProps(firstRow, lastRow, CellRef.Parser.parse(startp), CellRef.Parser.parse(endp));
        }
    }


    private static class ObjectIdHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.oleRelId = attrs.getAttribute("r:id");
            parser.setProcedures(objectHandlers);
        }
    }


    private static class EmbedDataHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException {
            try {
                parser.xmlHandler.startCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            try {
                parser.worksheet.getSourceXml().setValue(parser.xmlHandler.endCapture());
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }

    private static class PictureRelHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.sheetName = attrs.getAttribute("r:id");
            parser.setProcedures(pictureHandlers);
        }
    }

    private static class ObjectRelHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException {
            beginEmbeddedObject(parser);
            parser.oleRelId = attrs.getAttribute("r:id");
            parser.setProcedures(objectHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            endEmbeddedObject(parser);
        }
    }

    private static class CellStylesHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException {
            beginEmbeddedObject(parser);
            parser.setProcedures(objectDataHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            endEmbeddedObject(parser);
        }
    }

    private static class NestedStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(nestedHandlers);
        }
    }

    static private void beginEmbeddedObject(XlsxParser parser) throws WordMLException {
        try {
            parser.xmlHandler.startCapture();
            parser.currentDrawing = new DrawingInfo();
            DrawingInfo drawing = parser.currentDrawing;
            ElementObject object = new ElementObject(parser.excelVersion);
            parser.oleObject = object;
            parser.pictElement = object;
            drawing.picture = object;
            parser.blockElement = object;
            parser.blockElement.setFlags(1L);
            parser.blockElement.wrap = new WrapType((byte) 110);
        } catch (IOException ioe) {
            throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
        }
    }

    static private void endEmbeddedObject(XlsxParser parser) throws WordMLException {
        try {
            // finish up picture. The XML is simply the XML between the beginning and ending tags.
            parser.positionDrawing(parser.currentDrawing);
            parser.oleObject.setObjectRelId(parser.oleRelId);
            parser.oleObject.setImageRelId(parser.sheetName);
            parser.oleObject.setEmbedded(true);
            String xml;
            try {
                if ((parser.oleRelId == null) || (parser.sheetName == null) || (parser.oleObject.getWidth() == 0)) {
                    parser.xmlHandler.cancelCapture();
                    return;
                }
                xml = parser.xmlHandler.endCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }

            Relationship relation = parser.zipFile.getRelationship(parser.oleRelId);
            String filename = FileNames.resolve("xl/embeddings/", relation.getTarget());
            byte[] fileContents = parser.zipFile.readFile(filename);
            Diagnostics.trap();
            int num = parser.document.getHeader().addEmbedding(filename, fileContents, relation);
            parser.oleObject.setEmbeddingIndex(num);

            Relationship relationship = parser.zipFile.getRelationship(parser.sheetName);
            filename = FileNames.resolve("xl/media/", relationship.getTarget());
            parser.oleObject.setImageName(new File(filename).getName());
            int pictNum = parser.addPicture(parser.sheetName, false, false);
            parser.oleObject.setPictureIndex(pictNum);
            parser.oleObject.setXml(xml);

            ListBody body = parser.getDrawingCellBody(parser.currentDrawing);
            Diagnostics.trap();
            body.add(parser.oleObject);

        } finally {
            parser.currentDrawing = null;
            parser.oleObject = null;
            parser.pictElement = null;
            parser.blockElement = null;

            parser.sheetName = null;
            parser.oleRelId = null;
        }
    }

    private static class SheetRowHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.pushState(parser.currentState());
            parser.currentState().table = new ElementTable();
            parser.currentState().tableProps = parser.currentState().table.getProperties();
            parser.currentState().elements = new ArrayList<>();
            parser.currentState().table.setLevel(parser.elementCount + 1);
            parser.table = parser.currentState().table;
            parser.setProcedures(sheetBodyHandlers);
            parser.elementCount++;

            parser.defaultHeight = parser.getDocument().getHeader().getWorkbook().getDefaultRowHeight();
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            ElementTable table = parser.currentState().table;

            // make sure all cells in all rows are present
            parser.ensureColumnCount(countColumns(table));

            if (parser.worksheet.getName().equals("WR_DATA") && (parser.parseFlags & 1) != 0) {
                StringBuilder buf = new StringBuilder();
                for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                    DocIterator it = new DocIterator(table.getRow(rowOn).getCell(0).getChildren());
                    while (it.hasNext()) {
                        Element elem = it.nextElement();
                        if (elem instanceof ElementText)
                            buf.append(((ElementText) elem).getText());
                    }
                }
                if (buf.length() > 0)
                    parser.document.getHeader().setData(buf.toString());
            }

            table.finish();
            parser.popState();
            parser.currentState().body.add(table);
            parser.elementCount--;
        }
    }

    private static class RowHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            int rowNum = Integer.parseInt(attrs.getAttribute("r")) - 1;
            parser.ensureRowCount(rowNum);
            parser.currentState().row = new ElementRow(parser.currentState().table.getLevel());
            parser.currentState().table.addRow(parser.currentState().row);

            String ht = attrs.getAttribute("ht");
            int height;
            if ((ht != null) && ht.length() > 0)
                height = (int) (Float.parseFloat(ht) * 20f);
            else
                height = parser.worksheet.getDefaultRowHeight().getValue();
            if (hasCustomHeight(attrs))
                parser.currentState().row.getProperties().setHeight(-height);
            else
                parser.currentState().row.getProperties().setHeight(height);
            // style for this row
            String custFmt = attrs.getAttribute("customFormat");
            if ((custFmt != null) && (custFmt.equals("1") || custFmt.equals("on"))) {
                String style = attrs.getAttribute("s");
                if ((style != null) && (style.length() > 0)) {
                    int id = Integer.parseInt(style);
                    parser.currentState().row.getProperties().setStyle(id);
                }
            }
            String hidden = attrs.getAttribute("hidden");
            if ((hidden != null) && (hidden.length() > 0))
                parser.currentState().row.setHidden(toBoolean(hidden));

            parser.setProcedures(rowHandlers);
        }

        private boolean hasCustomHeight(AttributeMap attrs) {
            if (attrs.hasAttribute("customHeight") && attrs.getAttribute("customHeight").equals("1"))
                return true;
            if (attrs.hasAttribute("x14ac:dyDescent"))
                return true;

            return false;
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            parser.currentState().row = null;
        }
    }


    private void ensureRowCount(int numRows) {
        if (numRows > MAX_ROW_COUNT)
            throw new IllegalArgumentException("Row number " + numRows + " exceeds the worksheet maximum of " + MAX_ROW_COUNT);
        while (currentState().table.getRowCount() < numRows) {
            currentState().row = new ElementRow(currentState().table.getLevel());
            Integer height = -worksheet.getDefaultRowHeight().getValue();
            currentState().row.getProperties().setHeight(height);
            currentState().table.addRow(currentState().row);
        }
    }

    /**
     * Pad every row with empty cells up to the given number of columns.
     *
     * @param numCols The number of columns these rows should have.
     */
    private void ensureColumnCount(int numCols) {
        for (int rowOn = 0; rowOn < currentState().table.getRowCount(); rowOn++) {
            currentState().row = currentState().table.getRow(rowOn);
            int numAdd = numCols;
            for (int cellOn = 0; cellOn < currentState().row.getCellCount(); cellOn++)
                numAdd -= currentState().row.getCell(cellOn).getColumnSpan();
            while (numAdd-- > 0)
                appendEmptyCell();
        }
    }


    private static final int[] defaultPageWidths;
    private static final int[] defaultPageHeights;

    /** The largest number of rows a SpreadsheetML worksheet can hold. */
    private static final int MAX_ROW_COUNT = 1048576;

    public static int closestPaperSize(int width, int height) {
        int rtn = 1;
        int diff = Integer.MAX_VALUE;
        for (int ind = 0; ind < defaultPageHeights.length; ind++) {
            int distance = Math.abs(width - defaultPageWidths[ind]) + Math.abs(height - defaultPageHeights[ind]);
            if (distance == 0)
                return ind + 1;
            if (distance < diff) {
                diff = distance;
                rtn = ind + 1;
            }
        }
        return rtn;
    }

    private ListBody getDrawingCellBody(DrawingInfo drawing) {
        ElementRow row = table.getRow(drawing.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(drawing.fromCell.getX()));
        ListIterator<Element> it = cell.getChildren().listIterator(cell.getChildren().size());
        while (it.hasPrevious()) {
            Element element = it.previous();
            if (element instanceof IElementBody)
                return ((IElementBody) element).getBody();
            else
                Diagnostics.trap();
        }
        // there's no paragraph, so insert one to hold the picture inline
        currentState().para = new ElementPara();
        cell.addChild(currentState().para);
        currentState().run = new ElementChar();
        currentState().para.getBody().add(currentState().run);
        return currentState().para.getBody();
    }

    // position the drawing on the worksheet and set the image size and offset
    // Assumes drawing.fromCell set to cell in table. Sets up toCell and toOffset when both are zero.
    private void positionDrawing(DrawingInfo drawing) {
        ElementTable table = this.table;
        currentState().table = table;
        if (drawing.toCell.isZero() && drawing.toOffset.isZero()) {
            drawing.toCell = new PointInt(drawing.fromCell);
            drawing.toOffset = new PointInt();
            int ht = drawing.picture.getHeight();
            int rowOn = drawing.fromCell.getY();
            for (;;) {
                ensureRowCount(rowOn + 1);
                int rowHt = Math.abs(table.getRow(rowOn).getProperties().getHeight());
                if (rowHt == 0)
                    rowHt = worksheet.getDefaultRowHeight().getValue();
                if (ht < rowHt)
                    break;
                drawing.toCell = new PointInt(drawing.toCell.getX(), drawing.toCell.getY() + 1);
                ht -= rowHt;
                rowOn++;
            }
            drawing.toOffset = new PointInt(drawing.toOffset.getX(), ht);
            int width = drawing.picture.getWidth();
            int colOn = drawing.fromCell.getX();
            for (;;) {
                ensureColumnCount(colOn + 1);
                int colWidth;
                if (colOn < worksheet.getColumnCount())
                    colWidth = worksheet.getColumn(colOn).getWidth();
                else
                    colWidth = 1057;
                if (width < colWidth)
                    break;
                drawing.toCell = new PointInt(drawing.toCell.getX() + 1, drawing.toCell.getY());
                width -= colWidth;
                colOn++;
            }
            drawing.toOffset = new PointInt(width, drawing.toOffset.getY());
        } else {

            ensureRowCount(drawing.toCell.getY() + 1);
            ensureColumnCount(drawing.toCell.getX() + 1);

            // set up the image sizes and position
            int ht = drawing.toOffset.getY() - drawing.picture.getTop();
            for (int rowOn = drawing.fromCell.getY(); rowOn < drawing.toCell.getY(); rowOn++) {
                int rowHt = Math.abs(table.getRow(rowOn).getProperties().getHeight());
                if (rowHt == 0)
                    rowHt = worksheet.getDefaultRowHeight().getValue();
                ht += rowHt;
            }
            drawing.picture.setSize(new DrawingSize(drawing.picture.getSize().getWidth(), Math.max(ht, 1)));
            int wid = drawing.toOffset.getX() - drawing.picture.getLeft();
            for (int cellOn = drawing.fromCell.getX(); cellOn < drawing.toCell.getX(); cellOn++) {
                if (cellOn < worksheet.getColumnCount())
                    wid += worksheet.getColumn(cellOn).getWidth();
                else
                    wid += 1057;
            }
            wid = (int) (wid * 0.9389f);
            drawing.picture.setSize(new DrawingSize(Math.max(wid, 1), drawing.picture.getSize().getHeight()));
        }

        ElementRow row = table.getRow(drawing.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(drawing.fromCell.getX()));
        drawing.picture.cellOffsetX = drawing.picture.getLeft() - cell.getLayout().getPosition().getLeft();
        drawing.picture.cellOffsetY = drawing.picture.getTop() - cell.getLayout().getPosition().getTop();
    }

}
