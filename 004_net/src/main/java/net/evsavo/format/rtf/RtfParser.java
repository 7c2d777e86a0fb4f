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
}
