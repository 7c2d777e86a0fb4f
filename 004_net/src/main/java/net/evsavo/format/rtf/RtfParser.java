package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.evsavo.document.DocumentRoot;
import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.ListLevel;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Style;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;
import java.util.LinkedList;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.env.DebugTrap;
import net.evsavo.util.LocaleUtils;

/**
 * This is the main class for rtf files.
 *
 *
 * The grammar for RTF uses a syntax similar to set theory where a group is a set of objects.
 * The typical definition for a group-level construct is, therefore, "group is in the
 * rtf group set if the first element in the group is a control symbol that starts with the 'rtf' control word"
 *
 * Therefore, the tokens that can compose a Group include: cntrl, text, and group.
 *
 */
public class RtfParser implements TemplateLoader {

    /**
     * Map of the Rtf controls.
     */
    private static Map rtfControls = null;
    private DocumentRoot elementStore;
    private ElementChar lastChar;
    private int index = -1;
    private boolean pending = false;
    public int dpi = 96;
    ArrayList entries = new ArrayList<>();
    private char alignment = 'l';
    private boolean done = false;

    /**
     * Acts on one Rtf control word/symbol.
     */
    private interface RtfControl {
        void apply(RtfParser c, RtfToken tok) throws RtfException, IOException;
    }

    /**
     * structure to store handler associated with one Command on the handler stack.
     */
    private static class CmdHandlers {
        int command; // command associated with the cmdHandler
        RtfHandler handler; // the cmdHandler to process this command
        TablePos tablePos; // null unless created with a table position

        CmdHandlers(int command, RtfHandler handler) {
            this.command = command;
            this.handler = handler;
            tablePos = null;
        }

        /**
         * Entries made with a table position always carry a FlagHandler(c, false) as their
         * handler.
         */
        CmdHandlers(RtfParser c, int command, TablePos tablePos) {
            this.command = command;
            handler = new FlagHandler(c, false);
            this.tablePos = tablePos;
        }
    }

    private static class RtfFooterRControl implements RtfControl {
        /**
         * {\footerr ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \footerr command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // With facing pages, \footerr gets its own slot, 6. Without it, \footerr shares slot 4
            // with \footer, so whichever of the two groups fills that slot first is kept.
            int type = (c.getDocumentContext().isFacingPages()) ? 6 : 4;
            HeaderInfo hi = c.elementSection.getHeader(type);
            // Only the first group that gives a slot elements is kept. A later group for the same
            // slot is skipped whole.
            if ((hi != null) && hi.hasElements())
                c.tokens.skipGroup();
            else {
                c.finish(true);
                ElementStackHandler handler = new ElementStackHandler(c);
                // The slot is pointed at the new handler's store before the handler is pushed.
                // Everything parsed inside the group therefore lands in this header or footer, not
                // in the body.
                c.elementSection.setHeader(type, handler.getElementStore());
                c.pushHandler(handler);
            }
        }
    }

    private static class RtfFooterLControl implements RtfControl {
        /**
         * {\footerl ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \footerl command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // \footerl always uses slot 7, whether or not pages face.
            HeaderInfo hi = c.elementSection.getHeader(7);
            if ((hi != null) && hi.hasElements())
                c.tokens.skipGroup();
            else {
                c.finish(true);
                ElementStackHandler handler = new ElementStackHandler(c);
                c.elementSection.setHeader(7, handler.getElementStore());
                c.pushHandler(handler);
            }
        }
    }

    private static class RtfFooterControl implements RtfControl {
        /**
         * {\footer ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \footer command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            HeaderInfo hi = c.elementSection.getHeader(4);
            if ((hi != null) && hi.hasElements())
                c.tokens.skipGroup();
            else {
                c.finish(true);
                ElementStackHandler handler = new ElementStackHandler(c);
                c.elementSection.setHeader(4, handler.getElementStore());
                c.pushHandler(handler);
            }
        }
    }

    private static class RtfHeaderPosControl implements RtfControl {
        /**
         * {\headery# ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \headery# command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // The \headery parameter is stored unchanged as the section's header margin.
            c.elementSection.getMarginHeader().setValue(tok.param);
        }
    }

    private static class RtfHeaderFControl implements RtfControl {
        /**
         * {\headerf ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \headerf command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // \headerf always uses slot 1.
            HeaderInfo hi = c.elementSection.getHeader(1);
            if ((hi != null) && hi.hasElements())
                c.tokens.skipGroup();
            else {
                c.finish(true);
                ElementStackHandler handler = new ElementStackHandler(c);
                c.elementSection.setHeader(1, handler.getElementStore());
                c.pushHandler(handler);
            }
        }
    }

    private static class RtfHeaderRControl implements RtfControl {
        /**
         * {\headerr ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \headerr command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // With facing pages, \headerr gets slot 2. Without it, \headerr shares slot 0 with
            // \header, and the first group with elements wins.
            int type = (c.getDocumentContext().isFacingPages()) ? 2 : 0;
            HeaderInfo hi = c.elementSection.getHeader(type);
            if ((hi != null) && hi.hasElements())
                c.tokens.skipGroup();
            else {
                c.finish(true);
                ElementStackHandler handler = new ElementStackHandler(c);
                c.elementSection.setHeader(type, handler.getElementStore());
                c.pushHandler(handler);
            }
        }
    }

    private static class RtfHeaderLControl implements RtfControl {
        /**
         * {\headerl ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \headerl command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // \headerl always uses slot 3.
            HeaderInfo hi = c.elementSection.getHeader(3);
            if ((hi != null) && hi.hasElements())
                c.tokens.skipGroup();
            else {
                c.finish(true);
                ElementStackHandler handler = new ElementStackHandler(c);
                c.elementSection.setHeader(3, handler.getElementStore());
                c.pushHandler(handler);
            }
        }
    }

    private static class RtfHeaderControl implements RtfControl {
        /**
         * {\header ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \header command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            HeaderInfo hi = c.elementSection.getHeader(0);
            if ((hi != null) && hi.hasElements())
                c.tokens.skipGroup();
            else {
                c.finish(true);
                ElementStackHandler handler = new ElementStackHandler(c);
                c.elementSection.setHeader(0, handler.getElementStore());
                c.pushHandler(handler);
            }
        }
    }

    private static class RtfBookmarkEndControl implements RtfControl {
        /**
         * {\bkmkend name)}.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \bkmkend command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            MarkEndHandler cmdHandler = new MarkEndHandler(c);
            c.pushHandler(cmdHandler);
        }
    }

    private static class RtfBookmarkStartControl implements RtfControl {
        /**
         * {\bkmkstart name)}.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \bkmkstart command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            BookmarkStartHandler cmdHandler = new BookmarkStartHandler(c);
            c.pushHandler(cmdHandler);
        }
    }

    private static class RtfFootnoteControl implements RtfControl {
        /**
         * {\footnote ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \footnote command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // the footnote is stored as an unknown block of text.
            ElementUnknown tmp = getUnknownElement(c, "{\\chftn {\\footnote", tok);
            tmp.append('}');
            c.elementStore.appendElement(tmp);
        }
    }

    private static class RtfShpGrpControl implements RtfControl {
        /**
         * {\shpgrp ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \shpgrp command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            ElementUnknown tmp = getUnknownElement(c, "{\\shpgrp", tok);
            // Prepended, not appended, so this block comes before every element already stored.
            // \info is treated the same way, while a footnote is appended in place.
            c.elementStore.prependElement(tmp);
        }
    }

    private static class RtfInfoControl implements RtfControl {
        /**
         * {\info ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \info command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            ElementUnknown tmp = getUnknownElement(c, "{\\info", tok);
            c.elementStore.prependElement(tmp);
        }
    }

    private static class RtfXrefXeControl implements RtfControl {
        /**
         * Flags the index entry handler on top of the handler stack.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from the index entry command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // This must only run while the handler on top of the stack is the one pushed for an
            // \xe group. Any other handler there makes the cast throw ClassCastException.
            CmdHandlers test = (CmdHandlers) c.cmdHandlers.getLast();
            IndexEntryHandler ieh = (IndexEntryHandler) test.handler;
            ieh.startPageText(true);
        }
    }

    private static class RtfItalicXeControl implements RtfControl {
        /**
         * Sets italic on the index entry handler on top of the handler stack.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from the index entry command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            CmdHandlers test = (CmdHandlers) c.cmdHandlers.getLast();
            IndexEntryHandler ieh = (IndexEntryHandler) test.handler;
            ieh.setItalic(true);
        }
    }

    private static class RtfBoldXeControl implements RtfControl {
        /**
         * Sets bold on the index entry handler on top of the handler stack.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \bxe command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            CmdHandlers test = (CmdHandlers) c.cmdHandlers.getLast();
            IndexEntryHandler ieh = (IndexEntryHandler) test.handler;
            ieh.setBold(true);
        }
    }

    private static class RtfXeControl implements RtfControl {
        /**
         * {\xe ... }: un-hides the last element and starts an index entry handler.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \xe command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // Clears the hidden flag only when the last element is a character element. The index
            // entry handler is pushed in either case.
            Element last = c.getCreateLastElement();
            if (last instanceof ElementChar)
                ((ElementChar) last).getHidden().setValue(false);
            IndexEntryHandler ltate2 = new IndexEntryHandler(c);
            c.pushHandler(ltate2);
        }
    }

    private static class RtfFieldRsltControl implements RtfControl {
        /**
         * {\fldrslt ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \fldrslt command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // The top handler must be the FieldHandler pushed for the enclosing \field group, or
            // the cast throws. Text level 2 marks result text, and level 1 marks instruction text.
            FieldHandler field = (FieldHandler) ((CmdHandlers) c.cmdHandlers.getLast()).handler;
            field.setTextLevel(2);
        }
    }

    private static class RtfFieldInstControl implements RtfControl {
        /**
         * {\fldinst ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \fldinst command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            FieldHandler field = (FieldHandler) ((CmdHandlers) c.cmdHandlers.getLast()).handler;
            // + this indicates to the field handler we are now starting field Inst text
            field.setTextLevel(1);
        }
    }

    private static class RtfFieldControl implements RtfControl {
        /**
         * {\field ... }.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \field command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // The field handler is given the character element current at the point the field
            // starts.
            FieldHandler field = new FieldHandler(c, c.lastChar);
            c.pushHandler(field);
        }
    }

    private static class RtfColorTableControl implements RtfControl {
        /**
         * \colortbl color table.
         *
         * @param c    current tokenizer/builder etc.
         * @param tok  token from \colortbl command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // While this flag is on, the tokenizer's semicolons arrive as their own token, type 6,
            // which ends one color entry. The flag is cleared again before returning.
            c.tokens.setStopAtSemicolon(true);

            // read color entries until we hit the \colortbl close brace
            // thats is, we are done when the grouplevel is one less than it is here.
            int grouplevel = c.tokens.getGroupDepth();
            AssertException._assert((grouplevel > 0));
            RtfToken tok2 = c.tokens.next();
            while (c.tokens.getGroupDepth() >= grouplevel) {
                // track if we get an actual color
                boolean gotColor = false;

                // set up rgb to receive the color data
                RgbColor rgb = new RgbColor(0, 0, 0);

                // get entry (token type 5 is a control word, 3 a group end)
                while ((tok2.type != 6) && (tok2.type != 3)) {
                    if (tok2.type == 5) {
                        if (tok2.text.equals("red")) {
                            rgb.setRed(tok2.param);
                            gotColor = true;
                        } else if (tok2.text.equals("green")) {
                            rgb.setGreen(tok2.param);
                            gotColor = true;
                        } else if (tok2.text.equals("blue")) {
                            rgb.setBlue(tok2.param);
                            gotColor = true;
                        } else
                            c.tokens.skipParamGroup();
                    } else
                        c.tokens.skipParamGroup();
                    tok2 = c.tokens.next();
                }

                // did we reach the end of the group?
                if (tok2.type == 3)
                    break;

                // step past the entry's end
                tok2 = c.tokens.next();

                // add it if got it
                if (gotColor)
                    c.elementStore.getHeader().addColor(rgb);
            }

            c.tokens.setStopAtSemicolon(false);
            // The table's closing brace was consumed by this loop, so the group is ended here, not
            // by the normal brace handling.
            c.endGroup();
        }
    }

    private static class RtfParaStyleBasedOnControl implements RtfControl {
        /**
         * \sbasedon#: sets the based on style of the current style.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \sbasedon# command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            Style style = c.currentStyle;
            // Ignored when no style is being read. The numeric parameter is stored as a string id,
            // so 15 becomes "15".
            if (style != null)
                style.setBasedOn(tok.param + ""); // convert to string id

        }
    }

    private static class RtfStyleTableControl implements RtfControl {
        /**
         * Start parsing the user's stylesheet.
         * stylesheet is a number of things, each thing is a group (enclosed in {}).
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \stylesheet command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // parse the stylesheet block.
            StyleSheetHandler ss = new StyleSheetHandler(c);
            c.pushHandler(ss);
        }
    }

    private static class RtfListTemplateIdControl implements RtfControl {
        /**
         * List definition template id.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listtemplateid command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            c.currentListDef.setTemplateId(tok.param);
        }
    }

    private static class RtfListNameControl implements RtfControl {
        /**
         * List definition name.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listname command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            RtfToken tok2 = c.tokens.next();
            // Only a type 4 token is taken as the name. The rest of the group, including anything
            // after the name, is skipped either way.
            if (tok2.type == 4)
                c.currentListDef.setName(tok2.text);
            c.tokens.skipGroup();
        }
    }

    private static class RtfListLevelControl implements RtfControl {
        /**
         * List definition level.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listlevel command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            SublistHandler list = new SublistHandler(c, c.currentListDef);
            c.pushHandler(list);
        }
    }

    private static class RtfListIdControl implements RtfControl {
        /**
         * List id, for the current override if there is one, else for the list definition.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listid command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // While an override is being read, \listid belongs to it. Otherwise it belongs to the
            // list definition, which must then be non-null.
            if (c.currentOverride != null)
                c.currentOverride.setId(tok.param);
            else
                c.currentListDef.setId(tok.param);
        }
    }

    private static class RtfListSimpleControl implements RtfControl {
        /**
         * Simple list definition.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listsimple command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // A simple list marks the definition as type 0, and a hybrid list as type 2.
            c.currentListDef.markLegit();
            c.currentListDef.setListType(0);
        }
    }

    private static class RtfListHybridControl implements RtfControl {
        /**
         * Hybrid list definition.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listhybrid command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            c.currentListDef.markLegit();
            c.currentListDef.setListType(2);
        }
    }

    private static class RtfListControl implements RtfControl {
        /**
         * List definition.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \list command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            c.currentListDef.markLegit();
        }
    }

    private static class RtfLevelTextControl implements RtfControl {
        /**
         * Reads the level text into the current list level's bullet and number positions.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \leveltext command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            boolean oldKeepEscapes = c.tokens.isKeepEscapes();
            // Escapes must reach this loop as literal \'hh text so the placeholder scan can see
            // them. The previous keep-escapes flag and skip count are saved so they can be put
            // back after the level text is read.
            c.tokens.setKeepEscapes(true);
            int oldSkipCount = c.tokens.getSkipCount();
            RtfToken tok2 = c.tokens.next();
            StringBuffer result = new StringBuffer("");
            int levels = 0;
            // token types: 1 text, 2 group begin, 3 group end, 5 control word
            while ((levels != 0) || ((tok2.type != 6) && (tok2.type != 3))) {
                if ((tok2.type == 5) && tok2.text.equals("uc"))
                    c.tokens.setSkipCount(tok2.param);
                // do we have an alternate template id?
                if ((tok2.type == 5) && tok2.text.equals("leveltemplateid"))
                    c.currentListLevel.setTemplateId(tok2.param);

                // only save contents.
                if (tok2.type == 1)
                    result.append(tok2.text);
                if (tok2.type == 2)
                    levels++;
                if (tok2.type == 3)
                    levels--;
                tok2 = c.tokens.next();
            }
            // eat ending }?
            if (tok2.type == 3)
                c.endGroup();

            // drop the first four characters.
            result.delete(0, 4);
            ListLevel listlev = c.currentListLevel;
            if (listlev != null) {
                // replace each \'NN level placeholder by its level number and record where it sits.
                StringBuffer emb = new StringBuffer();
                ArrayList order = new ArrayList();
                // Each pass either copies one character or consumes a whole escape. The check ii
                // <= length - 4 keeps ii + 3 in range, so the charAt and two-character substring
                // reads below cannot run off the end. A trailing escape shorter than four
                // characters is copied as plain characters.
                for (int ii = 0; ii < result.length(); ) {
                    if ((ii <= result.length() - 4) && (result.charAt(ii) == '\\') && (result.charAt(ii + 1) == '\'')) {
                        ii += 2;
                        // A \' followed by a non-digit is not a level placeholder. The two escape
                        // characters are copied back, and ii now points at its hex digits, which
                        // the next passes copy one by one. The decode loop further down turns the
                        // rebuilt four-character escape into its character.
                        if (!Character.isDigit(result.charAt(ii))) {
                            emb.append("\\'");
                            continue;
                        }

                        // The two digits are read as decimal and are never range-checked, so num
                        // runs from 0 to 99. For example, result "\'00.\'01" gives emb "1.2" and
                        // order [0, 2]. Each placeholder is shown as num + 1, and order records
                        // its offset in emb.
                        int num = Integer.parseInt(result.substring(ii, ii + 2));
                        ii += 2;
                        // Pads order with -1 up to index num, so a level number that never appears
                        // keeps -1 in the positions passed to setNumPos. If a number repeats, the
                        // later offset overwrites the earlier one.
                        while (order.size() <= num)
                            order.add(new Integer(-1));
                        order.set(num, new Integer(emb.length())); // placeholder num sits at this offset.
                        emb.append(Integer.toString(num + 1));
                        continue;
                    }
                    emb.append(result.charAt(ii++));
                }
                int[] ints2 = new int[order.size()];
                for (int jj = 0; jj < ints2.length; jj++)
                    ints2[jj] = ((Integer) order.get(jj));

                // decode the remaining \'hh hex escapes.
                for (int ii = 0; ii <= emb.length() - 4; ii++) {
                    if (emb.substring(ii).startsWith("\\'")) {
                        char ch = (char) Integer.parseInt(emb.substring(ii + 2, ii + 4), 16);
                        emb.delete(ii, ii + 4);
                        emb.insert(ii, ch);
                    }
                }
                listlev.setBullet(emb.toString());
                listlev.setNumPos(ints2);
            }

            // restore the tokenizer state.
            c.tokens.setSkipCount(oldSkipCount);
            c.tokens.setKeepEscapes(oldKeepEscapes);
        }
    }

    private static class RtfLevelStartAtControl implements RtfControl {
        /**
         * Start number of the current list level.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \levelstartat command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            ListLevel listlev = c.currentListLevel;
            if (listlev != null)
                listlev.setStartAt(tok.param);
        }
    }

    private static class RtfLevelNumbersControl implements RtfControl {
        /**
         * Number positions of the current list level.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \levelnumbers command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            boolean oldKeepEscapes = c.tokens.isKeepEscapes();
            c.tokens.setKeepEscapes(true);
            RtfToken tok2 = c.tokens.next();
            if (tok2.type == 1) {
                ListLevel listlev = c.currentListLevel;
                if (listlev != null) {
                    // Each entry is one four-character \'hh escape kept as literal text, and its
                    // hex digits sit at offsets 2 and 3. The stored value is one less than the
                    // escape's value. For example, "\'01\'03" gives [0, 2]. Extra characters
                    // beyond a multiple of four are ignored by the array size.
                    int[] ints = new int[tok2.text.length() / 4];
                    int jj = 0;
                    for (int ii = 2; ii < tok2.text.length(); ii += 4) {
                        String num = tok2.text.substring(ii, ii + 2);
                        ints[jj++] = Integer.parseInt(num, 16) - 1;
                    }
                    // This replaces any number positions already set from \leveltext for the same
                    // level. Whichever of the two runs last wins.
                    listlev.setNumPos(ints);
                }
            } else if (tok2.type == 3)
                c.endGroup();

            c.tokens.setKeepEscapes(oldKeepEscapes);
        }
    }

    private static class RtfLevelNumTypeControl implements RtfControl {
        /**
         * Number type of the current list level.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \levelnfc command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            ListLevel listlev = c.currentListLevel;
            if (listlev != null)
                listlev.setNumType(tok.param);
        }
    }

    private static class RtfLevelJustifyControl implements RtfControl {
        /**
         * Alignment of the current list level.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \leveljc command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // Parameters other than 0, 1 and 2 leave the level's alignment unchanged. Unlike the
            // other level controls, this one needs a non-null current level.
            switch (tok.param) {
                case 0:
                    c.currentListLevel.setAlign('l');
                    break;
                case 1:
                    c.currentListLevel.setAlign('c');
                    break;
                case 2:
                    c.currentListLevel.setAlign('r');
                    break;
            }
        }
    }

    private static class RtfLevelFollowControl implements RtfControl {
        /**
         * What follows the number of the current list level.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \levelfollow command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            ListLevel listlev = c.currentListLevel;
            if (listlev != null)
                listlev.setFollow(tok.param);
        }
    }

    private static class RtfListTableControl implements RtfControl {
        /**
         * List table.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listtable command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            ListGroupHandler list = new ListGroupHandler(c);
            c.pushHandler(list);
        }
    }

    private static class RtfListOverCountControl implements RtfControl {
        /**
         * List overide table.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listoverridecount command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // A current override must exist when \listoverridecount is read.
            ListCounter lcount = c.currentOverride;
            lcount.setCount(tok.param);
        }
    }

    private static class RtfListOverControl implements RtfControl {
        /**
         * List overide table.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listoverride command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            c.currentOverride.markLegit();
        }
    }

    private static class RtfListOverrideTableControl implements RtfControl {
        /**
         * List override table.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok token from \listoverridetable command.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            ObjectGroupHandler list = new ObjectGroupHandler(c);
            c.pushHandler(list);
        }
    }

    private static class RtfFontPanoseControl implements RtfControl {
        /**
         * Stores the font's panose text.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok \*panose
        */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            RtfToken tok2 = c.tokens.next();
            // The text of the next token is taken as the panose value, whatever the token's type.
            c.fontEntry.setPanose(tok2.text);
        }
    }

    private static class RtfFontTechControl implements RtfControl {
        /**
         * Font technology.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok technical type of font.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            c.fontEntry.setFamily(7);
        }
    }

    private static class RtfFontSwissControl implements RtfControl {
        /**
         * Font type, ex: Swiss.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok type of font.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            c.fontEntry.setFamily(4);
        }
    }

    private static class RtfFontScriptnControl implements RtfControl {
        /**
         * Font type, ex: Script.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok type of font.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            // \fscript and this control both map to family 5.
            c.fontEntry.setFamily(5);
        }
    }

    private static class RtfFontScriptControl implements RtfControl {
        /**
         * Font type, ex: Script.
         *
         * @param c   current tokenizer/builder etc.
         * @param tok type of font.
         */
        public void apply(RtfParser c, RtfToken tok) throws IOException, RtfException {
            c.fontEntry.setFamily(5);
        }
    }

    private static Map controlMap = null;
    private LinkedList stack;
    private ElementChar defaultChar;
    private int groupLevel;
    ArrayList elements = new ArrayList<>();
    private boolean parsed = false;
    private static class RtfFontRomanControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(6);
        }
    }
    private static class RtfFontPitchControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setPitch(token.param);
        }
    }
    private static class RtfFontNilControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(8);
        }
    }
    private static class RtfFontModernControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(3);
        }
    }
    private static class RtfFontDecorControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(2);
        }
    }
    private static class RtfFontCharsetControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setCharset(token.param);
            // Charset values 0 and 1 make the font take the codepage from the document header. Any
            // other charset leaves the font's codepage as it was.
            if (token.param == 0 || token.param == 1)
                p.fontEntry.setCodepage(p.docCur.getHeader().getCodepage());
        }
    }
    private static class RtfFontBidiControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(1);
        }
    }
    private static class RtfFontTableControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // Font table entries go to a FieldHandler2. The lexer stops keeping escapes while that
            // handler is on the stack.
            p.pushHandler(new FieldHandler2(p));
            p.lexer.setKeepEscapes(false);
        }
    }
    private static class RtfDocVarControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // When the low bit of userMode is clear, the group goes to a FlagHandler built with
            // true. Only when that bit is set is a PropertyHandler pushed.
            if ((p.userMode & 1) == 0) {
                p.pushHandler(new FlagHandler(p, true));
                return;
            }
            p.pushHandler(new PropertyHandler(p));
        }
    }
    private static class RtfRevisionsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setTrackRevisions(true);
        }
    }
    private static class RtfWidowsDocControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setWidowsOn(true);
        }
    }
    private static class RtfFormShadedControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setFormShaded(true);
        }
    }
    private static class RtfFormProtectedControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setFormProtected(true);
        }
    }
    private static class RtfLandscapeControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getLandscape().setValue(true);
        }
    }
    private static class RtfMirrorMarginsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setMirrorMargins(true);
        }
    }
    private static class RtfParallelGutterControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getGutterParallel().setValue(true);
        }
    }
    private static class RtfRightGutterControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getGutterRight().setValue(true);
        }
    }
    private static class RtfTitlePageControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getTitlePage().setValue(true);
        }
    }
    private static class RtfFacingPagesControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setFacingPages(true);
        }
    }
    private static class RtfPageStartNumControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPageStartNum().setValue(token.param);
        }
    }
    private static class RtfGutterControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getGutterWidth().setValue(token.param);
        }
    }
    private static class RtfPaperHeightControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPaperHeight().setValue(token.param);
        }
    }
    private static class RtfPaperWidthControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPaperWidth().setValue(token.param);
        }
    }
    private static class RtfMarginTopControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginTop().setValue(token.param);
        }
    }
    private static class RtfMarginRightControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginRight().setValue(token.param);
        }
    }
    private static class RtfMarginLeftControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginLeft().setValue(token.param);
        }
    }
    private static class RtfMarginBottomControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginBottom().setValue(token.param);
        }
    }
    private static class RtfPageRestartOnControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPageRestart().setValue(true);
        }
    }
    private static class RtfPageRestartOffControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPageRestart().setValue(false);
        }
    }
    private static class RtfSectColWidthControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.sectColWidth = token.param;
        }
    }
    private static class RtfSectColSpaceControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.sectColSpace = token.param;
        }
    }
    private static class RtfSectColNumControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.sectColNum = token.param;
        }
    }
    private static class RtfSectColOnControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // A column is added only for a parameter above 1. Either way the pending width and
            // spacing are reset afterwards, so they never carry over to the next column.
            if (token.param > 1)
                p.currentSection.addColumn(p.sectColWidth, p.sectColSpace);
            p.sectColWidth = 0;
            p.sectColSpace = 720;
        }
    }
    private static class RtfPrinterBinControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPrintBinPages().setValue(token.param);
        }
    }
    private static class RtfPrinterBinFirstControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPrintBinFirstPage().setValue(token.param);
        }
    }
    private static class RtfSectionBreakOddControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(3);
        }
    }
    private static class RtfSectionBreakEvenControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(2);
        }
    }
    private static class RtfSectionBreakPageControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(1);
        }
    }
    private static class RtfSectionBreakNoneControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(0);
        }
    }
    private static class RtfSectionDefaultControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // This never changes the document context's own section, so the defaults that are
            // copied from stay untouched.
            if (p.currentSection == p.getDocumentContext().getSection())
                return;
            // Once the section body has started, section defaults are ignored for the rest of this
            // section.
            if (p.sectionBodyStarted)
                return;

            // reset all section defaults.
            p.currentSection.assign(p.getDocumentContext().getSection(), false);
            p.currentSection.removeAllColumns();
            p.currentSection.getPageRestart().setValue(false);
            p.currentSection.setPageBreak(1);
        }
    }
    private static class RtfSectionControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The open paragraph and section must be closed before currentSection is replaced.
            // Otherwise they would be closed against the new section.
            p.endParagraph();
            p.endSection();
            // The new section starts as a copy of the previous one. Columns are cleared because
            // they are added again from the column controls.
            p.currentSection = new ElementSection(p.currentSection, false);
            p.currentSection.removeAllColumns();
            p.addElement(p.currentSection);
            // Column number and width start at -1 and column spacing at 720. These are the same
            // spacing value RtfSectColOnControl restores after each column.
            p.sectColNum = p.sectColWidth = -1;
            p.sectColSpace = 720;
            p.sectionDefault = false;
            // Clearing the started flag lets RtfSectionDefaultControl apply again to the new
            // section.
            p.setSectionStarted(false);
        }
    }
    private static class RtfLtrDocControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            DebugTrap.check();
            p.docCur.getHeader().getCharProps().getLtr().setValue(true);
        }
    }
    private static class RtfRtlDocControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            DebugTrap.check();
            p.docCur.getHeader().getCharProps().getLtr().setValue(false);
        }
    }
    private static class RtfDefTabControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setDefaultTab(token.param);
        }
    }
    private static class RtfDefLangFeControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The same locale goes into the header's character properties and the current format.
            // Only after both are set is the codepage recomputed from the languages.
            p.docCur.getHeader().getCharProps().setLocale(2, LocaleUtils.fromLcid(token.param));
            p.formatCur.setLocale(2, LocaleUtils.fromLcid(token.param));
            p.TranslateLangsToCodepage();
        }
    }
    private static class RtfBidiDefLangControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // Locale slot 1 is written in both places before the codepage is recomputed, as for
            // the other default language controls.
            p.docCur.getHeader().getCharProps().setLocale(1, LocaleUtils.fromLcid(token.param));
            p.formatCur.setLocale(1, LocaleUtils.fromLcid(token.param));
            p.TranslateLangsToCodepage();
        }
    }
    private static class RtfDefLangControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // Locale slot 0 is written in both places before the codepage is recomputed, as for
            // the other default language controls.
            p.docCur.getHeader().getCharProps().setLocale(0, LocaleUtils.fromLcid(token.param));
            p.formatCur.setLocale(0, LocaleUtils.fromLcid(token.param));
            p.TranslateLangsToCodepage();
        }
    }
    private static class RtfDefFontControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontCur = token.param;
        }
    }
    private static class RtfCodepageControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The codepage is stored in the header and also set on the parser. Font charsets 0 and
            // 1 later read it back from the header.
            p.docCur.getHeader().setCodepage(token.param);
            p.setCodepage(token.param);
        }
    }
    private static class RtfCharsetControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // default to ANSI.
            p.docCur.getHeader().setCharset(0);
        }
    }
    private static class RtfCharsSbcsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.lexer.setUseCodePage(false);
        }
    }
    private static class RtfCharsDbcsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.lexer.setUseCodePage(true);
        }
    }
    private static class RtfUnicodeLengthControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The lexer's skip count and the parser's unicodeLength are set together.
            // unicodeLength is one of the values kept in State.
            p.lexer.setSkipCount(token.param);
            p.unicodeLength = token.param;
        }
    }
    private static class RtfRtfControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The RTF control word must carry version parameter 1. Any other value fails the
            // assertion.
            AssertException._assert(token.param == 1);
        }
    }
    /**
     * Holds the unicode skip length, codepage, codepage flag and character and paragraph formats
     * as a group.
     */
    private static class State {
        int unicodeLength;
        int codepage;
        boolean useCodePage;
        ElementChar charFormat;
        ElementPara paraFormat;

        State(int unicodeLength, int codepage, boolean useCodePage, ElementChar charFormat, ElementPara paraFormat) {
            this.unicodeLength = unicodeLength;
            this.codepage = codepage;
            this.useCodePage = useCodePage;
            this.charFormat = charFormat;
            this.paraFormat = paraFormat;
        }
    }
    /**
     * Tracks the table being built and two separate indexes into its last row. One index is for
     * cell content and one is for cell definitions.
     */
    private static class TablePos {
        private ElementTable table;
        private int cellIndex;
        private int cellDefIndex;

        TablePos(ElementTable table) {
            if (table != null) {
                // A given table is used only as the source for a new ElementTable, which is what
                // gets built. Left and right padding on the new table are always set to 0.
                this.table = new ElementTable(table, false);
            } else {
                this.table = new ElementTable();
            }
            this.table.getProps().getPadLeft().setValueNoDirty(0);
            this.table.getProps().getPadRight().setValueNoDirty(0);
            // One empty row is added at once, so getRow and getLastRow always have a row to
            // return.
            this.table.addRow(new ElementRow());
            cellDefIndex = 0;
            cellIndex = 0;
        }

        ElementTable getTable() {
            return table;
        }

        ElementRow getRow() {
            return table.getLastRow();
        }

        ElementCell getCell() {
            // Cells are created on demand, so the index may run ahead of the row's cell count.
            ensureCells(cellIndex);
            return table.getLastRow().getCell(cellIndex);
        }

        void nextCell() {
            // This moves only the content index. The definition index is advanced separately by
            // nextCellDef.
            cellIndex++;
        }

        int getCellIndex() {
            return cellIndex;
        }

        ElementCell getCellDef() {
            // Definitions are read from the same last row as content, but through their own index.
            ensureCells(cellDefIndex);
            return table.getLastRow().getCell(cellDefIndex);
        }

        // adds cells to the last row until index exists, copying the cell above when the previous row has one.
        private void ensureCells(int index) {
            ElementRow row = getRow();
            while (index >= row.getNumCells()) {
                ElementCell cell;
                // Only the row directly above the last row is checked, and only when the table has
                // at least two rows.
                if (getTable().getNumRows() > 1 && getTable().getRow(getTable().getNumRows() - 2).getNumCells() > index) {
                    DebugTrap.check();
                    cell = new ElementCell(getTable().getRow(getTable().getNumRows() - 2).getCell(index), false, false);
                    RtfParser.prepareCell(cell);
                } else {
                    cell = new ElementCell();
                    cell.getProps().getPadLeft().setValueNoDirty(0);
                    cell.getProps().getPadRight().setValueNoDirty(0);
                }
                row.addCell(cell);
            }
        }

        void resetCellDef() {
            // This resets only the definition index. The content index keeps its place.
            cellDefIndex = 0;
        }

        void nextCellDef() {
            cellDefIndex++;
        }
    }
}
