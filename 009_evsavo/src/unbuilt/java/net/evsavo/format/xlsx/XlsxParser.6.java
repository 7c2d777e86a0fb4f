/*
 * Turns spreadsheet XML parts into the document model: each XML element is passed to an
 * ElementHandler taken from a table of handlers keyed by String, and the handler works on the
 * parser it is given. In handleStart a handler reads the element's attributes and may call
 * setScopeHandlers with another table, which selects the handlers for the elements nested inside
 * it. characters receives text chunks and endElement commits the result. Handlers share state on
 * the parser: textBuffer gathers header and footer text, inDxf and tableStyle choose where style
 * data goes, and sheetViewCount picks which sheet view is applied. Because of this shared state,
 * the order of calls matters: CellXfsHandler keeps inDxf true until its element ends, and
 * ResetHandler sets sheetViewCount back to zero before the sheet views are counted.
 */
package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.excel.Alignment;
import net.evsavo.document.element.excel.ColumnFormats;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.FlagProperty;
import net.evsavo.document.element.excel.NamedStyle;
import net.evsavo.document.element.excel.SheetProperties;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PartBase;
import net.evsavo.format.Relationship;
import net.evsavo.format.XmlElementReader.XmlAttributeMap;
import net.evsavo.format.pptx.ThemeElement;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.StringUtils2;

/**
 * A class that parses Excel files (xlsx format).
 */
public class XlsxParser extends PartBase
{
    /**
     * Static handler tables, each mapping a String key to an ElementHandler; handlers pass one of
     * these, or another table, to setScopeHandlers.
     */
    private static Map<String, ElementHandler> fileElements;
    private static Map<String, ElementHandler> workbookElements;
    private static Map<String, ElementHandler> colorTags;
    private static Map<String, ElementHandler> fillHandlers;
    private static Map<String, ElementHandler> fontFamilyHandlers;
    private static Map<String, ElementHandler> cellHandlers;
    private static Map<String, ElementHandler> rowHandlers;
    private static Map<String, ElementHandler> rPrHandlers;
    private static Map<String, ElementHandler> borderHandlers;
    private static Map<String, ElementHandler> pageMarginHandlers;
    private static Map<String, ElementHandler> pictureElements;
    private static Map<String, ElementHandler> columnHandlers;
    private static Map<String, ElementHandler> cellFormatHandlers;
    private static Map<String, ElementHandler> dxfHandlers;

    /**
     * Filled by TableStyleHandler in the order table-style elements end, so an entry's position is
     * the index DifferentialFormatHandler later looks up with dxfId; it stays null until the first
     * TableStyleHandler start.
     */
    public ArrayList<TableStyle> tableStyles2;

    private ThemeElement pptxGroup;

    /** the worksheet */
    private ElementWorksheet worksheet;

    /** current number of sheetViews */
    private int sheetViewCount;

    /** header/footer text collected until the element ends */
    private String textBuffer = "";

    public Relationship parseState;

    private Map<String, Integer> attributeIndexes;

    /** default column width, recomputed from the style sheet */
    private float defaultCharWidth = 111.5f;

    /**
     * Reads no attributes; it only selects the drawingElements table for the element's children.
     */
    private static class ChildStateHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(drawingElements);
        }
    }

    /**
     * Text may arrive in several chunks, so characters appends each one to the shared textBuffer;
     * endElement then builds the header/footer from the whole buffer.
     */
    private static class FooterTextHandler extends ElementHandler
    {
        @Override
        void characters(XlsxParser parser, String name, String text) throws WordMLException
        {
            parser.textBuffer += text;
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            // This handler always stores into slot 7, whatever the section's odd/even setting is.
            parser.worksheet.setHeaderFooter(7, parser.buildHeaderFooter(parser.textBuffer));
            // The buffer must be cleared here, or the next header or footer element would start
            // with this element's text in front of its own.
            parser.textBuffer = "";
        }
    }

    /**
     * Same buffering pattern as the footer handler, but the built text goes to header/footer slot
     * 1.
     */
    private static class AltHeaderTextHandler extends ElementHandler
    {
        @Override
        void characters(XlsxParser parser, String name, String text) throws WordMLException
        {
            parser.textBuffer += text;
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            Diagnostics.throwIfDebug();
            parser.worksheet.setHeaderFooter(1, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * The base value passed to readBackgroundColor is the background being replaced: the current
     * table style's cell background while a table style is being parsed, otherwise the style
     * sheet's default background.
     */
    private static class BackgroundHandler2 extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            Background background = parser.readBackgroundColor(attrs, (parser.tableStyle != null) ?
                    parser.tableStyle.getCellProps().getBackground() :
                    parser.getDocument().getSection().getStyleSheet().getDefaultBackground(), false);
            // A null result leaves the chosen target unchanged; a non-null result goes back to the
            // same target that supplied the base.
            if (background != null) {
                if (parser.tableStyle != null)
                    parser.tableStyle.getCellProps().setBackground(background);
                else
                    parser.getDocument().getSection().getStyleSheet().setDefaultBackground(background);
            }
        }
    }

    /**
     * Only records the parsed val attribute in parser.onOffValue; the handler itself applies it to
     * nothing.
     */
    private static class OnOffValueHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.onOffValue = parseOnOff(attrs.get("val"));
        }
    }

    /**
     * Selects the sheetDataElements table for the children of this element.
     */
    private static class PushStateHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(sheetDataElements);
        }
    }

    /**
     * Gathers a drawing's bottom-right anchor: the position values are zeroed at start, filled in
     * by child elements through the topBorderTags table, and stored on currentDrawing at the end.
     */
    private static class AnchorHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // reset the anchor position; the child elements fill it in
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;

            parser.setScopeHandlers(topBorderTags);
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            // The column and row counts become bottomRight unchanged, while the two offsets are
            // cast to float and converted from EMU by LengthUnits.emuToTwips to form the extent.
            parser.currentDrawing.bottomRight = new PointInt(anchorCol, anchorRow);
            parser.currentDrawing.extent = new PointInt(LengthUnits.emuToTwips((float) anchorColOffset), LengthUnits.emuToTwips((float) anchorRowOffset));
        }
    }

    /**
     * The element's presence alone switches the toggle on for the current run; no attribute is
     * read, so it can never turn the toggle off.
     */
    private static class ToggleHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String tagName, XmlAttributeMap attrs)
        {
            parser.currentElementScope().runChar.setToggle(ToggleProp.ON);
        }
    }

    /**
     * Each text chunk is appended to the section's existing text, and nothing here clears it, so
     * text from several elements builds up in order.
     */
    private static class SectionTextHandler extends ElementHandler
    {
        @Override
        public void characters(XlsxParser parser, String name, String text)
        {
            parser.document.getSection().setText(parser.document.getSection().getText() + text);
        }
    }

    /**
     * Pairs a cell position with its text; both fields are public and can be changed after
     * construction.
     */
    private static class CellText
    {
        public PointInt position;
        public String text;

        private CellText(PointInt position, String text)
        {
            this.position = position;
            this.text = text;
        }
    }

    /**
     * Holds the values collected for one drawing; the constructor gives every point and the
     * picture bounds zero values so that later handlers can overwrite them in any order.
     */
    private static class DrawingState
    {
        public String drawingName;
        public ElementPict pict = new ElementPict();
        public PointInt offset;
        public PointInt bottomRight;
        public PointInt extent;
        ElementDrawing drawing;

        public DrawingState()
        {
            // Relative-to and reference-frame codes both start at 2; drawing stays null until a
            // handler assigns it.
            pict.relativeTo = new RelativeTo((byte) 2);
            pict.referenceFrame = new ReferenceFrame((byte) 2);
            pict.setBounds(0, 0, 0, 0);
            offset = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            drawing = null;
        }
    }

    /**
     * A named scope whose handler table is null until something assigns one.
     */
    private static class HandlerScope
    {
        public String name;
        public Map<String, ElementHandler> handlers;

        public HandlerScope(String name)
        {
            this.name = name;
            this.handlers = null;
        }
    }

    /**
     * Base handler whose three callbacks do nothing, so a subclass overrides only the callbacks it
     * needs; for example, scope-switching handlers override just handleStart.
     */
    private static class ElementHandler
    {
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs) throws WordMLException, TinyException
        {
        }

        void characters(XlsxParser parser, String name, String text) throws WordMLException
        {
        }

        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
        }
    }

    /**
     * Same buffering pattern as the other header/footer handlers, with the result stored in slot
     * 3.
     */
    private static class AltFooterTextHandler extends ElementHandler
    {
        @Override
        void characters(XlsxParser parser, String name, String text) throws WordMLException
        {
            parser.textBuffer += text;
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            Diagnostics.throwIfDebug();
            parser.worksheet.setHeaderFooter(3, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Uses the same text buffering as the footer handlers; the target slot depends on the
     * section's differentOddEven flag, which HeaderFlagsHandler sets.
     */
    private static class HeaderTextHandler extends ElementHandler
    {
        @Override
        void characters(XlsxParser parser, String name, String text) throws WordMLException
        {
            parser.textBuffer += text;
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            // Slot 2 is used when odd/even pages differ, slot 0 otherwise; the flag is read when
            // the element ends, not when it starts.
            parser.worksheet.setHeaderFooter(parser.getDocument().getSection().isDifferentOddEven() ? 2 : 0,
                    parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Only the values "1" and "true" turn a flag on; a missing attribute, "0" or "false" leaves
     * the flag as it was, because this handler never clears either flag.
     */
    private static class HeaderFlagsHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String flag = attrs.get("differentOddEven");
            if (flag != null && (flag.equals("1") || flag.equals("true")))
                parser.getDocument().getSection().setDifferentOddEven(true);
            flag = attrs.get("differentFirst");
            if (flag != null && (flag.equals("1") || flag.equals("true")))
                parser.worksheet.getDifferentFirst().setValue(true);
            // After the flags are read, the children of this element are handled by the
            // dxfHandlers table.
            parser.setScopeHandlers(dxfHandlers);
        }
    }

    /**
     * Sets the worksheet's used area from the ref attribute; a missing ref makes indexOf throw a
     * NullPointerException.
     */
    private static class DimensionHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String ref = attrs.get("ref");
            // A single reference such as "B2" gives the same point for both corners.
            if (ref.indexOf(':') == -1) { //  single cell reference
                PointInt pt = new CellRanges.CellRef(ref).toPoint();
                parser.worksheet.setTopLeft(pt);
                parser.worksheet.setBottomRight(pt);
            }
            else {
                // A range such as "A1:C5" is split into cell references, and only the first two
                // are used; a null result leaves the corners unchanged.
                CellRanges.CellRef[] range = CellRanges.parseRanges(ref);
                if (range != null) {
                    parser.worksheet.setTopLeft(range[0].toPoint());
                    parser.worksheet.setBottomRight(range[1].toPoint());
                }
            }
        }
    }

    /**
     * Records the format of one column range: it adds the range to the column formats, then
     * repeats width, flags and style on each column it covers.
     */
    private static class ColumnInfoHandler extends ElementHandler
    {
        /** number of columns in a worksheet (A through XFD) */
        private static final int MAX_COLUMNS = 16384;

        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            Diagnostics.throwIfDebugWhen(attrs.get("collapsed") != null);
            // column format flags: 1 = best fit, 2 = custom width, 4 = hidden
            int flags = 0;
            // Each flag bit is set only when its attribute is present and parses as true; for
            // example, bestFit="1" with hidden="1" gives flags 5.
            if (attrs.get("bestFit") != null && parseBooleanValue(attrs.get("bestFit")))
                flags |= 1;
            if (attrs.get("customWidth") != null && parseBooleanValue(attrs.get("customWidth")))
                flags |= 2;
            if (attrs.get("hidden") != null && parseBooleanValue(attrs.get("hidden")))
                flags |= 4;
            // The width is converted by the parser's toTwips before it is stored anywhere.
            int width = parser.toTwips(attrs.get("width"));
            // min and max are 1-based and clamped to 1..MAX_COLUMNS, so min="0" becomes 1 and
            // max="20000" becomes 16384; a missing or non-numeric value throws
            // NumberFormatException, and if min ends up above max the loop below does nothing.
            int firstCol = Math.max(Integer.parseInt(attrs.get("min")), 1);
            int endCol = Math.min(Integer.parseInt(attrs.get("max")), MAX_COLUMNS);
            ColumnFormats.ColumnRange range = parser.worksheet.getColFormats().addColumn(flags, width, firstCol, endCol);
            // -1 means "no style given", so the loop below sets a style only when the attribute
            // was present and not empty.
            int style = -1;
            String sStyle = attrs.get("style");
            if (!StringUtils2.isNullOrEmpty(sStyle)) {
                style = Integer.parseInt(sStyle);
                range.getStyle().setValue(style);
            }
            // Column indexes are stored 0-based: min="2" max="4" writes indexes 1, 2 and 3.
            for (int col = firstCol; col <= endCol; col++) {
                parser.worksheet.setColWidth(col - 1, flags, width);
                if (style != -1)
                    parser.worksheet.getColWidth(col - 1).setStyle(style);
            }
        }
    }

    /**
     * Selects the column handlers for the children and, at the same time, replaces the initial
     * defaultCharWidth with a value computed from the document's style sheet.
     */
    private static class DefaultColumnWidthHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(columnHandlers);
            parser.defaultCharWidth = getDefaultColumnWidth(parser.getDocument().getSection().getStyleSheet());
        }
    }

    /**
     * The height is multiplied by 20 and truncated: "15" gives 300 and "12.75" gives 255; when the
     * attribute is missing, the current default is kept.
     */
    private static class DefaultRowHeightHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String height = attrs.get("defaultRowHeight");
            if (height != null)
                parser.worksheet.getDefaultRowHeight().setValue((int) (Float.parseFloat(height) * 20));
        }
    }

    /**
     * Builds a Pane from the attributes (a missing attribute gives null) and attaches it to the
     * worksheet's sheet view.
     */
    private static class PaneHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            Diagnostics.throwIfDebug();
            String activePane = attrs.get("activePane");
            String state = attrs.get("state");
            String sTopLeft = attrs.get("topLeftCell");
            CellRanges.CellRef topLeftCell;
            if (sTopLeft != null) {
                Diagnostics.throwIfDebug();
                topLeftCell = new CellRanges.CellRef(sTopLeft);
            }
            else
                topLeftCell = null;
            String sXSplit = attrs.get("xSplit");
            Float xSplit;
            // An empty xSplit or ySplit is treated like a missing one, while topLeftCell is
            // checked only for null.
            if (sXSplit != null && sXSplit.length() != 0) {
                Diagnostics.throwIfDebug();
                xSplit = Float.parseFloat(sXSplit);
            }
            else
                xSplit = null;
            String sYSplit = attrs.get("ySplit");
            Float ySplit;
            if (sYSplit == null || sYSplit.length() == 0)
                ySplit = null;
            else {
                Diagnostics.throwIfDebug();
                ySplit = Float.parseFloat(sYSplit);
            }

            ElementWorksheet.SheetView.Pane pane = new ElementWorksheet.SheetView.Pane(activePane, state, topLeftCell, xSplit, ySplit);
            // SheetView is rebuilt rather than changed in place, so the settings of the existing
            // view are copied into the new one; when no view exists yet, every setting except the
            // pane is null.
            ElementWorksheet.SheetView lastSV = parser.worksheet.getSheetView();
            if (lastSV == null) {
                Diagnostics.throwIfDebug();
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(null, null, null, null,
                        null, null, null, null, null, pane));
            }
            else {
                Diagnostics.throwIfDebug();
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(lastSV.showFormulas, lastSV.showGridLines,
                        lastSV.showOutlineSymbols, lastSV.showRowColHeaders, lastSV.showRuler, lastSV.showWhiteSpace,
                        lastSV.showZeros, lastSV.topLeftCell, lastSV.zoomScale, pane));
            }
        }
    }

    /**
     * Each sheetView element increases the counter, and only the one whose 0-based position equals
     * parser.columnCount is applied; with columnCount 0 only the first view counts.
     */
    private static class SheetViewHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // only the sheet view at the wanted index is applied
            parser.sheetViewCount++;
            // For a view that is not applied, the handler returns before setScopeHandlers, so this
            // handler does not select a table for that view's children.
            if (parser.sheetViewCount - 1 != parser.columnCount)
                return;

            // readBoolAttr returns null for a missing attribute, which keeps "not specified"
            // separate from false.
            Boolean showFormulas = readBoolAttr(attrs, "showFormulas");

            Boolean showGridlines = readBoolAttr(attrs, "showGridLines");

            Boolean showOutline = readBoolAttr(attrs, "showOutlineSymbols");

            Boolean showRowColHeaders = readBoolAttr(attrs, "showRowColHeaders");

            Boolean showRuler = readBoolAttr(attrs, "showRuler");

            Boolean showWhiteSpace = readBoolAttr(attrs, "showWhiteSpace");

            Boolean showZeros = readBoolAttr(attrs, "showZeros");

            String sTLCell = attrs.get("topLeftCell");
            CellRanges.CellRef topLeftCell;
            if (sTLCell != null)
                topLeftCell = new CellRanges.CellRef(sTLCell);
            else
                topLeftCell = null;

            String sZoomScale = attrs.get("zoomScale");
            Integer zoomScale;
            // A zoomScale that is not an integer throws NumberFormatException.
            if (sZoomScale != null)
                zoomScale = Integer.parseInt(sZoomScale);
            else
                zoomScale = null;

            // A new view is created only when at least one setting is present; otherwise the
            // worksheet keeps its earlier view. The pane is null here and is filled in later by
            // PaneHandler.
            if (showFormulas != null || showGridlines != null || showOutline != null ||
                    showRowColHeaders != null || showRuler != null || showWhiteSpace != null ||
                    showZeros != null || topLeftCell != null || zoomScale != null)
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(showFormulas, showGridlines, showOutline,
                        showRowColHeaders,
                        showRuler, showWhiteSpace, showZeros, topLeftCell, zoomScale, null));
            parser.setScopeHandlers(sheetViewElements);
        }

        private Boolean readBoolAttr(XmlAttributeMap attrs, String boolName)
        {
            String sBool = attrs.get(boolName);
            return (sBool == null) ? null : isTrueValue(sBool);
        }
    }

    /**
     * Selects the sheet-level table and sets the sheet-view counter back to zero, so
     * SheetViewHandler counts again from the first view.
     */
    private static class ResetHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(sheetElements);
            parser.sheetViewCount = 0;
        }
    }

    private static class FitToPageHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String flag = attrs.get("fitToPage");
            // Unlike HeaderFlagsHandler, this handler always writes a value: a missing attribute
            // or any value other than "1" or "true" stores false.
            parser.worksheet.getFitToPage().setValue((flag != null && (flag.equals("1") || flag.equals("true"))));
        }
    }

    /**
     * Selects the fitToPageHandlers2 table for the children of this element.
     */
    private static class DxfsSectionHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(fitToPageHandlers2);
        }
    }

    /**
     * Prepares a fresh paragraph, character formats and list body for one shared string, and marks
     * the scope as being inside a shared string.
     */
    private static class ParagraphStartHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(handlersInline);
            parser.currentElementScope().para = new ElementPara();
            parser.currentElementScope().baseChar = new ElementChar();
            // Font 0 is applied to baseChar before runChar is copied from it, so the run starts
            // with that font; reversing these steps would leave the run without it.
            parser.applyFont(parser.currentElementScope().baseChar, 0);
            parser.currentElementScope().runChar = new ElementChar(parser.currentElementScope().baseChar);
            parser.currentElementScope().currentChar = parser.currentElementScope().runChar;
            parser.currentElementScope().listBody = new ListBody();
            // Each new body is appended to sharedStrings, so its index is the order in which these
            // elements appear.
            parser.sharedStrings.add(parser.currentElementScope().listBody);
            parser.currentElementScope().inSharedString = true;
        }
    }

    private static class RgbColorHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // A missing rgb attribute adds no palette entry, which keeps later palette indexes
            // unchanged.
            String color = attrs.get("rgb");
            if (color == null)
                return;
            if (color.length() > 6)             // keep only the RGB part of an ARGB value
                color = color.substring(color.length() - 6);
            // For example, "FF112233" is cut to "112233", and the shifts then give red 17, green
            // 34 and blue 51.
            int ndx = Integer.parseInt(color, 16);
            parser.getDocument().getSection().getStyleSheet().addColor(new RgbColor((ndx >> 16) & 0xff, (ndx >> 8) & 0xff, ndx & 0xff));
        }
    }

    private static class FontTagsHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Selects the fontTags table for the children of this element.
            parser.setScopeHandlers(fontTags);
        }
    }

    private static class BorderSectionHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Selects the borderTags table for the children of this element.
            parser.setScopeHandlers(borderTags);
        }
    }

    private static class CellStyleHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String styleName = attrs.get("name");
            // xfId is required (a missing value throws NumberFormatException), while a missing
            // builtinId becomes -1.
            int xfId = Integer.parseInt(attrs.get("xfId"));
            String sId = attrs.get("builtinId");
            int builtinId = (sId == null) ? -1 : Integer.parseInt(sId);
            parser.getDocument().getSection().getStyleSheet().addNamedStyle(new NamedStyle(styleName, xfId, builtinId));
        }
    }

    private static class CellStylesEndHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Selects the cellStyleElements table for the children of this element.
            parser.setScopeHandlers(cellStyleElements);
        }
    }

    private static class DifferentialFormatHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String tagName, XmlAttributeMap attrs)
        {
            // When dxfId is present, it is an index into tableStyles2, and the style found there
            // is registered under the element's type in the TableStyles container that
            // ParaStyleHandler created; an index out of range throws, and without dxfId nothing is
            // registered.
            if (attrs.get("dxfId") != null) {
                int id = Integer.parseInt(attrs.get("dxfId"));
                parser.tableStyles.putStyle(attrs.get("type"), parser.tableStyles2.get(id));
            }
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
        }
    }

    /**
     * At start this creates the style and a new TableStyles container that child elements fill; at
     * end it links the two objects both ways and adds the style to the section.
     */
    private static class ParaStyleHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String tagName, XmlAttributeMap attrs)
        {
            String name = attrs.get("name");
            parser.currentParaStyle = ParaStyle.createStyleForHeader(parser.document, "Normal", 3);
            parser.currentParaStyle.setName(name);
            parser.tableStyles = new TableStyles();
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
            ((TableStyle) parser.currentParaStyle).setTableStyles(parser.tableStyles);
            // The cast in the previous statement requires createStyleForHeader to return a
            // TableStyle; otherwise a ClassCastException is thrown before this link is made.
            parser.tableStyles.setParagraphStyle(parser.currentParaStyle);
            // The order number is assigned just before the style is added, so styles keep the
            // order in which their elements end.
            parser.currentParaStyle.setOrder(parser.document.getSection().getNextOrder());
            parser.document.getSection().addStyle(parser.currentParaStyle);
        }
    }

    private static class BlockStartHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Selects the fitToPageHandlers table for the children of this element.
            parser.setScopeHandlers(fitToPageHandlers);
        }
    }

    private static class SheetScopeHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Selects the handlersSheet table for the children of this element.
            parser.setScopeHandlers(handlersSheet);
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
        }
    }

    private static class TableStyleHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String tagName, XmlAttributeMap attrs)
        {
            if (parser.tableStyles2 == null)
                parser.tableStyles2 = new ArrayList<>();

            // While parser.tableStyle is non-null, BackgroundHandler2 and AlignmentHandler write
            // into it instead of the style sheet defaults.
            parser.tableStyle = new TableStyle(parser.document, "Normal");
            parser.setScopeHandlers(handlersSecond);
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
            // Adding the style when its element ends gives it the next position in tableStyles2,
            // which is the number a later dxfId must use to reach it.
            parser.tableStyles2.add(parser.tableStyle);
            parser.getDocument().getSection().getStyleSheet().addStyle(parser.tableStyle);
        }
    }

    private static class ProtectionHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            FlagProperty protection;
            // inDxf selects the style sheet's cell protection; otherwise the default protection is
            // updated.
            if (parser.inDxf)
                protection = parser.getDocument().getSection().getStyleSheet().getCellProtection().getFlags();
            else
                protection = parser.getDocument().getSection().getStyleSheet().getDefaultProtection().getFlags();
            String txtVal = attrs.get("hidden");
            // hidden goes to first and locked to second; a missing attribute leaves that half of
            // the pair unchanged.
            if (txtVal != null)
                protection.first = parseBooleanValue(txtVal);
            txtVal = attrs.get("locked");
            if (txtVal != null)
                protection.second = parseBooleanValue(txtVal);
        }
    }

    private static class AlignmentHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            HorzAlignProperty horz;
            VertAlignProperty vert;
            Integer indent;
            Integer relativeIndent;
            Integer textRotation;
            Integer readingOrder;
            Boolean shrinkToFit;
            Boolean wrapText;
            Boolean justifyLastLine;

            horz = null;
            vert = null;
            indent = null;
            relativeIndent = null;
            textRotation = null;
            readingOrder = null;
            shrinkToFit = null;
            wrapText = null;
            justifyLastLine = null;

            // Each setting stays null unless its attribute is present; a non-numeric value in
            // indent, relativeIndent, textRotation or readingOrder throws NumberFormatException.
            String horzTxt = attrs.get("horizontal");
            if (horzTxt != null)
                horz = new HorzAlignProperty(HorzAlignProperty.parseDocxAlign(horzTxt));
            String vertTxt = attrs.get("vertical");
            if (vertTxt != null)
                vert = new VertAlignProperty(VertAlignProperty.parseVertAlignAlt(vertTxt));
            String indentTxt = attrs.get("indent");
            if (indentTxt != null)
                indent = Integer.valueOf(indentTxt);
            String relativeIndentTxt = attrs.get("relativeIndent");
            if (relativeIndentTxt != null)
                relativeIndent = Integer.valueOf(relativeIndentTxt);
            String textRotationTxt = attrs.get("textRotation");
            if (textRotationTxt != null)
                textRotation = Integer.valueOf(textRotationTxt);
            String readingOrderTxt = attrs.get("readingOrder");
            if (readingOrderTxt != null)
                readingOrder = Integer.valueOf(readingOrderTxt);
            String shrinkTxt = attrs.get("shrinkToFit");
            if (shrinkTxt != null)
                shrinkToFit = parseBooleanValue(shrinkTxt);
            String justifyLastTxt = attrs.get("justifyLastLine");
            if (justifyLastTxt != null)
                justifyLastLine = parseBooleanValue(justifyLastTxt);
            String wrapTxt = attrs.get("wrapText");
            if (wrapTxt != null)
                wrapText = parseBooleanValue(wrapTxt);
            Alignment align = new Alignment(horz, vert, indent, relativeIndent, textRotation,
                    readingOrder, shrinkToFit, wrapText, justifyLastLine);
            // The whole Alignment object is replaced, so settings that are missing from this
            // element become null even if an earlier element set them; inDxf is checked first,
            // then tableStyle, then the default.
            if (parser.inDxf)
                parser.getDocument().getSection().getStyleSheet().getCellProtection().alignment = align;
            else if (parser.tableStyle != null)
                parser.tableStyle.alignment = align;
            else
                parser.getDocument().getSection().getStyleSheet().getDefaultProtection().alignment = align;
        }
    }

    private static class CellFormatHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Collects one format record; the target depends on inDxf (cell styles when true,
            // style xfs when false), and after that the children are handled by the
            // cellStyleXfsHandlers table.
            SheetProperties props = new SheetProperties();
            applyIntAttr(attrs, "numFmtId", "applyNumberFormat", props.numberFormat());
            applyIntAttr(attrs, "fontId", "applyFont", props.font());
            applyIntAttr(attrs, "fillId", "applyFill", props.fill());
            applyIntAttr(attrs, "borderId", "applyBorder", props.border());
            setIntAttr(attrs, "xfId", props.xfId());
            applyBoolAttr(attrs, "applyProtection", props.protection());
            applyBoolAttr(attrs, "quotePrefix", props.quotePrefix());
            applyBoolAttr(attrs, "applyAlignment", props.alignment());

            if (parser.inDxf)
                parser.getDocument().getSection().getStyleSheet().addCellStyle(props);
            else
                parser.getDocument().getSection().getStyleSheet().addCellStyleXf(props);

            parser.setScopeHandlers(cellStyleXfsHandlers);
        }

        /**
         * A missing id leaves the property unset. An id is stored as changed when its apply flag
         * is true or the id is non-zero: fontId="3" gives setValue(3), fontId="0" with
         * applyFont="1" gives setValue(0), and fontId="0" without a flag gives setValueNoDirty(0).
         */
        private void applyIntAttr(XmlAttributeMap attrs, String intName, String boolName, IntProperty prop)
        {
            String sNum = attrs.get(intName);
            if (sNum == null) {
                Diagnostics.throwIfDebug();
                return;
            }
            int num = Integer.parseInt(sNum);
            String apply = attrs.get(boolName);
            if ((apply != null && parseBooleanValue(apply)) || num != 0)
                prop.setValue(num);
            else
                prop.setValueNoDirty(num);
        }

        /**
         * Changes the property only when the attribute is present.
         */
        private void applyBoolAttr(XmlAttributeMap attrs, String boolName, BoolProperty prop)
        {
            String sBool = attrs.get(boolName);
            if (sBool != null) {
                prop.setValue(parseBooleanValue(sBool));
            }
        }

        /**
         * Unlike applyIntAttr, this has no apply flag: any value that is present is stored as a
         * normal change.
         */
        private void setIntAttr(XmlAttributeMap attrs, String intName, IntProperty prop)
        {
            String sNum = attrs.get(intName);
            if (sNum != null) {
                prop.setValue(Integer.parseInt(sNum));
            }
        }
    }

    private static class CellStyleXfsHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Clears inDxf so that CellFormatHandler, ProtectionHandler and AlignmentHandler write
            // to the xf and default targets.
            parser.inDxf = false;
            parser.setScopeHandlers(handlersBorder);
        }
    }

    private static class CellXfsHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Sets inDxf for the children of this element; endElement clears it again, so the flag
            // holds only inside this element.
            parser.inDxf = true;
            parser.setScopeHandlers(handlersBorder);
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            parser.inDxf = false;
        }
    }

    private static class ThemeColorHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // A non-empty theme attribute takes precedence over rgb: the theme color at that index
            // becomes the value, and an optional tint is parsed into a pair (nulls when the tint
            // is missing).
            String themeId = attrs.get("theme");
            if (themeId != null && themeId.length() > 0) {
                int id = Integer.parseInt(themeId);
                RgbColor col = parser.getDocument().getSection().getTheme().getColor(id);
                String stint = attrs.get("tint");
                Integer[] tint;
                if (stint != null)
                    tint = ColorProperty.parseLumPair(stint);
                else
                    tint = new Integer[]{null, null};
                parser.currentColor = new ColorProperty(new RgbProperty(col), themeId, tint[0], tint[1]);
            }
            else {
                String rgb = attrs.get("rgb");
                if (rgb != null && rgb.length() != 0) {
                    // Keeps only the last six hex digits, as RgbColorHandler does; when neither
                    // theme nor rgb gives a value, currentColor keeps its previous value.
                    if (rgb.length() > 6)             // keep only the RGB part of an ARGB value
                        rgb = rgb.substring(rgb.length() - 6);
                    RgbColor col = new RgbColor("0x" + rgb);
                    parser.currentColor = new ColorProperty(col);
                }
            }
        }
    }
}
