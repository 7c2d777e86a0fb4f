/*
 * Builds the in-memory document model from WordML XML by giving each element to a small Handler
 * subclass, taken from static tables that map element names to handlers. Every handler receives
 * the parser and reads or writes its shared state: the current container (body, open paragraph,
 * run properties), paragraph state, field parse state, and the document header that settings
 * handlers fill. A handler that opens a nested context calls pushState with another table in
 * handleStart, and many undo container, paragraph-state or table changes in handleEnd. Start and
 * end callbacks must therefore pair up, or later elements are read in the wrong context.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.NamedValue;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.Relationship;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetNames;

/**
 * Turn a WordML file into a document objects.
 */
public class WordMLParser extends OpenXmlFormat {

    /**
     * Handler tables for separate parsing contexts; pushState switches to one of them, as
     * SdtBlockHandler does with sdtHandlers when a block content control starts.
     */
    private static Map<String, Handler> rootHandlers;
    private static Map<String, Handler> settingsHandlers;
    private static Map<String, Handler> sdtHandlers;
    private static Map<String, Handler> stylesHandlers;
    private static Map<String, Handler> numberingHandlers;
    private static Map<String, Handler> runHandlers;
    private static Map<String, Handler> tableHandlers;
    private static Map<String, Handler> headerFooterHandlers;
    /**
     * Model being filled; settings, footnote and background handlers write into its header.
     */
    protected Document document;
    /**
     * While true, ParagraphEndHandler marks every paragraph it closes as being in a section.
     */
    private boolean sectionOpen;
    /**
     * When non-null at the end of a content control, the control is built as
     * ElementContentControlTag carrying this tag; it is reset to null after every control.
     */
    private BaseTag currentTag;
    /**
     * Stack with one slot per open content control: SdtBlockHandler pushes null at the start and
     * removes the top slot at the end, passing it to the control it builds.
     */
    private List<String> entryNames = new ArrayList<>();
    /**
     * Parallel to entryNames and pushed and popped at the same points, so both lists always have
     * the same depth.
     */
    private List<String> pendingNames = new ArrayList<>();
    /**
     * Bit 1 decides whether CustomDataHandler records WR_DATA values; WR_TAGS values are stored
     * whatever it holds.
     */
    protected int options;
    Border border;

    /**
     * Reads the text content of an element into the field parse state, where FieldCharHandler
     * passes it to appendRun when the field ends.
     */
    private static class ContentStreamHandler extends Handler {
        /**
         * Moves the reader past the start tag, so that handleEnd can read the element's text.
         */
        @Override
        void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException,
                WordMLException {
            try {
                parser.xmlReader.advance();
            } catch (IOException e) {
                // An I/O failure is rethrown as WordMLException with code 2 plus the part name and
                // error position, the same form used by every read in this class.
                throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        /**
         * Stores the element's text as instrText, replacing any earlier value.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                parser.getParseState().instrText = parser.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }

    /**
     * Follows a field through begin, separate and end, recording progress in the parse state's
     * stage: 2 after begin, 3 after separate.
     */
    private static class FieldCharHandler extends Handler {

        /**
         * Any fldCharType other than begin, separate or end fails the assertion; all three
         * accepted types end by pushing fieldCharHandlers.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws WordMLException, TinyException {
            String type = attributes.get("w:fldCharType");
            if (type.equals("begin")) {
                parser.applyState(parser.getParseState());
                parser.applyTableState(parser.getContainer());
                // A non-null fieldState makes ParagraphEndHandler keep its property stack and
                // container, so a field's content stays collected across paragraph ends.
                parser.getContainer().fieldState = parser.getParseState();
                // Begin starts with a fresh text buffer, an empty body and empty character
                // properties, so nothing from an earlier field carries over.
                parser.getParseState().buffer = new StringBuffer();
                parser.getContainer().body = new ListBody();
                parser.getParseState().stage = 2;
                parser.getParseState().charProps = new ElementChar();
            } else if (type.equals("separate")) {
                // Separate is valid only directly after begin; clearing the body drops what was
                // collected since begin, so collection restarts from empty.
                AssertException._assert(parser.getParseState().stage == 2);
                parser.getContainer().body.clear();
                parser.getParseState().stage = 3;
            } else if (type.equals("end")) {
                // End is accepted after begin or separate, and emits one run built from the stored
                // character properties, field code and instruction text.
                AssertException._assert(parser.getParseState().stage == 2 || parser.getParseState().stage == 3);
                parser.appendRun(false, parser.getParseState().charProps, parser.getParseState().fieldCode, parser.getParseState().instrText);
            } else
                AssertException._assert(false);

            parser.pushState(fieldCharHandlers);

        }
    }

    /**
     * Attaches an embedded object's relationship id to the current shape's OLE object and loads
     * the part it points to; a missing or empty r:id skips both steps, but ProgID is always set,
     * even when it is null.
     */
    private static class OleObjectHandler extends Handler {
        @Override
        void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException, WordMLException {
            String id = attributes.get("r:id");
            if (id != null && id.length() > 0) {
                parser.getShapeState().oleObject.addRelId(id);
                parser.loadPart(id);
            }
            String progId = attributes.get("ProgID");
            parser.getShapeState().oleObject.setProgId(progId);
        }
    }

    /**
     * Toggle rule: with no w:val caps is on; "off", "false" and "0" turn it off; any other value,
     * such as "true" or "1", turns it on.
     */
    private static class CapsHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val != null)
                parser.getContainer().runProps.setCaps(new ToggleProp(!val.equals("off") && !val.equals("false") && !val.equals("0")));
            else
                parser.getContainer().runProps.setCaps(ToggleProp.ON);
        }
    }

    /**
     * Same toggle rule as CapsHandler, applied to emboss.
     */
    private static class EmbossHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val != null)
                parser.getContainer().runProps.setEmboss(new ToggleProp(!val.equals("off") && !val.equals("false") && !val.equals("0")));
            else
                parser.getContainer().runProps.setEmboss(ToggleProp.ON);
        }
    }

    /**
     * Uses w:val as a key into widthMap and stores the mapped width, not the raw value, as the
     * list index; if widthMap maps 2 to 720, w:val="2" sets the index to 720.
     */
    private static class ListIndexHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            int val = Integer.parseInt(attributes.get("w:val"));
            Integer width = (Integer) parser.widthMap.get(val);
            parser.listIndex.setIndex(width.intValue());
        }
    }

    /**
     * Collects a content control's children into a fresh body, then builds the control and
     * attaches it where it was found: inside a paragraph, inside a table row, or at block level.
     */
    private static class SdtBlockHandler extends Handler {

        /**
         * Position records the context at the start: 1 when a paragraph is open, 3 when a table is
         * open, else 2; handleEnd uses it after the container has been popped, when that context
         * is no longer visible.
         */
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws WordMLException {
            parser.pushState(sdtHandlers);
            parser.entryNames.add(null);
            parser.pendingNames.add(null);
            parser.applyParaState(parser.getParaState());
            parser.applyTableState(parser.getContainer());
            parser.getContainer().body = new ListBody();
            if (parser.getContainer().paragraph != null)
                parser.getParaState().position = 1;
            else if (parser.getContainer().table != null)
                parser.getParaState().position = 3;
            else
                parser.getParaState().position = 2;
            parser.getContainer().bodyType = 3;
        }

        /**
         * Builds the control from the collected body, pops the container and paragraph state
         * pushed by the start, then places the control into the enclosing body or row.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            int pos = parser.getParaState().position;
            // Area is 2 for a control inside a paragraph and 3 for row or block-level controls.
            int area = pos == 1 ? 2 : 3;
            ElementContentControlBase elem;
            // Both branches remove exactly one slot from entryNames and pendingNames, matching the
            // single push in handleStart.
            if (parser.currentTag != null) {
                ElementContentControlTag tagElem = new ElementContentControlTag(area, (String) parser.entryNames.remove(parser.entryNames.size() - 1),
                        (String) parser.pendingNames.remove(parser.pendingNames.size() - 1));
                tagElem.setTag(parser.currentTag);
                elem = tagElem;
            } else
                elem = ElementContentControl.create(area, parser.getParaState().properties,
                        (String) parser.entryNames.remove(parser.entryNames.size() - 1),
                        (String) parser.pendingNames.remove(parser.pendingNames.size() - 1), parser.getContainer().body);

            // Row and first run are read before popContainer, because afterwards getContainer
            // returns the enclosing container.
            ElementRow row = pos == 3 ? parser.getContainer().row : null;
            ElementChar firstRun = parser.getContainer().runProps;
            parser.popContainer();
            parser.popParaState();
            ListBody body = parser.getContainer().body;
            // The last paragraph of the enclosing body, if any, decides below whether a row
            // control is wrapped in a paragraph.
            ElementPara pErr = null;
            if (body != null && body.size() > 0 && body.last() instanceof ElementPara)
                pErr = (ElementPara) body.last();

            switch (pos) {
                case 2:
                    body.append(elem);
                    break;
                case 3: //row
                    if (row == null)
                        Diagnostics.trap();
                    else {
                        // With no preceding paragraph the control goes straight into the row;
                        // otherwise it is wrapped in a copy of that paragraph holding a copy of
                        // its first run, which must be an ElementChar for the cast to work.
                        if (pErr == null)
                            row.getContent().appendElement(elem);
                        else {
                            ElementPara pP = pErr.copy(1, 0);
                            pP.getBody().append(new ElementChar((ElementChar) pErr.getBody().first()));
                            pP.getBody().append(elem);
                            row.getContent().appendElement(pP);
                        }
                    }
                    break;
                default:
                    // Inside a paragraph, a trailing run of the enclosing body is replaced by a
                    // copy of the control's first run properties, so the run before the control
                    // carries them.
                    if (body.size() > 0 && body.last() != null &&
                            body.last() instanceof ElementChar && firstRun != null)
                        body.removeLast();
                    if (firstRun != null)
                        body.append(firstRun.copy(1, 0));
                    // unwrap a single paragraph nested inside the control
                    if (elem instanceof IElementBody) {
                        ListBody bodyPlus = ((IElementBody) elem).getBody();
                        // For example a control body holding [P[r1, r2]] ends up holding [r1, r2].
                        if (bodyPlus.size() == 1 && bodyPlus.first() instanceof ElementPara) {
                            bodyPlus.addAll(((ElementPara) bodyPlus.removeFirst()).getBody());
                        }
                    }
                    body.append(elem);
            }

            // Cleared so the next content control is not built as a tagged one.
            parser.currentTag = null;
            // Balances the pushState of sdtHandlers in handleStart.
            parser.popState();
        }
    }

    /**
     * Opens a paragraph context at the start and closes it at the end; the container's paragraph
     * must already be set when handleStart runs, since its properties are pushed.
     */
    private static class ParagraphEndHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            // Pending paragraph content is flushed before runSeen is reset, so it is not counted
            // toward the new paragraph.
            parser.flushPendingParagraph();
            parser.getContainer().runSeen = false;
            parser.pushState(paragraphHandlers);
            parser.getContainer().propertyStack.push(parser.getContainer().paragraph.getProperties());
        }

        /**
         * Closing order: empty-paragraph handling, section flag, paragraph-mark formatting, then
         * popping, since later steps read the paragraph the earlier ones may change.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) {
            if (!parser.getContainer().paragraph.hasContent())
                parser.closeEmptyParagraph();
            if (parser.sectionOpen && parser.getContainer().paragraph != null)
                parser.getContainer().paragraph.setInSection(true);
            // When no run was seen and the body starts with a character element, the paragraph
            // mark properties are applied to that element.
            if (!parser.getContainer().runSeen && parser.getContainer().body.size() >= 1 && parser.getContainer().body.first() instanceof ElementChar)
                ((ElementChar) parser.getContainer().body.first()).applyParagraphMark(parser.getContainer().paragraph.getProperties().getMarkProperties());
            // While a field is open the property stack and container are left pushed; otherwise
            // they are popped here, matching the push in handleStart.
            if (parser.getContainer().fieldState == null) {
                parser.getContainer().propertyStack.pop();
                parser.popContainer();
            }
            parser.popState();
            // After a pop these resets apply to the enclosing container, so the next paragraph
            // there starts with no paragraph and no run properties.
            parser.getContainer().paragraph = null;
            parser.getContainer().defaultRunProps = parser.getContainer().styleRunProps = parser.getContainer().runProps = null;
        }
    }

    /**
     * Enters the body context; when depth2 is 7 the current section is finished first.
     */
    private static class BodyHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            if (parser.depth2 == 7)
                parser.finishSection();
            parser.pushState(bodyHandlers);
        }

        /**
         * On leaving, the header's color mapping collected by PropertyAttributeHandler is applied.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) {
            parser.applyState(parser.document.getHeader().getColorMapping());
        }
    }

    /**
     * Sets the document background from a plain color and optional theme color, tint and shade;
     * tint and shade are parsed only when present, otherwise left null.
     */
    private static class BackgroundHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:color");
            String theme = attributes.get("w:themeColor");
            String tint = attributes.get("w:themeTint");
            String shade = attributes.get("w:themeShade");
            parser.getDocument().getHeader().background = new Background(null, new ColorProperty(val, theme,
                    tint == null ? null : ColorProperty.parseTint(tint), shade == null ? null : ColorProperty.parseShade(shade)), null, null, null);
        }
    }

    /**
     * Parses a footnote into its own body: state is saved and fresh paragraph state and container
     * are pushed, so the main text's state is untouched while the footnote is read.
     */
    private static class FootnoteHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.saveState();
            parser.pushNewParaState();
            parser.pushNewContainer();
            parser.pendingElements.clear();
            // w:id must be an integer; the footnote is added to the header before its content is
            // parsed, and the container's body is its body, so paragraphs land in it directly.
            ElementFootnote fn = new ElementFootnote(Integer.parseInt(attributes.get("w:id")));
            fn.setType(attributes.get("w:type"));
            parser.document.getHeader().addFootnote(fn);
            parser.getContainer().body = fn.getBody();
            parser.getContainer().bodyType = 4;
            parser.pushState(footnoteHandlers);
        }

        /**
         * Undoes handleStart's steps: restores saved state, then pops paragraph state and
         * container.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            parser.restoreState();
            parser.popParaState();
            parser.popContainer();
        }
    }

    /**
     * Handlers from here to RunIdHandler fill fields of currentNumbering, which must be set before
     * their elements appear.
     */
    private static class StyleNameHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.currentNumbering.setName(attributes.get("w:val"));
        }
    }

    private static class FontSizeHandler2 extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            Diagnostics.trap();
            // Size is taken from w:val as an integer.
            parser.currentNumbering.getSize().setValue(Integer.parseInt(attributes.get("w:val")));
        }
    }

    private static class StyleIdHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.currentNumbering.setStyleId(attributes.get("w:val"));
        }
    }

    private static class CharStyleHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.currentNumbering.format = new NumberingFormat(attributes.get("w:val"));
        }
    }

    /**
     * A missing or empty w:id gives id 0; otherwise it must parse as an integer.
     */
    private static class RunIdHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String id = attributes.get("w:id");
            if (id == null || id.length() == 0) {
                Diagnostics.trap();
                parser.currentNumbering.setId(0);
            } else
                parser.currentNumbering.setId(Integer.parseInt(id));
        }
    }

    /**
     * Pushes the section handler table except when depth2 is 7, the same case in which BodyHandler
     * finishes a section.
     */
    private static class SectionBreakHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            if (parser.depth2 != 7)
                parser.pushState(sectionHandlers);
        }
    }

    /**
     * Acts only on a setting named compatibilityMode, ignoring case, that has a w:val; the value
     * must parse as an integer.
     */
    private static class CompatibilityModeHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String setting = attributes.get("w:name");
            String val = attributes.get("w:val");
            if (setting != null && setting.toLowerCase().equals("compatibilitymode") && val != null) {
                parser.document.getHeader().getCompatibilityMode().setValue(Integer.parseInt(val));
            }
        }
    }

    /**
     * No w:val means true; only "off" gives false, so "false" or "0" yield true here, unlike the
     * toggle handlers.
     */
    private static class SettingTrueHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null)
                parser.document.getHeader().getEnabledFlag().setValue(true);
            else
                parser.document.getHeader().getEnabledFlag().setValue(!val.equals("off"));
        }
    }

    /**
     * Inverted reading: with no w:val the flag is false, "off" makes it true, and any other value
     * makes it false.
     */
    private static class SettingInvertedHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null)
                parser.document.getHeader().getDisabledFlag().setValue(false);
            else
                parser.document.getHeader().getDisabledFlag().setValue(val.equals("off"));
        }
    }

    /**
     * Stores indexed custom values whose names start with WR_TAGS or WR_DATA; other names are
     * ignored.
     */
    private static class CustomDataHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String nameVal = attributes.get("w:name");
            if (nameVal.startsWith("WR_TAGS")) {
                String val = attributes.get("w:val");
                // The index is the text after the seven-character prefix: WR_TAGS3 pads tagValues
                // with empty strings up to index 3 and sets that slot.
                int index = Integer.parseInt(nameVal.substring(7));
                while (index >= parser.tagValues.size())
                    parser.tagValues.add("");
                parser.tagValues.set(index, val);
                return;
            }

            if (!nameVal.startsWith("WR_DATA"))
                return;
            // WR_DATA values are kept only when bit 1 of options is set and the value is
            // non-empty.
            if ((parser.options & 1) == 0)
                return;
            String val = attributes.get("w:val");
            if (val.length() == 0)
                return;
            // The bare name appends; a suffixed name such as WR_DATA2 pads dataValues and sets
            // slot 2, overwriting any earlier value there.
            if (nameVal.equals("WR_DATA")) {
                parser.dataValues.add(val);
                return;
            }
            int index = Integer.parseInt(nameVal.substring(7));
            while (index >= parser.dataValues.size())
                parser.dataValues.add("");
            parser.dataValues.set(index, val);
        }
    }

    /**
     * Copies every attribute into the header's color mapping, renaming both key and value into the
     * a: prefix, so w:bg1="light1" is stored as a:bg1 mapped to a:light1.
     */
    private static class PropertyAttributeHandler extends Handler {

        @Override
        void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            for (int i = 0; i < attributes.size(); i++) {
                String key = toPrefixedName(attributes.getKeyAt(i));
                String val = toPrefixedName(attributes.getValueAt(i));
                parser.document.getHeader().getColorMapping().put(key, val);
            }
        }

        /**
         * Drops everything up to and including the first colon, then prefixes a:; a name without a
         * colon just gains the prefix.
         */
        private static String toPrefixedName(String name) {
            int i = name.indexOf(':');
            if (i != -1)
                name = name.substring(i + 1);

            return "a:" + name;
        }
    }

    /**
     * Only switches to the start-element handler table; the next handler does not undo it.
     */
    private static class ElementStartHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.pushState(startElementHandlers);
        }
    }

    private static class ElementEndHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.pushState(endElementHandlers);
        }
    }

    /**
     * Missing w:val means true; otherwise the result of parseOnOff is stored.
     */
    private static class BooleanSettingJHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getPrimaryFlag().setValue(val == null || parseOnOff(val));
        }
    }

    /**
     * w:val must be present and an integer, or Integer.parseInt throws NumberFormatException; the
     * same holds in IntSettingKHandler and IndentHandler.
     */
    private static class IntSettingLHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getPrimaryCount().setValue(Integer.parseInt(val));
        }
    }

    private static class IntSettingKHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getSecondaryCount().setValue(Integer.parseInt(val));
        }
    }

    private static class BooleanSettingIHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getSecondaryFlag().setValue(val == null || parseOnOff(val));
        }
    }

    /**
     * BooleanSettingC, D and U handlers all read a missing w:val as true and otherwise use
     * parseOnOff.
     */
    private static class BooleanSettingCHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null)
                parser.document.getHeader().setFirstOption(true);
            else
                parser.document.getHeader().setFirstOption(parseOnOff(val));
        }
    }

    /**
     * Same two-step read as ContentStreamHandler, but the text goes into the header's text value.
     */
    private static class ReadTextSettingHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws WordMLException {
            try {
                parser.xmlReader.advance();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                parser.document.getHeader().getTextValue().setValue(parser.xmlReader.readText());
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }

    private static class IndentHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            int indent = Integer.parseInt(attributes.get("w:val"));
            parser.document.getHeader().setIndent(indent);
        }
    }

    /**
     * The element's presence alone sets the marker flag; its attributes are ignored.
     */
    private static class FlagSettingHHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.document.getHeader().setMarkerFlag(true);
        }
    }

    private static class BooleanSettingDHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            if (val1 != null)
                parser.document.getHeader().setSecondOption(parseOnOff(val1));
            else
                parser.document.getHeader().setSecondOption(true);
        }
    }

    private static class BooleanSettingUHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            if (val1 != null)
                parser.document.getHeader().getOptionalFlag().setValue(parseOnOff(val1));
            else
                parser.document.getHeader().getOptionalFlag().setValue(true);
        }
    }

    /**
     * Sets the attached template from a non-empty w:val; failing that, resolves r:id through the
     * main part's relationships and uses the target only when it is external, so an internal or
     * unknown relationship leaves the value unchanged.
     */
    private static class DocTitleTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String titleStr = attributes.get("w:val");
            if (titleStr != null && titleStr.length() > 0)
                parser.document.getHeader().getAttachedTemplate().setValue(titleStr);
            else {
                String id = attributes.get("r:id");
                if (id == null || id.length() == 0)
                    return;
                String relFilename = OpenXmlFormat.getRelsPartName(parser.packageFile.getMainPartName());
                Relationship titleRel = parser.packageFile.getRelationships(relFilename).getRelationship(id);
                if (titleRel != null && titleRel.isExternal())
                    parser.document.getHeader().getAttachedTemplate().setValue(titleRel.getTarget());
            }
        }
    }

    /**
     * Pushes the encoding handler table; on end, the collected data is decoded, and an unsupported
     * charset is rethrown as TinyException.
     */
    private static class EncodingHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.pushState(encodingHandlers);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                parser.decodeData();
            } catch (UnsupportedEncodingException e) {
                throw new TinyException(e);
            }
        }
    }

    /**
     * Builds the run's language from up to three locales, each null when its attribute is missing;
     * w:fareast is preferred and w:eastAsia is read only when it is absent.
     */
    private static class LangHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            Locale locVal = val == null ? null : CharsetNames.toLocale(val);
            String bidi = attributes.get("w:bidi");
            Locale locBidi = bidi == null ? null : CharsetNames.toLocale(bidi);
            String fareast = attributes.get("w:fareast");
            if (fareast == null)
                fareast = attributes.get("w:eastAsia");
            Locale locFareast = fareast == null ? null : CharsetNames.toLocale(fareast);
            parser.getContainer().runProps.setLang(new LangProperty(locVal, locBidi, locFareast));
        }
    }

    /**
     * Sets hidden with parseOnOff, or true when w:val is missing.
     */
    private static class RunFlagAHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            Diagnostics.verify(val1 != null);
            if (val1 != null)
                parser.getContainer().runProps.hidden = parseOnOff(val1);
            else
                parser.getContainer().runProps.hidden = true;
        }
    }

    /**
     * Same toggle rule as CapsHandler, stored as a plain boolean in noProof.
     */
    private static class RunFlagGHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            if (val1 != null)
                parser.getContainer().runProps.noProof = !(val1.equals("off") || val1.equals("false") || val1.equals("0"));
            else
                parser.getContainer().runProps.noProof = true;
        }
    }

    /**
     * Missing or "baseline" gives 0, "superscript" 1 and "subscript" 2; any other value leaves the
     * vertical alignment unchanged.
     */
    private static class VerticalAlignHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null || val.equals("baseline"))
                parser.getContainer().runProps.setVertAlign(Integer.valueOf(0));
            else if (val.equals("superscript"))
                parser.getContainer().runProps.setVertAlign(Integer.valueOf(1));
            else if (val.equals("subscript"))
                parser.getContainer().runProps.setVertAlign(Integer.valueOf(2));
        }
    }

    /**
     * Shading is built from the element's attributes by parseBackground.
     */
    private static class RunPropertyHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.getContainer().runProps.setShading(parser.parseBackground(attributes));
        }
    }

    /**
     * With no w:val the underline becomes UnderlineProperty(0); with a w:val the color is attached
     * only when w:color is non-empty, using optional theme, tint and shade as in
     * BackgroundHandler.
     */
    private static class UnderlineHandler2 extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null) {
                parser.getContainer().runProps.setUnderline(new UnderlineProperty(0));
                return;
            }
            String color = attributes.get("w:color");
            if (color == null || color.length() == 0)
                parser.getContainer().runProps.setUnderline(new UnderlineProperty(val, null));
            else {
                String theme = attributes.get("w:themeColor");
                String tint = attributes.get("w:themeTint");
                String shade = attributes.get("w:themeShade");
                ColorProperty cprop = new ColorProperty(color, theme, tint == null ? null : ColorProperty.parseTint(tint),
                        shade == null ? null : ColorProperty.parseShade(shade));
                parser.getContainer().runProps.setUnderline(new UnderlineProperty(val, cprop));
            }
        }
    }

    /**
     * Kerning is set only from a non-empty w:val; otherwise the earlier value is kept.
     */
    private static class RunIntHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException {
            String sVal = attributes.get("w:val");
            if (sVal != null && sVal.length() > 0)
                parser.getContainer().runProps.setKerning(Integer.valueOf(Integer.parseInt(sVal)));
        }
    }

    /**
     * Same rule as RunIntHandler, applied to the run size.
     */
    private static class RunSizeHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException {
            String sVal = attributes.get("w:val");
            if (sVal != null && sVal.length() > 0)
                parser.getContainer().runProps.setSize(Integer.valueOf(Integer.parseInt(sVal)));
        }
    }

    /**
     * Records a named value from w:id and w:val, with a missing w:val giving 0.
     */
    private static class TextRangeHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException {
            Diagnostics.trap();
            String id = attributes.get("w:id");
            String val = attributes.get("w:val");
            parser.getContainer().runProps.textRange = new NamedValue(id, val == null ? 0 : Integer.parseInt(val));
        }
    }
}
