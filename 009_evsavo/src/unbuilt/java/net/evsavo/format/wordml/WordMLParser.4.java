/*
 * Turns WordML elements into document model objects through small handler objects, one per element
 * kind. Static tables map element names to handlers. A handler that opens a nested context pushes
 * the table its children are looked up in, so the same name can mean different things at different
 * depths. Handlers reach the current section, note, container, shape and group shape through the
 * parser, and the two instance stacks route chart, value and colour data to the innermost owner.
 * Elements kept as raw XML are captured by flushing the reader at their start and reading its text
 * at their end.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.Map;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.BodyHolder;
import net.evsavo.document.element.drawing.BorderSet;
import net.evsavo.document.element.drawing.Caption;
import net.evsavo.document.element.drawing.ChartHolder;
import net.evsavo.document.element.drawing.ChartSource;
import net.evsavo.document.element.drawing.Description;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.DrawingShape;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.FillFormat;
import net.evsavo.document.element.drawing.Label;
import net.evsavo.document.element.drawing.NameValue;
import net.evsavo.document.element.drawing.ShapeProperties;
import net.evsavo.document.element.drawing.StyleReference;
import net.evsavo.document.element.drawing.Tag2;
import net.evsavo.document.element.drawing.TextValue;
import net.evsavo.document.element.drawing.Title;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.document.element.word.TextDirection2;
import net.evsavo.document.element.word.VerticalAlignment;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.AssertException;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.LinkedStack;
import net.evsavo.util.StringUtils2;

/**
 * A class that parses a WordML document into our document object model.
 */
public class WordMLParser extends OpenXmlFormat {

    /**
     * Handler tables are static and shared by every parser instance. They map element names to the
     * handler that processes them.
     */
    private static Map<String, Handler> startHandlers;
    private static Map<String, Handler> endHandlers;
    private static Map<String, Handler> stateHandlers;
    private static Map<String, Handler> elementHandlers;
    private static Map<String, Handler> cellBlockTags;
    private static Map<String, Handler> anchorDrawingTags;
    /**
     * Pushed by TextboxStartHandler while the new textbox sits on the shape state, so its children
     * fill in that textbox before the end handler adds it to the shape.
     */
    private static Map<String, Handler> textboxTags;
    private static Map<String, Handler> graphicDataTags;
    /**
     * The three path tables nest. PathStartHandler pushes pathListTags, PathBeginHandler pushes
     * pathTags for one path, and the line-to, curve and move-to handlers push pathSegmentTags for
     * the points of one operation.
     */
    private static Map<String, Handler> pathListTags;
    private static Map<String, Handler> pathTags;
    private static Map<String, Handler> pathSegmentTags;
    /**
     * Pushed by ShapePropsHandler once the new ShapeProperties is on the body stack, so a chart
     * found inside the outline attaches to those properties.
     */
    private static Map<String, Handler> outlineTags;
    /**
     * Pushed by ChartStartHandler while its ChartHolder is the top of the chart stack.
     */
    private static Map<String, Handler> solidFillTags;
    /**
     * Pushed by GroupShapeHandler after the new group is stored on the drawing state.
     */
    private static Map<String, Handler> groupTags;

    private TableStyles tableStyles;
    private TableStyle baseTableStyle;

    /**
     * Both stacks are kept balanced by the handlers: every start that pushes pops in its own
     * handleEnd. The top entry is always the innermost open target.
     */
    private final LinkedStack<BodyHolder> shapeList = new LinkedStack<BodyHolder>();
    /**
     * Holds the innermost chart source or style reference. Value, name and colour handlers peek it
     * to decide where their data goes.
     */
    private final LinkedStack<ChartSource> chartList = new LinkedStack<ChartSource>();

    /**
     * Picks a numbered header slot from w:type and stores the header part named by r:id on the
     * current section in that slot. For example, "first" gives 5, "even" gives 7 and "odd" gives
     * 6. "default" gives 4 with even/odd headers off and keeps 6 with them on.
     */
    private static class HeaderReferenceHandler extends Handler {
        private HeaderReferenceHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            // The default slot depends on the even/odd setting: 6 (the slot "odd" maps to) when it
            // is on, 4 when it is off. The branches below can only narrow it.
            int headerType = parser.getDocument().getSettings().isEvenAndOddHeaders() ? 6 : 4;
            String kind = attributes.getAttribute("w:type");
            // The comparisons are case sensitive, so "First" is not treated as "first" and drops
            // through to the fallback branches.
            if (kind.equals("first")) {
                headerType = 5;
            } else if (kind.equals("even")) {
                headerType = 7;
            } else if (kind.equals("odd")) {
                headerType = 6;
            } else if (!parser.getDocument().getSettings().isEvenAndOddHeaders()) {
                headerType = 4;
            } else {
                // With even/odd headers on, any other type keeps slot 6 from above. A "default"
                // type here is passed to the diagnostic check.
                Diagnostics.check(!kind.equals("default"));
            }
            String relationId = attributes.getAttribute("r:id");
            // Without an r:id, the section's header for this slot is left as it was.
            if (relationId != null) {
                PageHeader header = parser.headerParts.getHeader(relationId);
                // The header's parent is set to the current section before it is stored, so it
                // resolves against the section that owns it.
                header.setParent(parser.currentSection);
                parser.currentSection.setHeader(headerType, header);
            }
        }
    }

    /**
     * Stores the w:val of the element as the numbering format of the note being parsed.
     * parser.currentNote must already be set when this element starts.
     */
    private static class NumberFormatHandler extends Handler {
        private NumberFormatHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            // A new format replaces the old one each time, so the last such element inside one
            // note wins.
            parser.currentNote.numberFormat = new NumberingFormat(attributes.getAttribute("w:val"));
        }
    }

    /**
     * Sets the id of the note being parsed from its w:id attribute.
     */
    private static class NoteIdHandler extends Handler {
        private NoteIdHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            String id = attributes.getAttribute("w:id");
            // A null or empty id is reported and stored as 0. A non-numeric id throws
            // NumberFormatException from parseInt.
            if (id != null && id.length() != 0) {
                // For example, "12" stores 12 and "-1" stores -1. A value outside int range also
                // throws NumberFormatException.
                parser.currentNote.setId(Integer.parseInt(id));
            } else {
                Diagnostics.report();
                // Storing 0 means the note always ends up with an id, even when the attribute is
                // missing or empty.
                parser.currentNote.setId(0);
            }
        }
    }

    /**
     * Sets the toggle of the current container from w:val.
     */
    private static class ToggleHandler extends Handler {
        private ToggleHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            // Only "off", "false" and "0" switch the toggle off. Any other value, or no w:val at
            // all, switches it on.
            String val = attributes.getAttribute("w:val");
            if (val != null) {
                // The comparison is case sensitive. "false" turns the toggle off, but "False" or
                // "OFF" turns it on, unlike parseOnOff, which lowercases first.
                parser.getContainer().toggle.set(new ToggleProp(!val.equals("off") && !val.equals("false") && !val.equals("0")));
            } else {
                parser.getContainer().toggle.set(ToggleProp.TRUE);
            }
        }
    }

    private static class ScopedTagHandler extends Handler {
        private ScopedTagHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            // Each scoped element pushes its own table and closes it again in handleEnd.
            parser.pushHandlers(scopedTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            closeScope(parser);
        }
    }

    /**
     * Switches to nestedTags for the element's children. Unlike ScopedTagHandler it has no end
     * handler, so nothing happens when the element closes.
     */
    private static class NestedTagHandler extends Handler {
        private NestedTagHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            parser.pushHandlers(nestedTags);
        }
    }

    /**
     * Reads a numeric document setting from the element's text.
     */
    private static class SettingsValueHandler extends Handler {
        private SettingsValueHandler() {
            super();
        }

        @Override
        public void handleText(WordMLParser parser, String localName, String text) {
            try {
                // The text is parsed as a float and truncated, so "12.7" stores 12. Non-numeric
                // text is reported and leaves the setting unchanged.
                float value = Float.parseFloat(text);
                // The value goes through setIntValue whatever element the text came from, since
                // localName is not consulted. The cast truncates toward zero, so "-3.9" stores -3.
                // A value beyond int range is clamped to Integer.MAX_VALUE or MIN_VALUE, and "NaN"
                // stores 0.
                parser.document.getSettings().setIntValue((int) value);
            } catch (NumberFormatException e) {
                Diagnostics.report();
            }
        }
    }

    /**
     * A state code and an active flag.
     */
    private static class ParseState2 {
        /**
         * The codes 0 to 3 are plain ints, so nothing in this class stops state from holding some
         * other value.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_TEXT = 1;
        private static final int KIND_SEPARATE = 2;
        private static final int STATE_END = 3;

        private int state;
        private boolean active;

        /**
         * A new instance starts in STATE_IDLE and inactive.
         */
        private ParseState2() {
            this.state = STATE_IDLE;
            this.active = false;
        }

        /**
         * Copy constructor. It takes both the state code and the active flag from another
         * instance.
         */
        private ParseState2(ParseState2 other) {
            // Both fields are primitives, so the copy is a snapshot: later changes to either
            // instance do not show in the other.
            this.state = other.state;
            this.active = other.active;
        }
    }

    /**
     * Base class for all XML element handlers.
     */
    private abstract static class Handler {

        /** Called each time an XML element start event is encountered. */
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
        }

        /** Called for every run of XML text encountered inside an element. */
        void handleText(WordMLParser parser, String localName, String text) throws WordMLException {
        }

        /** Called when an XML element end event is encountered. */
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
        }

        /** Flushes the XML reader. */
        void flush(WordMLParser parser) throws WordMLException {
            // IOException is wrapped with the part name and line number so the failure can be
            // located in the document.
            try {
                parser.xmlReader.flush();
                return;
            } catch (IOException e) {
                // flush and readText both translate IOException this way, so handlers see a reader
                // failure only as WordMLException.
                throw new WordMLException(e, 2, parser.getPartName(), parser.getLineNumber());
            }
        }

        /** Returns the text collected by the XML reader. */
        String readText(WordMLParser parser) throws WordMLException {
            try {
                return parser.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.getLineNumber());
            }
        }
    }

    /**
     * Converts a measure with a unit suffix to twips, truncating toward zero. For example, "1.5pt"
     * gives 30, "0.5in" gives 720 and "10mm" gives 566 (566.93 truncated). An "f" value is divided
     * by 33.375, so "667.5f" gives 20.
     */
    private static int parseMeasure(String value) {
        // converts to twips
        if (value.equals("0"))
            return 0;
        // Only the exact string "0" is accepted without a unit, so "0.0" reaches the assertion
        // while "0pt" gives 0 through this branch. A negative value works too: "-1pt" gives -20.
        if (value.endsWith("pt")) // 20 twips per pt
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 20.0F);
        // "f" is tested after "pt", and none of the other suffixes ends in f, so the order does
        // not change results. For example, "100f" gives 2 (2.996 truncated).
        if (value.endsWith("f"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 1)) / 33.375F);
        // "2in" gives 2880. A prefix that is not a number, as in "abcin", throws
        // NumberFormatException from parseFloat.
        if (value.endsWith("in")) // 1440 twips per inch
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 1440.0F);
        if (value.endsWith("mm")) // 56.692917 twips per mm
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 56.692917F);

        // An unrecognised suffix reaches the assertion. 0 comes back only if that assertion
        // returns.
        AssertException._assert(false);
        return 0;
    }

    /**
     * An absent or empty value means on, matching an on/off element written without a value.
     * Comparison ignores case, and anything other than on, 1 or true is false.
     */
    private static boolean parseOnOff(String text) {
        if (text == null || text.length() == 0)
            return true;

        // For example, "On" and "TRUE" give true, while "yes" and "off" give false.
        text = text.toLowerCase();
        return text.equals("on") || text.equals("1") || text.equals("true");
    }

    /**
     * Returns the live stack, not a copy, so handlers that push and pop through it change the
     * parser's own state.
     */
    private LinkedStack<BodyHolder> getBodyStack() {
        return this.shapeList;
    }

    /**
     * Like getBodyStack, this returns the live chart stack that handlers push to and peek at.
     */
    private LinkedStack<ChartSource> getChartStack() {
        return this.chartList;
    }

    /**
     * Appends one point, built from the integer x and y attributes, to the shape's current path,
     * after the operation most recently added there.
     */
    private static class PathPointHandler extends Handler {
        private PathPointHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // Integer.valueOf needs plain integers. "10" works, but "10.5" throws
            // NumberFormatException before anything is added.
            parser.getShape().getCurrentPath().add(new ElementShape.Path.Point(Integer.valueOf(attributes.getAttribute("x")), Integer.valueOf(attributes.getAttribute("y"))));
        }
    }

    /**
     * Appends a close operation to the current path. It pushes no table and takes no points.
     */
    private static class PathCloseHandler extends Handler {
        private PathCloseHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().getCurrentPath().add(new ElementShape.Path.CloseOp());
        }
    }

    /**
     * Appends a line-to operation and switches to the table for its points.
     */
    private static class PathLineToHandler extends Handler {
        private PathLineToHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // The operation is added before pathSegmentTags is pushed, so the points that follow
            // are attached after the operation that uses them. The curve and move-to handlers
            // follow the same order.
            parser.getShape().getCurrentPath().add(new ElementShape.Path.LnToOp());
            parser.pushHandlers(pathSegmentTags);
        }
    }

    /**
     * Appends a cubic Bézier operation. The points nested in this element are added to the path
     * after it.
     */
    private static class PathCurveHandler extends Handler {
        private PathCurveHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().getCurrentPath().add(new ElementShape.Path.CubicBezToOp());
            parser.pushHandlers(pathSegmentTags);
        }
    }

    /**
     * Appends a move-to operation ahead of the points nested in the element.
     */
    private static class PathMoveToHandler extends Handler {
        private PathMoveToHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().getCurrentPath().add(new ElementShape.Path.MoveToOp());
            parser.pushHandlers(pathSegmentTags);
        }
    }

    /**
     * Opens one path on the current shape for the lifetime of the element.
     */
    private static class PathBeginHandler extends Handler {
        private PathBeginHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // beginPath here and endPath in handleEnd bracket a single path, so points and
            // operations between them go to that path only.
            parser.getShape().beginPath();
            parser.pushHandlers(pathTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            // endPath runs on whatever getShape returns at the end, so the current shape must not
            // change while the path is open.
            parser.getShape().endPath();
        }
    }

    /**
     * Switches to the path list table. Nothing happens when the element ends.
     */
    private static class PathStartHandler extends Handler {
        private PathStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.pushHandlers(pathListTags);
        }
    }

    /**
     * Stores the element's raw XML as a Title on the current shape, or on the current group shape
     * when there is no shape.
     */
    private static class ShapeBodyHandler extends Handler {
        private ShapeBodyHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // A shape takes the title when one is current, and otherwise the group shape does.
            // handleEnd must make the same choice, or the text lands on an object with no title.
            if (parser.getShape() != null) {
                // A new Title replaces any earlier one, so only the last such element keeps its
                // XML.
                parser.getShape().setTitle(new Title());
            } else {
                parser.getGroupShape().setTitle(new Title());
            }
            // The reader is flushed at the start so that readText in handleEnd returns only what
            // was collected inside this element. The same flush-then-read pairing is used by every
            // handler that stores raw XML.
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            if (parser.getShape() != null) {
                parser.getShape().getTitle().setXml(readText(parser));
            } else {
                parser.getGroupShape().getTitle().setXml(readText(parser));
            }
        }
    }

    /**
     * Keeps the raw XML of a group's fill on a new FillFormat.
     */
    private static class GroupFillHandler extends Handler {
        private GroupFillHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // getGroupShape must return the same group at start and end, since the XML is written
            // to the fill created here.
            parser.getGroupShape().setFill(new FillFormat());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getGroupShape().getFill().setXml(readText(parser));
        }
    }

    /**
     * Keeps the raw XML of a group's line on a new Tag2, in the same way as GroupFillHandler.
     */
    private static class GroupLineHandler extends Handler {
        private GroupLineHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getGroupShape().setLine(new Tag2());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getGroupShape().getLine().setXml(readText(parser));
        }
    }

    /**
     * Builds a group shape and lets its children be parsed with groupTags. When the element ends,
     * the group is filed in the enclosing group or in the container.
     */
    private static class GroupShapeHandler extends Handler {
        private GroupShapeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            Object holder = null;
            ElementGroupShape groupShape;
            // A group built inside a picture is constructed around that picture.
            if (parser.getShapeState().pict != null) {
                groupShape = new ElementGroupShape(parser.getShapeState().pict);
            } else {
                groupShape = new ElementGroupShape();
            }
            // handleEnd reads the group back through getShapeState, so this state must be the one
            // getShapeState returns when the element closes.
            parser.getDrawingState().groupShape = groupShape;
            parser.pushHandlers(groupTags);
        }

        // Handles the end element event.
        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            // The finished group is captured before finishElement, because afterwards
            // getShapeState returns the enclosing state. A group nested in another group joins
            // that group's children; otherwise it goes straight into the container's elements.
            ElementHolder elm = parser.getShapeState();
            parser.finishElement();
            // For example, a group inside a group finds the outer group on the enclosing state and
            // joins its children. A top-level group finds no group there and is added to the
            // container's elements.
            if (parser.getShapeState().groupShape != null) {
                parser.getShapeState().groupShape.getChildren().add(elm.groupShape);
            } else {
                parser.getContainer().elements.add(elm.groupShape);
            }
        }
    }

    /**
     * Creates a chart holder as the body of the innermost body holder and makes it the target for
     * nested chart values until the element ends.
     */
    private static class ChartStartHandler extends Handler {
        private ChartStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // The chart becomes the body of the innermost open BodyHolder, which ShapePropsHandler
            // pushed. It is then pushed so that nested value tags write into this chart.
            ChartHolder shape = new ChartHolder();
            BodyHolder holder = parser.getBodyStack().peek();
            holder.setBody(shape);
            parser.getChartStack().push(shape);
            // While solidFillTags is active, the value and name handlers peek this chart.
            parser.pushHandlers(solidFillTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            // Popped here so the enclosing chart source becomes the top again.
            parser.getChartStack().pop();
        }
    }

    /**
     * Gives the current shape's properties a new outline, with a line width when w is set.
     */
    private static class ShapePropsHandler extends Handler {
        private ShapePropsHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // The outline is set on whatever getShapeProps returns, such as the DrawingShape
            // stored by ShapeDrawingHandler.
            ElementShape shape = parser.getShape();
            ShapeProperties shapeProps = new ShapeProperties();
            shape.getShapeProps().setOutline(shapeProps);
            // Pushed so that a chart inside the outline attaches to these properties. It is popped
            // in handleEnd.
            parser.getBodyStack().push(shapeProps);

            // width is the thickness of a line in EMUs
            String widthValue = attributes.getAttribute("w");
            if (!StringUtils2.isNullOrEmpty(widthValue)) {
                // Integer.valueOf rejects fractional or non-numeric widths with
                // NumberFormatException.
                float micropoints = Integer.valueOf(widthValue);
                // EMUs become twips here. One point is 12700 EMUs, which is 20 twips.
                shapeProps.setWidth(LengthUnits.emuToTwips(micropoints));
            }
            parser.pushHandlers(outlineTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getBodyStack().pop();
        }
    }

    /**
     * Adds a linked textbox to the current shape as soon as the element starts. It pushes no table
     * and does nothing at the end.
     */
    private static class TextboxShapeHandler extends Handler {
        private TextboxShapeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            ElementShape shape = parser.getShape();
            parser.getShapeState();
            ElementTextbox textbox = new ElementTextbox(shape);
            // A missing or non-integer id or seq throws NumberFormatException before the textbox
            // is added.
            textbox.setLinkId(Integer.valueOf(attributes.getAttribute("id")));
            textbox.setLinkSequence(Integer.valueOf(attributes.getAttribute("seq")));
            // For example, id="3" seq="2" gives a textbox with link id 3 and sequence 2, added to
            // the shape's children.
            shape.getChildren().add(textbox);
        }
    }

    private static class TextboxStartHandler extends Handler {
        private TextboxStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            ElementHolder elm = parser.getShapeState();
            ElementTextbox textbox = new ElementTextbox(shape);
            // The id is optional here, unlike in TextboxShapeHandler, where both id and seq must
            // parse as integers.
            if (attributes.hasAttribute("id"))
                textbox.setId(Integer.valueOf(attributes.getAttribute("id")));

            // The textbox stays on the shape state until this element ends, so nested textbox tags
            // can fill it in. It is then added to the shape and cleared, so the next textbox
            // starts fresh.
            elm.textbox = textbox;
            parser.pushHandlers(textboxTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            // handleEnd looks up the shape and shape state again, so both must be the same as at
            // start, or the textbox is added to a different shape.
            ElementShape shape = parser.getShape();
            ElementHolder elm = parser.getShapeState();
            shape.getChildren().add(elm.textbox);
            elm.textbox = null;
        }
    }

    /**
     * Sets a new BorderSet as the shape's style reference and keeps the element's raw XML on it.
     */
    private static class BorderSetHandler extends Handler {
        private BorderSetHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            BorderSet styleRef = new BorderSet();
            // The fill, effect, line and font reference handlers write into whatever getStyleRef
            // returns, so they land on this BorderSet when they come after it within the same
            // shape.
            parser.getShape().setStyleRef(styleRef);
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getStyleRef().setXml(readText(parser));
        }
    }

    // Handlers that leave their element unprocessed.
    private static class IgnoredTagHandler extends Handler {
        private IgnoredTagHandler() {
            super();
        }
    }

    private static class SkippedTagHandler extends Handler {
        private SkippedTagHandler() {
            super();
        }
    }

    /**
     * Sets the dpi of the chart held by the innermost chart source.
     */
    private static class ChartValueHandler extends Handler {
        private ChartValueHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ChartSource chartSource = parser.getChartStack().peek();
            String val = attributes.getAttribute("val");
            // val must parse as an integer. A missing or non-numeric value throws
            // NumberFormatException.
            chartSource.getChart().setDpi(Integer.valueOf(val));
        }
    }

    /**
     * Overrides nothing, and never calls flush or readText, so text inside the element is not
     * captured. The other empty handler classes behave the same way.
     */
    private static class EmptyTagHandler extends Handler {
        private EmptyTagHandler() {
            super();
        }
    }

    /**
     * Sets the current shape's size from cx and cy.
     */
    private static class ShapeSizeHandler extends Handler {
        private ShapeSizeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            // cx and cy are EMUs. For example, 914400 EMUs is one inch, which is 1440 twips.
            int widthInTwips = LengthUnits.emuToTwips(Integer.valueOf(attributes.getAttribute("cx")));
            int heightInTwips = LengthUnits.emuToTwips(Integer.valueOf(attributes.getAttribute("cy")));
            shape.setDimensions(new Dimensions(widthInTwips, heightInTwips));
        }
    }

    private static class NoOpTagHandler extends Handler {
        private NoOpTagHandler() {
            super();
        }
    }

    /**
     * Replaces the shape's properties with a new DrawingShape, parses its children with
     * shapePropsTags and keeps the element's raw XML on it.
     */
    private static class ShapeDrawingHandler extends Handler {
        private ShapeDrawingHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // ShapePropsHandler sets its outline on whatever getShapeProps returns, so an outline
            // parsed after this point goes onto this DrawingShape.
            parser.getShape().setShapeProps(new DrawingShape());
            flush(parser);
            // The flush comes before the push, so the raw XML read at the end still includes the
            // children that shapePropsTags also handles.
            parser.pushHandlers(shapePropsTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getShapeProps().setXml(readText(parser));
        }
    }

    /**
     * Keeps the element's raw XML on a new Label set on the current shape.
     */
    private static class LabelHandler extends Handler {
        private LabelHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            parser.getShape().setLabel(new Label());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getLabel().setXml(readText(parser));
        }
    }

    /**
     * Keeps the element's raw XML on a new Description, stored through setOutlineInfo and read
     * back through getOutlineInfo.
     */
    private static class DescriptionHandler extends Handler {
        private DescriptionHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            parser.getShape().setOutlineInfo(new Description());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getOutlineInfo().setXml(readText(parser));
        }
    }

    private static class UnhandledTagHandler extends Handler {
        private UnhandledTagHandler() {
            super();
        }
    }

    /**
     * Switches to geometryTags for the element's children. Nothing is done when the element ends.
     */
    private static class ListGeomHandler extends Handler {
        private ListGeomHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.pushHandlers(geometryTags);
        }
    }

    /**
     * Marks the current shape's textbox as auto-fitting.
     */
    private static class TextboxAutoFitHandler extends Handler {
        private TextboxAutoFitHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // Auto-fit is dropped silently when the shape has no textbox.
            ElementTextbox textbox = parser.getShape().getTextbox();
            if (textbox != null) {
                textbox.getAutoFit().setValue(true);
            }
        }
    }

    /**
     * Applies text body attributes to the shape's textbox and keeps the element's raw XML on a new
     * Caption set as the shape's body.
     */
    private static class BodyPropsHandler extends Handler {
        private BodyPropsHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // Attributes are applied before the caption body is attached and the reader flushed.
            // They only take effect when the shape already has a textbox.
            applyBodyAttributes(parser.getShape(), attributes);
            // attachTextbox sets a new Caption as the shape's body and flushes the reader, so
            // handleEnd stores the raw XML on that Caption.
            attachTextbox(parser, parser.getShape());
            parser.pushHandlers(bodyPropsTags);
        }

        private void applyBodyAttributes(ElementShape shape, XmlAttributeMap attrs) {
            ElementTextbox textbox = shape.getTextbox();

            if (textbox == null) {
                return;
            }

            if (attrs.hasAttribute("anchor")) {
                applyAnchor(textbox, attrs.getAttribute("anchor"));
            }
            // Insets are applied whenever a textbox exists, even without anchor or vert
            // attributes. With no inset attributes, all four current edges are kept.
            applyInsets(textbox, attrs);
            if (attrs.hasAttribute("vert")) {
                applyTextDirection(textbox, attrs.getAttribute("vert"));
            }
        }

        private void applyAnchor(ElementTextbox textbox, String val) {
            // Only "t", "ctr" and "b" map to 0, 1 and 2. Any other anchor leaves the alignment
            // unchanged.
            if ("t".equals(val))
                textbox.verticalAlignment = new VerticalAlignment((byte) 0);
            else if ("ctr".equals(val))
                textbox.verticalAlignment = new VerticalAlignment((byte) 1);
            else if ("b".equals(val))
                textbox.verticalAlignment = new VerticalAlignment((byte) 2);
        }

        private void applyInsets(ElementTextbox textbox, XmlAttributeMap attrs) {
            EdgeProperty insets = textbox.getInsets();
            // An inset attribute that is absent keeps the textbox's current edge, so a partial set
            // overrides only the edges it names.
            int left = attrs.hasAttribute("lIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("lIns")) : insets.getLeft();
            int top = attrs.hasAttribute("tIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("tIns")) : insets.getTop();
            int right = attrs.hasAttribute("rIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("rIns")) : insets.getRight();
            int bottom = attrs.hasAttribute("bIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("bIns")) : insets.getBottom();
            // A new EdgeProperty replaces the old one rather than changing it. For example,
            // lIns="91440" alone gives a left inset of 144 twips and keeps the other three edges.
            textbox.insets = new EdgeProperty(left, top, right, bottom);
        }

        private void applyTextDirection(ElementTextbox textbox, String vertStyle) {
            // The layout is set for every vert value before the check, so a value with no rotation
            // still changes the layout.
            textbox.setLayout(new TextDirection2(vertStyle));
            // Rotation is set only when the parsed direction has value 1, and then only "vert"
            // (90) and "vert270" (270) are handled. Other values are logged and reported.
            if (textbox.getLayout().getValue() == 1) {
                applyVertLayout(textbox, vertStyle);
            }
        }

        private void applyVertLayout(ElementTextbox textbox, String vertStyle) {
            if (vertStyle.equals("vert"))
                textbox.setRotation(new IntProperty(90));
            else if (vertStyle.equals("vert270"))
                textbox.setRotation(new IntProperty(270));
            else {
                log.warn(String.format("unhandled vertical layout flow value: %s", vertStyle));
                Diagnostics.report();
            }
        }

        private void attachTextbox(WordMLParser parser, ElementShape shape) throws WordMLException {
            shape.setBody(new Caption());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            // Uses getShape again, so the current shape must be the same one whose body was set at
            // start.
            applyBody(parser, parser.getShape());
        }

        private void applyBody(WordMLParser parser, ElementShape shape) throws WordMLException {
            shape.getBody().setXml(readText(parser));
        }
    }

    /** handler for value=String tag inside chart. */
    private static class TextValueHandler extends Handler {
        private TextValueHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            String val = attributes.getAttribute("val");
            Diagnostics.check(StringUtils2.isNullOrEmpty(val));
            // The text value goes to the top of the chart stack: a chart holder or a style
            // reference, whichever was pushed last.
            parser.getChartStack().peek().setTextValue(new TextValue(val));
        }
    }

    /**
     * Stores a name value on the innermost chart source and switches to the colour modifier tags.
     */
    private static class NameValueHandler extends Handler {
        private NameValueHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            String val = attributes.getAttribute("val");
            // The name value is stored on the current chart source before its colour modifiers are
            // parsed.
            parser.getChartStack().peek().setNameValue(new NameValue(val));
            parser.pushHandlers(colorModTags);
        }
    }

    private static class PassiveTagHandler extends Handler {
        private PassiveTagHandler() {
            super();
        }
    }

    private static class SilentTagHandler extends Handler {
        private SilentTagHandler() {
            super();
        }
    }

    private static class InertTagHandler extends Handler {
        private InertTagHandler() {
            super();
        }
    }

    private static class DefaultTagHandler extends Handler {
        private DefaultTagHandler() {
            super();
        }
    }

    /**
     * Fills the fill slot of the shape's style reference with a new StyleReference, keeping idx as
     * text, and makes it the colour target until the element ends.
     */
    private static class DrawingRefHandler extends Handler {
        private DrawingRefHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            // The reference is pushed so that colour children write into it, and it is popped in
            // handleEnd. The effect, line and font handlers below follow the same pattern, each
            // writing to its own slot of the style reference.
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setFillRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }

    /**
     * Fills the effect slot of the shape's style reference with a new StyleReference and makes it
     * the colour target until the element ends.
     */
    private static class ShapeStrokeJoinHandler extends Handler {
        private ShapeStrokeJoinHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setEffectRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }

    /**
     * Fills the line slot of the shape's style reference with a new StyleReference and makes it
     * the colour target until the element ends.
     */
    private static class ShapeStrokeHandler extends Handler {
        private ShapeStrokeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setLineRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }

    /**
     * Fills the font slot of the shape's style reference with a new StyleReference and makes it
     * the colour target until the element ends.
     */
    private static class ShapeStyleRefHandler extends Handler {
        private ShapeStyleRefHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setFontRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }

    /**
     * Switches to shapeHandlers for a shape's children. It creates nothing itself.
     */
    private static class ShapeStartHandler extends Handler {
        private ShapeStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.pushHandlers(shapeHandlers);
        }
    }

    /**
     * Sets the shape's rotation in whole degrees from rot, then parses the offset and extent
     * children.
     */
    private static class ShapeRotationHandler extends Handler {
        private ShapeRotationHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            if (attributes.hasAttribute("rot")) {
                // rotation is given in 60000ths of a degree
                parser.getShape().getRotation().setValue(Integer.valueOf(attributes.getAttribute("rot")) / 60000);
            }
            // Offset and extent children are handled whether or not rot was present.
            parser.pushHandlers(offsetExtentTags);
        }
    }
}
