package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentParser;
import net.evsavo.util.AssertException;

public class RtfParser implements DocumentParser {
    private interface RtfControl {
        void apply(RtfParser pk, RtfToken xk) throws IOException, RtfException;
    }

    private static Map equalsTable = null;
    private Document document;
    private ElementDeque bodyElements;
    private ElementDeque columnElements;
    private RtfTokenizer tokenizer;
    private ElementChar tabChar;
    private ElementRow row;
    private ElementSection section;
    private int equalsCount;
    private int existsCount;
    private int getCount = 0;
    private int asciiCount;

    private ArrayList basedOnList;

    private String bidiTag;

    public int dpi = 96;

    ArrayList items = new ArrayList<>();

    static private class CmdHandlers {
        int code;
        RtfDestination handler;
        TablePos tablePos;

        CmdHandlers(int code_, RtfDestination r_) {
            code = code_;
            handler = r_;
            tablePos = null;
        }

        /**
         * This form always uses a flag destination built with false and records the table
         * position; the other form leaves tablePos null.
         */
        CmdHandlers(RtfParser pk, int code_, TablePos tp) {
            code = code_;
            handler = new RtfFlagDestination(pk, false);
            tablePos = tp;
        }
    }

    private static class RtfParaStyleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // Inside a style definition this only sets the style number. Inside a list level it is
            // ignored. Otherwise the named style is applied to the current paragraph, and only
            // when both the paragraph and the style exist.
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.setNum(xk.param);
                return;
            }
            if (pk.getCurrentSubList() != null)
                return;
            ElementPara ep = pk.getCurrentPara();
            ParaStyle ps = pk.getHeader4().getStyle(xk.param);
            if (ep != null && ps != null) {
                ep.getProps().getStyle().setValue(ps.getName());
                pk.applyParaStyle(ep, ps);
            }
        }
    }

    private static class RtfParaTableStyleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.setStyleType(3);
                thisStyle.setNum(xk.param);
            }
        }
    }

    private static class RtfParaCharStyleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.setStyleType(2);
                thisStyle.setNum(xk.param);
                return;
            }
            ParaStyle ps = pk.getHeader4().getStyle(xk.param);
            // Nothing is done when the style is unknown or already set on tabChar. Otherwise
            // tabChar and the current char both take the new style name.
            if (ps == null || ps.getName().equals(pk.tabChar.getStyle().getValue()))
                return;
            pk.tabChar.getStyle().setValue(ps.getName());
            ElementChar level = pk.getCurrentChar();
            if (level != null)
                level.getStyle().setValue(ps.getName());
        }
    }

    private static class RtfStyleLinkControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.getLinkStyle().setValue("" + xk.param);
            }
        }
    }

    private static class RtfDefParaControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.setupHeader(true);
            // reset everything to new default paragraph
            pk.tokenizer.setInterpretEscapes(false);
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                // The reset would clear the collapsed flag, so it is saved and put back.
                boolean collapsed = ep.isCollapsed();
                ep.reset();
                ep.setCollapsed(collapsed);
            }
        }
    }

    private static class RtfColumnBreakControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // A column break is reported as unexpected even when breaks are suppressed, while a
            // suppressed page break is dropped silently.
            if (pk.isBreakSuppressed())
                Checks.unexpected();
            else if (pk.isBreakUnexpected())
                Checks.unexpected();
            else
                pk.addElement(new ElementBreak(6));
        }
    }

    private static class RtfPageBreakControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            if (pk.isBreakSuppressed())
                return;
            if (pk.isBreakUnexpected())
                Checks.unexpected();
            else
                pk.addElement(new ElementBreak(1));
        }
    }

    private static class RtfParaOutlineLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.getPara().getOutlineLevel().setValue(xk.param);
                return;
            }
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getOutlineLevel().setValue(xk.param);
        }
    }

    private static class RtfParaLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getListLevel().setValue(xk.param);
        }
    }

    private static class RtfListIndexControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // The index is applied to the style being defined first, then to the current list
            // index, and only then to the paragraph. A list level still at -1 becomes 0.
            ParaStyle thisStyle = pk.getCurrentStyle();
            if (thisStyle != null) {
                thisStyle.getPara().getListIndex().setValue(xk.param);
                if (thisStyle.getPara().getListLevel().getValue() == -1)
                    thisStyle.getPara().getListLevel().setValue(0);      // if not set, set it to 0.
                return;
            }
            ParaListIndex plist = pk.getCurrentListIndex();
            if (plist != null) {
                plist.setIndex(xk.param);
                return;
            }
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                ep.getListIndex().setValue(xk.param);
                if (ep.getListLevel().getValue() == -1)
                    ep.getListLevel().setValue(0);      // if not set, set it to 0.
            }
        }
    }

    private static class RtfRightIndentControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                // In a bidi paragraph the right indent is added to the first indent, while the
                // left indent leaves the first indent alone.
                if (ep.getProps().getBidi().getValue())
                    ep.getProps().getIndent().getFirst().setValue(ep.getProps().getIndent().getFirst().getValue()
                        + xk.param);
                ep.getProps().getIndent().getRight().setValue(xk.param);
            }
        }
    }

    private static class RtfLeftIndentControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null) {
                // Within a list level, both the left and the first indent add their parameter to
                // the first indent. With fi -360 and li 720 the first indent ends at 360 in either
                // order.
                psl.getIndent().getFirst().setValue(psl.getIndent().getFirst().getValue() + xk.param);
                psl.getIndent().getLeft().setValue(xk.param);
                return;
            }

            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                ep.setRtfLeftIndent(xk.param);
                // The stored first indent is the sum of the RTF first and left indents, so setting
                // the left indent recomputes it unless the paragraph is bidi. With fi -360 and li
                // 720 it ends at 360 whichever control comes first.
                if (!ep.getProps().getBidi().getValue())
                    ep.getProps().getIndent().getFirst().setValue(ep.getRtfFirstIndent() + ep.getRtfLeftIndent());
                ep.getProps().getIndent().getLeft().setValue(xk.param);
            }
        }
    }

    private static class RtfFirstIndentControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null) {
                psl.getIndent().getFirst().setValue(psl.getIndent().getFirst().getValue() + xk.param);
                return;
            }
            ElementPara ep = pk.getCurrentPara();
            if (ep != null) {
                ep.setRtfFirstIndent(xk.param);
                // The first indent is recomputed from both raw values, so it stays correct whether
                // this comes before or after the left indent.
                ep.getProps().getIndent().getFirst().setValue(ep.getRtfFirstIndent() + ep.getRtfLeftIndent());
            }
        }
    }

    private static class RtfFlushRightControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('r');
        }
    }

    private static class RtfFlushLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('l');
        }
    }

    private static class RtfFlushJustifyControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('j');
        }
    }

    private static class RtfFlushCenterControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementPara ep = pk.getCurrentPara();
            if (ep != null)
                ep.getProps().getAlignment().setValue('c');
        }
    }

    private static class RtfFooterPosControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.section.getMarginFooter().setValue(xk.param);
        }
    }

    private static class RtfFooterFControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // Only the first footer group for this slot is kept; when it already exists, the whole
            // group is skipped.
            PageHeader ph = pk.section.getHeader(5);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(5, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfFooterRControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // The slot depends on whether the document header uses facing pages.
            int iType = (pk.getHeader4().isFacingPages()) ? 6 : 4;
            PageHeader ph = pk.section.getHeader(iType);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(iType, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfFooterLControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(7);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(7, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfFooterControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(4);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(4, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfHeaderPosControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.section.getMarginHeader().setValue(xk.param);
        }
    }

    private static class RtfHeaderFControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(1);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(1, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfHeaderRControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // The slot depends on whether the document header uses facing pages.
            int iType = (pk.getHeader4().isFacingPages()) ? 2 : 0;
            PageHeader ph = pk.section.getHeader(iType);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(iType, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfHeaderLControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            PageHeader ph = pk.section.getHeader(3);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(3, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfHeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // Only the first header group for a slot is kept; when that slot already exists, the
            // whole group is skipped.
            PageHeader ph = pk.section.getHeader(0);
            if (ph != null && ph.exists()) {
                pk.tokenizer.skipGroup();
                return;
            }
            pk.setupHeader(true);
            PageHeaderHandler p_ = new PageHeaderHandler(pk);
            pk.section.setHeader(0, p_.getPageHeader());
            pk.addCommand(p_);
        }
    }

    private static class RtfBookmarkEndControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new BookmarkEndHandler(pk));
        }
    }

    private static class RtfBookmarkStartControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new BookmarkStartHandler(pk));
        }
    }

    private static class RtfFootnoteControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // One closing brace is appended after the raw group. Footnotes go to the end of the
            // body, while shape groups and info go to the front.
            ElementUnknown raw = pk.readRawGroup("{\\chftn {\\footnote", xk);
            raw.append('}');
            pk.document.addBody(raw);
        }
    }

    private static class RtfShpGrpControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementUnknown raw = pk.readRawGroup("{\\shpgrp", xk);
            pk.document.addBodyFirst(raw);
        }
    }

    private static class RtfInfoControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ElementUnknown raw = pk.readRawGroup("{\\info", xk);
            pk.document.addBodyFirst(raw);
        }
    }

    private static class RtfXrefXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((IndexEntryHandler) ((CmdHandlers) pk.columnElements.peekLast()).handler).startTypeText(true);
        }
    }

    private static class RtfItalicXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((IndexEntryHandler) ((CmdHandlers) pk.columnElements.peekLast()).handler).setItalic(true);
        }
    }

    private static class RtfBoldXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((IndexEntryHandler) ((CmdHandlers) pk.columnElements.peekLast()).handler).setBold(true);
        }
    }

    private static class RtfXeControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // The current char is un-hidden before the index entry handler is pushed.
            Element e = pk.getCurrentElement();
            if (e instanceof ElementChar) {
                ((ElementChar) e).getHidden().setValue(false);
            }
            pk.addCommand(new IndexEntryHandler(pk));
        }
    }

    private static class RtfFieldRsltControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((RtfFieldDestination) ((CmdHandlers) pk.columnElements.peekLast()).handler).setFieldMode(2);
        }
    }

    private static class RtfFieldInstControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ((RtfFieldDestination) ((CmdHandlers) pk.columnElements.peekLast()).handler).setFieldMode(1);
        }
    }

    private static class RtfFieldControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk) throws IOException, RtfException {
            pk.addCommand(new RtfFieldDestination(pk, pk.tabChar));
        }
    }

    private static class RtfColorTableControl implements RtfControl {
        /**
         * @param pk the current parser
         * @param xk Control token
         */
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // Semicolon tokens are switched on before the first token of the table is read and
            // switched off before popGroup, so they never reach later destinations.
            pk.tokenizer.setKeepSemicolons(true);

            int colorGroupDepth = pk.tokenizer.getGroupDepth();
            AssertException._assert(colorGroupDepth > 0);

            xk = pk.tokenizer.next();
            // Each pass reads one color entry, ending at a type 6 token; a type 3 token ends the
            // whole table. Components that are not given stay 0.
            while (pk.tokenizer.getGroupDepth() >= colorGroupDepth) {
                RgbColor c = new RgbColor(0, 0, 0);
                // An entry with none of red, green or blue adds no color to the header.
                boolean keep = false;
                while (xk.type != 6 && xk.type != 3) {
                    if (xk.type != 5)
                        pk.tokenizer.skipIgnorable();
                    else if (xk.text.equals("red")) {
                        c.setRed(xk.param);
                        keep = true;
                    } else if (xk.text.equals("green")) {
                        c.setGreen(xk.param);
                        keep = true;
                    } else if (xk.text.equals("blue")) {
                        c.setBlue(xk.param);
                        keep = true;
                    } else
                        pk.tokenizer.skipIgnorable();
                    xk = pk.tokenizer.next();
                }
                // see if we end COLORTABLE (and can return) or next color entry
                if (xk.type == 3)
                    break;
                xk = pk.tokenizer.next();
                if (keep) {
                    pk.document.getHeader().addColor(c);
                }
            }

            pk.tokenizer.setKeepSemicolons(false);
            pk.popGroup();
        }
    }

    private static class RtfParaStyleBasedOnControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaStyle ps = pk.getCurrentStyle();
            if (ps != null)
                ps.getBasedOn().setValue("" + xk.param);
        }
    }

    private static class RtfStyleTableControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new StyleSheetHandler(pk));
        }
    }

    private static class RtfListTemplateIdControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.getCurrentList().setTemplateId(xk.param);
        }
    }

    private static class RtfListNameControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // Only a type 4 token right after the control is taken as the name; the rest of the
            // group is skipped either way.
            RtfToken toke = pk.tokenizer.next();
            if (toke.type == 4)
                pk.getCurrentList().setName(toke.text);

            pk.tokenizer.skipGroup();
        }
    }

    private static class RtfListLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.addCommand(new ParaSublistHandler(pk, pk.getCurrentList()) );
        }
    }

    private static class RtfListIdControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // The id goes to the list index being read if there is one, otherwise to the current
            // list.
            ParaListIndex pli = pk.getCurrentListIndex();
            if (pli != null)
                pli.setId(xk.param);
            else
                pk.getCurrentList().setId(xk.param);
        }
    }

    private static class RtfListSimpleControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaList p = pk.getCurrentList();
            p.setLegit();
            p.setListType(0);
        }
    }

    private static class RtfListHybridControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaList p = pk.getCurrentList();
            p.setLegit();
            p.setListType(2);
        }
    }

    private static class RtfListControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            pk.getCurrentList().setLegit();
        }
    }

    // Reads the level text group and stores its bullet text and the positions of the level numbers.
    private static class RtfLevelTextControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            // <list level text> ::# <characters> ; | <control sequence> | <special character> | <formatting escape>
            boolean oldInterpret = pk.tokenizer.isInterpretEscapes();
            pk.tokenizer.setInterpretEscapes(true);
            // The escape mode and skip count are saved because a "uc" inside the level text
            // changes the skip count. Both are restored at the end, so neither leaks past this
            // group.
            int oldSkipcount = pk.tokenizer.getSkipCount();

            RtfToken toke = pk.tokenizer.next();
            StringBuffer sb = new StringBuffer("");
            int depth = 0;
            // Tokens of type 2 raise depth and tokens of type 3 lower it. The loop stops at a type
            // 6 or type 3 token only at depth 0, so nested groups are read through whole.
            while (depth > 0 || (toke.type != 6 && toke.type != 3)) {
                if (toke.type == 5 && toke.text.equals("uc"))
                    pk.tokenizer.setSkipCount(toke.param);
                if (toke.type == 5 && toke.text.equals("leveltemplateid"))
                    pk.getCurrentSubList().setTemplateId(toke.param);
                if (toke.type == 1)
                    sb.append(toke.text);
                if (toke.type == 2)
                    depth++;
                if (toke.type == 3)
                    depth--;
                toke = pk.tokenizer.next();
            }
            // popGroup runs only when the loop stopped on a type 3 token; stopping on type 6
            // leaves the group stack unchanged.
            if (toke.type == 3)
                pk.popGroup();
            // The first four characters of the collected text are dropped before placeholders are
            // scanned; StringBuffer.delete clamps the end, so text shorter than four characters
            // simply becomes empty.
            sb.delete(0, 4);
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null) {
                StringBuffer sbTemp = new StringBuffer();
                ArrayList a = new ArrayList();
                // A "\'" followed by a digit is a level placeholder. Its two characters are read
                // as a decimal number, which becomes the index in "a", and its position in sbTemp
                // becomes the value. For "\'00.\'01" the bullet becomes "1.2" and the numbers are
                // [0, 2].
                for (int i = 0; i < sb.length();) {
                    if (i <= sb.length() - 4 && sb.charAt(i) == '\\' && sb.charAt(i + 1) == '\'') {
                        i += 2;
                        // When "\'" is followed by a non-digit, only the two escape characters are
                        // copied here. The following characters are copied one by one on later
                        // passes, and the hex pass below rebuilds the escape.
                        if (!Character.isDigit(sb.charAt(i))) {
                            sbTemp.append("\\'");
                            continue;
                        }
                        // now the item. matched "\'"
                        int item = Integer.parseInt(sb.substring(i, i + 2));
                        i += 2;
                        // The list grows to fit the highest placeholder seen. Numbers that never
                        // appear stay -1, so text holding only "\'01" gives [-1, 0].
                        while (a.size() <= item)
                            a.add(new Integer(-1));
                        a.set(item, new Integer(sbTemp.length()));
                        sbTemp.append(Integer.toString(item + 1));  // change to 1-based, not 0-based (\'02 => 3)
                        continue;
                    }
                    sbTemp.append(sb.charAt(i++));
                }

                int[] nums = new int[a.size()];
                for (int i = 0; i < nums.length; i++)
                    nums[i] = ((Integer) a.get(i)).intValue();

                // Each surviving "\'" plus two hex digits collapses into the single char with that
                // code; "\'af" becomes char 175. The loop bound is re-read each pass because every
                // collapse shortens the buffer by three, and i then steps past the inserted char.
                for (int i = 0; i <= sbTemp.length() - 4; i++)
                    if (sbTemp.substring(i).startsWith("\\'")) {
                        char c = (char) Integer.parseInt(sbTemp.substring(i + 2, i + 4), 16);
                        sbTemp.delete(i, i + 4);
                        sbTemp.insert(i, c);
                    }

                psl.setBullet(sbTemp.toString());
                psl.setNumbers(nums);
            }
            pk.tokenizer.setSkipCount(oldSkipcount);
            pk.tokenizer.setInterpretEscapes(oldInterpret);
        }
    }

    private static class RtfLevelStartAtControl implements RtfControl {
        @Override
        public void apply(RtfParser pk, RtfToken xk ) throws IOException, RtfException {
            ParaSubList psl = pk.getCurrentSubList();
            if (psl != null)
                psl.getStartAt().setValue(xk.param);
        }
    }
}
