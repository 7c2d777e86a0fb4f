/*
 * Builds a Document from WordML markup through small Handler subclasses that react to the start
 * and end of elements, read attributes from an XmlAttributeMap and write into the parser's current
 * ParseState or shape state. Handlers share fields held on the parser, such as the seven border
 * edges, paraList, elementName and the container stack, so a border handler stores one edge at
 * start and pushes the full set of edges into the current props target at end. Helper methods turn
 * attribute values into model objects: borders, shading, fonts, text direction, permission ranges
 * and shape geometry read from an inline style string. Field instructions are collected until
 * finishField turns them into elements and splices them into the enclosing body. lookupImageId and
 * loadPart copy package parts into the document header and reuse ids kept in cache maps.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IElementBody;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * Reads a WordML document into a {@link Document}.
 */
public class WordMLParser extends net.evsavo.format.FormatParser {

    /**
     * String-keyed Handler tables, one per group of related elements; because they are static,
     * every parser instance shares the same tables.
     */
    private static Map<String, Handler> abstractNumTags;

    private static Map<String, Handler> pictTags;
    private static Map<String, Handler> listOverrideTags;
    private static Map<String, Handler> cellHandlers;
    private static Map<String, Handler> paraPropTags;
    private static Map<String, Handler> numPrTags;
    private static Map<String, Handler> listPrTags;
    private static Map<String, Handler> borderTags;
    private static Map<String, Handler> listHandlers;
    private static Map<String, Handler> runPropTags;
    private static Map<String, Handler> bodyHandlers;
    private static Map<String, Handler> fieldHandlers;

    /**
     * The Document being built; createFont, lookupImageId and loadPart register fonts, images and
     * parts in its header.
     */
    protected Document document;
    /**
     * parseBorder reads the tagName of the third entry from the end, so this list must hold at
     * least three entries whenever a border with style "none" is parsed.
     */
    private List<PendingElement> pendingRuns;
    protected int depth2;

    /** style properties that are known but not applied to a shape. */
    private static String[] fontNames;

    /**
     * Overrides nothing, so elements routed here get Handler's default start and end behaviour.
     */
    private static class AvListTag extends Handler {
        private AvListTag() {
            super();
        }
    }

    private static class TableFlagHandler extends Handler {
        private TableFlagHandler() {
            super();
        }

        @Override
        void handleStart(final WordMLParser parser, final String name, final XmlAttributeMap attributeMap) {
            final ParseState state = parser.getContainer();
            // The stored flag is the negation of parseOnOff, so an element whose w:val reads as on
            // leaves command false.
            state.tableProps.command = !parseOnOff(attributeMap.get("w:val"));
        }
    }

    private static class OleObjectHandler extends Handler {
        private OleObjectHandler() {
            super();
        }

        @Override
        void handleStart(final WordMLParser parser, final String name, final XmlAttributeMap attributeMap) throws TinyException, WordMLException {
            // The relationship is recorded and its part loaded only when r:id is present and
            // non-empty; loadPart needs an open shape state to write into.
            String id = attributeMap.get("r:id");
            if (id != null && id.length() > 0) {
                final ShapeState state = parser.getShapeState();
                state.document.setRelId(id);
                parser.loadPart(id);
            }
            // ProgID is stored even when the attribute is missing, in which case setProgId
            // receives null.
            final String progId = attributeMap.get("ProgID");
            parser.getShapeState().document.setProgId(progId);
        }
    }

    private static class ImageDescrHandler extends Handler {
        private ImageDescrHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) throws WordMLException {
            // could be named "descr" or "name"
            String value = attributeMap.get("descr");
            // The name falls back from descr to name and then to a generated one: with four
            // elements already in the header, the picture is named "Image5".
            if (value == null) {
                value = attributeMap.get("name");
                if (value == null)
                    value = "Image" + (parser.getDocument().getHeader().getElementCount() + 1);
            }
            // Kept on the parser as well as on the picture, so later handlers can read the same
            // name.
            parser.elementName = value;
            parser.getShapeState().picture.setName(parser.elementName);

            // A value that begins like a wr: start or end tag is parsed into a BaseTag at once; a
            // TagException is rethrown as a WordMLException carrying code 2, the part name and the
            // parser's error position.
            if (value.startsWith("<wr:") || value.startsWith("</wr:")) {
                // we know this one so we act on it now
                try {
                    BaseTag tag = BaseTag.factory(value, 0, true);
                    parser.getShapeState().picture.setTag(tag);
                } catch (TagException e1) {
                    throw new WordMLException(e1, 2, parser.getPartName(), parser.errorPosition);
                }
            }
        }
    }

    private static class BodyHandler extends Handler {
        private BodyHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            // When elementType is 7 the table state is reset before the body state is applied.
            if (parser.elementType == 7) {
                parser.resetTable();
            }
            parser.applyState(bodyState);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // On leaving the body, the header's tag map is applied again, undoing the bodyState
            // applied at start.
            parser.applyState(parser.document.getHeader().getTagMap());
        }
    }

    private static class BackgroundHandler extends Handler {
        private BackgroundHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            String color = attributeMap.get("w:color");
            String themeColor = attributeMap.get("w:themeColor");
            String themeTint = attributeMap.get("w:themeTint");
            String themeShade = attributeMap.get("w:themeShade");
            // Replaces any earlier background of the header; tint and shade are parsed only when
            // their attributes exist and are otherwise passed as null.
            parser.getDocument().getHeader().background = new Background(null, new ColorProperty(color, themeColor, themeTint == null ? null : ColorProperty.parseTint(themeTint), themeShade == null ? null : ColorProperty.parseShade(themeShade)), null, null, null);
        }

    }

    private static class StreamHandler extends Handler {
        private StreamHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) throws TinyException {
            try {
                // Starts capturing the raw text the reader sees; handleEnd must follow on the same
                // reader to collect it.
                parser.xmlReader.beginCapture();
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                // The captured text becomes the text of the current character run; I/O failures in
                // either step are rethrown as TinyException.
                String text = parser.xmlReader.endCapture();
                parser.getContainer().currentChar.text = text;
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }
    }

    private static class AlignTag extends Handler {
        private AlignTag() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            // One on/off value drives both settings: on makes the paragraph bidirectional and
            // right-aligned ('r'), off makes it left-aligned ('l').
            final boolean set = parseOnOff(attributeMap.get("w:val"));
            parser.getContainer().para.getProps().setBidi(Boolean.valueOf(set));
            parser.getContainer().para.getProps().setAlign(new HorzAlignProperty(set ? 'r' : 'l'));
        }
    }

    private static class BottomBorderTag extends Handler {
        private BottomBorderTag() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            // Only the bottom edge is parsed here; the other edges keep whatever values earlier
            // handlers left on the parser.
            parser.bottomBorder = parser.parseBorder(attributeMap);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            // After the default end handling, all seven edges are pushed together; the current
            // props target must implement IBorderProps, or the cast throws ClassCastException.
            super.handleEnd(parser, name);

            ((IBorderProps)parser.getContainer().propsTarget.get()).setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                    parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    private static class HorizontalBorderHandler extends Handler {
        private HorizontalBorderHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            // The parsed border is stored as the right edge and is pushed together with the other
            // six edges when the element ends.
            parser.rightBorder = parser.parseBorder(attributeMap);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);

            ((IBorderProps)parser.getContainer().propsTarget.get()).setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                    parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    private static class ListStyleHandler extends Handler {
        private ListStyleHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            // Each list style id is appended in document order, so paraList grows by one entry per
            // element handled.
            String id = attributeMap.get("w:val");
            parser.paraList.add(id);
        }
    }

    /**
     * Reads an inline style of name:value pairs separated by ';' and applies the recognised names
     * to the block's position, size, wrap, margins, layering, visibility and rotation. Names are
     * compared exactly, so a name with surrounding spaces is not recognised.
     */
    private void applyShapeStyle(final ElementBlock szVal, final String cssStyle) {
        // Built with the default whitespace delimiters; the first nextToken(";") call switches the
        // delimiter set to ';' for all later calls, hasMoreTokens included.
        StringTokenizer st = new StringTokenizer(cssStyle);
        while (st.hasMoreTokens()) {
            // Example: "left:10pt;top:5pt" yields "left:10pt" and then "top:5pt"; each is split at
            // its first ':' into name and value.
            final String tok = st.nextToken(";");
            int ii = tok.indexOf(':');
            final String val = tok.substring(0, ii);
            String value = tok.substring(ii + 1);

            if (val.equals("left")) {
                szVal.left = parseMeasure(value);
            } else if (val.equals("top")) {
                net.evsavo.env.DebugTrap.hit();
                szVal.top = parseMeasure(value);
            } else if (val.equals("width")) {
                // Width and height are clamped to at least 1, so "width:0pt" stores a width of 1;
                // the other dimension is kept from the current size.
                szVal.setSize(new net.evsavo.document.element.drawing.ShapeSize(Math.max(parseMeasure(value), 1), szVal.getSize().getHeight()));
            } else if (val.equals("height")) {
                szVal.setSize(new net.evsavo.document.element.drawing.ShapeSize(szVal.getSize().getWidth(), Math.max(parseMeasure(value), 1)));
            } else if (val.equals("position")) {
                szVal.getPosition().parse(value);
            } else if (val.equals("mso-position-horizontal-relative")) {
                szVal.horzRelative = net.evsavo.document.element.drawing.HorzRelativeTo.parse(value);
            } else if (val.equals("mso-position-vertical-relative")) {
                szVal.vertRelative = net.evsavo.document.element.drawing.VertRelativeTo.parse(value);
            } else if (val.equals("mso-position-horizontal")) {
                szVal.horzAlign = new net.evsavo.document.HorzAlignProperty(net.evsavo.document.HorzAlignProperty.parse(value));
            } else if (val.equals("mso-position-vertical")) {
                szVal.vertAlign = new net.evsavo.document.VertAlignProperty(VertAlignProperty.parse(value));
            } else if (val.equals("mso-wrap-distance-left")) {
                // Each wrap-distance name sets one side and passes null for the other three.
                szVal.setWrapDistance(parseMeasure(value), null, null, null);
            } else if (val.equals("mso-wrap-distance-top")) {
                szVal.setWrapDistance(null, parseMeasure(value), null, null);
            } else if (val.equals("mso-wrap-distance-right")) {
                szVal.setWrapDistance(null, null, parseMeasure(value), null);
            } else if (val.equals("mso-wrap-distance-bottom")) {
                szVal.setWrapDistance(null, null, null, parseMeasure(value));
            } else if (val.equals("margin-left")) {
                // Margins follow the same pattern as wrap distances: one side per name, null for
                // the rest.
                szVal.setMargins(parseMeasure(value), null, null, null);
            } else if (val.equals("margin-top")) {
                szVal.setMargins(null, parseMeasure(value), null, null);
            } else if (val.equals("margin-right")) {
                net.evsavo.env.DebugTrap.hit();
                szVal.setMargins(null, null, parseMeasure(value), null);
            } else if (val.equals("margin-bottom")) {
                net.evsavo.env.DebugTrap.hit();
                szVal.setMargins(null, null, null, parseMeasure(value));
            } else if (val.equals("z-index")) {
                final int part = Integer.parseInt(value);
                // A negative z-index also marks a picture as drawn behind text; the value itself
                // is stored for every block type.
                if (part < 0 &&   // "Drawn below text"
                        szVal instanceof ElementPict)
                    ((ElementPict)szVal).getBehindText().setValue(true);

                szVal.getZIndex().setValue(part);
            } else if (val.equals("v-text-anchor")) {
                // The text anchor applies only to text boxes and is ignored on other blocks.
                if (szVal instanceof ElementTextbox)
                    ((ElementTextbox)szVal).textAnchor = new net.evsavo.document.element.word.TextAnchor(value);
            } else if (val.equals("visibility")) {
                // Visibility is false only for "hidden", compared case-insensitively; any other
                // value makes the block visible.
                szVal.getVisible().setValue(!value.toLowerCase().equals("hidden"));
            } else if (val.equals("mso-wrap-style")) {
                szVal.wrapStyle = new net.evsavo.document.element.drawing.WrapStyle(value);
            } else if (val.equals("mso-width-percent")) {
                szVal.getWidthPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("mso-height-percent")) {
                szVal.getHeightPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("mso-width-relative")) {
                szVal.getWidthRelative().parse(value);
            } else if (val.equals("mso-height-relative")) {
                szVal.getHeightRelative().parse(value);
            } else if (val.equals("mso-left-percent")) {
                szVal.getLeftPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("mso-top-percent")) {
                szVal.getTopPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("layout-flow")) {
                if (value.equals("vertical")) {
                    // Vertical layout flow adds 90 degrees and wraps at 360: a rotation of 300
                    // becomes 30.
                    szVal.getRotation().setValue((szVal.getRotation().getValue() + 90) % 360);
                } else {
                    net.evsavo.env.DebugTrap.hit();
                }
            } else if (val.equals("mso-layout-flow-alt")) {
                if (value.equals("bottom-to-top")) {
                    // Bottom-to-top flow adds 180 degrees: a rotation of 270 becomes 90.
                    szVal.getRotation().setValue((szVal.getRotation().getValue() + 180) % 360);
                } else {
                    net.evsavo.env.DebugTrap.hit();
                }
            } else if (net.evsavo.env.DebugTrap.isEnabled()) {
                // Only when DebugTrap is enabled is an unrecognised name looked up in fontNames;
                // the trap fires for names not listed there.
                boolean ok = false;
                for (String known : fontNames) {
                    if (known.equals(val)) {
                        ok = true;
                        break;
                    }
                }
                net.evsavo.env.DebugTrap.hit(!ok);
            }

        }

    }

    /**
     * Builds a permission-range start element. Each attribute is copied only when present and
     * non-empty; w:colFirst and w:colLast must be decimal integers, or Integer.parseInt throws
     * NumberFormatException.
     */
    private static ElementPermStart createPermStart(final XmlAttributeMap attributeMap, final int index) {
        final ElementPermStart pte = new ElementPermStart(index);
        String colFirst = attributeMap.get("w:colFirst");
        if (colFirst != null && colFirst.length() > 0)
            pte.getColFirst().setValue(Integer.parseInt(colFirst));
        colFirst = attributeMap.get("w:colLast");
        if (colFirst != null && colFirst.length() > 0)
            pte.getColLast().setValue(Integer.parseInt(colFirst));
        colFirst = attributeMap.get("w:ed");
        if (colFirst != null && colFirst.length() > 0)
            pte.getEditor().setValue(colFirst);
        colFirst = attributeMap.get("w:edGrp");
        if (colFirst != null && colFirst.length() > 0)
            pte.getEditorGroup().setValue(colFirst);
        colFirst = attributeMap.get("w:id");
        if (colFirst != null && colFirst.length() > 0)
            pte.getId().setValue(colFirst);

        return pte;
    }

    /**
     * Builds a permission-range end that carries only the w:id attribute, and only when it is
     * non-empty.
     */
    private static ElementPermEnd createPermEnd(final XmlAttributeMap attributeMap, final int index) {
        final ElementPermEnd pte = new ElementPermEnd(index);
        String colFirst = attributeMap.get("w:id");
        if (colFirst != null && colFirst.length() > 0)
            pte.getId().setValue(colFirst);

        return pte;
    }

    /**
     * Maps six direction names to TextDirection codes; any other name fails the assertion, and if
     * that returns, gives the same code as "tbRl".
     */
    private static TextDirection parseTextDirection(final String direction) {
        if (direction.equals("btLr"))
            return new TextDirection(1);
        if (direction.equals("lrTb"))
            return new TextDirection(0);
        if (direction.equals("lrTbV"))
            return new TextDirection(2);
        if (direction.equals("tbLrV"))
            return new TextDirection(3);
        if (direction.equals("tbRl"))
            return new TextDirection(4);
        if (direction.equals("tbRlV"))
            return new TextDirection(5);
        AssertException._assert(false);
        return new TextDirection(4);
    }

    /**
     * Returns the last element of the current container's body, or null when that body is empty.
     */
    private Element lastElement() {
        if (getContainer().body.size() == 0)
            return null;
        return getContainer().body.getLast();
    }

    /**
     * Creates font attributes with charset 0, then sets family and pitch for a few known names;
     * two of them also override the charset. Any other name gets the same family and pitch as the
     * second branch. The header's addFont result is returned.
     */
    private static FontAttributes createFont(final WordMLParser parser, final String fontName) {
        FontAttributes attributes = new FontAttributes();
        attributes.setName(fontName);
        attributes.setCharset(0);
        if (fontName.equals("Times New Roman")) {
            attributes.setFamily(6);
            attributes.setPitch(2);
        } else if (fontName.equals("Arial")) {
            attributes.setFamily(4);
            attributes.setPitch(2);
        } else if (fontName.equals("Courier New")) {
            attributes.setFamily(3);
            attributes.setPitch(1);
        } else if (fontName.equals("Symbol")) {
            attributes.setFamily(7);
            attributes.setPitch(2);
            attributes.setCharset(2);
        } else if (fontName.equals("MS Mincho")) {
            attributes.setFamily(3);
            attributes.setPitch(1);
            attributes.setCharset(128);
        } else {
            attributes.setFamily(4);
            attributes.setPitch(2);
        }
        return parser.document.getHeader().addFont(attributes);
    }

    /**
     * Builds a shading Background: w:color and its theme attributes give the foreground, w:fill
     * and its theme attributes the background, and w:val the pattern.
     */
    private Background parseShading(XmlAttributeMap attrs) {
        String color = attrs.get("w:color");
        String themeColor = attrs.get("w:themeColor");
        String themeTint = attrs.get("w:themeTint");
        String themeShade = attrs.get("w:themeShade");
        ColorProperty foreground = new ColorProperty(color, themeColor, themeTint == null ? null : ColorProperty.parseTint(themeTint),
                themeShade == null ? null : ColorProperty.parseShade(themeShade));
        String fill = attrs.get("w:fill");
        String themeFill = attrs.get("w:themeFill");
        String themeFillTint = attrs.get("w:themeFillTint");
        String themeFillShade = attrs.get("w:themeFillShade");
        ColorProperty background = new ColorProperty(fill, themeFill, themeFillTint == null ? null : ColorProperty.parseTint(themeFillTint),
                themeFillShade == null ? null : ColorProperty.parseShade(themeFillShade));
        String pattern = attrs.get("w:val");
        // Without w:val the pattern defaults to "solid".
        if (pattern != null)
            return new Background(pattern, foreground, background);
        net.evsavo.env.DebugTrap.hit();
        return new Background("solid", foreground, background);
    }

    public String getNameAt(int index) {
        // Reads nameList at the given index; out-of-range indexes throw IndexOutOfBoundsException.
        return nameList.get(index);
    }

    private Border parseBorder(XmlAttributeMap attrs) {
        String style = attrs.get("w:val");
        // For style "none", the third name from the end decides the result: inside w:tcPr the
        // border becomes Border.NONE, and the assertions check that pendingRuns agrees with
        // nameList.
        if (style.equals("none")) {
            String curName = getNameAt(nameList.size() - 3);
            String priName = pendingRuns.get(pendingRuns.size() - 3).tagName;
            if (curName.equals("w:tcPr")) {
                AssertException._assert(priName.equals("w:tcPr"));
                return Border.NONE;
            } else
                AssertException._assert(!priName.equals("w:tcPr"));
        }
        String color = attrs.get("w:color");
        String themeColor = attrs.get("w:themeColor");
        String themeTint = attrs.get("w:themeTint");
        String themeShade = attrs.get("w:themeShade");
        String szz = attrs.get("w:sz");
        // w:sz defaults to 0 when absent and is passed on unconverted.
        int sizeInOneEight = szz != null ? Integer.parseInt(szz) : 0;
        szz = attrs.get("w:space");
        // w:space is multiplied by 20: a space of 4 gives an offset of 80; when absent the offset
        // is null.
        Integer offset = szz != null ? Integer.parseInt(szz) * 20 : null;
        szz = attrs.get("w:frame");
        Boolean frame = szz != null ? parseFlag(szz) : null;
        szz = attrs.get("w:shadow");
        Boolean shadow = szz != null ? parseFlag(szz) : null;
        // The color is built only when w:color exists; theme attributes alone yield a null color.
        ColorProperty color1 = color == null ? null : new ColorProperty(color, themeColor, themeTint == null ? null : ColorProperty.parseTint(themeTint), themeShade == null ? null : ColorProperty.parseShade(themeShade));
        // A border without a color is accepted only for styles "nil" or "none".
        AssertException._assert(color1 != null || "nil".equals(style) || "none".equals(style));

        return Border.create(style, sizeInOneEight, color1, frame, shadow, offset);
    }

    /**
     * Maps "center" to 'c', "bottom" to 'b' and "both" to 'j'; every other value, "top" included,
     * gives 't'.
     */
    private static char parseVerticalAlign(final String szAlign) {
        if (szAlign.equals("center"))
            return 'c';
        else if (szAlign.equals("bottom"))
            return 'b';
        else if (szAlign.equals("both"))
            return 'j';
        else
            return 't';
    }

    /**
     * Ends the open field and adds the elements created from its code to the current body.
     */
    private void finishField(final boolean useMath, final ElementChar tmpFont, final LangProperty language, final String command) throws WordMLException, TinyException {
        // Scans the whole marker stack for an open field; with none open, the call does nothing.
        boolean foundField = false;
        for (ParseState state : markerStack) {
            if (state.field != null) {
                foundField = true;
                break;
            }
        }
        if (!foundField)
            return;

        // Pops states until the one holding the field is on top, but never removes the last state.
        while (markerStack.size() > 1 && getContainer().field == null) {
            popState();
        }
        // The instruction text, the parent body and the character format are taken before popState
        // discards the field's state.
        final String value = currentField().instruction.toString();
        final ListBody parent = getContainer().body;
        final ElementChar savedProps = getContainer().charFormat;
        popState();
        endFieldState();
        // A blank instruction ends the field without creating any element.
        if (value.trim().length() == 0)
            return;

        final Element[] nodes = ElementField.create(document.getHeader(), tmpFont, language, useMath, command, value, parent);

        // A single table-of-contents or index field is spliced as a block: its trailing paragraph,
        // or else a copy of the current paragraph, becomes the paragraph that resumes after the
        // field.
        if (nodes.length == 1 && (nodes[0] instanceof ElementFieldTOC || nodes[0] instanceof ElementFieldIndex)) {
            final ElementField toc = (ElementField)nodes[0];

            ElementPara container = toc.getBody().size() > 0 && toc.getBody().getLast() instanceof ElementPara ? (ElementPara)toc.getBody().removeLast() : getContainer().para.copy(3, 0);
            final List<ElementSection> preElements = new ArrayList<ElementSection>();
            // Leading sections are moved out in order; trailing ones are inserted at index 0, so
            // their order is also kept, and both lists are placed around the field later.
            while (toc.getBody().size() > 0 && toc.getBody().getFirst() instanceof ElementSection)
                preElements.add((ElementSection)toc.getBody().removeFirst());
            final List<ElementSection> postElements = new ArrayList<ElementSection>();
            while (toc.getBody().size() > 0 && toc.getBody().getLast() instanceof ElementSection)
                postElements.add(0, (ElementSection)toc.getBody().removeLast());

            if (toc.getBody().size() > 0) {
                final Element firstNode = toc.getBody().getFirst();
                // When the field body starts with non-paragraph nodes, they need a paragraph to
                // sit in.
                if (!(firstNode instanceof ElementPara)) {
                    final Element lastNode = containerAt(1).body.size() == 0 ? null : containerAt(1).body.getLast();
                    ElementPara curPara = lastNode instanceof ElementPara ? (ElementPara)lastNode : null;
                    // The last paragraph one level down is reused and removed from its body only
                    // when it holds fewer than two children; otherwise a copy is taken.
                    if (curPara != null && curPara.getBody().size() < 2) {
                        containerAt(1).body.removeLast();
                    } else {
                        net.evsavo.env.DebugTrap.hit();
                        if (curPara != null) {
                            net.evsavo.env.DebugTrap.hit();
                            curPara = curPara.copy(3, 0);
                        } else {
                            net.evsavo.env.DebugTrap.hit();
                            if (firstNode instanceof ElementPara) {
                                net.evsavo.env.DebugTrap.hit();
                                curPara = (ElementPara)firstNode.duplicate(3, 0);
                            } else
                                net.evsavo.env.DebugTrap.hit();
                        }
                    }

                    if (curPara != null) {
                        // Leading non-paragraph nodes are moved into the chosen paragraph, which
                        // then goes to the front of the field body.
                        while (toc.getBody().size() > 0 && !(toc.getBody().getFirst() instanceof ElementPara))
                            curPara.getBody().append(toc.getBody().removeFirst());
                        toc.getBody().insert(0, curPara);
                    } else
                        net.evsavo.env.DebugTrap.hit();
                }
            }

            // After this pop, sections before the field, the field itself and sections after it
            // are appended to the new top body in that order.
            popState();

            getContainer().body.addAll(preElements);
            getContainer().body.append(toc);
            getContainer().body.addAll(postElements);

            // The saved paragraph becomes the current one, so content after the field continues in
            // it with the paragraph state and property target restored.
            beginParagraph(container);
            getContainer().para.attach(container);
            getContainer().needsPara = false;
            applyState(paraState);
            getContainer().propsTarget.set(getContainer().para.getProps());

        } else {
            for (final Element node : Arrays.asList(nodes)) {
                // The last character run among the nodes, or among the children of a node with a
                // body, becomes the current run.
                if (node instanceof ElementChar) {
                    getContainer().currentChar = (ElementChar)node;
                } else if (node instanceof IElementBody) {
                    DocIterator iter = new DocIterator(((IElementBody)node).getBody());
                    while (iter.hasNext()) {
                        Element child = iter.nextElement();
                        if (child instanceof ElementChar)
                            getContainer().currentChar = (ElementChar)child;
                    }
                }
                if (node instanceof ElementPara || node instanceof ElementTable) {
                    net.evsavo.env.DebugTrap.hit(node instanceof ElementTable);
                    if (!(node instanceof ElementTable)) {
                        // Each paragraph node closes the current state and opens a new paragraph,
                        // whose properties become the target for later property tags.
                        popState();
                        beginParagraph((ElementPara)node);
                        getContainer().needsPara = false;
                        getContainer().propsTarget.set(getContainer().para.getProps());
                    }
                } else
                    getContainer().body.append(node);
            }
        }

        // When the character format active at the field's start differs from the current one, a
        // new run with the current format is appended so later text uses it.
        if (savedProps != null && !savedProps.equals(getContainer().charFormat)) {
            getContainer().currentChar = new ElementChar(getContainer().charFormat);
            appendRun(true);
        }
    }

    /**
     * Returns the document's id for the image that the relationship points to, adding the image to the
     * document the first time it is seen.
     *
     * @param targetName - the relationship id.
     * @return the id of the image, or -1 if the part holds no data.
     */
    private int lookupImageId(String targetName) {
        // Relative targets gain a "word/" prefix and absolute ones lose the leading slash:
        // "media/image1.png" and "/word/media/image1.png" both become "word/media/image1.png".
        String name = packageFile.getRelationship(targetName).getTarget();
        name = !name.startsWith("/") ? "word/" + name : name.substring(1);
        String fixedName = null;

        int imageId;
        // A cached name reuses its id without reading the package again.
        if (imageIds.containsKey(name)) {
            imageId = imageIds.get(name);
        } else {
            byte[] data = packageFile.getBytes(name);
            // Missing or empty image data returns -1 before anything is added or set on the
            // picture.
            if (data == null || data.length == 0) {
                return -1;
            }
            // The extension is corrected from the data bytes before the image is added, and the id
            // is cached under the corrected name.
            fixedName = ImageHandler.ensureCorrectExtension(name, data);
            imageId = document.getHeader().addImage(fixedName, HtmlImage.stringToTypeNoError(fixedName), data);
            imageIds.put(fixedName, imageId);
        }
        // When a shape with a picture is open, the picture is linked to the image id and the
        // relationship and marked as having an image.
        if (getShapeState() != null && getShapeState().picture != null) {
            getShapeState().picture.setImageId(imageId);
            getShapeState().picture.setRelId(targetName);
            getShapeState().picture.setHasImage(true);
        }
        return imageId;
    }

    /**
     * Adds the part that the relationship points to to the document the first time it is seen, and sets it on
     * the current shape's object.
     *
     * @param targetName - the relationship id.
     */
    private void loadPart(String targetName) {
        net.evsavo.format.Relationship rel = packageFile.getRelationship(targetName);
        String name = rel.getTarget();
        // Targets with no ':' gain a "word/" prefix: "embeddings/oleObject1.bin" becomes
        // "word/embeddings/oleObject1.bin"; others are used as they stand.
        name = name.indexOf(':') == -1 ? "word/" + name : name;
        int partId;
        // A part seen before reuses its id; in both paths a shape state must be open, because the
        // id and relationship are written to its object.
        if (counterMap.containsKey(name)) {
            partId = counterMap.get(name);
            getShapeState().document.setPartId(partId);
            getShapeState().document.setRelId(targetName);
            return;
        }
        byte[] data = packageFile.getBytes(name);
        // The part's bytes and relationship are added to the header, and the returned id is cached
        // under the part name.
        partId = document.getHeader().addPart(name, data, rel);
        counterMap.put(name, partId);
        getShapeState().document.setPartId(partId);
        getShapeState().document.setRelId(targetName);
    }

}
