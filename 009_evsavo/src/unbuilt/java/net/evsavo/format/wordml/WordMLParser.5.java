/*
 * Turns WordML tags into document objects through small Handler classes, one per tag. A static map
 * from tag name to Handler exists for each nesting level. A handler's start event often pushes
 * another map with pushHandlers, so that the tag's children are looked up there. Handlers hold no
 * state of their own. Everything they build goes onto the parser passed in: the current section,
 * the container and its property stack, the drawing state, the seven border fields and the column
 * list. Handlers that open a scope save the parser's field, mode and container state in
 * handleStart and restore it in handleEnd, so each start and end must stay paired.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.LangProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.EffectExtent;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.StyleRef;
import net.evsavo.document.element.word.Columns;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.AssertException;
import net.evsavo.util.LengthUnits;

/**
 * Used to parse a WordML document.
 */
public class WordMLParser extends OpenXmlFormat {

    private static int instanceCount;
    /**
     * These tag-name-to-Handler tables are static, so every parser instance shares them. That is
     * why each handler keeps per-document data on the parser argument and never in its own fields.
     */
    private static Map<String, Handler> documentTags;
    private static Map<String, Handler> bodyTags;
    private static Map<String, Handler> paragraphTags;
    private static Map<String, Handler> runTags;
    private static Map<String, Handler> tableTags;
    private static Map<String, Handler> rowTags;
    private static Map<String, Handler> cellTags;
    /**
     * Tags found inside a drawing.
     */
    private static Map<String, Handler> drawingTags;
    /**
     * Tags found inside a shape.
     */
    private static Map<String, Handler> shapeTags;

    /**
     * Document under construction. AppendDescriptionHandler and CountHandler write into its info,
     * and the header and footer handlers read its even/odd header setting from there.
     */
    protected Document document;
    /**
     * Current section. The section handlers dereference it without a null check, so it must be set
     * before any section property tag is read.
     */
    private ElementSection section;
    private FontAttributes fontAttributes;
    /**
     * Line number reported in WordMLException when a capture fails.
     */
    private int lineNumber;
    /**
     * Reader that the capture calls (startCapture, endCapture) act on. A capture started on a tag
     * is ended on that same tag's end event.
     */
    private XmlSaxHandler xmlReader;

    /**
     * A style matrix reference (the "idx" attribute) on the current shape.
     */
    private static class StyleRefHandler extends Handler {
        private StyleRefHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            // The style ref is added to the current shape's style and pushed onto the style ref
            // stack. handleEnd pops it again, so start and end must stay paired.
            ElementShape shape = parser.getCurrentShape();
            // The idx text is passed to StyleRef as read, with no parsing or check.
            String idx = attrMap.get("idx");
            StyleRef ref = new StyleRef(idx);
            // The current shape's style is used without a null check, so a style reference is
            // expected only while a shape is being parsed.
            shape.getStyle().addRef(ref);
            parser.getStyleRefStack().push(ref);
            // Children of the style reference are read with the styleRefTags map.
            parser.pushHandlers(WordMLParser.styleRefTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            parser.getStyleRefStack().pop();
        }
    }

    private static class EffectExtentHandler extends Handler {
        private EffectExtentHandler() {
            super();
        }

        /**
         * Writes onto the block held in the drawing state. ShapeHandler sets that block to null
         * when a shape starts, so an effect extent read after a shape has started finds no block
         * to write to. Each of l, t, r and b is required and goes through LengthUnits.parse before
         * boxing.
         */
        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            // The four extents are read from l, t, r and b, and passed in that order: left, top,
            // right, bottom.
            parser.getDrawingState().block
                    .setEffectExtent(new EffectExtent(Integer.valueOf(LengthUnits.parse(attrMap.get("l"))),
                    Integer.valueOf(LengthUnits.parse(attrMap.get("t"))), Integer.valueOf(LengthUnits.parse(attrMap.get("r"))),
                    Integer.valueOf(LengthUnits.parse(attrMap.get("b")))));
        }
    }

    /**
     * Accumulates values instead of replacing them. Several matching tags in a row each add their
     * w:val to textCollector in document order. A tag without w:val still adds an entry.
     */
    private static class ValueCollectHandler extends Handler {
        private ValueCollectHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Adds each tag's w:val to textCollector.
            parser.textCollector.add(attrMap.get("w:val"));
        }
    }

    private static class TextEffectHandler extends Handler {
        private TextEffectHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // A missing w:val means on. Only "off", "false" or "0" turn the effect off.
            boolean on = !(value != null && (value.equals("off") || value.equals("false") || value.equals("0")));
            // Turning on always writes 2, whatever effect was there before.
            if (on) {
                parser.getContainer().charProps.setTextEffect(Integer.valueOf(2));
            } else if (parser.getContainer().charProps.getTextEffect() != null && parser.getContainer().charProps.getTextEffect().intValue() == 2) {
                parser.getContainer().charProps.setTextEffect(Integer.valueOf(0));
            }
        }
    }

    private static class ToggleHandler extends Handler {
        private ToggleHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // The comparisons are case sensitive. For example, w:val="False" is not one of the
            // three off words and therefore gives true.
            if (value != null) {
                // "off", "false" and "0" give false and every other value gives true. With no w:val
                // at all, the property is set to TOGGLE rather than to an explicit on.
                parser.getContainer().charProps.setToggle(new ToggleProp(!value.equals("off") && !value.equals("false") && !value.equals("0")));
            } else {
                parser.getContainer().charProps.setToggle(ToggleProp.TOGGLE);
            }
        }
    }

    private static class AppendDescriptionHandler extends Handler {
        private AppendDescriptionHandler() {
            super();
        }

        /**
         * Only the text event is handled. The tag's attributes are ignored, and only its character
         * data reaches the description.
         */
        @Override
        public void handleText(WordMLParser parser, String name, String text) {
            // Text can arrive in several chunks, so each chunk is appended to the description
            // rather than replacing it.
            parser.document.getInfo().setDescription(parser.document.getInfo().getDescription() + text);
        }
    }

    private static class CountHandler extends Handler {
        private CountHandler() {
            super();
        }

        @Override
        public void handleText(WordMLParser parser, String name, String text) {
            try {
                // Parsed as a float and truncated, so "3" and "3.9" both give 3. Text that isn't a
                // number reports through Diagnostics and leaves the count unchanged.
                float parseFloat = Float.parseFloat(text);
                // Float.parseFloat accepts surrounding whitespace. The cast to int saturates: a
                // value above Integer.MAX_VALUE stores Integer.MAX_VALUE, and the text "NaN"
                // stores 0.
                parser.document.getInfo().setCount((int) parseFloat);
            } catch (NumberFormatException ex) {
                Diagnostics.fail();
            }
        }
    }

    /**
     * Mode values run from MODE_NONE (0) to MODE_END (3). pending is a separate flag kept
     * alongside the mode.
     */
    private static class ModeState {
        private static final int MODE_NONE = 0;
        private static final int MODE_START = 1;
        private static final int MODE_CONTINUE = 2;
        private static final int MODE_END = 3;
        /**
         * Holds one of the MODE_ values. A new ModeState starts at MODE_NONE with pending false.
         */
        private int mode;
        private boolean pending;

        private ModeState() {
            mode = 0;
            pending = false;
        }

        /**
         * Copies mode and pending so the saved state can be restored later.
         */
        private ModeState(ModeState other) {
            mode = other.mode;
            pending = other.pending;
        }
    }

    /**
     * State values run from STATE_NONE (0) through STATE_BEGIN and STATE_SEPARATE to STATE_END
     * (3).
     */
    private static class FieldState {
        private static final int STATE_NONE = 0;
        private static final int STATE_BEGIN = 1;
        private static final int STATE_SEPARATE = 2;
        private static final int STATE_END = 3;
        /**
         * Holds one of the STATE_ values. The no-argument constructor sets STATE_NONE and leaves
         * the other fields null.
         */
        private int state;
        private StringBuffer instrBuffer;
        private ElementChar element;
        private String instruction;
        /**
         * The copy constructor does not copy this field, so a copied FieldState starts with
         * langProperty null.
         */
        private LangProperty langProperty;

        private FieldState() {
            state = 0;
        }

        /**
         * The copy shares the same instrBuffer and element objects as the original, so appending
         * to the buffer affects both.
         */
        private FieldState(FieldState other) {
            state = other.state;
            instrBuffer = other.instrBuffer;
            element = other.element;
            instruction = other.instruction;
        }
    }

    /**
     * Handles one tag (its start, its text and its end).
     */
    private abstract static class Handler {
        /**
         * Every event does nothing by default, so a subclass overrides only the events its tag
         * needs.
         */
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {}

        /**
         * A handler that overrides only handleText receives the character data but no attributes.
         */
        void handleText(WordMLParser parser, String name, String text) throws WordMLException {}

        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {}

        /**
         * Starts capturing raw text from the reader. It must be matched by readText, which ends
         * the capture. An IOException is rethrown as a WordMLException carrying the part name and
         * line number.
         */
        void beginCapture(WordMLParser parser) throws WordMLException {
            try {
                // The capture runs from here until readText calls endCapture on the same reader.
                parser.xmlReader.startCapture();
            } catch (IOException ex) {
                // A failed capture becomes a WordMLException with code 2 plus the part name and
                // line number. SectionTextHandler raises the same code on the same failure.
                throw new WordMLException(ex, 2, parser.getPartName(), parser.getLineNumber());
            }
        }

        /**
         * Returns, as one string, the text the reader captured since beginCapture.
         */
        String readText(WordMLParser parser) throws WordMLException {
            try {
                return parser.xmlReader.endCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.getLineNumber());
            }
        }
    }

    /**
     * Holds the elements of the drawing currently being parsed. The has methods report whether a
     * chart, native chart or drawing has been set.
     */
    private static class DrawingState {
        /**
         * Block of the current drawing, which EffectExtentHandler writes to. A new shape clears
         * it.
         */
        public ElementBlock block;
        public ElementTextbox textbox;
        /**
         * Picture waiting for the next shape. startShape wraps it into that shape and then sets it
         * back to null.
         */
        public ElementPict pict;
        public ElementObject object;
        /**
         * The has methods test only whether these references are non-null, so setting one back to
         * null makes its has method false again.
         */
        public ElementChart chart;
        public ElementChartNative chartNative;
        public ElementDrawing drawing;
        /**
         * Shape being built. startShape replaces it and endShape reads it, but nothing shown
         * clears it, so it still names the last shape after that shape's end tag.
         */
        ElementShape shape;
        /**
         * While set, every shape that ends is appended to this group's shape list.
         */
        ElementGroupShape groupShape;

        public boolean hasChart() {
            return chart != null;
        }

        public boolean hasChartNative() {
            return chartNative != null;
        }

        public boolean hasDrawing() {
            return drawing != null;
        }
    }

    private static class ShapeHandler extends Handler {
        private ShapeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            // The shape is created before its child tag map is pushed, so the shape already exists
            // when its children, such as style references, are read.
            startShape(parser, attrMap);
            parser.pushHandlers(WordMLParser.shapeTags);
        }

        private void startShape(WordMLParser parser, AttributeMap attrMap) {
            // eastAsianFlow stays null when the attribute is absent, so "not given" differs from
            // false.
            Boolean eastAsianFlow = attrMap.has("normalEastAsianFlow") ? Boolean.valueOf(WordMLParser.isTrue(attrMap.get("normalEastAsianFlow"))) : null;
            // The picture and block are read from the drawing state the parser currently returns.
            // A shape therefore picks up whatever picture was left there by earlier tags.
            DrawingState state = parser.getDrawingState();
            // a pending picture becomes part of the shape
            state.shape = state.pict != null ? new ElementShape(state.pict, eastAsianFlow) : new ElementShape(eastAsianFlow);
            // The picture and block are cleared once used, so a later shape can't pick them up.
            state.pict = null;
            state.block = null;
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            endShape(parser);
        }

        private void endShape(WordMLParser parser) {
            DrawingState state = parser.getDrawingState();
            // A shape is added to the group only while a group shape is open. Otherwise it stays
            // only in the drawing state.
            if (state.groupShape != null) {
                // Shapes are appended in the order their end tags arrive.
                state.groupShape.getShapes().add(state.shape);
            }
        }
    }

    private static class DrawingHandler extends Handler {
        private DrawingHandler() {
            super();
        }

        /**
         * Only the tag map changes. No drawing object is created here.
         */
        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            // Tags nested inside a drawing are read with the drawingTags map.
            parser.pushHandlers(WordMLParser.drawingTags);
        }
    }

    /**
     * Accepts a tag while doing nothing on its start, text or end, because every Handler event
     * defaults to an empty body. It also pushes no tag map for children.
     */
    private static class NoOpHandler extends Handler {
        private NoOpHandler() {
            super();
        }
    }

    private static class TitlePageHandler extends Handler {
        private TitlePageHandler() {
            super();
        }

        /**
         * Writes straight to parser.section rather than to the top of the property stack, so the
         * target is always the current section.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.section.getTitlePage().setValue(WordMLParser.parseBoolean(attrMap.get("w:val")));
        }
    }

    private static class SectionTextDirectionHandler extends Handler {
        private SectionTextDirectionHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Assigns the section's textDirection field directly. parseTextDirection decides the
            // value from w:val.
            parser.section.textDirection = WordMLParser.parseTextDirection(attrMap.get("w:val"));
        }
    }

    private static class SectionTextHandler extends Handler {
        private SectionTextHandler() {
            super();
        }

        /**
         * Does the same work as Handler.beginCapture and readText, written inline, and wraps an
         * IOException the same way.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws WordMLException {
            try {
                // Capturing from the tag start to its end takes the whole inner content as one
                // string.
                parser.xmlReader.startCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                // Ends the capture started in handleStart and stores the text on the section.
                String text = parser.xmlReader.endCapture();
                // The captured string replaces any earlier section text rather than being appended
                // to it.
                parser.section.getSectionText().setValue(text);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.lineNumber);
            }
        }
    }

    private static class BidiHandler extends Handler {
        private BidiHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // bidi is a field on the section, set from w:val through parseBoolean.
            parser.section.bidi.setValue(WordMLParser.parseBoolean(attrMap.get("w:val")));
        }
    }

    private static class PaperSourceHandler extends Handler {
        private PaperSourceHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Both attributes write the same paper source value. When both are present, w:other is
            // read second and is the one kept.
            String first = attrMap.get("w:first");
            if (first != null) {
                // Both values go through Integer.parseInt, so a non-numeric value throws
                // NumberFormatException. With neither attribute present, the paper source keeps
                // its earlier value.
                parser.section.getPaperSource().setValue(Integer.parseInt(first));
            }
            String other = attrMap.get("w:other");
            if (other != null) {
                parser.section.getPaperSource().setValue(Integer.parseInt(other));
            }
        }
    }

    private static class FormProtectionHandler extends Handler {
        private FormProtectionHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // A tag with no w:val turns form protection on.
            if (value == null) {
                parser.section.getFormProtection().setValue(true);
            } else {
                // With a w:val present, parseBoolean alone decides the value.
                parser.section.getFormProtection().setValue(WordMLParser.parseBoolean(value));
            }
        }
    }

    private static class PageNumberTypeHandler extends Handler {
        private PageNumberTypeHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String start = attrMap.get("w:start");
            // A w:start attribute restarts page numbering at that number. Without it, restart is
            // turned off.
            if (start != null) {
                parser.section.getRestartPageNumbers().setValue(true);
                // For example, w:start="5" turns restart on and stores 5. A later tag without
                // w:start turns restart off but leaves the stored start value of 5 in place.
                parser.section.getPageNumberStart().setValue(Integer.parseInt(start));
            } else {
                parser.section.getRestartPageNumbers().setValue(false);
            }
        }
    }

    private static class PageBordersHandler extends Handler {
        private PageBordersHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Child border tags are read with the borderTags map.
            parser.diagonalBorder = null;
            parser.insideVertBorder = null;
            parser.insideHorzBorder = null;
            parser.rightBorder = null;
            parser.bottomBorder = null;
            parser.leftBorder = null;
            parser.topBorder = null;
            // The seven fields are cleared before the child map is pushed, so only border tags
            // inside this element contribute.
            parser.pushHandlers(WordMLParser.borderTags);
        }

        /**
         * Hands all seven collected borders, in the order top, left, bottom, right, inside
         * horizontal, inside vertical, diagonal, to the top of the property stack. That top must
         * implement IBorderProps or the cast throws ClassCastException. Sides that no child tag
         * named are passed as null.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            ((IBorderProps) parser.getContainer().propertyStack.peek()).setBorders(parser.topBorder, parser.leftBorder, parser.bottomBorder, parser.rightBorder, parser.insideHorzBorder, parser.insideVertBorder, parser.diagonalBorder);
        }
    }

    private static class PageMarginsHandler extends Handler {
        private PageMarginsHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Each margin is optional. An absent attribute leaves that margin as it was. A value
            // that isn't an integer throws NumberFormatException.
            if (attrMap.get("w:top") != null) {
                // For example, w:top="1440" w:left="1800" with no other attributes sets only the
                // top and left margins. The values are stored as written, with no unit conversion.
                int parseInt = Integer.parseInt(attrMap.get("w:top"));
                parser.section.setTopMargin(parseInt);
            }
            if (attrMap.get("w:right") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:right"));
                parser.section.setRightMargin(parseInt);
            }
            if (attrMap.get("w:bottom") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:bottom"));
                parser.section.setBottomMargin(parseInt);
            }
            if (attrMap.get("w:left") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:left"));
                parser.section.setLeftMargin(parseInt);
            }
            if (attrMap.get("w:header") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:header"));
                parser.section.setHeaderMargin(parseInt);
            }
            if (attrMap.get("w:footer") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:footer"));
                parser.section.setFooterMargin(parseInt);
            }
            if (attrMap.get("w:gutter") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:gutter"));
                // The gutter goes through its property object's setValue, while the six margins
                // above use the section's setters.
                parser.section.getGutter().setValue(parseInt);
            }
        }
    }

    private static class PageSizeHandler extends Handler {
        private PageSizeHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // w:w and w:h must both be present and integral, or Integer.parseInt throws.
            int width = Integer.parseInt(attrMap.get("w:w"));
            parser.section.getPageWidth().setValue(width);
            // Width is stored before height is parsed. A bad w:h therefore throws after the new
            // width has already been written.
            int height = Integer.parseInt(attrMap.get("w:h"));
            parser.section.getPageHeight().setValue(height);
            String orient = attrMap.get("w:orient");
            // Orientation changes only for a non-empty w:orient. Any value other than "landscape"
            // sets portrait.
            if (orient != null && orient.length() > 0) {
                parser.section.getLandscape().setValue(orient.equals("landscape"));
            }
        }
    }

    private static class SectionTypeHandler extends Handler {
        private SectionTypeHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // w:val is required, because equals is called on it directly. A tag without it throws
            // NullPointerException at the first comparison.
            String value = attrMap.get("w:val");
            // Break types: continuous 0, next page 1, even page 2, odd page 3, next column 4. Both
            // the camel-case and the hyphenated spellings are accepted. Any other value goes to
            // the assertion and sets no break type.
            if (!value.equals("next-page") && !value.equals("nextPage")) {
                if (!value.equals("next-column") && !value.equals("nextColumn")) {
                    if (value.equals("continuous")) {
                        parser.section.setBreakType(0);
                    } else if (!value.equals("evenPage") && !value.equals("even-page")) {
                        if (!value.equals("oddPage") && !value.equals("odd-page")) {
                            AssertException._assert(false);
                        } else {
                            parser.section.setBreakType(3);
                        }
                    } else {
                        parser.section.setBreakType(2);
                    }
                } else {
                    parser.section.setBreakType(4);
                }
            } else {
                parser.section.setBreakType(1);
            }
        }
    }

    /**
     * A footer written inline in the section (kinds 4 to 7).
     */
    private static class FooterHandler extends Handler {
        private FooterHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Field, mode and container state are saved so the footer's own paragraphs and fields
            // don't mix with the body's. handleEnd restores all three. openElements is cleared so
            // nothing open in the body carries into the footer.
            parser.pushFieldState();
            parser.pushModeState();
            parser.pushContainer();
            parser.openElements.clear();
            // w:type is required, because equals is called on it with no null check.
            String type = attrMap.get("w:type");
            // Footer kinds: "first" gives 5 always. With even/odd headers off, every other type
            // gives 4. With them on, "even" gives 7, "odd" 6 and anything else 4.
            if (type.equals("first")) {
                parser.getContainer().headerKind = 5;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                parser.getContainer().headerKind = 4;
            } else if (type.equals("even")) {
                parser.getContainer().headerKind = 7;
            } else if (type.equals("odd")) {
                parser.getContainer().headerKind = 6;
            } else {
                parser.getContainer().headerKind = 4;
            }
            // The footer is built with no section parent. Its body becomes the container's body,
            // so paragraphs parsed inside the footer are added there rather than to the main body.
            parser.getContainer().pageHeader = new PageHeader((ElementSection) null);
            parser.getContainer().body = parser.getContainer().pageHeader.getBody();
            parser.getContainer().contentType = 1;
            // Footers are read with the same headerTags map as headers.
            parser.pushHandlers(WordMLParser.headerTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // This must run before popContainer, because it reads headerKind and pageHeader from
            // the footer's container.
            parser.section.setPageHeader(parser.getContainer().headerKind, parser.getContainer().pageHeader);
            parser.popContainer();
            parser.popFieldState();
            parser.popModeState();
        }
    }

    /**
     * A header written inline in the section (kinds 0 to 3).
     */
    private static class HeaderHandler extends Handler {
        private HeaderHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Same save sequence as the footer. Field, mode and container state are pushed and
            // openElements is cleared before the header's content is read, and handleEnd restores
            // all three.
            parser.pushFieldState();
            parser.pushModeState();
            parser.pushContainer();
            parser.openElements.clear();
            // w:type is required, because equals is called on it with no null check.
            String type = attrMap.get("w:type");
            // Header kinds mirror the footer ones, four lower: "first" 1, "even" 3, "odd" 2,
            // otherwise 0.
            if (type.equals("first")) {
                parser.getContainer().headerKind = 1;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                parser.getContainer().headerKind = 0;
            } else if (type.equals("even")) {
                parser.getContainer().headerKind = 3;
            } else if (type.equals("odd")) {
                parser.getContainer().headerKind = 2;
            } else {
                parser.getContainer().headerKind = 0;
            }
            // As with the footer, the new header has no section parent, and its body becomes the
            // container body that later paragraphs go into.
            parser.getContainer().pageHeader = new PageHeader((ElementSection) null);
            parser.getContainer().body = parser.getContainer().pageHeader.getBody();
            parser.getContainer().contentType = 1;
            parser.pushHandlers(WordMLParser.headerTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // This must run before popContainer, because it reads headerKind and pageHeader from
            // the header's container.
            parser.section.setPageHeader(parser.getContainer().headerKind, parser.getContainer().pageHeader);
            parser.popContainer();
            parser.popFieldState();
            parser.popModeState();
        }
    }

    /**
     * A footer held in another part, referenced by its relationship id.
     */
    private static class FooterReferenceHandler extends Handler {
        private FooterReferenceHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Default kind when the type matches nothing below: 6 with even/odd headers on, 4 with
            // them off. Unlike the inline footer, "even" and "odd" give 7 and 6 whether or not
            // even/odd headers are on. With them on, "default" reaches the assertion and keeps
            // kind 6.
            int kind = parser.getDocument().getInfo().isEvenOddHeaders() ? 6 : 4;
            // w:type is required. For example, with even/odd headers off, "even" gives 7 and
            // "default" gives 4. The inline footer would give 4 for both.
            String type = attrMap.get("w:type");
            if (type.equals("first")) {
                kind = 5;
            } else if (type.equals("even")) {
                kind = 7;
            } else if (type.equals("odd")) {
                kind = 6;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                kind = 4;
            } else {
                Diagnostics.assertTrue(!type.equals("default"));
            }
            String id = attrMap.get("r:id");
            // Without r:id the section gets no header or footer for this kind. The shared header
            // object is re-parented to this section before it is stored.
            if (id != null) {
                // The PageHeader object taken from packageFile is stored in the section as is,
                // after its parent is set.
                PageHeader header = parser.packageFile.getPageHeader(id);
                header.setParent(parser.section);
                parser.section.setPageHeader(kind, header);
            }
        }
    }

    /**
     * A header held in another part, referenced by its relationship id.
     */
    private static class HeaderReferenceHandler extends Handler {
        private HeaderReferenceHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Same rule as the footer reference but for headers: "first" gives 1, "even" 3, "odd"
            // 2, otherwise 2 with even/odd headers on or 0 with them off. With them on, "default"
            // hits the assertion and stays at 2.
            int kind = parser.getDocument().getInfo().isEvenOddHeaders() ? 2 : 0;
            // For example, with even/odd headers on, "first" gives 1 and "even" gives 3, while any
            // unmatched type other than "default" stays at 2.
            String type = attrMap.get("w:type");
            if (type.equals("first")) {
                kind = 1;
            } else if (type.equals("even")) {
                kind = 3;
            } else if (type.equals("odd")) {
                kind = 2;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                kind = 0;
            } else {
                Diagnostics.assertTrue(!type.equals("default"));
            }
            String id = attrMap.get("r:id");
            // As with footers, a reference without r:id leaves this kind of header on the section
            // unchanged.
            if (id != null) {
                PageHeader header = parser.packageFile.getPageHeader(id);
                header.setParent(parser.section);
                parser.section.setPageHeader(kind, header);
            }
        }
    }

    private static class ColumnHandler extends Handler {
        private ColumnHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String spaceValue = attrMap.get("w:space");
            // A missing w:space gives 0. w:w is required.
            int space = spaceValue == null ? 0 : Integer.parseInt(spaceValue);
            int width = Integer.parseInt(attrMap.get("w:w"));
            // columnDefs must already exist. ColumnsHandler creates or clears it before pushing
            // the map that reaches this tag. For example, w:w="4320" w:space="720" appends a
            // column 4320 wide with 720 spacing.
            parser.columnDefs.add(new Columns.Column(width, space));
        }
    }

    private static class ColumnsHandler extends Handler {
        private ColumnsHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String equalWidthValue = attrMap.get("w:equalWidth");
            // Absent attributes stay null rather than taking a default, so Columns records them as
            // unset.
            Boolean equalWidth = equalWidthValue == null ? null : Boolean.valueOf(WordMLParser.parseBoolean(equalWidthValue));
            String numValue = attrMap.get("w:num");
            // w:num and w:space go through Integer.valueOf, so a non-numeric value throws
            // NumberFormatException.
            Integer num = numValue == null ? null : Integer.valueOf(numValue);
            String sepValue = attrMap.get("w:sep");
            Boolean sep = sepValue == null ? null : Boolean.valueOf(WordMLParser.parseBoolean(sepValue));
            String spaceValue = attrMap.get("w:space");
            Integer space = spaceValue == null ? null : Integer.valueOf(spaceValue);
            // The Columns object is set here, before any child column is read, so the section has
            // columns even when the element has no children.
            parser.section.setColumns(new Columns(equalWidth, num, sep, space, null));
            // The column list is created on first use and cleared on later column tags, so each
            // section starts with no column definitions.
            if (parser.columnDefs == null) {
                parser.columnDefs = new ArrayList<>();
            } else {
                parser.columnDefs.clear();
            }
            parser.pushHandlers(WordMLParser.columnTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            // The merge runs only when at least one child column tag was read. Otherwise the
            // Columns set in handleStart stays as it is.
            if (parser.columnDefs.size() > 0) {
                // merge receives null for the four scalar settings and the list of collected
                // columns. For example, two child column tags lead to one merge with a list of
                // two.
                parser.section.setColumns(parser.section.getColumns().merge(null, null, null, null, parser.columnDefs));
            }
        }
    }

    private static class SectionPropertiesHandler extends Handler {
        private SectionPropertiesHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Child property tags write through the top of the property stack. While these section
            // properties are open, that top is the section.
            parser.getContainer().propertyStack.push(parser.section);
            // Pushing the section here and popping it in handleEnd brackets every child tag, which
            // is why PageBordersHandler's peek finds the section.
            parser.pushHandlers(WordMLParser.sectionTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Example: a page width of 12240 with left and right margins of 1440 each gives a text
            // width of 12240 - 1440 - 1440 = 9360.
            if (parser.section.getColumns().needsPageWidth()) {
                // text width of the page: page width less both margins
                int width = parser.section.getPageWidth().getValue() - parser.section.getLeftMargin() - parser.section.getRightMargin();
                // The computed width is used only when the columns report that they need the page
                // width. A section with no page width or margins set would use whatever values the
                // section already holds.
                parser.section.setColumns(parser.section.getColumns().withWidth(width));
            }
            // The section is popped from the property stack only here, so every child tag in
            // between writes to this section.
            parser.sectionEnded = true;
            // This pop must balance the push in handleStart. Any extra push by a child left
            // unpopped would make this pop remove the wrong entry.
            parser.getContainer().propertyStack.pop();
        }
    }

    private static class CellTextDirectionHandler extends Handler {
        private CellTextDirectionHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // parseTextDirection turns w:val into the cell's text direction. CellTextFlowHandler
            // sets the same property from a different vocabulary.
            parser.getContainer().cellProps.setTextDirection(WordMLParser.parseTextDirection(attrMap.get("w:val")));
        }
    }

    private static class CellTextFlowHandler extends Handler {
        private CellTextFlowHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // w:val is required, because equals is called on it with no null check.
            String value = attrMap.get("w:val");
            // Maps each text-flow value to a text direction: lr-tb 0, bt-lr 1, lr-tb-v 2, tb-rl 4,
            // tb-rl-v 5. Any other value goes to the assertion and leaves the direction unchanged.
            if (value.equals("bt-lr")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(1));
            } else if (value.equals("lr-tb")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(0));
            } else if (value.equals("lr-tb-v")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(2));
            } else if (value.equals("tb-rl")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(4));
            } else if (value.equals("tb-rl-v")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(5));
            } else {
                AssertException._assert(false);
            }
        }
    }

    private static class CellVerticalAlignHandler extends Handler {
        private CellVerticalAlignHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // w:val goes through parseVerticalAlign and is wrapped in a VertAlignProperty for the
            // cell.
            parser.getContainer().cellProps.setVerticalAlign(new VertAlignProperty(WordMLParser.parseVerticalAlign(attrMap.get("w:val"))));
        }
    }

    private static class CellShadingHandler extends Handler {
        private CellShadingHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // parseBackground reads the shading attributes from the whole attribute map, not only
            // from w:val.
            parser.getContainer().cellProps.setBackground(parser.parseBackground(attrMap));
        }
    }

    private static class CellBordersHandler extends Handler {
        private CellBordersHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // All seven borders are cleared first so borders from an earlier element don't carry
            // over. The child border tags then fill in only the sides they name.
            parser.diagonalBorder = null;
            parser.insideVertBorder = null;
            parser.insideHorzBorder = null;
            parser.rightBorder = null;
            parser.bottomBorder = null;
            parser.leftBorder = null;
            parser.topBorder = null;
            parser.pushHandlers(WordMLParser.borderTags);
        }

        /**
         * Same hand-off as PageBordersHandler. Within a cell, the top of the property stack must
         * be an IBorderProps for the cast to work.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            ((IBorderProps) parser.getContainer().propertyStack.peek()).setBorders(parser.topBorder, parser.leftBorder, parser.bottomBorder, parser.rightBorder, parser.insideHorzBorder, parser.insideVertBorder, parser.diagonalBorder);
        }
    }

    private static class VerticalMergeHandler extends Handler {
        private VerticalMergeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // "restart" starts a vertical merge (1). Any other value, including a missing w:val,
            // continues the merge above (-1).
            boolean restart = value != null && value.equals("restart");
            // For example, <w:vMerge w:val="restart"/> gives 1, and a bare <w:vMerge/> gives -1.
            parser.getContainer().cellMerge.setVerticalMerge(restart ? 1 : -1);
        }
    }

    private static class GridSpanHandler extends Handler {
        private GridSpanHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // w:val is required and must be an integer. For example, "3" sets a grid span of 3.
            parser.getContainer().cellMerge.setGridSpan(Integer.parseInt(attrMap.get("w:val")));
        }
    }

    private static class CellMarginRightHandler extends Handler {
        private CellMarginRightHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives a margin of 0. setMargins takes top, left, bottom, right, and
            // only the right one is passed here.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            // For example, w:w="108" passes a right margin of 108. The value is unboxed by
            // intValue and boxed again into margin.
            parser.getContainer().cellProps.setMargins(null, null, null, margin);
        }
    }

    private static class CellMarginBottomHandler extends Handler {
        private CellMarginBottomHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives 0. Only the third argument, bottom, is passed.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            // For example, w:w="0" and a missing w:w both pass a bottom margin of 0.
            parser.getContainer().cellProps.setMargins(null, null, margin, null);
        }
    }

    private static class CellMarginLeftHandler extends Handler {
        private CellMarginLeftHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives 0. Only the second argument, left, is passed.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            // For example, w:w="115" passes a left margin of 115.
            parser.getContainer().cellProps.setMargins(null, margin, null, null);
        }
    }

    private static class CellMarginTopHandler extends Handler {
        private CellMarginTopHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives 0. Only the first argument, top, is passed.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            // For example, w:w="72" passes a top margin of 72.
            parser.getContainer().cellProps.setMargins(margin, null, null, null);
        }
    }

    private static class NoWrapHandler extends Handler {
        private NoWrapHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Unlike FormProtectionHandler, a missing w:val is not treated as on here. It is
            // handed straight to parseBoolean.
            parser.getContainer().cellProps.setNoWrap(Boolean.valueOf(WordMLParser.parseBoolean(attrMap.get("w:val"))));
        }
    }

    /**
     * Behaves the same as NoOpHandler. All three events do nothing and no tag map is pushed, so
     * the tag is accepted and skipped.
     */
    private static class IgnoredCellTagHandler extends Handler {
        private IgnoredCellTagHandler() {
            super();
        }

        /**
         * The tag is accepted and its start is ignored.
         */
        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {}
    }

    /**
     * Pushes the cellChildTags map and overrides no end event, so closing this tag makes no change
     * to the parser.
     */
    private static class CellChildTagsHandler extends Handler {
        private CellChildTagsHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Tags nested in this one are read with the cellChildTags map.
            parser.pushHandlers(WordMLParser.cellChildTags);
        }
    }
}
