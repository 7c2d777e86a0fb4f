/*
 * Reads the XML parts of an .xlsx package by handing each element's start, text and end events to
 * ElementHandler objects held in handler tables. A start handler can call setScopeHandlers to
 * install a different table for the children of its element, so each parent decides how its nested
 * tags are read. Handlers write into parser state: the document header and workbook (sheets,
 * defined names, number formats, pivot caches, background), the table style being read, and the
 * drawing being built through currentDrawing, currentBlock, currentPict and currentObject.
 * Drawing, chart and workbook-XML elements record their raw XML with stylesheet.beginCapture, and
 * each begin must be closed by exactly one endCapture or discardCapture in the matching
 * endElement. Anchor handlers clear the offset and extent accumulators at start, child text
 * handlers fill them, and the end handlers store the values on the current drawing, converting
 * extents from EMU to twips.
 */
package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Document;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.IdNamePair;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.AbstractXmlElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.PartBase;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.IoUtils;
import net.evsavo.util.LengthUnits;

/**
 * A class to parse Open XML (.xlsx) files.
 */
public class XlsxParser extends PartBase {

    /**
     * These lookup tables are static, so every parser instance shares them.
     */
    private static Map<String, ElementHandler> fontElements;
    /**
     * Each map is a handler table with String keys; a start handler installs one of these through
     * setScopeHandlers so that it governs the children of its element.
     */
    private static Map<String, ElementHandler> paraElements;
    private static Map<String, ElementHandler> handlersMain;
    private static Map<String, ElementHandler> handlersStyle;
    private static Map<String, ElementHandler> anchorElements;
    private static Map<String, ElementHandler> handlersBorder;
    private static Map<String, ElementHandler> formatElements;
    private static Map<String, ElementHandler> pictureHandlers;
    private static Map<String, ElementHandler> colorHandlers;
    private static Map<String, ElementHandler> borderTags;
    private static Map<String, ElementHandler> sheetDataElements;
    private static Map<String, ElementHandler> sheetViewElements;
    private static Map<String, ElementHandler> defNameElements;
    private static Map<String, ElementHandler> handlersNumFmt;
    private static Map<String, ElementHandler> chartsheetHandlers;
    private static Map<String, ElementHandler> relationshipElements;
    private static Map<String, ElementHandler> themeElements;
    private static Map<String, ElementHandler> fillElements;
    private static Map<String, ElementHandler> drawingElements;

    public ArrayList<TableStyle> tableStyles2;
    /**
     * While this is non-null, NumberFormatHandler and BackgroundHandler write into this style
     * instead of into the workbook, so it must be cleared once the style's elements are done.
     */
    public TableStyle tableStyle;
    /**
     * Target of the header, workbook and font updates made by the handlers; ChartPartHandler also
     * passes it to each new ElementChartNative.
     */
    private Document document;

    // shapes;
    private ElementBlock currentBlock;
    /**
     * Set by the drawing start handlers to the picture of a new DrawingState and cleared when that
     * drawing ends with alternateState 0; DrawingNameHandler and ChartPartHandler both rely on it
     * being set.
     */
    private ElementPict currentPict;
    /**
     * Non-null only after a chart part has been read inside the current drawing; the drawing end
     * handlers then keep the chart in place of the picture and discard the captured XML.
     */
    private ElementChartNative currentObject;
    /**
     * Holds the picture, name, offset, bottom-right point and extent of the drawing being read;
     * the anchor end handlers write into it, so it must be set before an anchor closes.
     */
    private DrawingState currentDrawing;

    /**
     * Sent with the current part path into every WordMLException raised here, as the place where
     * reading failed.
     */
    private int elementCount;
    /**
     * Package used to read parts by path, resolve relationship ids and report the path of the part
     * being read.
     */
    OfficePackage archive;

    /**
     * Each method is a no-op by default, so a subclass only overrides the events it uses.
     */
    private static class ElementHandler {

        /** Called on each start element we care about. */
        void handleStart(final XlsxParser parser, String localName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException, TinyException {
        }

        /** Called with the text of an element, the same as the call to "characters" in SAX. */
        void characters(XlsxParser parser, String elementName, String text) throws WordMLException {
        }

        /** Called on each end element that has a handler. */
        void endElement(XlsxParser parser, String elementName) throws TinyException,
                WordMLException {
        }
    }

    /**
     * handlers stays null until a start handler calls setScopeHandlers for this scope.
     */
    private static class HandlerScope {

        public String name;
        public Map<String, ElementHandler> handlers;

        public HandlerScope(String name) {
            this.name = name;
            this.handlers = null;
        }
    }

    /**
     * Like the other handlers that only call setScopeHandlers, this one reads no attributes and
     * has no end action; the table it installs decides how the children are read.
     */
    private static class SheetDataStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(sheetDataHandlers);
        }
    }

    /**
     * Installs bottomBorderTags for the children of this element.
     */
    private static class BottomBorderStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(bottomBorderTags);
        }
    }

    /**
     * Installs borderTags for the children of this element.
     */
    private static class BorderStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(borderTags);
        }
    }

    private static class CellStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs sheetViewElements, the same table that CellStylesHandler installs.
            parser.setScopeHandlers(sheetViewElements);
        }
    }

    private static class ChildStateHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs cellElements for the children of this element.
            parser.setScopeHandlers(cellElements);
        }
    }

    private static class CellStyleFlagHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(handlersInline);
            // The handlers are switched first and the pending flag is then set on the current
            // element scope.
            parser.currentElementScope().pending = true;
        }
    }

    /**
     * Names the current picture from its descr attribute, falling back to name; with neither
     * attribute the name is left as it was.
     */
    private static class DrawingNameHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // try description first;
            String name = attrs.get("descr");
            if (name == null) {
                name = attrs.get("name");
            }
            if (name != null) {
                // The parser's drawingName is cleared again by the drawing end handlers when
                // alternateState is 0, so the name only lasts for one drawing.
                parser.drawingName = name;
                // currentPict must already be set by an enclosing drawing start.
                parser.currentPict.setName2(name);
            } else {
                Diagnostics.throwIfDebug();
            }
        }
    }

    private static class NumberFormatHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            // A number format goes to the table style while one is being read, otherwise to the
            // workbook. numFmtId is required and must be numeric.
            if (parser.tableStyle != null) {

                // Example: numFmtId "164" with formatCode "0.00%" is stored on the table style as
                // IdNamePair(164, "0.00%"); a missing formatCode stores a null format.
                int id = Integer.parseInt(attrs.get("numFmtId"));
                String format = attrs.get("formatCode");
                IdNamePair number = new IdNamePair(id, format);
                parser.tableStyle.addNumberFormat(number);
            } else {

                // The workbook receives the id and format code as two separate arguments instead
                // of an IdNamePair; a missing or non-numeric numFmtId throws NumberFormatException
                // here as well.
                parser.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(
                        attrs.get("numFmtId")), attrs.get("formatCode"));
            }
        }
    }

    private static class ValueHandler extends ElementHandler {

        @Override
        public void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // A missing val attribute stores null, replacing any earlier pending value.
            parser.pendingValue = attrs.get("val");
        }
    }

    // process a background;
    private static class BackgroundHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            // The current background is passed as the default to readBackgroundColor, and a null
            // result leaves the stored background unchanged.
            Background defColor = null;
            // The same tableStyle test selects both where the default comes from and where the
            // result is written, so a table style's background never ends up on the workbook.
            if (parser.tableStyle != null) {

                defColor = parser.tableStyle.getCellProps().getBackground();
            } else {

                defColor = parser.getDocument().getHeader().getWorkbook().getBackground();
            }

            // The final argument is passed as true.
            defColor = parser.readBackgroundColor(attrs, defColor, true);

            if (defColor != null) {

                if (parser.tableStyle != null) {
                    parser.tableStyle.getCellProps().setBackground(defColor);
                } else {
                    parser.getDocument().getHeader().getWorkbook().setBackground(defColor);
                }
            }
        }
    }

    private static class EmbedImageHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            // r:embed holds the relationship id of the image to load.
            String blipIdent = attrs.get("r:embed");
            // A missing r:embed attribute passes a null id to loadImage.
            parser.loadImage(blipIdent, true);
        }
    }

    private static class ImageStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            // Children of the image element are read with borderHandlers.
            parser.setScopeHandlers(XlsxParser.borderHandlers);
            // A fresh DrawingState gives each drawing its own picture with zero margins and
            // offsets.
            parser.currentDrawing = new DrawingState();
            // drawingName starts as the path of the archive part being read.
            parser.currentDrawing.drawingName = parser.archive.getCurrentPath();
            // currentBlock and currentPict alias the new DrawingState's picture, so later size,
            // anchor and name handlers change the picture that the state holds.
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.getZIndex2().setValue(1);
            parser.currentBlock.textWrapping = (new TextWrapping((byte) 110));

            // Capture runs only when alternateState is 0. endElement must then either discard the
            // capture or end it, so every begin has exactly one matching end.
            if (parser.alternateState == 0) {
                try {
                    parser.stylesheet.beginCapture();
                } catch (IOException e) {
                    // An I/O failure while starting the capture becomes a WordMLException that
                    // carries the part path and elementCount.
                    throw new WordMLException(e, 2, parser.getCurrentPath(),
                            parser.elementCount);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            try {
                // A native chart replaces the picture, and a locked picture is kept as is; both
                // discard the captured XML. Any other drawing is built from the captured XML by
                // loadDrawing.
                if (parser.currentObject != null) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    parser.currentDrawing.pict = parser.currentObject;
                    // The whole DrawingState, now holding the chart, is pushed on bodyStack
                    // instead of being rebuilt from XML.
                    parser.bodyStack.add(parser.currentDrawing);
                } else if (parser.currentPict.isLocked()) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    // When alternateState is not 0 and the drawing is neither a chart nor locked,
                    // nothing is pushed or loaded here.
                    parser.bodyStack.add(parser.currentDrawing);
                } else if (parser.alternateState == 0) {
                    // Only the captured XML text reaches loadDrawing; this branch does not push
                    // the DrawingState itself.
                    parser.loadDrawing(parser.stylesheet.endCapture());
                }

                // Drawing state is only cleared when alternateState is 0. Inside an alternate
                // block the current drawing stays in place for the enclosing element.
                if (parser.alternateState == 0) {
                    parser.currentDrawing = null;
                    parser.currentBlock = parser.currentPict = null;
                    parser.drawingName = null;
                    parser.currentObject = null;
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }

    private static class DrawingState {

        public ElementPict pict;
        public String drawingName;
        /**
         * offset and bottomRight receive raw anchor values while extent receives twips; all three
         * are filled by the anchor end handlers.
         */
        public PointInt offset;
        public PointInt bottomRight;
        public PointInt extent;

        /**
         * Starts null for every new drawing state.
         */
        ElementDrawing drawing;

        /**
         * The relative-to values are placeholders that the anchor handlers overwrite once the
         * anchor type is known.
         */
        public DrawingState() {
            // Each state creates its own ElementPict, so two drawings never share a picture
            // object.
            pict = new ElementPict();
            // set to normal, the anchor tells us what it actually is;
            pict.horizontalRelativeTo = new RelativeTo((byte) 2);
            pict.verticalRelativeTo = (new ReferenceFrame((byte) 2));
            pict.setMargin(0, 0, 0, 0);
            offset = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            drawing = null;
        }
    }

    private static class ChartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            // Children of the chart element are read with chartElements.
            parser.setScopeHandlers(XlsxParser.chartElements);
            // Unlike the drawing handlers, this capture is not gated by alternateState. endElement
            // always ends it and clears the drawing state.
            try {
                parser.stylesheet.beginCapture();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {

            try {
                // endCapture is called whatever alternateState is, matching the unconditional
                // beginCapture at start.
                parser.loadDrawing(parser.stylesheet.endCapture());
                // Unlike the drawing end handlers, all drawing state is cleared here regardless of
                // alternateState.
                parser.currentDrawing = null;
                parser.currentBlock = parser.currentPict = null;
                parser.drawingName = null;
                parser.currentObject = null;
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }

    }

    private static class ChartPartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {

            try {
                // The chart wraps currentPict, so this element must be inside a drawing that has
                // already set currentPict. The chart also becomes currentBlock, so later size and
                // anchor values apply to it.
                parser.currentBlock = parser.currentObject = new ElementChartNative(parser.currentPict,
                        parser.document);

                // r:id names a relationship of the drawing part; its target is joined to
                // "xl/drawings/" to give the path of the chart part.
                String id = attrs.get("r:id");
                String file = IoUtils.joinPath("xl/drawings/", parser.archive.getRelationship(id).getTarget());
                byte[] txt = parser.archive.readPart(file);
                // A missing or empty chart part leaves the chart without drawing XML and no
                // relationship id.
                if (txt != null && txt.length > 0) {
                    // The part bytes are decoded as UTF-8 before the chart parses them.
                    String docTxt = new String(txt, "UTF8");
                    parser.currentObject.setDrawingXmlText(docTxt);
                    parser.currentObject.parseDrawingXml();
                    // The relationship id is recorded only after parseDrawingXml returns, so a
                    // TinyException from parsing leaves it unset and is turned into a
                    // WordMLException below.
                    parser.currentObject.setDrawingRelId(id);
                }

                // now find and deal with the rels of this part;
                final String BACKSLASH = IoUtils.toBackslashes(file);
                // A path with no backslash makes n -1, and substring(0, n) then throws
                // StringIndexOutOfBoundsException.
                int n = BACKSLASH.lastIndexOf('\\');

                // Example: "xl\charts\chart1.xml" splits at its last backslash into "xl\charts"
                // and "\chart1.xml", giving "xl\charts\_rels\chart1.xml.rels".
                final String path =
                        BACKSLASH.substring(0, n) + "\\_rels" + BACKSLASH.substring(n) + ".rels";
                // The rels part is optional; without it the chart keeps no colors part and none of
                // its related parts are read.
                final byte[] colorsTxt = parser.archive.readPart(path);
                if (colorsTxt != null) {

                    final String s = new String(colorsTxt, "UTF8");
                    // The rels text is stored together with its backslashed path through
                    // setColorsPart.
                    parser.currentObject.setColorsPart(IoUtils.toBackslashes(path), s);
                    XmlDocument xdoc = null;
                    try {
                        // A parse failure here is rethrown as a RuntimeException, so it escapes
                        // the TinyException catch below instead of becoming a WordMLException.
                        xdoc = XmlDocument.parse(new ByteArrayInputStream(colorsTxt));
                    } catch (TinyException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }

                    // Each relationship target is resolved against "xl/charts/". User-shape parts
                    // are kept as the drawing part, images are kept as bytes, and any other target
                    // is read but only stored when its file name begins with "colors" or "style".
                    Iterator c = xdoc.selectNodes("ns",
                            "http://schemas.openxmlformats.org/package/2006/relationships", // $NON-NLS-1$
                            "//ns:Relationship").getNodes(); // $NON-NLS-1$
                    while (c.hasNext()) {
                        AbstractXmlElement node = (AbstractXmlElement) c.next();
                        String filename = node.readAttributeValue("Target");
                        String type = node.readAttributeValue("Type");
                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(
                                type)) {
                            id = node.readAttributeValue("Id");
                            final String name = IoUtils.joinPath("xl/charts/", filename);

                            // The user-shape part must exist, because its bytes are decoded
                            // straight into a string.
                            byte[] bytes = parser.archive.readPart(name);
                            final String txtStyle = new String(bytes, "UTF8");
                            parser.currentObject.setDrawingPart(new ElementChartNative.ChartDrawingPart(id, name,
                                    txtStyle));
                        } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(
                                type)) {
                            id = node.readAttributeValue("Id");
                            final String name = IoUtils.joinPath("xl/charts/", filename);

                            byte[] bytes = parser.archive.readPart(name);
                            // Image bytes are stored as read, without any decoding.
                            parser.currentObject.addImagePart(new ElementChartNative.ImagePart(id, name, bytes));
                        } else if (filename != null) {
                            final String name = IoUtils.joinPath("xl/charts/", filename);

                            // Every other target is read even when its file name means it will not
                            // be kept.
                            byte[] bytes = parser.archive.readPart(name);
                            // only the colors and style parts are kept;
                            if (filename.startsWith("colors") || filename.startsWith("style")) {
                                parser.currentObject.addImage(name, bytes);
                            }
                        }
                    }
                }

            } catch (UnsupportedEncodingException e) {
                // Both a bad encoding name and an XML failure from the chart's own parsing end as
                // a WordMLException with the part path and elementCount.
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            } catch (TinyException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }

    private static class ChartSizeHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // The offset and extent accumulators are cleared so values left from an earlier anchor
            // do not leak into this one.
            offsetX = extentWidth = offsetY = extentHeight = 0;
            // cx and cy are required EMU integers; a missing or non-numeric value throws
            // NumberFormatException. Under the standard EMU scale, 914400 EMU (one inch) is 1440
            // twips.
            final int cx = Integer.parseInt(attrs.get("cx"));
            final int cy = Integer.parseInt(attrs.get("cy"));
            // Example: cy 457200 EMU gives a height of 720 twips; the extent goes to currentBlock,
            // which is the chart when a chart part was read first.
            parser.currentBlock.setExtent(new Dimensions(LengthUnits.emuToTwips(cx), LengthUnits.emuToTwips(cy)));
        }

    }

    private static class AnchorHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // The accumulators start at 0 so each anchor reads only its own child values.
            offsetX = extentWidth = offsetY = extentHeight = 0;
            // Children of the anchor are read with topBorderTags.
            parser.setScopeHandlers(XlsxParser.topBorderTags);
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {

            // bottomRight keeps offsetX and offsetY unconverted, while the extent is converted
            // from EMU to twips.
            parser.currentDrawing.bottomRight = new PointInt(offsetX, offsetY);
            // The extent is built from the accumulators at the end tag, so it reflects whatever
            // child values were read last inside this anchor.
            parser.currentDrawing.extent = new PointInt(LengthUnits.emuToTwips(extentWidth),
                    LengthUnits.emuToTwips(extentHeight));
        }

    }

    private static class AnchorPositionHandler extends ElementHandler {

        private AnchorPositionHandler() {

        }

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // The accumulators are cleared before this anchor position's children set them.
            offsetX = extentWidth = offsetY = extentHeight = 0;
            // Children of the anchor position are read with cellFormatHandlers.
            parser.setScopeHandlers(XlsxParser.cellFormatHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {

            // The anchor cell offsets are stored unconverted; only width and height go through
            // emuToTwips. This overrides the default relative frames set in DrawingState.
            parser.currentDrawing.offset = new PointInt(offsetX, offsetY);

            // The same raw offsets go both to the DrawingState and to the block's anchor cell
            // values.
            parser.currentBlock.getAnchorCellX().setValue(offsetX);
            parser.currentBlock.getAnchorCellY().setValue(offsetY);
            // These frames replace the placeholders set in DrawingState; the byte codes are passed
            // on as they stand.
            parser.currentBlock.horizontalRelativeTo = (new RelativeTo((byte) 10));
            parser.currentBlock.verticalRelativeTo = new ReferenceFrame((byte) 20);

            // Example: an extentWidth of 1828800 EMU becomes a width of 2880 twips.
            parser.currentBlock.width = LengthUnits.emuToTwips(extentWidth);
            parser.currentBlock.height = LengthUnits.emuToTwips(extentHeight);
        }

    }

    private static class DrawingStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            // Same setup as ImageStartHandler, except that the children are read with
            // colorHandlers.
            parser.setScopeHandlers(XlsxParser.colorHandlers);
            parser.currentDrawing = new DrawingState();
            parser.currentDrawing.drawingName = parser.archive.getCurrentPath();
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.getZIndex2().setValue(1);
            parser.currentBlock.textWrapping = (new TextWrapping((byte) 110));

            // Capture runs only when alternateState is 0. endElement must balance it with exactly
            // one discard or end.
            if (parser.alternateState == 0) {
                try {
                    parser.stylesheet.beginCapture();
                } catch (IOException e) {
                    throw new WordMLException(e, 2, parser.getCurrentPath(),
                            parser.elementCount);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            try {

                // A native chart replaces the picture and a locked picture is kept; both drop the
                // capture. Only an ordinary drawing is built from the captured XML.
                if (parser.currentObject != null) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    parser.currentDrawing.pict = parser.currentObject;
                    // The DrawingState that now holds the chart is pushed on bodyStack.
                    parser.bodyStack.add(parser.currentDrawing);

                } else if (parser.currentPict.isLocked()) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    parser.bodyStack.add(parser.currentDrawing);

                } else if (parser.alternateState == 0) {
                    // Only an unlocked drawing with no chart is rebuilt from the captured XML, and
                    // only when alternateState is 0.
                    parser.loadDrawing(parser.stylesheet.endCapture());
                }

                // The current drawing is left in place while alternateState is not 0.
                if (parser.alternateState == 0) {
                    parser.currentDrawing = null;
                    parser.currentBlock = parser.currentPict = null;
                    parser.drawingName = null;
                    parser.currentObject = null;
                }

            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }

    private static class PictureHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            // Children of the picture element are read with pictureHandlers.
            parser.setScopeHandlers(XlsxParser.pictureHandlers);
        }
    }

    private static class ToggleHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // The toggle belongs to the current element scope, and this handler only ever switches
            // it on.
            parser.currentElementScope().toggle.setState(ToggleProp.ON);
        }
    }

    /**
     * Each characters call concatenates onto the header's current font name, so that name must not
     * be null beforehand; Java would otherwise produce the text "null" followed by the name.
     */
    private static class AppendFontNameHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // Text is appended to the value already in the header, so a name split over several
            // characters calls is joined.
            parser.document.getHeader().setFontName(parser.document.getHeader().getFontName() + text);
        }
    }

    private static class AppendFontFamilyHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // Appends to the font family in the same way, with the same need for a non-null
            // starting value.
            parser.document.getHeader().setFontFamily(parser.document.getHeader().getFontFamily() + text);
        }
    }

    private static class AppendFontCharsetHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {
            // Appends to the font charset in the same way, with the same need for a non-null
            // starting value.
            parser.document.getHeader().setFontCharset(parser.document.getHeader().getFontCharset() + text);
        }
    }

    private static class AppendFontAltHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // Appends to the alternate font name in the same way, with the same need for a
            // non-null starting value.
            parser.document.getHeader().setFontAlt(parser.document.getHeader().getFontAlt() + text);
        }
    }

    /**
     * Stores the element text in the extentWidth accumulator, which the anchor end handlers later
     * convert from EMU to twips.
     */
    private static class ExtentWidthHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // The text must be a whole decimal integer; anything else throws
            // NumberFormatException. The value overwrites any earlier one.
            extentWidth = Integer.parseInt(text);
        }
    }

    private static class ExtentHeightHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // Stored raw in EMU, like extentWidth; a non-numeric text throws
            // NumberFormatException.
            extentHeight = Integer.parseInt(text);
        }
    }

    private static class OffsetXHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // Offsets stay raw, because no end handler converts them before they are stored.
            offsetX = Integer.parseInt(text);
        }
    }

    private static class OffsetYHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // Stored raw like offsetX; a later value overwrites an earlier one within the same
            // anchor.
            offsetY = Integer.parseInt(text);
        }
    }

    // table range;
    private static class TableRangeHandler extends ElementHandler {

        @Override
        public void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            // A paragraph style is created only once and then reused for later tables.
            if (parser.paraStyle == null) {
                // The style is built from the document header the first time a table range is read
                // and is kept for every later table.
                parser.paraStyle = ParaStyle.createStyleForHeader(parser.getDocument().getHeader(), 1);
            }

            // A missing ref attribute makes startEnd null, and the first indexOf call then throws
            // NullPointerException.
            String startEnd = attrs.get("ref");
            // ref must hold a colon. "A1:C5" gives start A1 and end C5, while a ref with no colon
            // throws in substring.
            String endString = startEnd.substring(startEnd.indexOf(":") + 1, startEnd.length());
            // Example: "A1:C5" has its colon at index 2, so the start text is substring(0, 2) "A1"
            // and the end text is substring(3, 5) "C5".
            PointInt startPoint = CellRanges.CellRef.parsePoint(startEnd.substring(0, startEnd.indexOf(":")));
            PointInt EndPoint = CellRanges.CellRef.parsePoint(endString);

            // An existing TableStyleProps is replaced by a copy with the new origin and size
            // instead of a fresh object.
            if (parser.tableStyleProps == null) {
                parser.tableStyleProps = new TableStyleProps(startPoint, EndPoint);
            } else {
                parser.tableStyleProps = parser.tableStyleProps.withOriginAndSize(startPoint, EndPoint);

            }
        }
    }

    private static class NumberFormatsHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs handlersStyle for the children of this element.
            parser.setScopeHandlers(handlersStyle);
        }
    }

    private static class DefinedNamesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs defNameElements for the children of this element.
            parser.setScopeHandlers(defNameElements);
        }
    }

    private static class CellStylesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs sheetViewElements, the same table that CellStartHandler installs.
            parser.setScopeHandlers(sheetViewElements);
        }
    }

    private static class SheetDataElementsHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(sheetDataElements);
        }
    }

    private static class SheetPropertiesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs sheetPropHandlers for the children of this element.
            parser.setScopeHandlers(sheetPropHandlers);
        }
    }

    private static class PageSetupHandler extends ElementHandler {

        @Override
        public void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(pageSetupHandlers);
        }

        /**
         * The end tag needs no action; the installed table has already handled the children.
         */
        @Override
        void endElement(XlsxParser parser, String elementName) {
        }

    }

    private static class PivotCacheHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // cacheId is required and must be numeric; r:id is stored as given.
            int cacheId = Integer.parseInt(attrs.get("cacheId"));
            String relId = attrs.get("r:id");
            // Example: cacheId "3" with r:id "rId5" adds PivotCache(3, "rId5"); a missing r:id
            // stores a null id.
            parser.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(cacheId, relId));
        }
    }

    private static class PivotCachesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs pivotCacheElements for the children of this element.
            parser.setScopeHandlers(pivotCacheElements);
        }
    }

    // the element's XML is captured and stored on the workbook as is;
    private static class WorkbookXmlHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            try {
                // This capture is not gated by alternateState, so endElement always ends it.
                parser.stylesheet.beginCapture();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            try {
                // The captured XML is stored whole on the workbook as preserved XML, not parsed
                // further.
                parser.getDocument().getHeader().getWorkbook().getPreservedXml().setValue(
                        parser.stylesheet.endCapture());
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }

    private static class DefinedNameHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            // The name is added to the workbook before its formula is read. The formula text is
            // appended onto it in characters until the end tag.
            parser.definedName = new ElementWorkbook.DefinedName(attrs.get("name"));
            // localSheetId must be numeric when present; when absent the id stays unset, and
            // SheetsHandler never shifts it.
            String localSheetId = attrs.get("localSheetId");
            if (localSheetId != null) {
                parser.definedName.getLocalSheetId().setValue(Integer.parseInt(localSheetId));
            }
            String hidden = attrs.get("hidden");
            if (hidden != null) {
                // Only "1" and "true" count as hidden; any other value clears the flag.
                parser.definedName.hidden = hidden.equals("1") || hidden.equals("true");
            }
            // The workbook holds the same object that characters keeps extending, so the finished
            // formula is visible there without a second add.
            parser.getDocument().getHeader().getWorkbook().addDefinedName(parser.definedName);
        }

        /**
         * definedName is non-null only between this element's start and end, so text arriving
         * outside that span has no name to append to; the formula, like the font fields, must
         * start non-null.
         */
        @Override
        void characters(XlsxParser parser, String elementName, String text) throws WordMLException {
            // Text is appended so a formula delivered in several chunks joins into one.
            parser.definedName.setFormula(parser.definedName.getFormula() + text);
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            // Clearing the current name ends the time in which formula text is appended to it.
            parser.definedName = null;
        }
    }

    private static class SheetsHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs sheetHandlers so that each sheet element is read by SheetHandler.
            parser.setScopeHandlers(sheetHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            // removedSheetIndex stays -1 when no sheet was dropped, so names keep their sheet ids.
            if (parser.removedSheetIndex == -1) {
                return;
            }
            // sheet-local names after the removed sheet move down one sheet;
            Iterator iterator = parser.getDocument().getHeader().getWorkbook().getDefinedNames();
            // Only names whose localSheetId has been set are considered for shifting.
            while (iterator.hasNext()) {
                ElementWorkbook.DefinedName name = (ElementWorkbook.DefinedName) iterator.next();
                // The test is ">=", so a name scoped to the dropped sheet itself also moves down
                // one. With removed index 2, localSheetId 2 becomes 1 and 3 becomes 2.
                if (name.getLocalSheetId().isSet() && name.getLocalSheetId().getValue() >= parser.removedSheetIndex) {
                    name.getLocalSheetId().setValue(name.getLocalSheetId().getValue() - 1);
                }
            }
        }
    }

    private static class SheetHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            // name must be present, because a missing name makes equals throw
            // NullPointerException.
            String name = attrs.get("name");
            // the WR_DATA sheet is dropped unless the first option bit is set;
            if (name.equals("WR_DATA") && (parser.options & 1) == 0) {
                // removedSheetIndex records the sheetCount value at the moment the sheet is
                // dropped, which SheetsHandler later uses to shift sheet-local names.
                parser.removedSheetIndex = parser.sheetCount;
                // An index at or after the dropped position moves down one: with removed index 1,
                // a firstSheet of 1 becomes 0 and 3 becomes 2, while 0 stays 0.
                if (parser.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() >= parser.removedSheetIndex) {
                    parser.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(
                            parser.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() - 1);
                }
                if (parser.getDocument().getHeader().getWorkbook().getActiveTab().getValue() >= parser.removedSheetIndex) {
                    parser.getDocument().getHeader().getWorkbook().getActiveTab().setValue(
                            parser.getDocument().getHeader().getWorkbook().getActiveTab().getValue() - 1);
                }
                // The dropped sheet is never added to the workbook.
                return;
            }
            // Only a state of exactly "hidden" marks the sheet hidden; any other value, or no
            // state at all, leaves it visible.
            boolean hidden = attrs.get("state") != null && attrs.get("state").equals("hidden");
            // sheetId must be numeric; a missing r:id is passed on as null.
            parser.getDocument().getHeader().getWorkbook().addSheet(name, Integer.parseInt(attrs.get("sheetId")),
                    attrs.get("r:id"), hidden);
        }
    }

    private static class WorkbookPropertiesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs workbookPropertyElements so that the properties are read before the end tag
            // applies them.
            parser.setScopeHandlers(workbookPropertyElements);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) {
            // The properties are applied at the end tag, after all their child elements have been
            // read.
            parser.applyWorkbookProperties(parser.document.getHeader().getWorkbookProperties());
        }
    }

    private static class BookViewHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // viewCount counts every bookView, hidden ones included, so activeViewIndex is the
            // position among all views. With a hidden first view and a visible second one it
            // becomes 1.
            parser.viewCount++;
            // activeViewIndex is -1 until a visible view is found, so only the first visible view
            // is used.
            if (parser.activeViewIndex != -1) {
                return;
            }
            if ("hidden".equals(attrs.get("visibility"))) {
                return;
            }
            // the first visible view sets the first and active sheets;
            parser.activeViewIndex = parser.viewCount - 1;
            String firstSheet = attrs.get("firstSheet");
            // An empty attribute is ignored and the earlier value is kept.
            if (firstSheet != null && firstSheet.length() > 0) {
                // A non-empty firstSheet must be a whole number, or parseInt throws
                // NumberFormatException.
                parser.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(Integer.parseInt(firstSheet));
            }
            String activeTab = attrs.get("activeTab");
            if (activeTab != null && activeTab.length() > 0) {
                parser.getDocument().getHeader().getWorkbook().getActiveTab().setValue(Integer.parseInt(activeTab));
            }
        }
    }

    private static class WorkbookHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Installs workbookElements for the children of the workbook element.
            parser.setScopeHandlers(workbookElements);
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            // If no visible bookView was found, the active view falls back to 0.
            parser.activeViewIndex = Math.max(0, parser.activeViewIndex);
        }
    }

    private static class CodeNameHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            String codeName = attrs.get("codeName");
            // An empty or missing codeName leaves the workbook's code name unset.
            if (codeName != null && codeName.length() > 0) {
                // Only the first non-empty codeName is not special here; a later element with a
                // non-empty value overwrites an earlier one.
                parser.getDocument().getHeader().getWorkbook().getCodeName().setValue(codeName);
            }
        }
    }
}
