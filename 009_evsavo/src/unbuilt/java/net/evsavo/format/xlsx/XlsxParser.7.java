/*
 * Reads the styling parts of a spreadsheet package as a stream of XML events, using handler
 * objects chosen by tag name. Each static handler table maps a tag to an ElementHandler. A
 * handler's startElement usually calls enterState with the table that governs the element's
 * children, and its endElement turns what those children gathered into document objects. The
 * handlers hold no state of their own and write into fields of the XlsxParser they receive:
 * scratch border and font values, the current paragraph scope, and the shared style state. When
 * currentTableStyle is non-null, results go to that table style's format; otherwise they go to the
 * document's style state, so the same tags serve both modes.
 */
package net.evsavo.format.xlsx;

import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.TextStyle;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlHandler;
import net.evsavo.format.FormatParser;
import net.evsavo.format.attr.TagAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.StringUtils2;

/**
 * Holds the parse state that every nested handler reads and writes through its ps argument.
 * Handlers only ever see this parser, so any value passed between a start event, its children and
 * its end event must live in a field here.
 */
public class XlsxParser extends FormatParser {
    /**
     * Each static map pairs a tag name with its handler, and a handler passes one of these maps to
     * enterState to pick the handlers for its children. Being static, the tables are shared by
     * every parser instance.
     */
    private static Map<String, ElementHandler> rootTags;
    private static Map<String, ElementHandler> workbookTags;
    /**
     * Entered by CellXfStartHandler for the children of a cell format element.
     */
    private static Map<String, ElementHandler> cellXfTags;
    // child elements of the border list
    private static Map<String, ElementHandler> pageTagHandlers;
    // child elements of a border element (left, right, top, bottom, diagonal, ...)
    private static Map<String, ElementHandler> borderTags;
    // child elements of a gradient fill
    private static Map<String, ElementHandler> gradientFillTags;
    private static Map<String, ElementHandler> styleSheetTags;
    private static Map<String, ElementHandler> numFmtTags;
    private static Map<String, ElementHandler> fontListTags;
    private static Map<String, ElementHandler> fillListTags;
    private static Map<String, ElementHandler> borderListTags;
    private static Map<String, ElementHandler> cellXfListTags;
    private static Map<String, ElementHandler> dxfListTags;
    private static Map<String, ElementHandler> tableStyleTags;

    // the table style being read, null when reading cell formats
    public TableStyle currentTableStyle;
    private XmlHandler xmlHandler;
    private boolean inPart;
    // table we are currently building
    private ElementTable currentTable;
    private int fontIndex = -1;

    /**
     * borderColor, borderStyle, borderWidth and borderStyleName are scratch values for the border
     * side being read. resetBorderState clears them when a side starts, the side's children fill
     * them, and the side's end handler turns them into one Border.
     */
    private ColorProperty borderColor;
    private int borderStyle;
    private int borderWidth;
    private String borderStyleName;
    /**
     * The seven side results are cleared together by BorderApplyHandler and read together at its
     * end. bottomBorder2 reaches only table styles, and cellDiagonalBorder reaches only cell
     * formats.
     */
    private Border leftBorder;
    private Border rightBorder;
    private Border topBorder;
    private Border bottomBorder;
    private Border diagonalBorder;
    private Border bottomBorder2;
    private Border cellDiagonalBorder;

    // marks the row with the given 1-based id as not displayed
    private static class HiddenRowHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // A missing or non-numeric id throws NumberFormatException. An id past the rows built
            // so far is ignored.
            int rowNum = Integer.parseInt(attrs.getValue("id"));
            --rowNum;   // -1 for 0-based index of row.
            // For id "3" the index is 2, so the row changes only when getRowCount() is 3 or more.
            // With 2 rows the test is 2 <= 1, which fails, and nothing happens.
            if (rowNum <= ps.currentTable.getRowCount() - 1) {
                ps.currentTable.getRow(rowNum).setVisibility(1);
            }
        }
    }

    /**
     * Only switches to blockTags for the element's children and touches no other parser field.
     */
    private static class BlockStartHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.blockTags);
        }
    }

    /**
     * Opens a paragraph scope by switching to paragraphTags and creating the paragraph, its base
     * and current character styles and an empty body. The scope's fields are all set after
     * enterState, so they land on the scope that is current once the switch is made.
     */
    private static class ParagraphStartHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {

            ps.enterState(XlsxParser.paragraphTags);
            ps.currentElementScope().paragraph = new ElementPara();
            ps.currentElementScope().baseChar = new ElementChar();
            // The default style must be on baseChar before currentChar copies it. lastChar starts
            // equal to currentChar, so a first run that matches the base style merges into it.
            ps.addDefaultStyle(ps.currentElementScope().baseChar, 0);
            ps.currentElementScope().currentChar = new ElementChar(ps.currentElementScope().baseChar);
            ps.currentElementScope().lastChar = ps.currentElementScope().currentChar;
            ps.currentElementScope().body = new ListBody();

            // The body is registered at the start of the paragraph, so the shared string index
            // follows the order in which paragraphs open. A paragraph with no runs still takes an
            // index.
            ps.sharedStrings.add(ps.currentElementScope().body);
            // The scope is marked styled for every paragraph. RunHandler and ListItemHandler set
            // the same flag.
            ps.currentElementScope().styled = true;
        }
    }

    /**
     * Adds one element to the table style under construction. It pairs the element's type
     * attribute with a differential format that was collected earlier.
     */
    private static class DifferentialFormatHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The dxfId attribute is optional; without it no element is added to the table style.
            // With it, the index must already exist in differentialFormats.
            if (attrs.getValue("dxfId") != null) {
                // The index is 0-based into differentialFormats: dxfId "2" selects the entry at
                // index 2. Non-numeric text throws NumberFormatException.
                int dxfIdx = Integer.parseInt(attrs.getValue("dxfId"));
                ps.tableStyleBuilder.addElement(attrs.getValue("type"), ps.differentialFormats.get(dxfIdx));
            }
        }

        /**
         * Ending the element needs no action, because all of its work happens at the start.
         */
        @Override
        void endElement(XlsxParser ps, String rawXml) {
        }
    }

    /**
     * Reads the theme's children through themeTags. When the element closes, it applies the
     * document's theme, which those children have filled in.
     */
    private static class ThemeHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.themeTags);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) {
            // The theme is applied only once all of its children have been read.
            ps.applyTheme(ps.document.getDocumentData().getTheme());
        }
    }

    /**
     * Switches to listItemTags and marks the current scope as styled, so the list item is treated
     * like a styled paragraph.
     */
    private static class ListItemHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.listItemTags);
            ps.currentElementScope().styled = true;
        }
    }

    /**
     * Sets the font size of the run being read, which RunHandler created as currentChar.
     */
    private static class FontSizeHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The val attribute is required. Float.parseFloat throws NullPointerException when it
            // is missing and NumberFormatException when it is not numeric.
            float ptSize = Float.parseFloat(attrs.getValue("val"));
            // For format versions 9 and 11 the size is doubled before rounding half up. For
            // example, val 10.5 gives 21, while other versions give 11 from the same value.
            if (ps.formatVersion == 9 || ps.formatVersion == 11)
                ptSize *= 2f;
            // The int cast truncates, so adding 0.5 rounds positive sizes to the nearest whole
            // number.
            ps.currentElementScope().currentChar.setFontSize(Integer.valueOf((int) (ptSize + 0.5)));
        }
    }

    /**
     * Handles one text run. The start gives the run a fresh style copied from baseChar, children
     * fill that style in through runTags, and the end either folds the run into the previous one
     * or appends it to the body.
     */
    private static class RunHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // Each run starts as a copy of baseChar, not of the previous run, so styles never
            // carry over from one run to the next.
            ps.currentElementScope().currentChar = new ElementChar(ps.currentElementScope().baseChar);
            // hasStyle is set on every run, including one whose children set nothing, so it is
            // part of the state that equals compares in endElement.
            ps.currentElementScope().currentChar.hasStyle = true;

            // While shared strings are being read, any run marks the scope as styled. The merge
            // check in endElement is also skipped in that mode.
            if (ps.inSharedStrings)
                ps.currentElementScope().styled = true;

            // The child handlers write into currentChar, for example FontSizeHandler calls
            // setFontSize, so the new run style must exist before runTags takes over.
            ps.enterState(XlsxParser.runTags);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) {
            // The run's font is set before the equality check below, so two runs that differ only
            // in font are not merged. Clearing currentFontAttributes stops the next run from
            // inheriting this font.
            if ((ps.formatVersion == 9 || ps.formatVersion == 11)) {
                if (ps.currentFontAttributes != null)
                    ps.currentElementScope().currentChar.setFont(new FontProperty(ps.currentFontAttributes.getFontName()));
                ps.currentFontAttributes = null;
            }

            // a run with the same style as the previous one is merged into it.
            if (!ps.inSharedStrings
                    && ps.currentElementScope().currentChar.equals(ps.currentElementScope().lastChar)) {
                // Merging points currentChar back at lastChar and returns early, so no new run is
                // added to the body and pollElement is not called.
                ps.currentElementScope().currentChar = ps.currentElementScope().lastChar;
                return;
            }

            // If the polled element has type 3, this run's style is applied onto the previous run
            // instead of starting a new run.
            Element e = ps.pollElement();
            // pollElement is reached only by runs that were not merged above. A null result, or an
            // element of any other type, falls through to adding the run.
            if (e != null && e.getType() == 3) {
                ps.currentElementScope().lastChar.applyStyle(ps.currentElementScope().currentChar);
                ps.currentElementScope().currentChar = ps.currentElementScope().lastChar;
                return;
            }
            // Only here does a run enter the body, and it becomes the reference for the next
            // comparison.
            ps.currentElementScope().body.addRun(ps.currentElementScope().currentChar);
            ps.currentElementScope().lastChar = ps.currentElementScope().currentChar;
        }
    }

    /**
     * Builds the document's font charset text from the element's character data, starting from
     * whatever value getFontCharset already holds.
     */
    private static class AppendFontCharsetHandler extends ElementHandler {

        @Override
        public void characters(XlsxParser ps, String tagName, String text) {
            // Text can arrive in several chunks, and each chunk is appended to the stored value.
            ps.document.getDocumentData().setFontCharset(ps.document.getDocumentData().getFontCharset() + text);
        }
    }

    /**
     * Builds the document's font family text from the element's character data, in the same way
     * AppendFontCharsetHandler builds the charset.
     */
    private static class AppendFontFamilyHandler extends ElementHandler {

        @Override
        public void characters(XlsxParser ps, String tagName, String text) {
            // Text can arrive in several chunks, and each chunk is appended to the stored value.
            ps.document.getDocumentData().setFontFamily(ps.document.getDocumentData().getFontFamily() + text);
        }
    }

    /**
     * Pairs a scope name with the handler table that applies inside that scope.
     */
    private static class HandlerScope {
        public String name;
        public Map<String, ElementHandler> handlers;

        public HandlerScope(String name) {
            this.name = name;
            // The handler table stays null until it is assigned.
            handlers = null;
        }
    }

    // Handles the start, the text and the end of one XML element.
    private static class ElementHandler {
        /**
         * The base handler ignores all three events. A subclass overrides only the events it cares
         * about, and an element whose handler overrides nothing is read with no effect.
         */
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) throws WordMLException, TinyException {
        }

        void characters(XlsxParser ps, String tagName, String text) throws WordMLException {
        }

        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
        }
    }

    // child elements of any cell border element (left, right, top bottom, diagonal).
    private static class CellBorderHandler extends ElementHandler {
        /**
         * Reads one border side: the shared scratch fields are reset, the side's attributes go to
         * addTable, and the end builds the Border.
         */
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The shared border fields are reset first so that values from a previously read side
            // do not leak into this one.
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        /**
         * The result goes to cellDiagonalBorder, which BorderApplyHandler passes to cell formats
         * only. In table style mode this value is dropped.
         */
        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            // A named border style takes precedence over the numeric style.
            if (ps.borderStyleName != null)
                ps.cellDiagonalBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.cellDiagonalBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }

    /**
     * Reads one border side in the same way as CellBorderHandler, but its end handler stores the
     * result in diagonalBorder.
     */
    private static class BottomBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            // The Border is built from the scratch fields that this side's children set after
            // resetBorderState. If no child set a style name, the numeric style, width and color
            // are used.
            if (ps.borderStyleName != null)
                ps.diagonalBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.diagonalBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }

    /**
     * Reads one border side and stores the result in bottomBorder2, which BorderApplyHandler hands
     * only to table styles.
     */
    private static class DiagonalBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            if (ps.borderStyleName != null)
                ps.bottomBorder2 = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.bottomBorder2 = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }

    /**
     * Reads one border side and stores the result in bottomBorder.
     */
    private static class LeftBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            if (ps.borderStyleName != null)
                ps.bottomBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.bottomBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }

    /**
     * Reads one border side and stores the result in topBorder.
     */
    private static class BorderHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            if (ps.borderStyleName != null)
                ps.topBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.topBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }

    /**
     * Reads one border side and stores the result in rightBorder.
     */
    private static class BorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            if (ps.borderStyleName != null)
                ps.rightBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.rightBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }

    /**
     * Reads one border side and stores the result in leftBorder.
     */
    private static class EndBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            if (ps.borderStyleName != null)
                ps.leftBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.leftBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }

    // the border element; its children set the single borders.
    private static class BorderApplyHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // Children are dispatched through borderTags, where the side handlers above fill the
            // seven Border fields.
            ps.enterState(XlsxParser.borderTags);
            // All seven borders are cleared, so a side that is absent from this element stays null
            // instead of keeping an earlier value.
            ps.leftBorder = ps.rightBorder = ps.topBorder = ps.bottomBorder = ps.diagonalBorder = ps.bottomBorder2 = ps.cellDiagonalBorder = null;
        }

        /**
         * This runs after every side element inside has ended, so each side field holds either the
         * Border built for it or null.
         */
        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            super.endElement(ps, rawXml);
            // A table style receives six borders and no cell diagonal. Cell formats receive five,
            // with cellDiagonalBorder as the diagonal.
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBorders(ps.leftBorder, ps.rightBorder, ps.topBorder, ps.bottomBorder, ps.diagonalBorder, ps.bottomBorder2, null);
            else
                ps.getDocument().getDocumentData().getStyleState().addBorders(new CellBorders(ps.leftBorder, ps.rightBorder, ps.topBorder, ps.bottomBorder, ps.cellDiagonalBorder));
        }
    }

    /**
     * Only changes the active handler table. No parser field is touched.
     */
    private static class PageTagHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.pageTagHandlers);
        }
    }

    private static class BackgroundHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // A null result leaves the current background unchanged. This handler differs from
            // BackgroundHandler only in passing false as the last argument.
            Background oldBg = ps.readBackgroundColor(attrs, (ps.currentTableStyle != null) ? ps.currentTableStyle.getFormat().getBackground()
                    : ps.getDocument().getDocumentData().getStyleState().getBackground(), false);
            // A non-null Background replaces the stored one in the same target it was read from:
            // the table style format when one is set, and otherwise the document style state.
            if (oldBg != null) {
                if (ps.currentTableStyle != null)
                    ps.currentTableStyle.getFormat().setBackground(oldBg);
                else
                    ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
            }
        }
    }

    /**
     * Reads a background color into the current target, in the same way as BackgroundHandler2 but
     * with true as the last argument.
     */
    private static class BackgroundHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // A null result leaves the current background unchanged.
            Background oldBg = ps.readBackgroundColor(attrs, (ps.currentTableStyle != null) ? ps.currentTableStyle.getFormat().getBackground()
                    : ps.getDocument().getDocumentData().getStyleState().getBackground(), true);
            if (oldBg != null) {
                if (ps.currentTableStyle != null)
                    ps.currentTableStyle.getFormat().setBackground(oldBg);
                else
                    ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
            }
        }
    }

    private static class PatternFillHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.patternFillTags);

            // patternType may be absent, and the resulting null goes straight to the Background
            // constructor.
            String pattern = attrs.getValue("patternType");
            Background oldBg = new Background(pattern);
            // This writes only to the table style, so currentTableStyle must be set when this
            // element is read.
            ps.currentTableStyle.getFormat().setBackground(oldBg);
        }
    }

    /**
     * Sets the color of the most recently added gradient stop. It then writes the updated stop
     * list back into the current target's background, through the table style format or the style
     * state.
     */
    private static class GradientStopColorHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            Diagnostics.throwIfDebug();
            Background background;
            if (ps.currentTableStyle != null)
                background = ps.currentTableStyle.getBackground();
            else
                background = ps.getDocument().getDocumentData().getStyleState().getBackground();
            // A gradient stop must have been added before this element, because the color replaces
            // the last entry in this list.
            List gradList = background.getGradientStops();
            RgbProperty rgb = null;
            String theme = null;
            Integer[] lums = new Integer[] {null, null};

            String themeStr = attrs.getValue("theme");
            if (!StringUtils2.isNullOrEmpty(themeStr)) {
                int themeInt = Integer.parseInt(themeStr);
                rgb = new RgbProperty(ps.getDocument().getDocumentData().getTheme().getColor(themeInt));
                // The theme number is kept as text next to its resolved color, so the
                // ColorProperty carries both. A non-numeric theme throws NumberFormatException.
                theme = themeStr;
            }

            // The tint attribute is optional; without it both lum values stay null.
            String lum = attrs.getValue("tint");
            if (!StringUtils2.isNullOrEmpty(lum))
                lums = ColorProperty.parseLumPair(lum);

            // An rgb attribute overrides the theme color, but the theme string is still passed on
            // below. Only the last six characters are used: "FF1F4E79" gives "1F4E79". Fewer than
            // six characters throws.
            String argb = attrs.getValue("rgb");
            if (!StringUtils2.isNullOrEmpty(argb)) {
                String hex = argb.substring(argb.length() - 6);
                rgb = new RgbProperty(hex);
            }

            ColorProperty cp;
            String indexStr = attrs.getValue("indexed");
            // An indexed color replaces rgb, theme and tint entirely.
            if (!StringUtils2.isNullOrEmpty(indexStr)) {
                // The indexed color is looked up in the style state, and the index is stored with
                // the resolved RgbColor.
                int colorIdx = Integer.parseInt(indexStr);
                RgbColor rc = ps.getDocument().getDocumentData().getStyleState().getIndexedColor(colorIdx);
                cp = new ColorProperty(rc, colorIdx);
            } else
                cp = new ColorProperty(rgb, theme, lums[0], lums[1]);

            Diagnostics.throwIfDebugWhen(attrs.getValue("auto") != null);

            // the color belongs to the last stop added.
            gradList.set(gradList.size() - 1,
                    new Background.GradientStop(((Background.GradientStop) gradList.get(gradList.size() - 1)).getPosition(), cp));
            // Only the gradient stop list is passed as non-null to mergeWith. The merged
            // Background is then stored back into the same target that was chosen above.
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(ps.currentTableStyle.getFormat().getBackground().mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(ps.getDocument().getDocumentData().getStyleState().getBackground()
                        .mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
        }
    }

    /**
     * Appends a new gradient stop to the current background, stores the updated list, and then
     * reads the stop's children.
     */
    private static class GradientStopHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            Background oldBg;
            if (ps.currentTableStyle != null)
                oldBg = ps.currentTableStyle.getBackground();
            else
                oldBg = ps.getDocument().getDocumentData().getStyleState().getBackground();
            // The position is required; Double.parseDouble throws on a missing or non-numeric
            // value.
            String positionStr = attrs.getValue("position");
            // For position "0.5", the stop is appended at 0.5 with the preset color. Stops keep
            // the order in which their elements appear.
            List gradList = oldBg.getGradientStops();
            // The stop gets a preset color until its color child replaces it.
            gradList.add(new Background.GradientStop(Double.parseDouble(positionStr), ColorProperty.PRESET_SECOND));
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(ps.currentTableStyle.getFormat().getBackground().mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(ps.getDocument().getDocumentData().getStyleState().getBackground()
                        .mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
            // The stop is already in the background when its children are read.
            ps.enterState(XlsxParser.gradientStopTags);
        }
    }

    /**
     * Starts a gradient fill by building a fresh Background from the fill's attributes, storing it
     * in the current target, and then reading stops through gradientFillTags. Storing a new
     * Background discards any fill set earlier for this target.
     */
    private static class GradientFillHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // Each of degree, left, top, right and bottom is optional and becomes null when
            // absent.
            Background oldBg = new Background(attrs.getValue("type"), (attrs.getValue("degree") == null) ? null : Double.parseDouble(attrs.getValue("degree")),
                    (attrs.getValue("left") == null) ? null : Double.parseDouble(attrs.getValue("left")), (attrs.getValue("top") == null) ? null : Double.parseDouble(attrs.getValue("top")),
                    (attrs.getValue("right") == null) ? null : Double.parseDouble(attrs.getValue("right")), (attrs.getValue("bottom") == null) ? null : Double.parseDouble(attrs.getValue("bottom")));
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(oldBg);
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
            ps.enterState(XlsxParser.gradientFillTags);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) {
            Background oldBg = (ps.currentTableStyle != null) ? ps.currentTableStyle.getBackground()
                    : ps.getDocument().getDocumentData().getStyleState().getBackground();
            // This relies on the start handler having set the background.
            assert oldBg != null;
            // The gradient is rebuilt with only its existing degree passed on, and nulls for type
            // and the four edges. For example, degree "90" read at the start is passed again as
            // 90.0.
            oldBg = oldBg.mergeGradient(null, oldBg.getGradient().getDegree(), null, null, null, null);
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(oldBg);
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
        }
    }

    /**
     * Like PatternFillHandler, except that without a table style the new pattern Background goes
     * to the document style state.
     */
    private static class PatternFillStartHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.patternFillTags);

            String pattern = attrs.getValue("patternType");
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(new Background(pattern));
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(new Background(pattern));
        }
    }

    private static class NoFillHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // An entry is added only when reading cell formats; table styles get nothing here.
            if (ps.currentTableStyle == null)
                ps.getDocument().getDocumentData().getStyleState().addBackground(new Background(0));
            // fillTags is entered in both modes, so the element's children are still read when no
            // entry was added.
            ps.enterState(XlsxParser.fillTags);
        }
    }

    /**
     * Only switches to fillEndTags for the element's children.
     */
    private static class FillEndHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.fillEndTags);
        }
    }

    private static class CharsetHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The val attribute is required; a missing or non-numeric value throws
            // NumberFormatException.
            ps.charset = Integer.parseInt(attrs.getValue("val"));
        }
    }

    /**
     * Stores the val attribute as faceName, which the font end handlers pass into the TextStyle.
     * An absent val leaves faceName null, as the font start set it.
     */
    private static class ValueHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.faceName = attrs.getValue("val");
        }
    }

    private static class VertAlignHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The comparison is case-sensitive, so "Superscript" counts as unknown. A missing val
            // is also unknown, because equals(null) is false.
            String type = attrs.getValue("val");
            // Only superscript (1) and subscript (2) are recognized. Any other value leaves
            // vertAlign as the font start set it.
            if ("superscript".equals(type))
                ps.vertAlign = 1;
            else if ("subscript".equals(type))
                ps.vertAlign = 2;
            else
                Diagnostics.throwIfDebug(); // unknown style
        }
    }

    /**
     * Stores parseOnOff of val in hidden, which the font end handlers pass as the TextStyle
     * argument after italic.
     */
    private static class FontUnderlineHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.hidden = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }

    /**
     * Stores parseOnOff of val in italic for the TextStyle built when the font ends.
     */
    private static class FontItalicHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.italic = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }

    /**
     * Writes parseOnOff of val into shrinkToFit, which the font end handlers pass to TextStyle
     * between boolValue and italic.
     */
    private static class FontBoldHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.shrinkToFit = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }

    /**
     * Stores parseOnOff of val in boolValue, the first of the four flags passed to TextStyle.
     */
    private static class BoolValueHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.boolValue = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }

    private static class FontFamilyHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // currentFont is the FontAttributes that the most recent font start handler created,
            // so this handler must run inside a font element.
            FontAttributes font = ps.currentFont;
            // Values 1 to 5 are mapped to the family codes used here. Any other value leaves the
            // family as it was.
            switch (Integer.parseInt(attrs.getValue("val"))) {
                case 1:
                    font.setFamily(6);
                    break;
                case 2:
                    font.setFamily(4);
                    break;
                case 3:
                    font.setFamily(3);
                    break;
                case 4:
                    font.setFamily(5);
                    break;
                case 5:
                    font.setFamily(2);
                    break;
                default:
                    break;
            }
        }
    }

    private static class FontSchemeHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The val text is passed through as read, with no check, so a missing attribute passes
            // null.
            ps.currentFont.setScheme(attrs.getValue("val"));
        }
    }

    /**
     * Resolves a font color in this order: rgb, then indexed, then theme with an optional tint.
     * The first one that yields a color sets fontColor. If none applies, fontColor keeps the null
     * that the font start set.
     */
    private static class ColorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // A given rgb is used on its own, and indexed and theme are not read.
            String rgb = attrs.getValue("rgb");
            if (rgb != null) {
                // string is in aarrggbb format
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                ps.fontColor = new ColorProperty(rgb);
                return;
            }

            String idx = attrs.getValue("indexed");
            if (idx != null) {
                // A non-numeric indexed value throws NumberFormatException here, before theme is
                // consulted.
                int i = Integer.parseInt(idx);

                RgbColor c = ps.getDocument().getDocumentData().getStyleState().getIndexedColor(i);
                // A known indexed color sets fontColor. An unknown index falls through to the theme
                // attribute.
                if (c != null) {
                    ps.fontColor = new ColorProperty(c, i);
                    return;
                }
            }
            String theme = attrs.getValue("theme");
            // An empty theme attribute is ignored, and the tint is optional.
            if (theme != null && theme.length() > 0) {
                int themeNum = Integer.parseInt(theme);
                RgbProperty rgb2 = new RgbProperty(ps.getDocument().getDocumentData().getTheme().getColor(themeNum));
                String lumMod = attrs.getValue("tint");
                Integer[] lumOffset;
                // tint goes to parseLumPair whenever the attribute is present, even when it is
                // empty.
                if (lumMod != null)
                    lumOffset = ColorProperty.parseLumPair(lumMod);
                else
                    lumOffset = new Integer[] {null, null};
                ps.fontColor = new ColorProperty(rgb2, theme, lumOffset[0], lumOffset[1]);
            }
        }
    }

    /**
     * The result goes to fontSize for the TextStyle. Unlike FontSizeHandler, this handler does not
     * depend on formatVersion.
     */
    private static class FontSizeScaleHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // Always doubles the size, then rounds: "11" gives 22, and "10.25" gives 21.
            ps.fontSize = (int) (Float.parseFloat(attrs.getValue("val")) * 2f + 0.5f);
        }
    }

    /**
     * Collects one font's values: the start resets the per-font fields, children set them through
     * fontTags, and the end turns them into a TextStyle that a table style copies.
     */
    private static class FontStartHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.fontTags);
            // Every per-font value is reset so that this font does not inherit values from the
            // previous font element.
            ps.currentFont = new FontAttributes();
            ps.vertAlign = null;
            ps.fontSize = null;
            ps.fontColor = null;
            ps.boolValue = ps.shrinkToFit = ps.italic = ps.hidden = null;
            ps.faceName = null;
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            Diagnostics.throwIfDebug();
            // The default font fills in whatever this font left unset.
            ps.currentFont.merge(ps.getDocument().getDocumentData().getStyleState().getDefaultFont());
            // The TextStyle takes the merged font and every per-font field. Fields that no child
            // set are passed as null.
            ps.getDocument().getDocumentData().getStyleState().addTextStyle(new TextStyle(ps.currentFont, ps.vertAlign,
                    ps.fontSize, ps.fontColor, ps.boolValue, ps.shrinkToFit, ps.italic, ps.hidden, ps.faceName));
            // The table style copies the text style after it is pushed and before it is popped, so
            // the order matters. currentTableStyle must be set here.
            ps.currentTableStyle.setTextStyle(ps.getDocument().getDocumentData().getStyleState().getTextStyle());
            ps.getDocument().getDocumentData().getStyleState().popTextStyle();
        }
    }

    /**
     * Performs the same reset and TextStyle build as FontStartHandler. Here the text style stays
     * added, and the document's stored font that matches it is updated instead.
     */
    private static class FontEndHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.fontTags);
            ps.currentFont = new FontAttributes();
            ps.vertAlign = null;
            ps.fontSize = null;
            ps.fontColor = null;
            ps.boolValue = ps.shrinkToFit = ps.italic = ps.hidden = null;
            ps.faceName = null;
            // Unlike FontStartHandler, this handler also resets charset, which is applied only
            // when this font sets it.
            ps.charset = null;
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            ps.currentFont.merge(ps.getDocument().getDocumentData().getStyleState().getDefaultFont());
            // Unlike FontStartHandler, no popTextStyle follows, so getTextStyle below returns the
            // style just added.
            ps.getDocument().getDocumentData().getStyleState().addTextStyle(new TextStyle(ps.currentFont, ps.vertAlign,
                    ps.fontSize, ps.fontColor, ps.boolValue, ps.shrinkToFit, ps.italic, ps.hidden, ps.faceName));

            // This is the stored font matching the new style's font.
            FontAttributes font = ps.getDocument().getDocumentData().getFont(ps.getDocument().getDocumentData().getStyleState().getTextStyle().font);

            // take over the family of the new style where the stored font has none set.
            int otherFamily = ps.getDocument().getDocumentData().getStyleState().getTextStyle().font.getFamily();
            // If the new style's family is 4 and the stored font's family is 8, the stored font
            // takes 4. A stored family other than 8 is never changed here.
            if (otherFamily != 8 && font.getFamily() == 8)
                font.setFamily(otherFamily);
            // The charset is applied after the family, and only when a charset element set it
            // inside this font.
            if (ps.charset != null)
                font.setCharset(ps.charset.intValue());
        }
    }

    /**
     * Only switches to cellXfTags. No attributes of the cell format element are read at its start.
     */
    private static class CellXfStartHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.cellXfTags);
        }
    }
}
