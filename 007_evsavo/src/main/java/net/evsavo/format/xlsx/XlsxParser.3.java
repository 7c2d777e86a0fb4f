package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.HorzAnchor;
import net.evsavo.document.element.drawing.VertAnchor;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.NumberFormat2;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.BaseParser;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.Relationship;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileNames;
import net.evsavo.util.StringUtil;
import net.evsavo.util.Units;

import org.apache.commons.io.IOUtils;

public class XlsxParser extends DocumentParser {

    /**
     * The handler for a XML tag.
     */
    private static class TagHandler {
        /**
         * Called at the start of the XML tag.
         *
         * @param parser The parser instance
         * @param tag    The XML tag
         * @param attrs  The attributes from the XML
         * @throws WordMLException if there was a problem
         */
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {

        }

        /**
         * Called for characters within the XML tag. These include tabs, etc.
         *
         * @param parser The parser instance
         * @param tag    The XML tag
         * @param ch     The text between the start and end tag
         */
        void characters(XlsxParser parser, String tag, String ch) {

        }

        /**
         * Called at the end of the XML tag.
         *
         * @param parser The parser instance
         * @param tag    The XML tag
         * @throws TinyException if there was a problem
         */
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {

        }

    }

    /**
     * Append the text of the element to the header text.
     */
    private static class HeaderTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String tag, String ch) {
            parser.document.getHeader().setText(parser.document.getHeader().getText() + ch);
        }
    }

    /**
     * Handle a change in the vertical alignment of a font.
     */
    private static class ShapeHandler extends TagHandler {

        @Override
        public void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            String val = attrs.getAttribute("val");
            if ("superscript".equals(val))
                parser.fontVertAlign = 1;
            else if ("subscript".equals(val))
                parser.fontVertAlign = 2;
            else
                Diagnostics.trap();   // new vertAlign property
        }
    }

    /**
     * Handle a change in border attributes.
     */
    private static class BorderHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.resetBorderState();
            if (parser.tableStyle != null) {
                parser.applyBorderStyle(attrs);
            } else {
                parser.applyBorderStyle(attrs);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            if (parser.borderStyleName != null)
                parser.border = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
            else
                parser.border = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
        }
    }

    /**
     * Handle a change in left border attributes.
     */
    private static class LeftBorderHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.resetBorderState();
            if (parser.tableStyle != null) {
                parser.applyBorderStyle(attrs);
            } else {
                parser.applyBorderStyle(attrs);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            if (parser.borderStyleName != null)
                parser.leftBorder = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
            else
                parser.leftBorder = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
        }
    }

    /**
     * Handle a drawing referenced from a worksheet.
     */
    private static class DrawingAnchorHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            String relID = attrs.getAttribute("r:id");
            String drawingPath = FileNames.resolve("xl/worksheet/", parser.zipFile.getSheetRelationship(relID).getTargetPath());

            for (DrawingInfo drawingInfo : parser.drawingInfos) {
                if (!drawingInfo.name.equals(FileNames.normalize(drawingPath))) {
                    Diagnostics.trap();
                    continue;
                }

                parser.positionDrawing(drawingInfo);

                ElementRow rowAnchor = parser.table.getRow(drawingInfo.topLeft.getY());
                ElementCell cell = rowAnchor.getCell(rowAnchor.getCellIndex(drawingInfo.topLeft.getX()));
                ListBody lb = cell.getContents();
                if (!StringUtil.isNullOrEmpty(cell.getFormula())) {
                    ElementText f = new ElementText("=" + cell.getFormula());
                    lb.add(f);
                    cell.setFormula((String) null);
                    cell.setValueType((byte) 0);
                }

                if (drawingInfo.drawing != null) {
                    lb.add(drawingInfo.drawing);
                } else {
                    lb.add(drawingInfo.picture);
                }
            }
        }
    }

    /**
     * Start collecting list bodies and switch to the picture handlers.
     */
    private static class ListStartHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, tag, attrs);

            parser.inListItem = true;
            parser.listBodies = new ArrayList<>();
            parser.setProcedures(pictureHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            super.endElement(parser, tag);

            parser.inListItem = false;
        }
    }

    /**
     * Handle a worksheet.
     */
    private static class WorksheetHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, tag, attrs);
            if (parser.firstSheet) {
                parser.finishWorksheet();
                parser.firstSheet = false;
            }

            parser.currentState().body = parser.document.getBody();
            ElementWorkbook.Sheet sheet2 = parser.document.getHeader().getWorkbook().getSheet(parser.currentRow);

            parser.worksheet = new ElementWorksheet(parser.document.getHeader(), sheet2.getName());
            parser.worksheet.setSheetId(sheet2.getSheetId());
            parser.currentState().body.add(parser.worksheet);

            parser.document.getHeader().addWorksheet(parser.worksheet);
            parser.setProcedures(worksheetHandlers);
        }
    }

    /**
     * Handle a workbook view element.
     */
    private static class SheetViewHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.rowIndex++;
            if (parser.firstVisibleSheet != -1) {
                return;  // already processed a visible sheet
            }

            String val = attrs.getAttribute("visibility");
            if ("hidden".equals(val)) {
                return;  // skip sheets that are hidden
            }

            parser.firstVisibleSheet = parser.rowIndex - 1;
            val = attrs.getAttribute("firstSheet");
            if (val != null && val.length() > 0) {
                parser.firstSheetIndex = Integer.parseInt(val);
            }

            val = attrs.getAttribute("activeTab");
            if (val != null && val.length() > 0) {
                parser.activeTabIndex = Integer.parseInt(val);
            }
        }
    }

    /**
     * Switch to the sheet list handlers and set the sheet number when done.
     */
    private static class ElementBlockHandler extends TagHandler {
        @Override
        void startElement(final XlsxParser parser, final String tag, final BaseParser.AttributeMap attrs) {
            parser.setProcedures(sheetListHandlers);
        }

        @Override
        void endElement(final XlsxParser parser, final String tag) {
            parser.setSheetNumber(parser.document.getHeader().getSheetNumber());
        }
    }


    /**
     * Handle a sheet entry in workbook.xml
     */
    private static class SheetEntryHandler extends TagHandler {

        @Override
        void startElement(final XlsxParser parser, final String tag, final BaseParser.AttributeMap attrs) {
            String sheetName = attrs.getAttribute("name");
            if (sheetName.equals("WR_DATA") && (parser.parseFlags & 1) == 0) {
                // remember so we can change other attributes like active & first sheet and defined names
                parser.definedNameSheetIndex = parser.currentRow;
                if (parser.firstSheetIndex >= parser.definedNameSheetIndex) {
                    parser.firstSheetIndex--;
                }
                if (parser.activeTabIndex >= parser.definedNameSheetIndex) {
                    parser.activeTabIndex--;
                }
                return;
            }
            boolean hidden = attrs.getAttribute("state") != null && attrs.getAttribute("state").equals("hidden");
            parser.getDocument().getHeader().getWorkbook().addSheet(sheetName, Integer.parseInt(attrs.getAttribute("sheetId")), attrs.getAttribute("r:id"), hidden);
        }
    }

    /**
     * Handle sheet defined names. Remove WR_DATA sheet as it is not being included and fix the index to the other sheets.
     */
    private static class DefinedNamesHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(definedNameHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            if (parser.definedNameSheetIndex == -1) {
                return; // no data
            }

            // shift the sheet index of names that follow the removed sheet
            for (Iterator<ElementWorkbook.DefinedName> it = parser.getDocument().getHeader().getWorkbook().getDefinedNames(); it.hasNext(); ) {
                ElementWorkbook.DefinedName dn = it.next();
                if (dn.getLocalSheetId().isSet() && dn.getLocalSheetId().getValue() >= parser.definedNameSheetIndex) {
                    dn.getLocalSheetId().setValue(dn.getLocalSheetId().getValue() - 1);
                }
            }
        }
    }

    /**
     * Handle a sheet defined name.
     */
    private static class DefinedNameHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attrs.getAttribute("name"));

            String val = attrs.getAttribute("localSheetId");
            if (val != null) {
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(val));
            }

            val = attrs.getAttribute("hidden");
            if (val != null) {
                parser.currentDefinedName.hidden = val.equals("1") || val.equals("true");
            }

            parser.getDocument().getHeader().getWorkbook().addDefinedName(parser.currentDefinedName);
        }

        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.currentDefinedName.setFormula(parser.currentDefinedName.getFormula() + ch);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            parser.currentDefinedName = null;
        }
    }

    /**
     * Capture the xml of the element and store it in the workbook.
     */
    private static class BorderStyleHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            try {
                parser.xmlHandler.startCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            try {
                parser.getDocument().getHeader().getWorkbook().getRawXml().setValue(parser.xmlHandler.endCapture());
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }

    /**
     * Switch to the number format handlers.
     */
    private static class ColumnsHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(numberFormatHandlers);
        }
    }

    /**
     * Handle a pivot cache reference.
     */
    private static class PivotCacheHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            int cacheId = Integer.parseInt(attrs.getAttribute("cacheId"));
            String relID = attrs.getAttribute("r:id");
            ElementWorkbook wkb = parser.getDocument().getHeader().getWorkbook();
            wkb.addPivotCache(new PivotCache(cacheId, relID));
        }
    }

    /**
     * Capture the xml of the element and parse it as a diagram.
     */
    private static class DrawingBufferHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.setProcedures(drawingBufferHandlers);
            try {
                parser.xmlHandler.startCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            try {
                String xml = parser.xmlHandler.endCapture();
                parser.parseDiagram(xml);

                parser.currentDrawing = null;
                parser.blockElement = parser.pictElement = null;
                parser.chart = null;
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }

    /**
     * Switch to the shape handlers.
     */
    private static class ShapeHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(shapeHandlers);
        }
    }

    /**
     * Handle a two cell anchor in a drawing.
     */
    private static class TwoCellAnchorHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.setProcedures(twoCellAnchorHandlers);
            parser.currentDrawing = new DrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentFileName();
            parser.blockElement = parser.pictElement = parser.currentDrawing.picture;
            parser.blockElement.setId(1L);
            parser.blockElement.wrap = new WrapType((byte) 110);
            if (parser.alternateDepth == 0) {
                try {
                    parser.xmlHandler.startCapture();
                } catch (IOException ioe) {
                    throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // may be diagram or chart or nothing
            try {
                if (parser.chart != null) {
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.currentDrawing.picture = parser.chart;
                    parser.drawingInfos.add(parser.currentDrawing);
                } else if (parser.pictElement.hasImage()) {
                    // we have at least a pict element
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.drawingInfos.add(parser.currentDrawing);
                } else {
                    // probably a diagram
                    if (parser.alternateDepth == 0) {
                        parser.parseDiagram(parser.xmlHandler.endCapture());
                    }
                }

                if (parser.alternateDepth == 0) {
                    parser.currentDrawing = null;
                    parser.blockElement = parser.pictElement = null;
                    parser.chart = null;
                }
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }

    private void parseDiagram(final String xml) throws TinyException {
        DrawingMLParser drawingParser;
        try {
            drawingParser = new DrawingMLParser(zipFile);
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
            XmlElement2 relIDs = (XmlElement2) doc.selectSingleNode("dgm",
                    "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            if (relIDs != null) {
                String fileName = relIDs.getAttribute("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);

                fileName = relIDs.getAttribute("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);

                fileName = relIDs.getAttribute("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);

                fileName = relIDs.getAttribute("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);
            }

            XlsxParser.this.currentDrawing.drawing = drawingParser.getDrawing();
            XlsxParser.this.currentDrawing.drawing.setXml(xml);
            XlsxParser.this.drawingInfos.add(currentDrawing);
        } catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Handle a one cell anchor in a drawing.
     */
    private static class OneCellAnchorHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.setProcedures(oneCellAnchorHandlers);
            parser.currentDrawing = new DrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentFileName();
            parser.blockElement = parser.pictElement = parser.currentDrawing.picture;
            parser.blockElement.setId(1L);
            parser.blockElement.wrap = new WrapType((byte) 110);
            if (parser.alternateDepth == 0) {
                try {
                    parser.xmlHandler.startCapture();
                } catch (IOException ioe) {
                    throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // may be diagram or chart or nothing
            try {
                if (parser.chart != null) {
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.currentDrawing.picture = parser.chart;
                    parser.drawingInfos.add(parser.currentDrawing);
                } else if (parser.pictElement.hasImage()) {
                    // we have at least a pict element
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.drawingInfos.add(parser.currentDrawing);
                } else {
                    // probably a diagram
                    if (parser.alternateDepth == 0) {
                        String xml = parser.xmlHandler.endCapture();
                        parser.parseDiagram(xml);
                    }
                }

                if (parser.alternateDepth == 0) {
                    parser.currentDrawing = null;
                    parser.blockElement = parser.pictElement = null;
                    parser.chart = null;
                }
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }


    /**
     * Handle the "from" position of an anchor.
     */
    private static class DrawingAnchorHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.colorIndexA = parser.colorIndexB = parser.colorIndexC = parser.colorIndexD = 0;
            parser.setProcedures(anchorFromHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            parser.currentDrawing.topLeft = new PointInt(parser.colorIndexA, parser.colorIndexC);

            parser.blockElement.setAnchor(new PointInt(parser.colorIndexA, parser.colorIndexC));
            parser.blockElement.horzAnchor = new HorzAnchor((byte) 10);
            parser.blockElement.vertAnchor = new VertAnchor((byte) 20);
            parser.blockElement.offsetX = Units.emuToTwips((float) parser.colorIndexB);
            parser.blockElement.offsetY = Units.emuToTwips((float) parser.colorIndexD);
        }
    }


    /**
     * Handle the "to" position of an anchor.
     */
    private static class ToOffsetHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.colorIndexA = parser.colorIndexB = parser.colorIndexC = parser.colorIndexD = 0;
            parser.setProcedures(anchorToHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            parser.currentDrawing.bottomRight = new PointInt(parser.colorIndexA, parser.colorIndexC);
            parser.currentDrawing.size = new PointInt(Units.emuToTwips((float) parser.colorIndexB), Units.emuToTwips((float) parser.colorIndexD));
        }
    }

    /**
     * Handle the extent of a drawing.
     */
    private static class ExtentHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.colorIndexA = parser.colorIndexB = parser.colorIndexC = parser.colorIndexD = 0;
            int cx = Integer.parseInt(attrs.getAttribute("cx"));
            int cy = Integer.parseInt(attrs.getAttribute("cy"));
            parser.blockElement.setSize(new DrawingSize(Integer.valueOf(Units.emuToTwips((float) cx)),
                    Integer.valueOf(Units.emuToTwips((float) cy))));
        }
    }

    /**
     * Handle the column index in an anchor position.
     */
    private static class BoldHandler2 extends TagHandler {

        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.colorIndexA = Integer.parseInt(ch);
        }
    }


    /**
     * Handle the column offset in an anchor position.
     */
    private static class FirstYHandler extends TagHandler {

        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.colorIndexB = Integer.parseInt(ch);
        }
    }

    /**
     * Handle the row index in an anchor position.
     */
    private static class SecondXHandler extends TagHandler {

        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.colorIndexC = Integer.parseInt(ch);
        }
    }

    /**
     * Handle the row offset in an anchor position.
     */
    private static class ColorHandler3 extends TagHandler {

        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.colorIndexD = Integer.parseInt(ch);
        }
    }

    /**
     * Switch to the align handlers.
     */
    private static class AlignHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(alignHandlers);
        }
    }

    /**
     * Switch to the group shape handlers.
     */
    private static class GroupShapeHandler2 extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(groupShapeHandlers);
        }
    }

    /**
     * Handle the description and name of a picture, reading a tag from the description.
     */
    private static class DrawingPropsHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            String alt = attrs.getAttribute("descr");
            parser.pictElement.setDescription(alt);
            parser.pictElement.setName(attrs.getAttribute("name"));
            if (alt != null && (alt.startsWith("<wr:") || alt.startsWith("</wr:"))) {
                try {
                    BaseTag tag2 = BaseTag.factory(alt, 0, true);
                    tag2.reduceToObjectAttributes();
                    parser.pictElement.setTag(tag2);
                } catch (TagException te) {
                    throw new WordMLException(te, 2, parser.getFileName(), parser.rowIndex2);
                }
            }
        }
    }


    /**
     * Switch to the chart reference handlers.
     */
    private static class ChartRefHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(chartRefHandlers);
        }
    }


    /**
     * Handle a picture.
     */
    private static class BlipHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            String embed = attrs.getAttribute("r:embed");
            if (!StringUtil.isNullOrEmpty(embed)) {
                parser.loadImage(embed, true, false);
            } else {
                embed = attrs.getAttribute("r:link");
                if (!StringUtil.isNullOrEmpty(embed)) {
                    parser.loadImage(embed, true, true);
                }
            }
        }
    }

    /**
     * Handle loading an image.
     *
     * @param relID     The ID of the relationship of the image to get.
     * @param isDrawing True if we use the drawing relationships else we use sheet relationships.
     * @param isLinked  True if we link -- else we embed.
     * @return The index and caches it for next time around (in case the image is used more than once).
     */
    private int loadImage(final String relID, final boolean isDrawing, final boolean isLinked) throws WordMLException {
        Relationship relInfo = isDrawing ? zipFile.getDrawingRelationship(relID) : zipFile.getSheetRelationship(relID);
        String path = isLinked ? relInfo.getTargetPath() : FileNames.resolve("xl/media/", relInfo.getTargetPath());

        if (imageIndexByName.containsKey(path)) {
            pictElement.setRelId(relID);
            pictElement.setImageIndex(imageIndexByName.get(path));
            pictElement.setHasImage(true);
            return imageIndexByName.get(path);
        }

        byte[] image;
        if (!isLinked) {
            image = zipFile.getBytes(path);
            if (image == null) {
                Diagnostics.trap();
                return -1; // should never happen
            }
        } else {
            try {
                InputStream stream = new URL(path).openStream();
                image = IOUtils.toByteArray(stream);
                stream.close();
            } catch (IOException e) {
                throw new WordMLException(e, 2, "Linked file: " + path, getRowIndex());
            }
        }
        path = ImageHandler.ensureCorrectExtension(path, image);

        int ind = document.getHeader().addImage(path, HtmlImage.stringToTypeNoError(path), image, false);
        imageIndexByName.put(path, ind);

        pictElement.setRelId(relID);
        pictElement.setImageIndex(ind);
        pictElement.setHasImage(true);
        return ind;
    }

    /**
     * Capture the xml of a graphic frame and store it in the chart.
     */
    private static class GraphicFrameXmlHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            try {
                parser.xmlHandler.startCapture();
                parser.setProcedures(graphicFrameHandlers);
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            try {
                if (parser.chart == null) {
                    Diagnostics.trap();  // should always be a chart
                    parser.xmlHandler.discardCapture();
                    return;
                }
                String xml = parser.xmlHandler.endCapture();
                parser.chart.setXml(xml);
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }

    /**
     * Switch to the connector handlers.
     */
    private static class ConnectorHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(connectorHandlers);
        }
    }

    /**
     * Switch to the chart fill handlers.
     */
    private static class FillHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(chartFillHandlers);
        }
    }


    /**
     * Switch to the font handlers.
     */
    private static class FontHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(fontHandlers);
        }
    }

    /**
     * Handle start of a shape description -- create a chart element.
     */
    private static class ShapeCreateHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.blockElement = parser.chart = parser.chartPart.createChart(parser.pictElement, attrs);
        }
    }

    /**
     * Switch to the external link handlers.
     */
    private static class ExternalLinkHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(externalLinkHandlers);
        }
    }

    /**
     * Handle a number format, for the table style if there is one, else for the workbook.
     */
    private static class NumberFormatHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            if (parser.tableStyle != null) {
                int numFmtId = Integer.parseInt(attrs.getAttribute("numFmtId"));
                String formatCode = attrs.getAttribute("formatCode");
                NumberFormat2 format = new NumberFormat2(numFmtId, formatCode);
                parser.tableStyle.addNumberFormat(format);
            } else {
                parser.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(attrs.getAttribute("numFmtId")), attrs.getAttribute("formatCode"));
            }
        }
    }

    /**
     * Switch to the fill handlers.
     */
    private static class FillHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(fillHandlers);
        }
    }

    private static Map<String, TagHandler> externalLinkHandlers;
    private static Map<String, TagHandler> twoCellAnchorHandlers;
    private static Map<String, TagHandler> sheetListHandlers;

    public TableStyle tableStyle;

    /**
     * The document we are creating.
     */
    private Document document;

    /**
     * The number of workbook views seen so far.
     */
    private int rowIndex = 0;

    /**
     * The first visible sheet.
     */
    private int firstVisibleSheet = -1;

    /**
     * The first sheet index, in terms of 'document'.
     */
    private int firstSheetIndex = -1;

    /**
     * The active sheet index, in terms of 'document'.
     */
    private int activeTabIndex = -1;

    private Boolean fontBold;

    /**
     * True if this is the first sheet we are parsing.
     */
    private boolean firstSheet = true;

}
