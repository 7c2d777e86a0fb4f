/*
 * Reads the XML parts of a .docx package into the document model. Each tag is routed to a Handler,
 * which receives start, text and end events together with the parser itself. Handlers keep no
 * state of their own: they read and write the parser's fields, mainly the container's paragraph,
 * lastChar, listWrapper stack, listBody and page header, plus baseParaStyle, inParagraph, the
 * seven border sides and tabList. Many start methods pass a tag table to registerImageIds, and end
 * methods undo what their start pushed, so starts and ends must arrive balanced. Some orders are
 * required: a style tag before its child tags, a borders group before its sides, a tabs group
 * before its tabs, and field begin before separate and end.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.AssertException;

/**
 * A parser for .docx files.
 */
public class WordMLParser extends OpenXmlFormat {
    /**
     * Handler tables keyed by name. They are static, so every parser instance shares them.
     */
    private static Map<String, Handler> rootTags;
    private static Map<String, Handler> documentTags;
    private static Map<String, Handler> sectionTags;
    private static Map<String, Handler> runTags;
    private static Map<String, Handler> endHandlers;
    private static Map<String, Handler> listHandlers;
    private static Map<String, Handler> runPropTags;
    private static Map<String, Handler> tableTags;

    /** List where we save the tab information as we read it in. */
    private List<TabAttributes> tabList;

    private String currentStyleId;

    private Map<String, String> attributeMap;

    /**
     * Sides of the borders group being read. They are passed to setBorders in the order top,
     * border, bottom, right, insideH, insideV, bar. LeftBorderTag sets border, and
     * HorizontalBorderHandler sets rightBorder.
     */
    Border topBorder;

    /**
     * Left side of the current borders group, which setBorders receives second.
     */
    Border border;

    Border bottomBorder;

    Border rightBorder;

    Border insideHBorder;

    Border insideVBorder;

    /**
     * Bar side, passed last. Like the other six sides, BordersResetTag sets it to null when a
     * group starts.
     */
    Border barBorder;

    /**
     * Pairs an int state code with an active flag. The copy constructor gives a caller a snapshot
     * that later changes to the original do not touch.
     */
    private static class BookmarkState {

        /**
         * The four codes in this class run from 0 to 3, one value each.
         */
        private static final int STATE_IDLE = 0;

        private static final int STATE_TEXT = 1;

        private static final int KIND_SEPARATE = 2;

        private static final int STATE_END = 3;

        /**
         * Holds one of the codes above. The active flag is kept separately and is not derived from
         * it.
         */
        private int state;
        private boolean active;

        /**
         * A new state starts at STATE_IDLE (0) and inactive.
         */
        private BookmarkState() {
            state = 0;
            active = false;
        }

        /**
         * Copies both fields, so changes to the copy leave the original unchanged.
         */
        private BookmarkState(BookmarkState other) {
            state = other.state;
            active = other.active;
        }
    }

    /**
     * Pairs an element name with an attribute map that is filled in after construction.
     */
    private static class PendingElement {
        public String name;

        /**
         * A raw Map, so keys and values come back as Object and need casts when read.
         */
        public Map attributes;

        public PendingElement(String name) {
            this.name = name;
            // Attributes stay null until they are set.
            attributes = null;
        }
    }

    /** Processes one tag: its start, its text and its end. */
    private abstract static class Handler {

        /**
         * The default start, text and end methods do nothing. A handler overrides only the events
         * it uses.
         */
        void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException,
                WordMLException {
        }

        /**
         * Receives the tag's text content. The default ignores it.
         */
        void handleText(WordMLParser parser, String name, String text) throws WordMLException {
        }

        /**
         * Called when the tag closes. The border and tabs handlers call this default through super
         * before their own work.
         */
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
        }

        /**
         * IO failures are wrapped with code 2, the part name and the line number, so the error
         * points at its place in the file.
         */
        void flush(WordMLParser parser) throws WordMLException {
            // Calls advance on xmlReader. Only an IOException is converted here; other exceptions
            // pass through unchanged.
            try {
                parser.xmlReader.advance();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.getLineNumber());
            }
        }

        /**
         * Returns whatever xmlReader.readText gives, with an IOException wrapped the same way as
         * in flush.
         */
        String readText(WordMLParser parser) throws WordMLException {
            try {
                return parser.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.getLineNumber());
            }
        }
    }

    /**
     * On start, passes listPrTags to registerImageIds. On end, calls applyListIndex with the
     * parser. It differs from ContentBlockEndTag only in the table it passes.
     */
    private static class ContentBlockTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(listPrTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            WordMLParser.applyListIndex(parser);
        }
    }

    /**
     * Same end behaviour as ContentBlockTag, but its start passes endHandlers instead.
     */
    private static class ContentBlockEndTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(endHandlers);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            WordMLParser.applyListIndex(parser);
        }
    }

    /** bold tag. */
    private static class BoldTag extends Handler {
        /**
         * Writes to the container's current paragraph props, so container.paragraph must be
         * non-null when this tag starts.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            // A missing w:val means on. Only "off", "0" or "false" turn the property off, and any
            // other value turns it on.
            if (val == null)
                parser.getContainer().paragraph.getProps().setBold(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setBold(
                                                                   (val.equals("off") || val.equals("0") || val.equals("false")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }

    /** italic tag. */
    private static class ItalicTag extends Handler {
        /**
         * Same rule as BoldTag: a missing w:val means on, and only "off", "0" or "false" mean off.
         * For example, w:val="no" turns italic on.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val == null)
                parser.getContainer().paragraph.getProps().setItalic(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setItalic((val.equals("off") || val.equals("0") || val.equals("false")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }

    /** underline tag. */
    private static class UnderlineTag extends Handler {
        /**
         * Underline is treated as a plain on/off flag here. For example, w:val="single" gives TRUE
         * and w:val="0" gives FALSE.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val == null)
                parser.getContainer().paragraph.getProps().setUnderline(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setUnderline(
                                                                        (val.equals("off") || val.equals("0") || val.equals("false")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }

    /** strike tag. */
    private static class StrikeTag extends Handler {
        /**
         * Same on/off rule as bold, written as a Boolean to the paragraph props.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val == null)
                parser.getContainer().paragraph.getProps().setStrike(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setStrike((val.equals("off") || val.equals("0") || val.equals("false")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }

    /** style name tag. */
    private static class ParaStyleTag extends Handler {
        /**
         * Looks up w:val as a style id in the document settings and applies the found style's
         * display name to the paragraph props.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            // An id missing from the style table is logged, and the paragraph keeps its current
            // style.
            ParaStyle style = parser.document.getSettings().getStyle(val);
            if (style == null) {
                log.warn("Document uses style " + val + " that does not exist in the style table");
                return;
            }

            // Inside a style definition, the style is also applied to the last character, and the
            // method returns without setting the paragraph flag.
            if (parser.baseParaStyle != null) {
                // In style mode the display name is applied first. The style's char props then go
                // to lastChar, when one exists.
                parser.getContainer().paragraph.getProps().applyStyle(style.getDisplayName());
                if (parser.getContainer().lastChar != null)
                    parser.getContainer().lastChar.setStyle(style.getCharProps());

                if (parser.baseParaStyle == null) {
                    parser.getContainer().startChar.setStyle(style.getCharProps());
                    parser.getContainer().endChar.setStyle(style.getCharProps());
                }
                return;
            }
            parser.getContainer().paragraph.getProps().applyStyle(style.getDisplayName());
            // The paragraph flag is set only for paragraphs outside a style definition.
            parser.setParaFlag();
        }
    }

    /**
     * Opens a paragraph. On start it prepares container.paragraph and its lastChar, and on end it
     * undoes that.
     */
    private static class ParagraphTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // A fresh paragraph is created only inside a style definition or sdt content. In body
            // text the container's existing paragraph is reused.
            if (parser.baseParaStyle != null || parser.inParagraph)
                parser.getContainer().paragraph = new ElementPara();

            // Passes paraPropTags to registerImageIds before the paragraph state below is set up.
            parser.registerImageIds(paraPropTags);

            // Stays true until handleEnd, marking that this container has an open paragraph.
            parser.getContainer().paragraphOpen = true;
            // The previous lastChar is kept in tailChar and restored in handleEnd. Only one level
            // is saved, because tailChar is a single field.
            parser.getContainer().tailChar = parser.getContainer().lastChar;
            // createLastChar is called on the props of the paragraph selected just above, whether
            // that paragraph is new or reused.
            parser.getContainer().lastChar = parser.getContainer().paragraph.getProps().createLastChar();
            // Pushed here and popped in handleEnd. Every start must be matched by an end to keep
            // listWrapper balanced.
            parser.getContainer().listWrapper.push(parser.getContainer().paragraph.getProps());
        }

        /**
         * Undoes handleStart in reverse order. It first applies or stores the props, then restores
         * paragraphOpen, lastChar and listWrapper.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Inside a style definition, a table style's paragraph props are applied in preference
            // to the paragraph style's. Inside sdt content, the props are instead added to the
            // document's style list.
            if (parser.baseParaStyle != null) {
                if (parser.baseTableStyle != null)
                    parser.baseTableStyle.getParaProps().applyTo(parser.getContainer().paragraph.getProps());
                else
                    parser.baseParaStyle.getParaProps().applyTo(parser.getContainer().paragraph.getProps());
                // Cleared once its props have been applied. Because baseParaStyle is still set,
                // the next ParagraphTag in the same definition creates a fresh paragraph.
                parser.getContainer().paragraph = null;
            } else if (parser.inParagraph)
                parser.getDocument().getSettings().getStyleList().add(parser.getContainer().paragraph.getProps());

            // These three steps run in every mode and mirror the three state changes in
            // handleStart.
            parser.getContainer().paragraphOpen = false;
            parser.getContainer().lastChar = parser.getContainer().tailChar;
            parser.getContainer().listWrapper.pop();
        }
    }

    /** style name tag. */
    private static class StyleNameTag extends Handler {
        /**
         * Writes to baseParaStyle, so it works only between a StyleTag start and end. After a
         * StyleTag end, baseParaStyle is null.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            parser.baseParaStyle.setName(val);
        }
    }

    /**
     * Sets the style's outlined flag from w:val through parseOnOff. It has the same baseParaStyle
     * precondition as StyleNameTag.
     */
    private static class StyleFlagTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.baseParaStyle.setOutlined(Boolean.valueOf(parseOnOff(atts.get("w:val"))));
        }
    }

    /**
     * Stores w:val unchanged as the style's based-on name. The string is kept as read and is not
     * resolved to a style here.
     */
    private static class StyleAliasTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.baseParaStyle.setBasedOnName(atts.get("w:val"));
        }
    }

    /**
     * Stores w:val unchanged as the style's next-style name.
     */
    private static class StyleBasedOnTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.baseParaStyle.setNextStyleName(atts.get("w:val"));
        }
    }

    /**
     * Starts a style definition: it creates the style, makes it baseParaStyle and pushes its props
     * onto listWrapper. handleEnd reverses all three.
     */
    private static class StyleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {

            // Cleared at every style start, so table styles from the previous definition do not
            // carry over.
            parser.tableStyles = null;

            // styleId may be null and is passed to createStyleForHeader unchanged on both paths.
            String styleId = atts.get("w:styleId");
            String styleType = atts.get("w:type");
            if (styleType != null) {
                int type;
                // Type codes are paragraph 1, character 2, table 3, and list or numbering 4. An
                // unknown type is reported and treated as a paragraph.
                if (styleType.equals("paragraph"))
                    type = 1;
                else if (styleType.equals("character"))
                    type = 2;
                else if (styleType.equals("table"))
                    type = 3;
                else if (styleType.equals("list") || styleType.equals("numbering"))
                    type = 4;
                else {
                    Trap.report(); // UNKNOWN TYPE
                    type = 1;
                }

                // addStyle takes the newly created style and returns its display name. For
                // example, w:type="table" creates the style with type 3.
                String displayName = parser.document.getSettings().addStyle(
                                                                             ParaStyle.createStyleForHeader(parser.document, styleId, type));

                // The style is looked up by the display name that addStyle returns, not by the
                // w:styleId.
                parser.baseParaStyle = parser.document.getSettings().getStyle(displayName);

                // Read only on the typed path, so a style without w:type is never marked user
                // defined.
                String val = atts.get("w:default");
                // An empty w:default is skipped before parseOnOff is reached. Only a value that
                // parses as on marks the style as user defined.
                if (val != null && val.length() > 0 && parseOnOff(val)) // default (automatically applied) paragraph style
                    parser.baseParaStyle.setUserDefined(true);
            } else {
                // Without w:type the style is created as type 1, and its display name is then
                // overwritten with styleId.
                Trap.report(); // no w:type: the style id is used as its name
                parser.baseParaStyle = parser.document.getSettings().getStyle(parser.document.getSettings().addStyle(
                                                                             ParaStyle.createStyleForHeader(parser.document, styleId, 1)));
                parser.baseParaStyle.setDisplayName(styleId);
            }

            // Passes styleDefinitionTags to registerImageIds once baseParaStyle has been set.
            parser.registerImageIds(styleDefinitionTags);
            // The style's paragraph props go on top of listWrapper, so border tags inside the
            // definition write to the style. They are popped in handleEnd.
            parser.getContainer().listWrapper.push(parser.baseParaStyle.getParaProps());
        }

        /**
         * Besides leaving style mode, this also clears the paragraph and lastChar that
         * ParagraphTag left behind inside the definition.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Clearing baseParaStyle ends style-definition mode. ParagraphTag and ParaStyleTag
            // test it to tell a definition apart from body text.
            parser.baseParaStyle = null;
            parser.getContainer().paragraph = null;
            parser.getContainer().lastChar = null;
            parser.getContainer().listWrapper.pop();
        }
    }

    /**
     * Only passes styleDefinitionTags to registerImageIds. It has no text or end behaviour.
     */
    private static class StyleLinkTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(styleDefinitionTags);
        }
    }

    /**
     * Same as StyleLinkTag: it passes styleDefinitionTags and does nothing else.
     */
    private static class TableStyleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(styleDefinitionTags);
        }
    }

    /**
     * Brackets sdt content. The flag it sets changes how ParagraphTag handles every paragraph
     * until this tag ends.
     */
    private static class SdtContentTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // While this is set, ParagraphTag creates a new paragraph and adds its props to the
            // style list when it ends.
            parser.inParagraph = true;
            // Passes endHandlers2 to registerImageIds once the flag is set.
            parser.registerImageIds(endHandlers2);
        }

        /**
         * The flag is a plain boolean, so with nested sdt content the first inner end already sets
         * it to false.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            parser.inParagraph = false;
            parser.getContainer().lastChar = null;
            parser.getContainer().paragraph = null;
        }
    }

    /**
     * On end, gives each ParaSubList in paraSubListsById the display name of its style and locks
     * lists that the style's numbering uses.
     */
    private static class ListStyleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Passes stylesRootTags to registerImageIds on start.
            parser.registerImageIds(stylesRootTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Keys are style ids and values are ParaSubList. Each sub-list takes its style's
            // display name. A list referenced by the style's numbering is locked.
            for (Map.Entry entry : parser.paraSubListsById.entrySet()) {
                // Keys are cast to String. An id with no matching style is skipped, so its
                // sub-list keeps its current style name.
                ParaStyle style = parser.document.getSettings().getStyle((String) entry.getKey());
                if (style == null)
                    continue;
                ((ParaSubList) entry.getValue()).setStyleName(style.getDisplayName());
                if (style.getParaProps().getNumbering() != null) {
                    // The list is found by the numbering's list id. A missing list is skipped
                    // without a report.
                    ParaList paraList = parser.document.getSettings().getListById(
                                                                                  style.getParaProps().getNumbering().getListId());
                    if (paraList != null)
                        paraList.setLocked(true); // used in a list style
                }
            }
        }
    }

    /**
     * Writes to parser.paraSubList, not to the paragraph, so that field must be set when this tag
     * starts.
     */
    private static class AlignmentTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // parseAlign turns w:val into an alignment char, which is wrapped in a new
            // HorzAlignProperty.
            parser.paraSubList.alignment = new HorzAlignProperty(HorzAlignProperty.parseAlign(atts.get("w:val")));
        }
    }

    /** Handlers for starting body tags. */
    private static class BodyStartHandler extends Handler {

        /**
         * Only passes bodyTags to registerImageIds. It has no end behaviour.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(bodyTags);
        }
    }

    /**
     * assign specified font size.
     */
    private static class FontSizeHandler extends Handler {
        /**
         * Reads the tag's text, not an attribute, and sets the document-wide font size in settings
         * rather than a paragraph's.
         */
        @Override
        public void handleText(WordMLParser parser, String name, String value) {
            try {
                // The value is parsed as a float and then truncated toward zero, so "23.7" gives
                // 23 and "-1.5" gives -1. Text that is not a number is reported and leaves the
                // font size unchanged.
                int sz = (int) (float) Float.parseFloat(value);
                // A float-to-int cast clamps, so "1e10" sets 2147483647, and "NaN" parses and then
                // sets 0.
                parser.document.getSettings().setFontSize(sz);
            } catch (NumberFormatException e) {
                Trap.report();
            }
        }
    }

    /**
     * Tracks a field through begin, separate and end, keeping per-field state in currentField()
     * and using the container's listBody.
     */
    private static class FieldCharHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException, TinyException {
            String fieldType = atts.get("w:fldCharType");

            // A missing w:fldCharType throws NullPointerException here. The states run begin (2),
            // then separate (3), then end, and end accepts either 2 or 3. Any other type fails the
            // assertion.
            if (fieldType.equals("begin")) {
                // On begin, the shape and table state are applied before the container's
                // fieldState is pointed at the current field. A new instruction buffer, list body
                // and element are then created for it.
                parser.applyShape(parser.currentField());
                // applyTableState runs on the container before fieldState is pointed at the
                // current field.
                parser.applyTableState(parser.getContainer());
                parser.getContainer().fieldState = parser.currentField();
                // A new buffer is created at each begin, so instruction text starts empty for
                // every field.
                parser.currentField().instrBuffer = new StringBuffer();
                parser.getContainer().listBody = new ListBody();
                // 2 is the code that the separate and end branches check for.
                parser.currentField().state = 2;
                // A fresh ElementChar is created at each begin. The end branch passes it to
                // finishField.
                parser.currentField().element = new ElementChar();
            } else if (fieldType.equals("separate")) {
                AssertException._assert(parser.currentField().state == 2);
                // Whatever was added to the list body between begin and separate is dropped at
                // separate.
                parser.getContainer().listBody.clear();
                // State 3 records that separate was seen. End accepts either 2 or 3, so separate
                // is optional before end.
                parser.currentField().state = 3;
            } else if (fieldType.equals("end")) {
                AssertException._assert(parser.currentField().state == 2 || parser.currentField().state == 3);

                // finishField receives false together with the field's element, langProperty and
                // instruction.
                parser.finishField(false, parser.currentField().element, parser.currentField().langProperty,
                                   parser.currentField().instruction);
            } else
                AssertException._assert(false);

            // Runs for all three field types, after the state change, and passes drawingHandlers3
            // to registerImageIds.
            parser.registerImageIds(drawingHandlers3);
        }
    }

    /**
     * Writes to lastChar rather than to the paragraph props, so lastChar must be non-null when
     * this tag starts.
     */
    private static class ToggleHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // For example, w:val="true" gives new ToggleProp(true), and w:val="0" gives new
            // ToggleProp(false).
            String value = atts.get("w:val");

            // An explicit value sets on or off, with "off", "0" and "false" meaning off. With no value, the
            // shared ToggleProp.TOGGLE is used.
            if (value != null)
                parser.getContainer().lastChar.setToggle(new ToggleProp(
                                                                        !(value.equals("off") || value.equals("0") || value.equals("false"))));
            else
                parser.getContainer().lastChar.setToggle(ToggleProp.TOGGLE);
        }
    }

    /**
     * Maps a numbering id through widthMap and stores the result on parser.listIndex.
     */
    private static class NumIdHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // The id must be present in widthMap; otherwise unboxing the null result throws
            // NullPointerException. A non-numeric w:val throws NumberFormatException.
            int id = Integer.parseInt(atts.get("w:val"));

            // The id is autoboxed to Integer, so widthMap must be keyed by Integer. A key stored
            // as Long or String is not found.
            Integer idInteger = ((Integer) parser.widthMap.get(id));

            // For example, w:val="5" with widthMap mapping 5 to 2 calls setIndex(2).
            parser.listIndex.setIndex(idInteger.intValue());
        }
    }

    /**
     * Handles only text. Its start and end do nothing.
     */
    private static class AppendPrefixHandler extends Handler {

        @Override
        public void handleText(WordMLParser parser, String name, String value) {
            // Text from repeated tags is appended in order onto the settings text.
            parser.document.getSettings().setText(parser.document.getSettings().getText() + value);
        }
    }

    /**
     * Reads a header definition. It resets state, picks a slot from w:type, and makes a new
     * PageHeader the target for content until the end tag.
     */
    private static class DefaultHeaderHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Page, column and section state and the reference ids are all reset before the header
            // body is read. This keeps values from an earlier header from carrying into this one.
            parser.resetPageState();

            parser.resetColumnState();

            parser.resetSectionState();

            // The reference ids are emptied together with the three state resets above.
            parser.referenceIds.clear();

            String headerType = atts.get("w:type");

            // Type "first" always maps to 1, even when odd/even headers are off. With odd/even
            // headers off, every other type maps to 0. With them on, "even" maps to 3, "odd" to 2
            // and anything else to 0. A missing w:type throws NullPointerException.
            if (headerType.equals("first"))
                parser.getContainer().listLevel = 1;
            else if (!parser.getDocument().getSettings().hasOddEvenHeaders())
                parser.getContainer().listLevel = 0;
            else if (headerType.equals("even"))
                parser.getContainer().listLevel = 3;
            else if (headerType.equals("odd"))
                parser.getContainer().listLevel = 2;
            else
                parser.getContainer().listLevel = 0;

            // The header is created with no section. Its body becomes the container's list body,
            // so content read until this tag ends goes into the header.
            parser.getContainer().pageHeader = new PageHeader((ElementSection) null);
            parser.getContainer().listBody = parser.getContainer().pageHeader.getBody();
            // handleStart always sets kind to 1, at the same time the header body becomes the list
            // body.
            parser.getContainer().kind = 1;

            // Passes cellBlockTags to registerImageIds last, after the header is in place.
            parser.registerImageIds(cellBlockTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // The header is added under the level chosen in handleStart. Header, columns and
            // section are then finished, in that order.
            parser.section.addHeader(parser.getContainer().listLevel, parser.getContainer().pageHeader);
            // finishHeader runs only after addHeader, so the header is already stored under its
            // level when finishing starts.
            parser.finishHeader();
            parser.finishColumns();
            parser.finishSection();
        }
    }

    /**
     * Adds one tab stop to tabList, built from w:pos, w:val and w:leader. For example, w:pos="720"
     * with neither of the others gives TabAttributes(720, 'l', ' ').
     */
    private static class TabTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String typeValue = atts.get("w:val");
            // Alignment defaults to 'l' and the leader to a space when the attribute is absent. A
            // missing w:pos makes Integer.parseInt throw NumberFormatException.
            char type = typeValue != null ? TabAttributes.parseAlignment(typeValue) : 'l';

            String leadingCharValue = atts.get("w:leader");
            char leadingChar = leadingCharValue != null ? TabAttributes.parseLeader(leadingCharValue) : ' ';

            int tabPos = Integer.parseInt(atts.get("w:pos"));

            // tabList is created by TabsTag. A tab read before any tabs group has started would
            // find it null.
            parser.tabList.add(new TabAttributes(tabPos, type, leadingChar));
        }
    }

    /**
     * collects the tab stops and sets them on the paragraph when the tag ends.
     */
    private static class TabsTag extends Handler {

        /**
         * Brackets a group of tabs. Its start prepares tabList, TabTag fills it, and its end hands
         * the list to the paragraph.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Passes listHandlers to registerImageIds before the list is prepared.
            parser.registerImageIds(listHandlers);
            // The list is reused across tabs groups and emptied at the start of each one.
            if (parser.tabList == null)
                parser.tabList = new ArrayList<>();
            else
                parser.tabList.clear();
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            // The base handleEnd does nothing, so only the two steps below have an effect.
            super.handleEnd(parser, name);
            // The same list object is passed to setTabs and is then cleared on the next line.
            parser.getContainer().paragraph.getProps().setTabs(parser.tabList);
            parser.tabList.clear();
        }
    }

    /**
     * Sets the paragraph background, parsed from the tag's attributes by parseBackground.
     */
    private static class FontTag extends WordMLParser.Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Only the first background is kept. Later tags are ignored once one is set.
            if (parser.getContainer().paragraph.getProps().getBackground() != null)
                return;

            parser.getContainer().paragraph.getProps().setBackground(parser.parseBackground(atts));
        }

    }

    /** inside vertical border tag. */
    private static class InsideVBorderTag extends Handler {

        /**
         * Records the inside-vertical side, which setBorders receives sixth.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.insideVBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            // The target is the props that ParagraphTag or StyleTag pushed onto listWrapper, so
            // the borders go to a paragraph or to a style definition.
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            // Every side tag pushes all seven current sides when it ends. A group is therefore
            // applied again after each side, and the last push holds all of them.
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /** inside horizontal border tag. */
    private static class InsideHBorderTag extends Handler {

        /**
         * Records the inside-horizontal side, which setBorders receives fifth.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.insideHBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /** bar border tag. */
    private static class BarBorderTag extends Handler {

        /**
         * Records the bar side, which setBorders receives seventh.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.barBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /** BOTTOM border tag. */
    private static class BottomBorderTag extends Handler {

        /**
         * Records the bottom side, which setBorders receives third.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.bottomBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /** RIGHT border tag. */
    private static class HorizontalBorderHandler extends Handler {

        /**
         * Records its side in rightBorder, which setBorders receives fourth.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.rightBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /** TOP border tag. */
    private static class BorderTopHandler extends Handler {

        /**
         * Records the top side, which setBorders receives first.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.topBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /** LEFT border tag. */
    private static class LeftBorderTag extends Handler {

        /**
         * Records its side in the border field, which setBorders receives second.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.border = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /** borders tag: clears the borders before reading them. */
    private static class BordersResetTag extends Handler {

        /**
         * Clears the sides on start, lets the side tags fill them, and pushes the final set once
         * more on end.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Passes borderTags to registerImageIds before the sides are cleared.
            parser.registerImageIds(borderTags);
            // All seven sides are cleared at the start of each borders group. A side the group
            // does not mention therefore stays null instead of keeping its value from an earlier
            // group.
            parser.barBorder = parser.insideVBorder = parser.insideHBorder = parser.rightBorder = parser.bottomBorder = parser.border = parser.topBorder = null;
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            // The object on top of listWrapper must implement IBorderProps, or the cast throws
            // ClassCastException.
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            // Runs after each side tag's own push. An empty group therefore sets all seven sides
            // to null.
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }

    /**
     * keep pointer to list index.
     */
    private static class ListIndexTag extends Handler {

        /**
         * Maps w:val through heightMap to a list index on the paragraph props.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // A non-numeric w:val throws NumberFormatException. For example, w:val="3" with
            // heightMap mapping 3 to 7 sets new ListIndexProperty(7).
            int val = Integer.parseInt(atts.get("w:val"));
            // A value of 0 sets an explicit no-list index. Ids not found in heightMap are ignored
            // and leave the paragraph's list index unchanged.
            if (val == 0) {
                parser.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty(true));
                return;
            }
            Integer intVal = ((Integer) parser.heightMap.get(val));
            if (intVal != null)
                parser.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty((intVal.intValue())));
        }
    }

    /** Outline Level Tag. */
    private static class OutlineLevelTag extends Handler {

        /**
         * Like the other paragraph-property tags, it requires container.paragraph to be non-null.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // w:val must be an integer, or Integer.parseInt throws NumberFormatException.
            parser.getContainer().paragraph.getProps().setOutlineLevel(Integer.valueOf(Integer.parseInt(atts.get("w:val"))));
        }
    }

    /** paragraph spacing: before, after, line and line rule. */
    private static class SpacingTag extends Handler {

        /**
         * Builds one SpacingProperty from up to four attributes and passes it to setSpacing.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // All four start as null, so an absent attribute reaches SpacingProperty as null.
            Integer before = null;
            Integer after = null;
            Integer line = null;
            Integer lineRule = null;

            // Values must be integers, or Integer.valueOf throws NumberFormatException. An absent
            // attribute stays null.
            String val = atts.get("w:before");
            if (val != null)
                before = Integer.valueOf(val);
            val = atts.get("w:after");
            if (val != null)
                after = Integer.valueOf(val);
            val = atts.get("w:line");
            // The line rule is read only when w:line is present. "w:line-rule" is checked before
            // "w:lineRule". Exact gives -1, at-least gives 1, and any other value gives 0. For
            // example, w:line="240" with w:lineRule="auto" gives line 240 and rule 0.
            if (val != null) {
                line = Integer.valueOf(val);
                // When both spellings are present, only w:line-rule is read. This branch compares
                // with "at-least", so w:line-rule="atLeast" gives rule 0.
                val = atts.get("w:line-rule");
                if (val != null)
                    lineRule = val.equals("exact") ? -1 : (val.equals("at-least") ? 1 : 0);
                else {
                    val = atts.get("w:lineRule");
                    if (val != null)
                        lineRule = val.equals("exact") ? -1 : (val.equals("atLeast") ? 1 : 0);
                }
            }

            // Spacing is set even when every part is null.
            parser.getContainer().paragraph.getProps().setSpacing(
                                                                  new SpacingProperty(before, line, lineRule, after));
        }
    }

    /**
     * Sets the generic boolean property from w:val through parseOnOff.
     */
    private static class BoolPropTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.getContainer().paragraph.getProps().setBoolProp(Boolean.valueOf(parseOnOff(atts.get("w:val"))));
        }
    }

    /** right-to-left flag; also aligns the paragraph right or left. */
    private static class AlignTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Both the right-to-left flag and the alignment are always set: on gives 'r' and off
            // gives 'l'.
            boolean isRightAlign = parseOnOff(atts.get("w:val"));

            parser.getContainer().paragraph.getProps().setRightToLeft(Boolean.valueOf(isRightAlign));
            parser.getContainer().paragraph.getProps().setHorzAlign(
                                                                    new HorzAlignProperty(isRightAlign ? 'r' : 'l'));
        }
    }

    /**
     * Sets caps from w:val through parseOnOff and writes it to the paragraph props.
     */
    private static class CapsTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.getContainer().paragraph.getProps().setCaps(Boolean.valueOf(parseOnOff(atts.get("w:val"))));
        }
    }

    /**
     * Maps w:val to a vertical-alignment code and sets it on the paragraph props.
     */
    private static class VertAlignTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Assigned only for a known value. Every other path returns before align would be
            // read.
            int align;
            String val = atts.get("w:val");
            if (val == null)
                return;

            // Codes are auto 0, baseline 1, bottom 2, center 3 and top 4. A missing or unknown
            // value returns early and leaves vertical alignment unchanged.
            if (val.equals("auto"))
                align = 0;
            else if (val.equals("baseline"))
                align = 1;
            else if (val.equals("bottom"))
                align = 2;
            else if (val.equals("center"))
                align = 3;
            else if (val.equals("top"))
                align = 4;
            else
                return;
            parser.getContainer().paragraph.getProps().setVertAlign(Integer.valueOf(align));
        }
    }
}
