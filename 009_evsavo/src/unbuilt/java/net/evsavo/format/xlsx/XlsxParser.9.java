/*
 * Builds the document model from XLSX XML by dispatching each element to a handler looked up by
 * tag name. Each handler receives the parser as thiz and reacts to start, character data and end
 * events. Many handlers call setScopeHandlers on start, so later elements are looked up in a
 * different map. Handlers share the parser's fields, such as the table style props, border parts,
 * font attributes, current drawing and current table. Run and text handlers also share the current
 * ParseState from currentElementScope, and the order of events matters: font before run end, table
 * ranges before table style info.
 */
package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.PartBase;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.LengthUnits;

/**
 * <strong>XlsxParser</strong> reads the XLSX xml file and builds a Evsavo DOM from it.
 */
public class XlsxParser extends PartBase {
    /**
     * Static tag-to-handler maps, one per scope and shared by every parser instance; handlers pass
     * them to setScopeHandlers when an element opens.
     */
    private static Map<String, ElementHandler> corePropertyHandlers;
    private static Map<String, ElementHandler> sheetElements;
    private static Map<String, ElementHandler> styleHandlers;
    private static Map<String, ElementHandler> pictureElements;
    private static Map<String, ElementHandler> sheetViewHandlers;
    private static Map<String, ElementHandler> tableRangeHandlers;
    private static Map<String, ElementHandler> borderHandlers;
    private static Map<String, ElementHandler> handlersSheet;
    private static Map<String, ElementHandler> chartHandlers;
    private static Map<String, ElementHandler> fontTags;
    private static Map<String, ElementHandler> colorHandlers;
    private static Map<String, ElementHandler> patternFillHandlers;
    private static Map<String, ElementHandler> tableHandlers;
    private static Map<String, ElementHandler> topBorderTags;
    private static Map<String, ElementHandler> rowHandlers;
    /**
     * Null until the first table or autofilter range is read, which fills it with a level-1 header
     * style from the document settings.
     */
    private ParaStyle paraStyle;
    /**
     * Filled over several events: range handlers set origin and size, then TableStyleInfoHandler
     * adds the flags and name, attaches the result to currentTable and sets this back to null.
     */
    private TableStyleProps tableStyleProps;
    public ArrayList<TableStyle> tableStyles;

    /**
     * When non-null, PatternFillHandler writes fills to this style's cell props instead of the
     * workbook, and ColorHandler2 takes its table-style branch.
     */
    public TableStyle tableStyle;
    /**
     * The values 9 and 11 switch several handlers: font sizes are doubled, rgb and indexed colors
     * are read, color indexes parse as decimal, and font attributes stay open until the run ends.
     */
    private int formatVersion;
    private Map<Integer, ElementCellProps> cellPropsByIndex = new HashMap<>();
    /**
     * Must be set before WorksheetRelHandler runs, which adds relationship ids to it.
     */
    private ElementWorksheet worksheet;
    /**
     * AnchorHandler writes bottomRight and extent into this at anchor end, so a drawing state must
     * exist before any anchor closes.
     */
    private DrawingState currentDrawing;

    /**
     * TableStyleInfoHandler dereferences this without a check, so a table must be current before a
     * table style info element arrives.
     */
    private ElementTable currentTable;
    private int rowCount = 0;
    public Relationship relationship;
    /**
     * Used as the color of the border BorderHandler builds at element end.
     */
    private ColorProperty currentColor;
    private Border bottomBorder;
    private Border topBorder;
    private Integer indentLeft;
    private Integer indentRight;
    private ColorProperty borderColor;
    private Boolean hiddenFlag;
    private Boolean shrinkToFit;
    private Boolean hidden;

    /**
     * the <strong>XlsxParser.ElementHandler</strong> serves as super class to all element parsers.
     */
    private static class ElementHandler {
        /**
         * Default callbacks do nothing, so a handler overrides only the events it needs.
         */
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) throws WordMLException, TinyException {
        }

        /**
         * Character data for an element whose handler does not override this is dropped.
         */
        void characters(XlsxParser thiz, String name, String text) throws WordMLException {
        }

        /**
         * Handlers that keep no per-element state leave this empty; only those that build
         * something when the element closes override it.
         */
        void endElement(XlsxParser thiz, String name) throws TinyException, WordMLException {
        }
    }

    /**
     * the <strong>HandlerScope</strong> holds tag names and elementhandlers for a certain scope
     */
    private static class HandlerScope {
        /**
         * The tag name this scope is for, paired with the handler map used inside it.
         */
        public String name;
        public Map<String, ElementHandler> handlers;

        /**
         * handlers stays null until a scope map is assigned.
         */
        public HandlerScope(String n) {
            name = n;
            handlers = null;
        }
    }

    /**
     * Resets the sheet view counter and enters the chart handler scope when its element opens;
     * nothing happens at the end.
     */
    private static class ResetHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // Entering this element switches the scope and restarts the sheet view count at zero.
            thiz.setScopeHandlers(chartHandlers);
            thiz.sheetViewCount = 0;
        }
    }

    /**
     * Only switches the active scope, making fontTags the map used for the elements that follow.
     */
    private static class BorderSectionHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(fontTags);
        }
    }

    /**
     * Only switches the active scope to colorHandlers; despite the name, the switch happens on
     * start.
     */
    private static class CellStylesEndHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(colorHandlers);
        }
    }

    /**
     * Builds a border across two events: start clears the previous border state and reads the
     * style attributes, end turns the collected fields into rightBorder.
     */
    private static class BorderHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // Border state is reset first so attributes missing on this border do not inherit
            // values from the previous one.
            thiz.resetBorderState();
            if (thiz.tableStyle != null) {
                thiz.readBorderStyle(attributes);
            } else {
                thiz.readBorderStyle(attributes);
            }
        }

        @Override
        void endElement(XlsxParser thiz, String name) throws TinyException, WordMLException {
            // Create the border.
            if (thiz.borderStyleName != null) {
                // A named border style uses the six-argument constructor with three trailing
                // nulls; otherwise the plain style value is passed. Width and color come from the
                // parser fields as they stand at element end.
                thiz.rightBorder = new Border(thiz.borderStyleName, thiz.borderWidth, thiz.currentColor, null, null, null);
            } else {
                thiz.rightBorder = new Border(thiz.borderStyle, thiz.borderWidth, thiz.currentColor);
            }
        }
    }

    /**
     * The scope switch comes first, so elements inside the fill are looked up in
     * patternFillHandlers.
     */
    private static class PatternFillHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(patternFillHandlers);
            // The fill goes to the table style when one is set, otherwise to the workbook. The
            // patternType string is passed to Background as it stands, including null when absent.
            String value = attributes.get("patternType");
            Background bg = new Background(value);
            if (thiz.tableStyle != null)
                thiz.tableStyle.getCellProps().setBackground(bg);
            else
                thiz.getDocument().getHeader().getWorkbook().setBackground(bg);
        }
    }

    /**
     * Only switches the active scope to tableHandlers when its element opens.
     */
    private static class PictureHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(tableHandlers);
        }
    }

    /**
     * Collects a picture anchor's position and size: start zeroes the counters and changes scope,
     * and elements inside the anchor are resolved in the new scope until end stores the result in
     * currentDrawing.
     */
    private static class AnchorHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // Offsets and extents are zeroed at each anchor so values from the previous anchor do
            // not leak into this one.
            offsetX = extentWidth = offsetY = extentHeight = 0;

            // Elements inside the anchor are looked up in topBorderTags.
            thiz.setScopeHandlers(topBorderTags);
        }

        @Override
        void endElement(XlsxParser thiz, String name) throws TinyException, WordMLException {
            // bottomRight takes the raw offsets. The extent is converted from EMU to twips: one
            // inch, 914400 EMU, becomes 1440 twips.
            thiz.currentDrawing.bottomRight = new PointInt(offsetX, offsetY);
            thiz.currentDrawing.extent = new PointInt(LengthUnits.emuToTwips((float) extentWidth), LengthUnits.emuToTwips((float) extentHeight));
        }
    }

    /**
     * Attaches the table's style name and display flags to currentTable. It relies on a range
     * handler having run earlier for the same table, because origin and size are only ever set
     * there.
     */
    private static class TableStyleInfoHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // The style name is recorded on the table's properties before the display flags are
            // read.
            thiz.currentTable.getProps().addCellProps(new StringProperty(attributes.get("name")));
            // Flags whose attribute is absent stay null, so a merge leaves any existing value in
            // place.
            Boolean firstColumn = null, lastColumn = null, rowStripes = null, columnStripes = null;
            // Each flag is parsed only when its attribute is present; parseBoolean decides which
            // strings count as true.
            String value = attributes.get("showFirstColumn");
            if (value != null)
                firstColumn = parseBoolean(value);
            value = attributes.get("showLastColumn");
            if (value != null)
                lastColumn = parseBoolean(value);
            value = attributes.get("showRowStripes");
            if (value != null)
                rowStripes = parseBoolean(value);
            value = attributes.get("showColumnStripes");
            if (value != null)
                columnStripes = parseBoolean(value);
            // The same name attribute read above is read again here for the style props.
            String name2 = attributes.get("name");
            // Range handlers may already have stored origin and size in tableStyleProps. The flags
            // and name are merged into that, or a new object is made. It is cleared after being
            // added, so the next table starts empty.
            if (thiz.tableStyleProps == null)
                thiz.tableStyleProps = new TableStyleProps(firstColumn, lastColumn, rowStripes, columnStripes, name2);
            else
                thiz.tableStyleProps = thiz.tableStyleProps.merge(firstColumn, null, lastColumn, null, rowStripes,
                        columnStripes, name2);
            thiz.currentTable.getProps().addTableStyle(thiz.tableStyleProps);
            thiz.tableStyleProps = null;
        }
    }

    /**
     * Turns a table's ref range into start and end points stored in tableStyleProps.
     * TableStyleInfoHandler later adds flags and name to them.
     */
    private static class TableRangeHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // The header paragraph style is created once, by the first range seen, and then kept.
            if (thiz.paraStyle == null)
                thiz.paraStyle = ParaStyle.createStyleForHeader(thiz.getDocument().getSettings(), 1);
            // ref must contain a colon. "A1:C5" gives start A1 and end C5. A ref without a colon
            // makes substring(0, -1) throw StringIndexOutOfBoundsException.
            String ref = attributes.get("ref"), ref2 = ref.substring(ref.indexOf(":") + 1, ref.length());
            // For "B2:D10", indexOf gives 2, so the start comes from "B2" and the end from ref2,
            // "D10". Both are parsed by CellRanges.Address.parsePoint.
            PointInt start = CellRanges.Address.parsePoint(ref.substring(0, ref.indexOf(":"))),
                    end = CellRanges.Address.parsePoint(ref2);
            // withOriginAndSize returns the object to keep, which is assigned back; a new object
            // holds only origin and size until the flags are merged.
            if (thiz.tableStyleProps == null)
                thiz.tableStyleProps = new TableStyleProps(start, end);
            else
                thiz.tableStyleProps = thiz.tableStyleProps.withOriginAndSize(start, end);
        }
    }


    /**
     * Same range handling as TableRangeHandler, for the autofilter ref. Both feed the same
     * tableStyleProps, so when both appear before the style info, withOriginAndSize is called
     * again with this range.
     */
    private static class AutoFilterRefHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            if (thiz.paraStyle == null)
                thiz.paraStyle = ParaStyle.createStyleForHeader(thiz.getDocument().getSettings(), 1);
            String ref = attributes.get("ref"), ref2 = ref.substring(ref.indexOf(":") + 1, ref.length());
            PointInt start = CellRanges.Address.parsePoint(ref.substring(0, ref.indexOf(":"))),
                    end = CellRanges.Address.parsePoint(ref2);
            if (thiz.tableStyleProps == null)
                thiz.tableStyleProps = new TableStyleProps(start, end);
            else
                thiz.tableStyleProps = thiz.tableStyleProps.withOriginAndSize(start, end);
        }
    }

    /**
     * Needs worksheet set beforehand; the r:id value goes in unchecked, including null when
     * absent.
     */
    private static class WorksheetRelHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // The relationship id from r:id is what is passed to addSharedString.
            thiz.worksheet.addSharedString(attributes.get("r:id"));
        }
    }

    /**
     * Only switches the active scope to styleHandlers when its element opens.
     */
    private static class StateOHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(styleHandlers);
        }
    }

    /**
     * A parse state defines where parsing is.
     */
    private static class ParseState {
        /**
         * Position of parsing within the document being built; handlers reach the current one
         * through currentElementScope.
         */
        public ElementPara para;
        /**
         * Base run formatting. RunHandler and TextRunHandler copy new runs from it, and
         * TextRunHandler compares currentChar against it.
         */
        public ElementChar charStart;
        /**
         * Last run added to the body. RunHandler compares a finished run against it to reuse it,
         * or merges into it when a run follows a run.
         */
        public ElementChar lastChar;
        /**
         * Run that vertical alignment, size, underline, strikeout, bold and color handlers write
         * into.
         */
        public ElementChar currentChar;
        /**
         * Element list that runs, text and line ends are appended to with addLinked.
         */
        public ListBody body;
        public ElementTable table;
        public ArrayList tableStack;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public ArrayList pendingStates;
        /**
         * When true, TextRunHandler keeps the current run instead of replacing a differing one
         * with a copy of charStart.
         */
        public boolean inText;
        public StringBuffer textBuffer;
        /**
         * Nesting depth of elements.
         */
        public int depth;
        public PageHeader header;
        /**
         * Holds one of the STATE_ codes; TextRunHandler asserts it is not STATE_TEXT when a text
         * element ends.
         */
        public int state;

        /**
         * State codes stored in the state field.
         */
        public static final int STATE_NONE = 0;
        public static final int STATE_RUN = 1;
        public static final int STATE_TEXT = 2;
        public static final int STATE_CHAR = 3;
        public static final int STATE_PARA = 4;
        public static final int STATE_TABLE = 5;

        public ParseState() {
            para = null;
            currentChar = null;
            lastChar = null;
            charStart = null;
            table = null;
            tableStack = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            // Only pendingStates and textBuffer get objects here; every other field starts null,
            // false or STATE_NONE until handlers fill it.
            pendingStates = new ArrayList();
            inText = false;
            body = null;
            textBuffer = new StringBuffer();
            // A depth of -1 means no element has been entered yet.
            depth = -1;
            header = null;
            state = STATE_NONE;
        }

        /**
         * pendingStates and textBuffer get their own instances, so changes through the copy do not
         * reach the original. All other fields refer to the same objects as the original.
         */
        public ParseState(ParseState copy) {
            this.para = copy.para;
            this.charStart = copy.charStart;
            this.lastChar = copy.lastChar;
            this.currentChar = copy.currentChar;
            this.body = copy.body;
            this.table = copy.table;
            this.tableStack = copy.tableStack;
            this.row = copy.row;
            this.cell = copy.cell;
            this.tableProps = copy.tableProps;
            this.rowProps = copy.rowProps;
            this.cellProps = copy.cellProps;
            this.pendingStates = new ArrayList();
            this.pendingStates.addAll(copy.pendingStates);
            this.inText = copy.inText;
            this.textBuffer = copy.textBuffer;
            this.textBuffer = new StringBuffer(copy.textBuffer.toString());
            this.depth = copy.depth;
            this.header = copy.header;
            this.state = copy.state;
        }
    }

    /**
     * Collects an element's character data and, at its end, adds it to the body as text, splitting
     * at line breaks and fixing which run it belongs to.
     */
    private static class TextRunHandler extends ElementHandler {
        /**
         * The buffer lives on the handler, not in the parse state. It is cleared at each start, so
         * text from one element never carries into the next. Characters arriving before any start
         * would find it null.
         */
        private StringBuffer textBuffer;

        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) throws WordMLException, TinyException {
            if (textBuffer == null)
                textBuffer = new StringBuffer();
            else
                textBuffer.delete(0, textBuffer.length());
        }

        @Override
        void characters(XlsxParser thiz, String name, String text) {
            // Character data may arrive in several calls for one element, so pieces are appended
            // and only read at element end.
            textBuffer.append(text);
        }

        @Override
        void endElement(XlsxParser thiz, String name) throws TinyException, WordMLException {
            // Text runs must not be closed while the parse state is STATE_TEXT.
            AssertException._assert(thiz.currentElementScope().state != ParseState.STATE_TEXT);
            // The buffer is read once here; from this point only the local text variable changes.
            String text = textBuffer.toString();
            // Outside shared-string text, a run that no longer matches charStart is replaced by a
            // new run built from charStart, so this text gets the base formatting rather than the
            // last run's.
            if (!thiz.currentElementScope().inText && !thiz.currentElementScope().currentChar.equals(thiz.currentElementScope().charStart)) {
                // get new currentChar
                thiz.currentElementScope().currentChar = new ElementChar(thiz.currentElementScope().charStart);
                // Marked generated like runs from RunHandler, since it was not opened by a run
                // element in the source.
                thiz.currentElementScope().currentChar.generated = true;
                // already a run element in there?
                Element element = thiz.pollElement();
                // When the previous element is a run (type 3, which the code casts to
                // ElementChar), the new run is merged into it instead of adding a second adjacent
                // run.
                if (element != null && element.getType() == 3) {
                    ((ElementChar) element).merge(thiz.currentElementScope().currentChar);
                    // After merging, both currentChar and lastChar point at the existing run, so
                    // the text below is formatted by it.
                    thiz.currentElementScope().currentChar = thiz.currentElementScope().lastChar = (ElementChar) element;
                } else {
                    thiz.currentElementScope().body.addLinked(thiz.currentElementScope().currentChar);
                }
                // In both branches lastChar ends up as the run now in effect, which RunHandler
                // compares its next run against.
                thiz.currentElementScope().lastChar = thiz.currentElementScope().currentChar;
            }
            Element poll = thiz.pollElement();
            ElementChar currentRun = thiz.currentElementScope().currentChar;
            ElementText element = null;
            // When the previous element is text (type 9, which the code casts to ElementText), the
            // new characters are appended to it instead of adding a second text element. Text is
            // then reset to the combined string, so the line-break split and the language choice
            // see all of it.
            if (poll != null && poll.getType() == 9) {
                element = (ElementText) poll;
                element.append2(text);
                text = element.getText();
            } else {
                element = new ElementText(text);
                thiz.currentElementScope().body.addLinked(element);
            }
            // The language is picked from the full combined text of the element.
            currentRun.setLanguage(chooseLanguage(text, currentRun));

            // if the text contains linebreaks we have to chop it up
            int idx = text.indexOf('\n');
            // Without a newline, the element keeps the whole text and nothing else is added.
            if (idx == -1)
                return;
            // For "ab\n\ncd": the element text becomes "ab", two ElementEoln(1) are added, then a
            // new ElementText "cd" is added and the next pass returns. For "ab\n", one line end is
            // added and no empty text element follows.
            while (true) {
                idx = text.indexOf('\n');
                if (idx == -1)
                    return;
                element.setText(text.substring(0, idx));
                // substring(idx) keeps the newline at position 0, so this loop consumes it and
                // every newline after it, adding one line end per newline.
                for (text = text.substring(idx); text.length() > 0 && text.charAt(0) == '\n'; text = text.substring(1))
                    thiz.currentElementScope().body.addLinked(new ElementEoln(1));
                if (text.length() == 0)
                    return;
                element = new ElementText(text);
                thiz.currentElementScope().body.addLinked(element);
            }
        }
    }

    /**
     * Enters the tableRangeHandlers scope and marks the state as inside text, so later text runs
     * stay on the current run.
     */
    private static class ListItemHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(tableRangeHandlers);
            // inText makes TextRunHandler keep the current run rather than starting one from
            // charStart.
            thiz.currentElementScope().inText = true;
        }
    }

    // Handles the font attributes.
    private static class VertAlignHandler2 extends ElementHandler {
        /**
         * Writes to currentChar, so a run must have been opened by RunHandler before this element.
         */
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // A value other than superscript or subscript leaves vertical alignment unchanged,
            // apart from the debug check.
            String value = attributes.get("val");
            if ("superscript".equals(value))
                thiz.currentElementScope().currentChar.setVertAlign(1);
            else if ("subscript".equals(value))
                thiz.currentElementScope().currentChar.setVertAlign(2);
            else
                Diagnostics.throwIfDebug();
        }
    }

    // Handles the font attributes.
    private static class FontSizeHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // A missing val makes parseFloat throw NullPointerException and a non-numeric one
            // NumberFormatException; neither is caught here.
            float size = Float.parseFloat(attributes.get("val"));
            // Versions 9 and 11 double the size before rounding half up. A val of "10.5" gives 21
            // there; in other versions "11.3" gives 11.
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11)
                size *= 2f;
            // Adding 0.5 before the int cast rounds half up for positive sizes.
            thiz.currentElementScope().currentChar.setFontSize((int) (size + 0.5));
        }
    }

    // Handles the font attributes.
    private static class UnderlineHandler extends ElementHandler {
        /**
         * No attributes are read; every element handled here sets the same UnderlineProperty(12)
         * on the current run.
         */
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.currentElementScope().currentChar.setUnderline(new UnderlineProperty(12));
        }
    }

    // Handles the font attributes.
    private static class StrikeOffHandler extends ElementHandler {
        /**
         * No attributes are read; strikeout is always turned on.
         */
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.currentElementScope().currentChar.setStrikeout(ToggleProp.ON);
        }
    }

    // Handles the font attributes.
    private static class ToggleHandler extends ElementHandler {
        /**
         * Only bold is set, always to ON; the element's attributes are ignored.
         */
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.currentElementScope().currentChar.setBold(ToggleProp.ON);
        }
    }

    // Handles the font attributes.
    private static class ColorHandler2 extends ElementHandler {
        /**
         * Sets the current run's color from a theme index, an rgb string or an indexed palette
         * entry, trying them in that order.
         */
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // With a table style set, a theme color is handled as in the general path below,
            // except that a tint first passes the debug check. Without a theme attribute this
            // branch falls through.
            if (thiz.tableStyle != null) {
                String theme = attributes.get("theme");
                if (theme != null) {
                    // The theme attribute is both an index into the theme's colors and the string
                    // kept on the ColorProperty; a non-numeric value throws NumberFormatException.
                    int idx = Integer.parseInt(theme);
                    RgbProperty rgb = new RgbProperty(thiz.getDocument().getSettings().getTheme().getColor(idx));
                    String value = attributes.get("tint");
                    Integer[] tints;
                    if (value != null) {
                        Diagnostics.throwIfDebug();
                        tints = ColorProperty.parseLumPair(value);
                    } else {
                        // No tint gives two nulls, passed on as the two tint values.
                        tints = new Integer[]{null, null};
                    }
                    thiz.currentElementScope().currentChar.setColor(new ColorProperty(rgb, theme, tints[0], tints[1]));
                    return;
                }
            }
            // A theme attribute takes precedence over rgb and indexed. The optional tint is parsed
            // into the two values passed to ColorProperty.
            String theme = attributes.get("theme");
            if (theme != null) {
                int idx = Integer.parseInt(theme);
                RgbProperty rgb = new RgbProperty(thiz.getDocument().getSettings().getTheme().getColor(idx));
                String value = attributes.get("tint");
                Integer[] tints;
                if (value != null)
                    tints = ColorProperty.parseLumPair(value);
                else
                    tints = new Integer[]{null, null};
                thiz.currentElementScope().currentChar.setColor(new ColorProperty(rgb, theme, tints[0], tints[1]));
                return;
            }
            String color = null;
            // Explicit rgb and indexed colors are read only in versions 9 and 11. Other versions
            // without a theme leave the run color unchanged.
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11) {
                color = attributes.get("rgb");
                // Only the last six characters of a longer rgb value are kept, so "FFAABBCC"
                // becomes "AABBCC". When rgb is missing or six characters or fewer, an indexed
                // palette entry is tried. Without one, the rgb value, possibly null, falls through
                // to the check below.
                if (color != null && color.length() > 6)
                    color = color.substring(color.length() - 6);
                else {
                    String value = attributes.get("indexed");
                    if (value != null) {
                        // The palette color is wrapped in a new RgbColor, and the index itself is
                        // kept on the property.
                        int i = Integer.parseInt(value);
                        RgbColor rgb = thiz.getDocument().getSettings().getPalette().getIndexedColor(i);
                        thiz.currentElementScope().currentChar.setColor(new ColorProperty(new RgbColor(rgb), i));
                        return;
                    }
                }
            }
            // No usable color leaves the run's color unchanged.
            if (color == null)
                return;
            // An rgb value of six characters or fewer with no indexed attribute arrives here as it
            // stands; "AABBCC" is used unchanged.
            thiz.currentElementScope().currentChar.setColor(new ColorProperty(color));
        }
    }

    /**
     * Opens a new run from charStart at element start and, at end, either reuses the previous run,
     * merges into it, or appends the new run to the body.
     */
    private static class RunHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // Every run starts from charStart and is marked as generated.
            thiz.currentElementScope().currentChar = new ElementChar(thiz.currentElementScope().charStart);
            thiz.currentElementScope().currentChar.generated = true;
            // In shared strings, inText stops TextRunHandler from swapping this run for a fresh
            // one built from charStart.
            if (thiz.inSharedStrings)
                thiz.currentElementScope().inText = true;

            // Elements inside the run are looked up in rowHandlers until the scope changes again.
            thiz.setScopeHandlers(rowHandlers);
        }

        @Override
        void endElement(XlsxParser thiz, String name) {
            // In format versions 9 and 11 the font opened inside the run is applied only at run
            // end. It is then cleared so the next run does not inherit it.
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11) {
                // The run gets a FontProperty made from the resolved font name, replacing any font
                // copied from charStart.
                if (thiz.fontAttributes != null)
                    thiz.currentElementScope().currentChar.setFont(new FontProperty(thiz.fontAttributes.getResolvedName()));
                thiz.fontAttributes = null;
            }
            // Outside shared strings, a run equal to the last run reuses that run and adds nothing
            // to the body. Inside shared strings every run falls through to the merge-or-add step
            // below.
            if (!thiz.inSharedStrings) {
                // reuse the previous run if its properties are the same
                if (thiz.currentElementScope().currentChar.equals(thiz.currentElementScope().lastChar)) {
                    // currentChar becomes lastChar itself, so later text attaches to the run
                    // already in the body.
                    thiz.currentElementScope().currentChar = thiz.currentElementScope().lastChar;
                    return;
                }
            }

            // A run directly after another run is merged into that run. Otherwise it is appended
            // and becomes the run later ones compare against.
            Element element = thiz.pollElement();
            // Type 3 is the run type, as in TextRunHandler; merging into lastChar keeps a single
            // run where two would otherwise sit side by side.
            if (element != null && element.getType() == 3) {
                thiz.currentElementScope().lastChar.merge(thiz.currentElementScope().currentChar);
                thiz.currentElementScope().currentChar = thiz.currentElementScope().lastChar;
            } else {
                thiz.currentElementScope().body.addLinked(thiz.currentElementScope().currentChar);
                thiz.currentElementScope().lastChar = thiz.currentElementScope().currentChar;
            }
        }
    }

    /**
     * Maps a numeric family value to the family code set on the open font; "1" gives 6 and "0"
     * gives 8.
     */
    private static class FontFamilyHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // A family value seen with no font open is ignored. Any value outside "0" to "5" fails
            // the assertion.
            if (thiz.fontAttributes == null)
                return;
            // A missing val throws NullPointerException here, even with a font open.
            String value = attributes.get("val").toLowerCase();
            if (value.equals("5"))
                thiz.fontAttributes.setFamily(2);
            else if (value.equals("3"))
                thiz.fontAttributes.setFamily(3);
            else if (value.equals("1"))
                thiz.fontAttributes.setFamily(6);
            else if (value.equals("4"))
                thiz.fontAttributes.setFamily(5);
            else if (value.equals("2"))
                thiz.fontAttributes.setFamily(4);
            else if (value.equals("0"))
                thiz.fontAttributes.setFamily(8);
            else
                AssertException._assert(false);
        }
    }

    /**
     * Unlike the family handler, this does not check for an open font, so fontAttributes must
     * already be set by FontHandler.
     */
    private static class ColorIndexHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // The color index is decimal in versions 9 and 11 and hexadecimal otherwise. "10"
            // reads as 10 or 16.
            thiz.fontAttributes.setColorIndex(Integer.parseInt(attributes.get("val"), thiz.formatVersion == 9 || thiz.formatVersion == 11 ? 10 : 16));
        }
    }

    /**
     * Opens a font: its name is resolved against the document settings, and the result is what
     * later family and color index handlers write to and RunHandler reads.
     */
    private static class FontHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            FontAttributes font = new FontAttributes();
            font.setName(attributes.get("val"));
            // Whatever resolveFont returns is kept, so it becomes the object changed by the
            // handlers that follow.
            thiz.fontAttributes = thiz.document.getSettings().resolveFont(font);
            // The scope switches to sheet elements only when the settings hold no font table.
            if (!thiz.document.getSettings().hasFontTable())
                thiz.setScopeHandlers(sheetElements);
        }

        @Override
        void endElement(XlsxParser thiz, String name) {
            // Versions 9 and 11 keep fontAttributes open past the font element, so RunHandler can
            // apply it at run end. Other versions drop it here.
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11)
                return;

            thiz.fontAttributes = null;
        }
    }

    private static class AppendFontNameHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser thiz, String name, String text) {
            // Character data can arrive in several calls, so each piece is appended to the stored
            // value rather than replacing it.
            thiz.document.getSettings().setFontName(thiz.document.getSettings().getFontName() + text);
        }
    }

    /**
     * Same appending as for the font name, applied to the font alt value.
     */
    private static class AppendFontAltHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser thiz, String name, String text) {
            thiz.document.getSettings().setFontAlt(thiz.document.getSettings().getFontAlt() + text);
        }
    }

    /**
     * Appends each piece of character data to the font charset value.
     */
    private static class AppendFontCharsetHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser thiz, String name, String text) {
            thiz.document.getSettings().setFontCharset(thiz.document.getSettings().getFontCharset() + text);
        }
    }

    /**
     * Appends each piece of character data to the font scheme value.
     */
    private static class AppendFontSchemeHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser thiz, String name, String text) {
            thiz.document.getSettings().setFontScheme(thiz.document.getSettings().getFontScheme() + text);
        }
    }

    /**
     * Appends each piece of character data to the font family value.
     */
    private static class AppendFontFamilyHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser thiz, String name, String text) {
            thiz.document.getSettings().setFontFamily(thiz.document.getSettings().getFontFamily() + text);
        }
    }

    // A cell position with its text.
    private static class CellRef {
        /**
         * Keeps the given position and text as they are; both fields are public and can be
         * reassigned later.
         */
        private CellRef(PointInt pos, String txt) {
            position = pos;
            text = txt;
        }

        public PointInt position;
        public String text;
    }

    /**
     * Holds a picture while its drawing is parsed; AnchorHandler fills bottomRight and extent, and
     * drawingName and drawing stay null until set.
     */
    private static class DrawingState {
        /**
         * Each drawing starts with a new picture that has zero margins and zero offset,
         * bottom-right and extent. No ElementDrawing is attached yet.
         */
        public DrawingState() {
            pict = new ElementPict();
            // Both relativeTo and referenceFrame are given the same fixed byte code for every new
            // picture.
            pict.relativeTo = new RelativeTo((byte) 2);
            pict.referenceFrame = new ReferenceFrame((byte) 2);
            pict.setMargins(0, 0, 0, 0);
            offset = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            this.drawing = null;
        }

        public ElementPict pict;
        public String drawingName;
        public PointInt offset;
        /**
         * Set by AnchorHandler from the raw anchor offsets, not converted to twips.
         */
        public PointInt bottomRight;
        /**
         * Set by AnchorHandler in twips after converting from EMU.
         */
        public PointInt extent;
        /**
         * Package-private, unlike the other fields, and null until a drawing element is attached.
         */
        ElementDrawing drawing;
    }
}
