/*
 * Parses WordprocessingML by dispatching XML events to Handler subclasses, which are looked up by
 * tag name in the static maps. Handlers hold no fields: handleStart, handleText and handleEnd
 * receive the parser as self and change its shared state, mostly the current container's listBody,
 * its textChar run properties, the document header, and the shape or drawing holder. Entering an
 * element often passes a handler map to registerImageIds, so the element's children get their own
 * handlers. Raw XML for charts, drawings and text lists is collected through the reader's capture:
 * a start handler calls beginCapture and the matching end handler must call endCapture or
 * discardCapture. I/O and tag errors are rethrown as WordMLException with code 2 and the part
 * name.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LengthUnits;

/** Converts a docx (WordprocessingML) file into a Document.
 * 
 */
public class WordMLParser extends OpenXmlFormat {
    /**
     * Handler tables keyed by tag name and shared by all parser instances; because handlers keep
     * no fields, one instance serves every parser.
     */
    static private Map<String, WordMLParser.Handler> startHandlers;
    static private Map<String, WordMLParser.Handler> borderHandlers;
    static private Map<String, WordMLParser.Handler> cellHandlers;
    static private Map<String, WordMLParser.Handler> bodyHandlers;
    static private Map<String, WordMLParser.Handler> inlineDrawingTags;
    static private Map<String, WordMLParser.Handler> fieldHandlers;
    /**
     * Registered by EmbeddedObjectHandler, so that nested handlers can fill the object's holder.
     */
    static private Map<String, WordMLParser.Handler> alternateContentTags;
    /**
     * Registered by WrapDistanceHandler after the wrap distances are applied.
     */
    static private Map<String, WordMLParser.Handler> chartHandlers2;
    /**
     * Registered by FloatingPositionHandler after an anchor's attributes are applied.
     */
    static private Map<String, WordMLParser.Handler> anchorDrawingTags;
    static private Map<String, WordMLParser.Handler> styleHandlers;
    static private Map<String, WordMLParser.Handler> numberingHandlers;
    static private Map<String, WordMLParser.Handler> settingsHandlers;
    static private Map<String, WordMLParser.Handler> headerHandlers;
    static private Map<String, WordMLParser.Handler> footnoteHandlers;

    /**
     * The document being built; handlers reach its header for fonts, footnotes, theme, background
     * and font size.
     */
    protected net.evsavo.document.Document document;
    /**
     * The only value tested here is 7, on which BodyHandler resets the table state.
     */
    private int elementType;
    /**
     * Passed as the tag text to BaseTag.factory when a chart is loaded.
     */
    private String currentName;
    /**
     * Location that most handlers attach to WordMLException, in place of the reader's line number.
     */
    private int errorPosition;
    private String secondaryName;
    protected int depth2;
    /**
     * Source of element captures; every beginCapture made through it is ended in an end handler by
     * endCapture or discardCapture.
     */
    private XmlSaxHandler xmlReader;

    // the handlers for parsing XML files

    private abstract static class Handler {
        /**
         * The defaults do nothing, so a subclass overrides only the events it reacts to, and the
         * super.handleEnd calls in the border handlers have no effect.
         */
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws TinyException, WordMLException {
        }

        void handleText(WordMLParser self, String qName, String value) throws WordMLException {
        }

        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
        }

        /**
         * This begins a capture on the reader. It must be paired with readText, which ends the
         * capture. I/O failures are wrapped with code 2, the part name and the current line
         * number.
         */
        void flush(WordMLParser self) throws WordMLException {
            try {
                self.xmlReader.beginCapture();
            } catch (IOException e) {
                // Unlike most handlers, flush and readText report getLineNumber rather than
                // errorPosition.
                throw new WordMLException(e, 2, self.getPartName(),
                        self.getLineNumber());
            }
        }

        // returns the captured XML
        String readText(WordMLParser self) throws WordMLException {
            try {
                // This returns everything read since the matching beginCapture.
                return self.xmlReader.endCapture();
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.getLineNumber());
            }
        }

    }

    /**
     * Adds a close operation to the current shape path.
     */
    private static class PathCloseHandler extends Handler {
        @Override
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // This appends to the shape's current path, so a shape with an open path must exist.
            self.getShape().currentPath().add(new ElementShape.Path.CloseOp());
        }
    }

    /**
     * Handle body start/end and register body element types.
     */
    private static class BodyHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Table state is reset only when the element type is 7.
            if (self.elementType == 7)
                self.resetTableState();
            // bodyTags are registered after the table check, so the body's children are dispatched
            // with them.
            self.registerImageIds(bodyTags);
        }

        @Override
        void handleEnd(WordMLParser self, String qName) {
            // The theme is applied at the body's end, after all body content has been read.
            self.applyTheme(self.document.getHeader().getTheme());
        }
    }

    /**
     * Handle the document background.
     */
    private static class BackgroundHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Each of the four attributes may be missing; a missing color or theme color reaches
            // ColorProperty as null.
            String fgColor = attributes.get("w:color");
            String tintColor = attributes.get("w:themeColor");
            String tintPct = attributes.get("w:themeTint");
            String shadePct = attributes.get("w:themeShade");

            // Only the color part of the background is set, and any earlier background is
            // replaced. Tint and shade are parsed only when present and are null otherwise.
            self.getDocument().getHeader().background = new Background(null,
                    new ColorProperty(fgColor, tintColor, tintPct != null ? ColorProperty
                            .parseTint(tintPct) : null,
                            shadePct != null ? ColorProperty.parseShade(shadePct) : null), null, null,
                    null);
        }
    }

    /**
     * Parse a toggle run property that turns text case mode 2 on or off.
     */
    private static class BoolToggleTag extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Values such as "true", "1" or even "yes" switch mode 2 on, since anything outside
            // the three off strings counts as on. The comparison is case-sensitive, so "Off" also
            // means on.
            String option = attributes.get("w:val");
            // A missing w:val means on, and only "off", "false" or "0" turn the mode off.
            boolean on = !(option != null && (option.equals("off") || option.equals("false") || option.equals("0")));
            if (on)
                self.getContainer().textChar.setTextCase(2);
            else {
                // Turning off clears the case only when it is currently mode 2, so a case set by
                // another property is kept. The null check comes first because getTextCase can
                // return null.
                if ((self.getContainer().textChar.getTextCase() != null) &&
                        (self.getContainer().textChar.getTextCase() == 2))
                    self.getContainer().textChar.setTextCase(0);
            }
        }
    }

    /**
     * Parse run properties that are represented like "XX", where "XX" is the tag name.
     */
    private static class BooleanToggleHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            String option = attributes.get("w:val");
            // Without w:val the shared TOGGLE value is stored rather than an explicit on. With a
            // value, only "off", "false" or "0" mean false.
            if (option != null) {
                // Same case-sensitive test as BoolToggleTag, so "False" is stored as an explicit
                // on.
                boolean on = !(option.equals("off") || option.equals("false") || option.equals("0"));
                self.getContainer().textChar.setToggle(new net.evsavo.document.element.ToggleProp(on));
            } else
                self.getContainer().textChar.setToggle(net.evsavo.document.element.ToggleProp.TOGGLE);
        }
    }

    /**
     * Reads the last border and applies all borders on end.
     */
    private static class DiagonalBorderHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Only the diagonal field changes here; the other six keep their values from earlier
            // border tags.
            self.borderDiagonal = self.parseBorder(attributes);
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            // Every border end tag applies the current values of all seven border fields, so edges
            // not read yet keep whatever those fields hold. The current border target must
            // implement IBorderProps.
            super.handleEnd(self, qName);
            ((IBorderProps) self.getContainer().borderTarget.current()).setBorders(self.borderTop, self.borderLeft,
                    self.borderBottom, self.borderRight, self.borderInsideH, self.borderInsideV, self.borderDiagonal);
        }
    }

    /**
     * Reads the first border and applies all borders on end.
     */
    private static class TopBorderHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Only borderTop changes here; the end handler applies all seven fields, as the
            // diagonal handler does.
            self.borderTop = self.parseBorder(attributes);
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            super.handleEnd(self, qName);
            ((IBorderProps) self.getContainer().borderTarget.current()).setBorders(self.borderTop, self.borderLeft,
                    self.borderBottom, self.borderRight, self.borderInsideH, self.borderInsideV, self.borderDiagonal);
        }
    }

    /**
     * Handle text serialization in the document.
     */
    private static class TextHandler extends WordMLParser.Handler {
        @Override
        void handleText(WordMLParser self, String qName, String value) {
            // Pending parser state is reset before the text is placed, as TabHandler does before a
            // tab.
            resetState(self);

            Element last = self.lastElement();
            ElementChar current = self.getContainer().textChar;
            // The font index is derived from this text and the current run properties, then
            // compared with the index already stored on them.
            int font = getFontIndex(value, current);
            // An element of type 9 is treated as ElementText. Text is merged into it only when the
            // font index stays the same, so one font run stays in one element.
            if ((last != null) && (last.getType() == 9)) {
                if (font == current.getFontIndex())
                    ((net.evsavo.document.element.ElementText) last).append2(value);
                else {
                    // separate element because of a different font
                    current = current.derive(1, 1);

                    current.setFontIndex(font);
                    // The properties element goes into listBody before the text, so the text
                    // follows its own formatting.
                    self.getContainer().listBody.append(current);
                    // Both textChar and breakChar point to the new properties, so later breaks use
                    // the same formatting as this text.
                    self.getContainer().textChar = self.getContainer().breakChar = current;
                    self.getContainer().listBody.append(new net.evsavo.document.element.ElementText(value));
                }
            } else {
                // With no text element to merge into, a new one is appended, and the current
                // properties, which are the same object as textChar, take the index so the next
                // text compares against it.
                self.getContainer().listBody.append(new net.evsavo.document.element.ElementText(value));
                current.setFontIndex(font);
            }
        }
    }

    private static class FontSizeHandler extends WordMLParser.Handler {
        @Override
        public void handleText(WordMLParser self, String qName, String value) {
            try {
                // The size is parsed as a float and truncated, so "10.5" becomes 10. An
                // unparseable value leaves the header size unchanged.
                float fs = Float.parseFloat(value);
                int size = (int) fs;
                // Overwrites the header value, so when several sizes are read the last one wins.
                self.document.getHeader().setFontSize(size);
            } catch (NumberFormatException e) {
                Diagnostics.trap();
            }
        }
    }

    /**
     * Parse the w:tab tag.
     */
    private static class TabHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Resets pending state before the tab, in the same order as TextHandler.
            resetState(self);
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementTab());
        }
    }

    /**
     * Parse a positional tab.
     */
    private static class TabStopHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            WordMLParser.resetState(self);
            Diagnostics.trap();
            String leader = attributes.get("w:leader");
            String type = attributes.get("w:alignment");

            // The position is always 720, whatever the attributes say. Only alignment and leader
            // come from the tag.
            TabAttributes tab = new TabAttributes(720,
                    TabAttributes.parseAlignment(type), TabAttributes.parseLeader(leader));
            // Marked positional, unlike the plain ElementTab that TabHandler appends.
            ElementTab et = new ElementTab(tab);
            et.setPositional(true);
            String text = attributes.get("w:relativeTo");
            // Any relativeTo value other than margin or indent leaves the tab's default.
            if (text.equals("margin"))
                et.setRelativeTo('m');
            else if (text.equals("indent"))
                et.setRelativeTo('i');

            // Appended only after the relative setting is applied.
            self.getContainer().listBody.append(et);
        }
    }

    /**
     * Parse the w:br tag - create Break element.
     */
    private static class BreakHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            String breakType = attributes.get("w:type");
            // A missing type, "textWrapping" or "text-wrapping" all produce a line break.
            if ((breakType == null) || breakType.equals("textWrapping")
                    || breakType.equals("text-wrapping")) {
                // The line break starts from the index the constructor gives; w:clear may then
                // overwrite it.
                ElementEoln element = new ElementEoln(1);
                String clear = attributes.get("w:clear");
                // The clear values map as all→1, none→0, left→2 and right→3. Any other value
                // leaves the index the constructor set.
                if (clear != null) {
                    if (clear.equals("all"))
                        element.setIndex(1);
                    else if (clear.equals("none"))
                        element.setIndex(0);
                    else if (clear.equals("left"))
                        element.setIndex(2);
                    else if (clear.equals("right"))
                        element.setIndex(3);
                }
                self.getContainer().listBody.append(element);
            } else if (breakType.equals("page")) {
                // don't add if nested or inside a drawing
                if ((self.count <= 0) && (self.getShapeState() == null))
                    self.getContainer().listBody.append(new net.evsavo.document.element.ElementBreak(1));
            } else if (breakType.equals("column")) {
                // Page breaks use ElementBreak code 1 and column breaks code 6; any other w:type
                // only calls Diagnostics.trap and appends nothing.
                self.getContainer().listBody.append(new net.evsavo.document.element.ElementBreak(6));
            } else
                Diagnostics.trap();
        }
    }

    /**
     * Adds a type 1 symbol element.
     */
    private static class SymbolType1Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Each of these four handlers ignores the attributes and appends an ElementSymbol with
            // its fixed type number.
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(1));
        }
    }

    /**
     * Adds a type 2 symbol element.
     */
    private static class SymbolType2Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(2));
        }
    }

    /**
     * Adds a type 3 symbol element.
     */
    private static class SymbolType3Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(3));
        }
    }

    /**
     * Adds a type 4 symbol element.
     */
    private static class SymbolType4Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(4));
        }
    }

    /**
     * Registers the handlers for the nested tags.
     */
    private static class RunStartHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // Runs at every run start, so combinedTags handle the run's children.
            self.registerImageIds(combinedTags);
        }
    }

    /**
     * Parse a symbol character given by its font and character code.
     */
    private static class SymbolCharHandler extends WordMLParser.Handler {
        @Override
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws WordMLException {
            // Read before the copy is made, because the copy gets the flag set explicitly
            // afterwards.
            boolean pendingBreak = self.getContainer().textChar.pendingBreak;
            // The run's ElementChar is copied before the symbol font is set, so the font change
            // does not alter the properties already applied to earlier text. pendingBreak is
            // carried over to the copy explicitly.
            self.getContainer().textChar = new ElementChar(self.getContainer().textChar);
            self.getContainer().textChar.pendingBreak = pendingBreak;
            // Sets inTable on the container; BlockStartHandler is where it is cleared.
            self.getContainer().inTable = true;
            String fontName = attributes.get("w:font");
            FontAttributes font = self.document.getHeader().findFont(fontName);
            if (font == null) {
                // A font not yet in the header is made by createFont.
                font = WordMLParser.createFont(self, fontName);
            }
            // The symbol font fills the first two font names, and the other seven font slots are
            // passed as null.
            self.getContainer().textChar.setFonts(font.getFontName(), font.getFontName(), null, null, null, null, null, null, null);
            // appendRun runs before the symbol text is appended, so the run's properties come
            // before the character in listBody.
            self.appendRun(false);

            // w:char is read as hexadecimal and cast to char, so "F0B7" gives the single character
            // U+F0B7 and only the low 16 bits are kept. A missing or non-hex value throws
            // NumberFormatException straight out of the handler.
            String txt = String.valueOf((char) Integer.parseInt(attributes.get("w:char"), 16));
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementText(txt));

            // The font index is computed from the appended symbol text, so it is set after the
            // text exists.
            self.getContainer().textChar.setFontIndex(WordMLParser.getFontIndex(txt, self.getContainer().textChar));
        }
    }

    /**
     * Parse the w:multiLine tag.
     */
    private static class MultiLineHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String scopeName, XmlAttributeMap attr) throws WordMLException {
            final String qValue = attr.get("w:multiLine");
            // A missing or empty attribute leaves the paragraph state unchanged.
            if (qValue == null || qValue.isEmpty()) return;

            // Any non-empty value goes to parseOnOff, which decides the flag.
            self.getParaState().active = parseOnOff(qValue);
        }
    }

    /**
     * A style whose mapped value is a wr: tag creates that tag, unless inside a field.
     */
    private static class StyleRefHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String scopeName, XmlAttributeMap attributes) throws WordMLException {
            final String styleRef = attributes.get("w:val");
            if (styleRef == null)
                return;

            // The style id is trimmed before the lookup, so surrounding spaces do not prevent a
            // match.
            final String styleId = styleRef.trim();
            // attributeMap maps style ids to their configured text; an unknown id gives null, and
            // the style is ignored.
            final String styledBy = self.attributeMap.get(styleId);
            // Only a mapped value that starts with "<wr:" or "</wr:" and ends with ">" counts as a
            // tag, for example "<wr:foo>". Other style ids are ignored.
            final boolean isOurTag = (styledBy != null)
                    && (styledBy.startsWith("<wr:") || styledBy.startsWith("</wr:"))
                    && styledBy.endsWith(">");
            // Inside a field no tag is made, even when the style matches.
            if (!isOurTag || self.isInsideField())
                return;

            try {
                // The new tag replaces any earlier currentTag.
                self.currentTag = BaseTag.factory(styledBy, 0, false);
            } catch (TagException te) {
                // Tag parse errors are reported at errorPosition rather than the reader's line
                // number.
                throw new WordMLException(te, 2, self.getPartName(),
                        self.errorPosition);
            }
        }
    }

    private static class ParseState2 {
        /**
         * Codes for the state field, which starts at STATE_IDLE; the copy constructor carries over
         * whichever code is set.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_TEXT = 1;

        private static final int KIND_SEPARATE = 2;
        private static final int STATE_END = 3;

        private int state = STATE_IDLE;
        /**
         * Starts false for a fresh state.
         */
        private boolean active = false;

        private ParseState2() {
        }

        /**
         * This copies both fields, so a nested state starts from the enclosing one.
         */
        private ParseState2(ParseState2 prev) {
            state = prev.state;
            active = prev.active;
        }
    }

    /**
     * Prepares the container for picture content and registers the picture handlers.
     */
    private static class BlockStartHandler extends WordMLParser.Handler {

        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // The paragraph flag is set only once per paragraph.
            if (!self.getContainer().paragraph.isFlagged())
                self.setParaFlag();

            // Pending permissions are flushed before the picture handlers are registered.
            self.flushPerms();

            self.registerImageIds(pictHandlers);

            // Clears inTable, which SymbolCharHandler sets.
            self.getContainer().inTable = false;
            // Picture content clears inTable and marks a pending break on the container.
            self.getContainer().pendingBreak = true;
        }
    }

    /**
     * Handle floating object positioning.
     * 
     */
    private static class FloatingPositionHandler extends WordMLParser.Handler {
        @Override
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // getShapeState must return a holder here; a null holder makes this throw
            // NullPointerException.
            ElementBlock block = self.getShapeState().block;
            // Each anchor attribute is applied only when present, so absent ones leave the block's
            // defaults. These attribute names have no prefix.
            if (attributes.containsKey("allowOverlap"))
                block.suppressed = parseOnOff(attributes.get("allowOverlap"));
            if (attributes.containsKey("behindDoc"))
                block.getBehindDoc().setValue(parseOnOff(attributes.get("behindDoc")));
            // Integer.valueOf throws NumberFormatException for a relativeHeight that is not an
            // integer, and this handler does not catch it.
            if (attributes.containsKey("relativeHeight"))
                block.getZIndex2().setValue(Integer.valueOf(attributes.get("relativeHeight")));

            // hidden is inverted, so an on value makes the block invisible.
            if (attributes.containsKey("hidden"))
                block.getVisible().setValue(!parseOnOff(attributes.get("hidden")));
            if (attributes.containsKey("layoutInCell"))
                block.getLayoutInCell().setValue(parseOnOff(attributes.get("layoutInCell")));

            Integer left = null;
            Integer right = null;
            Integer top = null;
            Integer bottom = null;
            // All four distances go through parseEmuToTwips before being stored as the margin.
            if (attributes.containsKey("distL"))
                left = LengthUnits.parseEmuToTwips(attributes.get("distL"));
            if (attributes.containsKey("distR"))
                right = LengthUnits.parseEmuToTwips(attributes.get("distR"));
            if (attributes.containsKey("distT"))
                top = LengthUnits.parseEmuToTwips(attributes.get("distT"));
            if (attributes.containsKey("distB"))
                bottom = LengthUnits.parseEmuToTwips(attributes.get("distB"));
            // The margin is set only when at least one distance is present. Missing sides are
            // passed as null.
            if (left != null || top != null
                    || right != null || bottom != null)
                block.setMargin(left, top, right, bottom);

            // The anchor's child handlers are registered only after its attributes are applied.
            self.registerImageIds(WordMLParser.anchorDrawingTags);
        }
    }

    /**
     * Handle w:footnoteReference tag.
     */
    private static class FootnoteReferenceHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap atts) {
            // w:id is required: Integer.parseInt throws NumberFormatException when it is missing
            // or not an integer.
            ElementFootnoteReference element = new ElementFootnoteReference(
                    Integer.parseInt(atts.get("w:id")));
            String customMarkFollows = atts.get("w:customMarkFollows");
            // An empty customMarkFollows is ignored rather than parsed.
            if ((customMarkFollows != null) && (customMarkFollows.length() > 0))
                element.getCustomMarkFollows().setValue(parseOnOff(customMarkFollows));
            self.getContainer().listBody.append(element);
        }
    }

    /**
     * Adds a reference to the last footnote.
     */
    private static class FootnoteRefHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap atts) {
            // This refers to the most recently added footnote, so that footnote must already be
            // registered in the header.
            ElementFootnote ef = self.document.getHeader().getFootnote(self.document.getHeader().getFootnoteCount() - 1);
            // The reference carries the footnote's own id, not an attribute of this tag.
            self.getContainer().listBody.append(new ElementFootnoteRef(
                    ef.getId()));
        }
    }

    /**
     * Handle the wrap distance attributes distL, distR, distT and distB.
     */
    private static class WrapDistanceHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attrs) {
            // Null checks take the place of the containsKey tests used by FloatingPositionHandler;
            // for attributes that are present the result is the same.
            String distLValue = attrs.get("distL");
            Integer distL = (distLValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distLValue)));
            String distRValue = attrs.get("distR");
            Integer distR = (distRValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distRValue)));
            String distTValue = attrs.get("distT");
            Integer distT = (distTValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distTValue)));
            String distBValue = attrs.get("distB");
            Integer distB = (distBValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distBValue)));
            // As for anchors, the margin is only touched when at least one distance attribute
            // exists, and missing sides stay null.
            if (distL != null || distT != null || distR != null || distB != null)
                self.getShapeState().block.setMargin(distL, distT, distR, distB);
            // The child handlers are registered after the margin is set.
            self.registerImageIds(WordMLParser.chartHandlers2);
        }
    }

    /**
     * Captures the XML of an embedded drawing, chart or picture and adds the resulting element.
     */
    private static class EmbeddedObjectHandler extends WordMLParser.Handler {

        @Override
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            try {
                // Capture starts at the object's start tag so that the end handler can read the
                // complete XML of the object.
                self.xmlReader.beginCapture();

                ElementHolder holder = self.getDrawingState();
                // Each object gets a fresh ElementPict, so data from an earlier picture never
                // carries over.
                holder.pict = new ElementPict();
                // The picture is the default block. Later handlers may replace it with a chart,
                // drawing or shape.
                holder.block = holder.pict;

                // Nested content handled by these handlers may set a chart, drawing or shape on
                // the holder, which decides the branch taken at the end.
                self.registerImageIds(WordMLParser.alternateContentTags);
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            try {
                ElementHolder holder = self.getShapeState();
                if (holder == null) {
                    Diagnostics.trap();
                    return;
                }

                // Priority order is chart, native chart, drawing, group shape, shape, then
                // picture. The chart, native chart and drawing branches consume the capture
                // through endCapture, while shape and picture discard it.
                if (holder.hasChart())
                    loadChart(self, holder.chart);
                else if (holder.hasNativeChart())
                    loadNativeChart(self, holder.nativeChart);
                else if (holder.hasDrawing())
                    loadDrawing(self, holder.drawing);
                else if (holder.groupShape != null) {//nothing to do
                } else if (holder.shape != null) {
                    self.xmlReader.discardCapture();
                    self.getContainer().listBody.append(holder.shape);
                } else {
                    self.xmlReader.discardCapture();
                    // A picture with no data adds nothing to the body.
                    if (holder.pict.hasData())
                        self.getContainer().listBody.append(holder.pict);
                }
                // Every path except a missing holder finishes the element.
                self.finishElement();
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            } catch (TagException te) {
                throw new WordMLException(te, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        private void loadChart(WordMLParser self, ElementChart chart) throws IOException,
                TagException, TinyException {
            // The capture is ended before the tag is built, so it is closed even when the factory
            // returns null.
            String xml = self.xmlReader.endCapture();

            // get the rest of the chart pict data
            BaseTag bt = BaseTag.factory(self.currentName, 0, true);
            // A null tag means the chart is not added to the body.
            if (bt == null)
                return;
            chart.setXml(withIgnorableNamespaces(xml));
            // The chart's size is copied onto the tag as decimal strings.
            bt.getAttributes().put("width", Integer.toString(chart.getWidth()));
            bt.getAttributes().put("height", Integer.toString(chart.getHeight()));
            chart.setTag(bt);

            self.getContainer().listBody.append(chart);
        }

        private void loadNativeChart(WordMLParser self, ElementChartNative ecn) throws IOException,
                TinyException {
            String xml = self.xmlReader.endCapture();
            ecn.setXml(withIgnorableNamespaces(xml));
            self.getContainer().listBody.append(ecn);
        }

        private String withIgnorableNamespaces(String xml)
                throws UnsupportedEncodingException, TinyException {
            // The captured XML is parsed again as UTF-8 so namespace declarations on the root
            // w:drawing can be inspected.
            final XmlDocument xmlDoc = XmlDocument
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF8")));

            // Looks only for a w:drawing root in the WordprocessingML main namespace; with any
            // other root the capture is returned unchanged.
            final XmlElement2 drawingNode = (XmlElement2) xmlDoc.selectNode("w",
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
            if (drawingNode != null) {
                // set ignorable markup namespaces to the lowest level containing node
                String ignorableNsString = "";
                // Only the w14 and wp14 prefixes are checked. When both are declared, the value
                // becomes "w14 wp14".
                if (drawingNode.hasAttribute("xmlns:w14"))
                    ignorableNsString += "w14 ";
                if (drawingNode.hasAttribute("xmlns:wp14"))
                    ignorableNsString += "wp14 ";
                // trim removes the trailing space, so both prefixes give "w14 wp14" and wp14 alone
                // gives "wp14".
                ignorableNsString = ignorableNsString.trim();
                // The XML is serialized again only when at least one prefix was found. Otherwise
                // the captured string is returned unchanged.
                if (ignorableNsString.length() > 0) {
                    // The attribute is written in the markup-compatibility namespace on the
                    // drawing node itself.
                    drawingNode.setAttribute("mc:Ignorable",
                            "http://schemas.openxmlformats.org/markup-compatibility/2006", ignorableNsString);
                    xml = xmlDoc.toXmlString(false);
                }
            }
            return xml;
        }

        private void loadDrawing(WordMLParser self, ElementDrawing drawing) throws IOException {
            // The captured XML is stored unparsed as the drawing's style string.
            drawing.setStyle(self.xmlReader.endCapture());
            self.getContainer().listBody.append(drawing);
        }
    }

    /**
     * Captures the element's XML into the last entry of pendingNames.
     */
    private static class TextContentHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap atts) throws WordMLException {
            try {
                // Capture starts at the element's start tag; the end handler below stores what was
                // read.
                self.xmlReader.beginCapture();
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            try {
                // This replaces the last entry of pendingNames, so the list must already hold an
                // entry for this element.
                self.pendingNames.set(self.pendingNames.size() - 1, self.xmlReader.endCapture());
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }
    }

    /**
     * Captures the element's XML into the last entry of entryNames.
     */
    private static class TextListHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap atts) throws WordMLException {
            try {
                // Capture begins before endHandlers are registered, so the captured text covers
                // the whole element.
                self.xmlReader.beginCapture();
                // The end handlers are registered after capture begins, while the element is still
                // open.
                self.registerImageIds(endHandlers);
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            try {
                // This replaces the last entry of entryNames, so the list must already hold an
                // entry for this element.
                self.entryNames.set(self.entryNames.size() - 1, self.xmlReader.endCapture());
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }
    }

}
